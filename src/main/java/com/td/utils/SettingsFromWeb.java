/*
 * Downloads a settings XML document in the background from a URL read from a string resource, and
 * copies the English and French click URLs it contains into private SharedPreferences. process
 * starts an AsyncTask whose background thread calls getData and then parseResults. parseResults
 * registers this object as the SAX content handler, so startElement, characters and endElement run
 * during the parse. Those three callbacks share mBuilder and mInClickUrl as running state, and
 * nothing is reported back to the caller.
 */
package com.td.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.td.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SettingsFromWeb extends DefaultHandler {
    /**
     * Text of the current element. It is cleared at every start tag, so at an end tag it holds
     * only the text seen since the most recently opened element.
     */
    private StringBuilder mBuilder = new StringBuilder();
    /**
     * Set between a ClickUrl start tag and its end tag; English and French values are stored only
     * while it is true.
     */
    private boolean mInClickUrl = false;
	private String	mUrl;
	private Context mContext;
	public SettingsFromWeb(Context context) {
	    mUrl = ResManager.getString(R.string.MAIN_MENU_SETTINGS_URL);
	    mContext = context;
	}
	
	/**
	 * Returns at once and gives the caller no result; the only visible effect is the values
	 * written to SharedPreferences.
	 */
	public void process() {
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {

			@Override
			protected Void doInBackground(Object... params) {
				String results = getData();
				// An empty body is skipped as well as a null one, so an empty download leaves the
				// stored preferences untouched.
				if (results != null && results.length() > 0) {
				    parseResults(results);
				}
				return null;
			}
			
		};
		task.execute();

	}
	
	/**
	 * Returns null when the URL is malformed, when the connection or stream cannot be opened, or
	 * when reading fails; a body with no bytes gives "".
	 */
	protected String getData() {
		String result = null;
	    URL url = null;
	    URLConnection connection = null;
	    InputStream in = null;
	    BufferedInputStream bis = null;
		try {
			url = new URL(this.mUrl);
			} catch (MalformedURLException e) {
					//not a valid URL
			}
			if (url != null) {
				try {
						connection = url.openConnection();
				} catch (IOException e) {
						
				}
			}
			if (connection != null) {
				try {
					in = connection.getInputStream();
				} catch (IOException e) {
					
				}
			}
			if (in != null) {
				bis = new BufferedInputStream(in);
			}
			else {
				return result;
			}
			
			// Now get the data into a string format
			// read bytes
			try {
				int tempInt = 0;
				ArrayList<Byte> tempByteArray = new ArrayList<Byte>();
				// Reads one byte per call and boxes each into the list until read returns -1; for
				// a 3-byte body the loop makes four reads and the list ends with size 3.
				while (tempInt != -1) { // -1 == EOF
					tempInt = bis.read();
					if (tempInt != -1) {
						tempByteArray.add(Byte.valueOf((byte)tempInt));
					}
				}
				byte[] data = new byte[tempByteArray.size()];
				for (int i=0; i<tempByteArray.size(); i++) {
					data[i] = tempByteArray.get(i).byteValue();
				}
				if (data.length == 0) {
					result = "";
				}
				else {
					// Decodes with the platform default charset, because no charset is passed.
					result = new String(data);
				}
			}
			catch (IOException e) {
				// A read failure returns null rather than the bytes read so far; the finally block
				// still closes the streams.
				return result;
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) {
						//nothing we can do if falls over closing
					}
				}
				if (bis != null) {
					try {
						bis.close();
					}
					catch (IOException e) {
						//nothing we can do if falls over closing
					}
				}
			}
			return result;
	}
	
	/**
	 * Parse the results of the HTTP query
	 * @param results
	 */
	protected void  parseResults(String results) {
		// Every setup failure below returns silently, so a parser that cannot be built leaves the
		// preferences unchanged.
		if (results == null || results.length() == 0) {
			return;
		}
	    SAXParserFactory factory = null;
	    try {
	    	factory = SAXParserFactory.newInstance();
	    }
	    catch (FactoryConfigurationError err) {
	    	return;
	    }
	    if (factory == null) {
	        return;
	    }
	    // The handler reads localName, which SAX fills only with namespace processing on.
	    factory.setNamespaceAware(true);
	    SAXParser parser = null;
	    try {
	        parser = factory.newSAXParser();
	    } catch (ParserConfigurationException err) {
	    	return;
	    } catch (SAXException err) {
	    	return;
	    }
	    if (parser == null) {
	        return;
	    }
	    XMLReader reader = null;
	    try {
	        reader = parser.getXMLReader();
	    } catch (SAXException err) {
	    	return;
	    }
	    if (reader == null) {
	        return;
	    }
	    // Callbacks go to this instance, so parsing mutates mBuilder and mInClickUrl.
	    reader.setContentHandler(this);
	    // Do not resolve external entities from downloaded content
	    try {
	        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (SAXException err) {
	    	//feature not supported by this parser
	    }
	    StringReader strReader = null;
	    try {
	    	strReader = new StringReader(results);
			InputSource is = new InputSource(strReader);

	    	try {
				// Errors are swallowed. Any value committed at an end tag before the error stays
				// saved.
				reader.parse(is);
		    } catch (IOException err) {
		    	//nothing we can do
		    } catch (SAXException err) {
		    	//nothing we can do
		    }
 	}
	    finally {
	    	if (strReader != null) {
	    		strReader.close();
	    	}
		}
	}

	public void startElement (String uri, String localName, String name, Attributes atts) throws SAXException {
        // Because this runs for every element, text that comes before a child element is discarded
        // when that child opens.
        mBuilder.setLength(0);
		if (localName != null && localName.length() > 0) {
	       	// The match is case-insensitive, so "clickurl" also counts.
	       	if (localName.equalsIgnoreCase("ClickUrl")) {
	       		mInClickUrl = true;
	       	}
		}
	}
	
	public void endElement (String uri, String localName, String name) throws SAXException {
		if (localName != null && localName.length() > 0) {
			// English or French elements outside a ClickUrl are ignored.
			if (localName.equalsIgnoreCase("ClickUrl")) {
				mInClickUrl = false;
			}
			else if (localName.equalsIgnoreCase("English")) {
				if (this.mInClickUrl) {
				    // Each language uses its own editor and a synchronous commit, so the value is
				    // written before parsing continues.
				    SharedPreferences settings = mContext.getSharedPreferences(ResManager.getString(R.string.MAIN_MENU_SETTINGS_KEY), Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putString(ResManager.getString(R.string.MAIN_MENU_SETTINGS_ENGLISH_URL_KEY), this.mBuilder.toString());
				    editor.commit();
				}
			}
			else if (localName.equalsIgnoreCase("French")) {
				if (this.mInClickUrl) {
				    SharedPreferences settings = mContext.getSharedPreferences(ResManager.getString(R.string.MAIN_MENU_SETTINGS_KEY), Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putString(ResManager.getString(R.string.MAIN_MENU_SETTINGS_FRENCH_URL_KEY), this.mBuilder.toString());
				    editor.commit();					
				}
			}
		}
	}
	
	/**
	 * SAX may deliver one text node in several calls, and each call appends its chunk. A chunk
	 * whose start plus length runs past the array is dropped whole: with ch.length 10, start 6 and
	 * length 5, diff is 4, which is less than 5, so nothing is appended. Tabs, carriage returns
	 * and newlines are removed but spaces are kept, so " a\tb\n" becomes " ab".
	 */
	public void characters(char ch[], int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if (ch == null) {
			return;
		}
		int actualLength = ch.length;
		int diff = actualLength - start;
		if (diff < length) {
			return;
		}
		else {
			for (int i=0; i<length; i++) {
				char c = ch[start+i];
				if (c != '\n' && c != '\r' && c != '\t') {
					mBuilder.append(c);
				}
			}
			return;
		}
	}
}
