/*
 * Reads string resources, string arrays and asset text through the application object from
 * TDApplication.getTDApplication(). Each method returns an empty string or empty array instead of
 * null when a lookup fails. Each method logs the exception it catches and builds its result only
 * from what was read successfully.
 */
package com.td.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.td.app.TDApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IllegalFormatException;

public class ResManager {
    
    /**
     * Returns the resource text, or an empty string when the ID is not found or no Resources
     * object is available.
     */
    public static String getString(int resourceID) {
        StringBuffer string = new StringBuffer();
        
        TDApplication tapp = TDApplication.getTDApplication();
        Resources resources = tapp.getResources();
        if (resources != null) {
            String value = null;
            try {
                value = resources.getString(resourceID);
            } catch (Resources.NotFoundException nfe) {
                Log.e(ResManager.class.getName(), nfe.getLocalizedMessage());
                nfe.printStackTrace();
            }
            
            if (value != null) {
                string.append(value);
            }
        }
        
        return string.toString();
    }
    
    /**
     * Formats the resource with the replacements the way String.format would: for example, a
     * resource "%1$d items" with 3 gives "3 items". A missing ID, a null pointer during
     * formatting, or a format mismatch such as too few replacements for the placeholders all yield
     * an empty string.
     */
    public static String getString(int resourceID, Object... replacements) {
        StringBuffer string = new StringBuffer();
        
        TDApplication tapp = TDApplication.getTDApplication(); 
        Resources resources = tapp.getResources();
        if (resources != null) {
            String value = null;
            try {
                value = resources.getString(resourceID, replacements);
            } catch (Resources.NotFoundException nfe) {
                Log.e(ResManager.class.getName(), nfe.getLocalizedMessage());
                nfe.printStackTrace();
            } catch (NullPointerException npe) {
                Log.e(ResManager.class.getName(), npe.getLocalizedMessage());
                npe.printStackTrace();
            } catch (IllegalFormatException ife) {
                Log.e(ResManager.class.getName(), ife.getLocalizedMessage());
                ife.printStackTrace();
            }
            
            if (value != null) {
                string.append(value);
            }
        }
        
        return string.toString();
    }
    
    public static String[] getStringArray(int resourceID) {
        String[] stringArray = null;
        
        TDApplication tapp = TDApplication.getTDApplication(); 
        Resources resources = tapp.getResources();
        if (resources != null) {
            try {
                stringArray = resources.getStringArray(resourceID);
            } catch (Resources.NotFoundException nfe) {
                Log.e(ResManager.class.getName(), nfe.getLocalizedMessage());
                nfe.printStackTrace();
            }
        }
        
        // An unknown ID or missing Resources object produces a zero-length array rather than null.
        stringArray = stringArray != null ? stringArray : new String[0];
        
        return stringArray;
    }
    
    /**
     * Returns the whole asset file as text, or an empty string for a null or empty name, a missing
     * asset or an unavailable AssetManager.
     */
    public static String getStringFromAssets(String assetFilename) {
        StringBuffer buffer = new StringBuffer();
        
        if (assetFilename != null && assetFilename.length() != 0) {
            TDApplication tapp = TDApplication.getTDApplication(); 
            AssetManager manager = tapp.getAssets();
            if (manager != null) {
                InputStream inputStream = null;
                try {
                    inputStream = manager.open(assetFilename);
                } catch (IOException ioe) {
                    Log.e(ResManager.class.getName(), ioe.getLocalizedMessage());
                    ioe.printStackTrace();
                }
                
                if (inputStream != null) {
                    // Bytes are collected one at a time because the asset length is not known
                    // before reading. The finally block closes the stream whether or not the read
                    // completed.
                    ArrayList<Byte> buff = new ArrayList<Byte>();
                    boolean readComplete = true;
                    int byteRead;
                    try {
                        while ((byteRead = inputStream.read()) != -1) {
                            buff.add(new Byte((byte)byteRead));
                        }
                    } catch (IOException e) {
                        Log.e(ResManager.class.getName(), e.getLocalizedMessage());
                        e.printStackTrace();
                        readComplete = false;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                Log.e(ResManager.class.getName(), e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    // A failed read yields an empty string
                    if (readComplete) {
                        byte[] bytes = new byte[buff.size()];
                        for (int index = 0; index < buff.size(); index++) {
                            Byte byteObj = buff.get(index);
                            if (byteObj == null) {
                                byteObj = new Byte((byte)0);
                            }
                            bytes[index] = byteObj.byteValue();
                        }
                        
                        // The bytes are decoded with the platform default charset.
                        String resultString = new String(bytes);
                        buffer.append(resultString);
                    }
                }
            }
        }

        return buffer.toString();
    }
}
