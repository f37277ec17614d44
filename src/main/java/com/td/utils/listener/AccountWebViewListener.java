/*
 * Declares two callbacks: one gets a new page-load percentage, one takes no arguments.
 */
package com.td.utils.listener;

public interface AccountWebViewListener {
    public void onPageLoadPercentageChanged(int newPercentage);
    public void onLoggedIn();
}
