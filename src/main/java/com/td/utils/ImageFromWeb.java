/*
 * Loads an image into an ImageView from a cached file in the application's private storage and
 * from a URL, sizing the view to the display width while keeping the image's aspect ratio.
 * process() runs on the calling thread: it decodes the cached file named by mFilename, shows it,
 * and then starts an ImageAsyncTask. That task calls getImage() off the UI thread. getImage()
 * downloads the URL, overwrites the cache file with the bytes and decodes the file again.
 * onPostExecute then applies the same sizing to the fresh image. The three constructor values are
 * the only state, and both paths share them.
 */
package com.td.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.td.app.TDApplication;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ImageFromWeb {
    
    private String mUrl;
    /**
     * Names a file in the application's private storage that serves both as the cache read by
     * process() and as the target written by getImage().
     */
    private String mFilename;
    /**
     * Protected so the inner task can update the same view that process() filled; process() does
     * nothing while it is null.
     */
    protected ImageView mImageView;

    public ImageFromWeb(ImageView imageView, String url, String filename) {
        mImageView = imageView;
        mUrl = url;
        mFilename = filename;
    }
    
    /**
     * Does nothing unless the view, URL and filename are all present and non-empty. A download
     * starts when the cache file is missing or cannot be decoded, and also after a cached image
     * has been shown. It is skipped only when the cached image decodes but the context, window
     * manager, display or layout params cannot be obtained.
     */
    public void process() {
        if (mImageView != null && mUrl != null && mUrl.length() != 0 &&
                mFilename != null && mFilename.length() != 0) {
            boolean download = true;
            
            TDApplication tapp = TDApplication.getTDApplication();
            
            FileInputStream fileInput = null;
            try {
                try {
                    // A missing cache file is expected on first use; it is logged and leaves
                    // fileInput null, so the download path is taken.
                    fileInput = tapp.openFileInput(mFilename);
                } catch (FileNotFoundException fnfe) {
                    Log.e(ImageFromWeb.class.getName(), fnfe.getLocalizedMessage());
                    fnfe.printStackTrace();
                } catch (IllegalArgumentException iae) {
                    Log.e(ImageFromWeb.class.getName(), iae.getLocalizedMessage());
                    iae.printStackTrace();
                }
                
                if (fileInput != null) {
                    // createFromStream returns null when the bytes cannot be decoded, and that
                    // case also leads to a download.
                    Drawable image = Drawable.createFromStream(fileInput, mFilename);
                    if (image != null) {
                        download = false;
                        int width = image.getIntrinsicWidth();
                        int height = image.getIntrinsicHeight();
                        
                        Context context =  mImageView.getContext();
                        if (context != null) {
                            Object managerObject = context.getSystemService(Context.WINDOW_SERVICE);
                            if (managerObject instanceof WindowManager) {
                                WindowManager manager = (WindowManager)managerObject;
                                Display display = manager.getDefaultDisplay();
                                if (display != null) {
                                    int scaledWidth = 0;
                                    // Display.getSize exists from API 13 (HONEYCOMB_MR2); below
                                    // that level the width comes from getWidth.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                                        Point size = new Point();
                                        display.getSize(size);
                                        scaledWidth = size.x;
                                    } else {
                                        scaledWidth = display.getWidth();
                                    }
                                    
                                    // The view is stretched to the full display width and its
                                    // height follows the image's aspect ratio: a 540x300 image on
                                    // a 1080-pixel-wide display gives ratio 2.0 and height 600.
                                    double ratio = (double)scaledWidth / width;
                                    int scaledHeight = (int)Math.round(height * ratio);
                                    
                                    ViewGroup.LayoutParams params = mImageView.getLayoutParams();
                                    if (params != null) {
                                        params.width = scaledWidth;
                                        params.height = scaledHeight;
                                        mImageView.setLayoutParams(params);
                                        
                                        mImageView.setImageDrawable(image);
                                        // FIT_XY fills the bounds exactly, which keeps the
                                        // proportions because the bounds were already computed
                                        // from the image's own aspect ratio.
                                        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                        
                                        // The cached image is shown and then refreshed from the web
                                        download = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                // The stream is closed here whether or not decoding succeeded, because
                // createFromStream has finished reading by this point.
                if (fileInput != null) {
                    try {
                        fileInput.close();
                    } catch (IOException e) {
                        Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            }
            
            // AsyncTask.execute must be called on the UI thread, so process() has to be called
            // from there as well.
            if (download) {
                ImageAsyncTask task = new ImageAsyncTask();
                task.execute();
            }
        }
    }
    
    /**
     * Runs getImage() on a background thread and applies the result in onPostExecute, which runs
     * on the UI thread where the view may be touched.
     */
    protected class ImageAsyncTask extends AsyncTask<Void, Void, Drawable> {

        @Override
        protected Drawable doInBackground(Void... params) {
            return ImageFromWeb.this.getImage();
        }
        
        @Override
        protected void onPostExecute(Drawable image) {
            if (image != null) {
                int width = image.getIntrinsicWidth();
                int height = image.getIntrinsicHeight();
                
                Context context =  mImageView.getContext();
                if (context != null) {
                    Object managerObject = context.getSystemService(Context.WINDOW_SERVICE);
                    if (managerObject instanceof WindowManager) {
                        WindowManager manager = (WindowManager)managerObject;
                        Display display = manager.getDefaultDisplay();
                        if (display != null) {
                            int scaledWidth = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                                Point size = new Point();
                                display.getSize(size);
                                scaledWidth = size.x;
                            } else {
                                scaledWidth = display.getWidth();
                            }
                            
                            double ratio = (double)scaledWidth / width;
                            int scaledHeight = (int)Math.round(height * ratio);
                            
                            ViewGroup.LayoutParams params = mImageView.getLayoutParams();
                            if (params != null) {
                                params.width = scaledWidth;
                                params.height = scaledHeight;
                                mImageView.setLayoutParams(params);
                                
                                mImageView.setImageDrawable(image);
                                mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the freshly downloaded image decoded from the rewritten cache file. It returns null
     * if the URL is malformed, the connection or read fails, or the cache file cannot be opened.
     * Each step runs only when the previous one produced a non-null value, so failures are logged
     * and fall through to the return.
     */
    protected Drawable getImage() {
        Drawable image = null;
        InputStream inputStream = null;
        BufferedInputStream inputBufferedStream = null;
        FileOutputStream imgOutput = null;
        FileInputStream imgInput = null;
        try {
            URL url = null;
            try {
                url = new URL(mUrl);
            } catch (MalformedURLException e) {
                Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                e.printStackTrace();
            }
            
            if (url != null) {
                URLConnection connection = null;
                try {
                    connection = url.openConnection();
                } catch (IOException e) {
                    Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                    e.printStackTrace();
                }
                
                if (connection != null) {
                    try {
                        inputStream = connection.getInputStream();
                    } catch (IOException e) {
                        Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    
                    if (inputStream != null) {
                        inputBufferedStream = new BufferedInputStream(inputStream);
                        // The response is read one byte at a time into a list of boxed bytes and
                        // then copied into an array of the final size, since the length is not
                        // known in advance.
                        ArrayList<Byte> imageArray = new ArrayList<Byte>();
                        boolean readComplete = true;
                        int byteRead;
                        try {
                            while ((byteRead = inputBufferedStream.read()) != -1) {
                                imageArray.add(new Byte((byte)byteRead));
                            }
                        } catch (IOException e) {
                            Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                            e.printStackTrace();
                            // A read that stops with an exception abandons the whole image, so a
                            // partial download never replaces the cached file.
                            readComplete = false;
                        }
                        
                        if (readComplete) {
                            byte[] imgBytes = new byte[imageArray.size()];
                            for (int i = 0; i < imageArray.size(); i++) {
                                imgBytes[i] = imageArray.get(i);
                            }
                            
                            TDApplication tapp = TDApplication.getTDApplication(); 
                            try {
                                // MODE_PRIVATE truncates any existing file, so a successful write
                                // replaces the copy that the next process() call will show first.
                                imgOutput = tapp.openFileOutput(mFilename, Context.MODE_PRIVATE);
                            } catch (FileNotFoundException e) {
                                Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                            
                            if (imgOutput != null) {
                                try {
                                    imgOutput.write(imgBytes);
                                    imgOutput.flush();
                                } catch (IOException e) {
                                    Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                                    e.printStackTrace();
                                }
                                
                                try {
                                    // The image is decoded from the file just written rather than
                                    // from the byte array, so the result matches what later cache
                                    // reads will see.
                                    imgInput = tapp.openFileInput(mFilename);
                                } catch (FileNotFoundException e) {
                                    Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                                    e.printStackTrace();
                                }
                                
                                if (imgInput != null) {
                                    image = Drawable.createFromStream(imgInput, mFilename);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Each of the four streams is closed in its own try block, so a failure to close one
            // is logged and the remaining ones still get closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            if (inputBufferedStream != null) {
                try {
                    inputBufferedStream.close();
                } catch (IOException e) {
                    Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            if (imgOutput != null) {
                try {
                    imgOutput.close();
                } catch (IOException e) {
                    Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            if (imgInput != null) {
                try {
                    imgInput.close();
                } catch (IOException e) {
                    Log.e(ImageFromWeb.class.getName(), e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }

        return image;
    }
}
