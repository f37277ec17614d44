/*
 * Receives a web page's loading progress from a chrome client.
 */
package com.td.webkit.callback;

public interface TDWebChromeClientCallback {

    void onProgressChanged(int newProgress);

}
