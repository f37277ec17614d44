package com.td.utils;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.td.R;
import com.td.app.TDApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that is responsible for fetching lat/lng for an address that is requested. The entire
 * process is threaded and the interface methods are called when the task is complete.
 */
public class AddressSearchAsyncTask extends AsyncTask<String, Void, List<Address>> {

    /**
     * Called when address search result is available.
     */
    public interface AddressSearchCallback {
        /**
         * Called after address search task is executed, and is then passed any address(es) that
         * may have been found.
         */
        void addressSearchResults(List<Address> results);
    } // End of AddressSearchCallback interface.
    
    /**
     * May be null, in which case results are computed but never delivered.
     */
    private AddressSearchCallback mCallback;

    /**
     * Create a new instance of this class and remember the object that is responsible for being
     * called when request has finished processing.
     */
    public AddressSearchAsyncTask(AddressSearchCallback callback) {
        this.mCallback = callback;
    }
    
    /**
     * Only params[0] is used. Returns null when no address is passed, when the geocoder rejects
     * the input, or when both lookups produce nothing.
     */
    @Override
    protected List<Address> doInBackground(String... params) {
        // If incoming data is valid,
        if (params != null && params.length != 0) {
            // Get address to search for.
            String addressToUse = params[0];
            // Try to obtain the address list using the normal mechanism.
            Geocoder coder = new Geocoder(TDApplication.getTDApplication());
            // Will hold response(s).
            List<Address> toReturn = null;
            try {
                // Asks for at most 5 matches. An IOException, such as no geocoding backend or no
                // network, falls back to the web lookup. A null name makes Geocoder throw
                // IllegalArgumentException, which ends the search with null.
                toReturn = coder.getFromLocationName(addressToUse, 5);
            } catch (IOException ex) {
                Log.e(AddressSearchAsyncTask.class.getName(), ex.getLocalizedMessage());
                ex.printStackTrace();
                // Try to search using the web request instead.
                toReturn = this.trySearchUsingURL(addressToUse);
            } catch (IllegalArgumentException ex) {
                Log.e(AddressSearchAsyncTask.class.getName(), ex.getLocalizedMessage());
                ex.printStackTrace();
                // Don't need to try anything else in this case.
            }
            return toReturn;
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(List<Address> result) {
        // Runs on the UI thread. The callback must handle both null and an empty list.
        if (this.mCallback != null) {
            this.mCallback.addressSearchResults(result);
        }
    }
    
    /**
     * Just in case the geocoder fails, we try to get the address through a web request. Note that
     * the addresses that it spits out still need to be verified, but should get close enough. Just
     * construct Address object manually.
     */
    private List<Address> trySearchUsingURL(String address) {
        // First, encode address.
        String encoded = null;
        try {
            // The charset name comes from resources. If it is not supported, the web lookup gives
            // up with null.
            encoded = URLEncoder.encode(address, ResManager.getString(R.string.ADDRESS_SEARCH_ASYNC_TASK_UTF_8));
        } catch (UnsupportedEncodingException ex) {
            Log.e(AddressSearchAsyncTask.class.getName(), ex.getLocalizedMessage());
            ex.printStackTrace();
            return null;
        }
        // Create URL to use.
        String urlString = ResManager.getString(R.string.ADDRESS_SEARCH_ASYNC_TASK_URL, encoded);
        // If URL is invalid, return no results.
        if (urlString == null || urlString.length() == 0) {
            // The encoded address is substituted into the URL template. A missing or empty
            // template means no lookup.
            return null;
        }
        // Start creating the HttpGet object to perform web request.
        HttpGet get = new HttpGet(urlString);
        // Create HTTP client.
        HttpClient client = new DefaultHttpClient();
        // Will hold response from web request.
        HttpResponse response = null;
        // Will hold response data.
        StringBuilder builder = new StringBuilder();
        // Try to execute GET request.
        try {
            // A failed request leaves response null. The empty builder below then turns that into
            // a null result.
            response = client.execute(get);
        } catch (IOException ex) {
            Log.e(AddressSearchAsyncTask.class.getName(), ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        // If response was obtained,
        if (response != null) {
            // Get the response itself.
            HttpEntity entity = response.getEntity();
            // If we got an entity,
            if (entity != null) {
                // Will hold stream response.
                InputStream content = null;
                try {
                    // Get the stream.
                    content = entity.getContent();
                } catch (IOException ex) {
                    Log.e(AddressSearchAsyncTask.class.getName(), ex.getLocalizedMessage());
                    ex.printStackTrace();
                } catch (IllegalStateException ex) {
                    Log.e(AddressSearchAsyncTask.class.getName(), ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
                
                // If there was a stream available,
                if (content != null) {
                    // Read the whole content of the stream.
                    try {
                        // Keep reading chars until there are no more left.
                        int currentChar = -1;
                        // Reads one char at a time, decoded as UTF-8, until end of stream (-1).
                        Reader reader = new InputStreamReader(content, ResManager.getString(R.string.ADDRESS_SEARCH_ASYNC_TASK_UTF_8));
                        while ((currentChar = reader.read()) != -1) {
                            // Accumulate current char.
                            builder.append((char) currentChar);
                        }
                    } catch (IOException ex) {
                        Log.e(AddressSearchAsyncTask.class.getName(), ex.getLocalizedMessage());
                        ex.printStackTrace();
                        client.getConnectionManager().shutdown();
                        // Didn't get anything back.
                        return null;
                    } finally {
                        // Try to close stream.
                        if (content != null) {
                            try {
                                content.close();
                            } catch (IOException ex) {
                                Log.e(AddressSearchAsyncTask.class.getName(), ex.getLocalizedMessage());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // The client's connections are released once the response is read or has failed.
        client.getConnectionManager().shutdown();
        // If no information was accumulated,
        if (builder.length() == 0) {
            // null here means no usable response. An empty list further down means the response
            // parsed but held no complete entries.
            return null;
        }
        // Create a JSON object from the accumulated information.
        JSONObject tokener = null;
        try {
            // Malformed JSON leaves tokener null and yields a null result.
            tokener = new JSONObject(builder.toString());
        } catch (JSONException ex) {
            Log.e(AddressSearchAsyncTask.class.getName(), ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        // If unable to get an object from the incoming data,
        if (tokener == null) {
            // No information available among overall content.
            return null;
        }
        // Get the results value as a JSON array.
        JSONArray array = tokener.optJSONArray(ResManager.getString(R.string.ADDRESS_SEARCH_ASYNC_TASK_RESULTS_KEY));
        // If no results key/value pair in content,
        if (array == null) {
            // No results.
            return null;
        }
        // We should've gotten some results. Attempt to create the address objects now.
        // List of addresses.
        List<Address> addresses = new ArrayList<Address>();
        // Try to parse all results.
        for (int i = 0; i < array.length(); i++) {
            // Get current result object.
            JSONObject currentResult = array.optJSONObject(i);
            // If it isn't valid,
            if (currentResult == null) {
                // Skip it.
                continue;
            }
            // Try to extract geometry.
            JSONObject geometry = currentResult.optJSONObject(ResManager.getString(R.string.ADDRESS_SEARCH_ASYNC_TASK_GEOMETRY_KEY));
            // If it isn't valid,
            if (geometry == null) {
                // Skip it.
                continue;
            }
            // Try to extract location.
            JSONObject location = geometry.optJSONObject(ResManager.getString(R.string.ADDRESS_SEARCH_ASYNC_TASK_LOCATION_KEY));
            // If it isn't valid,
            if (location == null) {
                // Skip it.
                continue;
            }
            // Try to extract longitude value.
            double lng = location.optDouble(ResManager.getString(R.string.ADDRESS_SEARCH_ASYNC_TASK_LNG_KEY));
            // Try to extract latitude value.
            double lat = location.optDouble(ResManager.getString(R.string.ADDRESS_SEARCH_ASYNC_TASK_LAT_KEY));
            // If lat/lng isn't valid,
            if (Double.isNaN(lng) || Double.isNaN(lat)) {
                // Skip it.
                continue;
            }
            // We should now have the lat/lng values. Create address object.
            Address newAddress = new Address(null);
            // Both coordinates must be present. optDouble returns NaN for a missing or non-numeric
            // value, and such entries were skipped above.
            newAddress.setLatitude(lat);
            // An entry with coordinates but no component array is still dropped below. Component j
            // becomes address line j, so skipped components leave gaps in the line numbering.
            newAddress.setLongitude(lng);
            // Will hold address component parts. 
            JSONArray component = currentResult.optJSONArray(ResManager.getString(R.string.ADDRESS_SEARCH_ASYNC_TASK_ADDRESS_COMPONENTS_KEY));
            // If unable to get component parts,
            if (component == null) {
                // Skip it.
                continue;
            }
            // Go through each component part.
            for (int j = 0; j < component.length(); j++) {
                // Get the component object.
                JSONObject componentObject = component.optJSONObject(j);
                // If not valid,
                if (componentObject == null) {
                    // Skip it.
                    continue;
                }
                // Get the short name.
                String shortName = componentObject.optString(ResManager.getString(R.string.ADDRESS_SEARCH_ASYNC_TASK_SHORT_NAME_KEY));
                // Now add it to our address object.
                newAddress.setAddressLine(j, shortName);
            }
            // Done creating address. Add it to list.
            addresses.add(newAddress);
        }
        // Done looping through all addresses.
        return addresses;
    }

}
