/*
 * Hooks that a web view client calls around page, resource, resubmission and link-loading events.
 */
package com.td.webkit.callback;

public interface TDWebViewClientCallback {

    public static final int RESULT_OK = 0;
    /**
     * If a before-hook returns this, the client skips both default handling and the matching
     * after-hook.
     */
    public static final int RESULT_RETURN = 1;

    void onPostReSubmit();

    boolean shouldOverrideUrlLoading(String url);

    int beforeLoadResource(String url);

    int afterLoadResource(String url);

    int beforePageStarted(String url);

    int afterPageStarted(String url);

    int beforePageFinished(String url);

    int afterPageFinished(String url);

}
