/*
 * Runs a location search off the UI thread. It takes the coordinates of the first OurLocation and
 * fills a URL template from a string resource with longitude, latitude and the callback's filter
 * value. It then streams the response through SAX into a TDLocationsHandler and returns that
 * handler's list. onPostExecute hands the result, which is null on any failure, to the callback on
 * the UI thread. The callback both supplies the filter value and receives the results.
 */
package com.td.utils;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.td.R;
import com.td.data.OurLocation;
import com.td.data.TDLocations;
import com.td.utils.sax.helpers.TDLocationsHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class used to do location searches in a background thread
 */
public class TDLocationSearchAsyncTask extends AsyncTask<OurLocation, Void, ArrayList<TDLocations> > {
	/**
	 * When this is null, doInBackground returns null without searching.
	 */
	private TDLocationSearchCallback mCallback;
	
	public TDLocationSearchAsyncTask(TDLocationSearchCallback callback) {
		mCallback = callback;
	}

	@Override
	/**
	 * Get the location and filter settings to use for the search and then execute the search
	 */
	protected ArrayList<TDLocations> doInBackground(OurLocation... params) {
		ArrayList<TDLocations> parsedResults = null;
		if (params == null || params.length == 0 || mCallback == null) {
			return parsedResults;
		}
		// Parse the XML data into the data structures we use
		OurLocation ourLocation = params[0];
		if (ourLocation != null) {
			Location loc = ourLocation.getLocation();
			if (loc != null) {
				double latitude = loc.getLatitude();
				double longitude = loc.getLongitude();
				parsedResults = this.parseXML(latitude, longitude);
			}
		}
		return parsedResults;
	}

	/**
	 * All done, tell the listener
	 */
	protected void onPostExecute(ArrayList<TDLocations> parsedResults) {		
		// Runs on the UI thread after doInBackground; parsedResults is null after any failure or
		// missing input.
		mCallback.tdLocationSearchResults(parsedResults);
	}
	
	private ArrayList<TDLocations> parseXML(double latitude, double longitude) {
		TDLocationsHandler handler = new TDLocationsHandler();
		String urlString = null;
		// Locale.US keeps a point as the decimal separator whatever the device locale, and %f
		// gives six decimals, so -79.3832 becomes "-79.383200". Longitude is passed before
		// latitude.
		urlString = ResManager.getString(R.string.TD_LOCATION_SEARCH_ASYNC_TASK_URL, 
				String.format(Locale.US, "%f", longitude), 
				String.format(Locale.US, "%f", latitude),  
				this.mCallback.getFilterValue()
        );
		
		if (urlString == null || urlString.length() == 0) {
			return null;
		}
		
	    URL url = null;
	    try {
	    	url = new URL(urlString);
	    } catch (MalformedURLException err) {
	    	Log.e(TDLocationSearchAsyncTask.class.getName(), err.getLocalizedMessage());
	    	err.printStackTrace();
	    	return null;
	    }
	    if (url == null) {
	        return null;
	    }
	    SAXParserFactory factory = null;
	    try {
	    	factory = SAXParserFactory.newInstance();
	    }
	    catch (FactoryConfigurationError err) {
	    	Log.e(TDLocationSearchAsyncTask.class.getName(), err.getLocalizedMessage());
	    	err.printStackTrace();
	    	return null;
	    }
	    if (factory == null) {
	        return null;
	    }
	    // The handler reads localName, which SAX fills only with namespace processing on.
	    factory.setNamespaceAware(true);
	    SAXParser parser = null;
	    try {
	        parser = factory.newSAXParser();
	    } catch (ParserConfigurationException err) {
	    	Log.e(TDLocationSearchAsyncTask.class.getName(), err.getLocalizedMessage());
	    	err.printStackTrace();
	    	return null;
	    } catch (SAXException err) {
	    	Log.e(TDLocationSearchAsyncTask.class.getName(), err.getLocalizedMessage());
	    	err.printStackTrace();
	    	return null;
	    }
	    if (parser == null) {
	        return null;
	    }
	    XMLReader reader = null;
	    try {
	        reader = parser.getXMLReader();
	    } catch (SAXException err) {
	    	Log.e(TDLocationSearchAsyncTask.class.getName(), err.getLocalizedMessage());
	    	err.printStackTrace();
	    	return null;
	    }
	    if (reader == null) {
	        return null;
	    }
	    reader.setContentHandler(handler);
	    // Do not resolve external entities from downloaded content
	    try {
	        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (SAXException err) {
	    	// feature not supported by this parser
	    }
	    InputStream is = null;
	    try {
	    	try {
	    		is = url.openStream();
	    	}
	    	catch (IOException err) {
		    	Log.e(TDLocationSearchAsyncTask.class.getName(), err.getLocalizedMessage());
		    	err.printStackTrace();
	    	}
	        // A failure to open the stream has already been logged, so the method just returns
	        // null.
	        if (is == null) {
	        	return null;
	        }
			InputSource isrc = new InputSource(is);
	        try {
				// A parse error is logged but not fatal: whatever the handler collected before the
				// error is still returned below.
				reader.parse(isrc);
		    } catch (IOException err) {
		    	Log.e(TDLocationSearchAsyncTask.class.getName(), err.getLocalizedMessage());
		    	err.printStackTrace();
		    } catch (SAXException err) {
		    	Log.e(TDLocationSearchAsyncTask.class.getName(), err.getLocalizedMessage());
		    	err.printStackTrace();
		    }
		    // The stream is closed by the finally block after this value has been computed.
		    return handler.getParsedData();
		}
	    finally {
	    	if (is != null) {
	    		try {
					is.close();
				} catch (IOException err) {
					Log.e(TDLocationSearchAsyncTask.class.getName(), err.getLocalizedMessage());
				    err.printStackTrace();
				}
	    	}
		}
	}

	// Callback
	public interface TDLocationSearchCallback {
		/**
		 * Receives the search result, which may be null, on the UI thread.
		 */
		public void tdLocationSearchResults(List<TDLocations> results);
		/**
		 * Inserted into the search URL as the third template argument.
		 */
		public int getFilterValue();
	}
}
