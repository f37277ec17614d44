/*
 * Wires an activity's privacy-and-security, legal and companies text views to open web addresses
 * read from string resources. It also shows or hides the second divider and the companies link
 * according to a locale flag. The activity is held from construction. setupLinks must run after
 * the activity's layout holding these views is set, or every lookup finds nothing and no listener
 * is set.
 */
package com.td.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.td.R;
import com.td.utils.ResManager;
import com.td.utils.listener.LaunchWebButtonOnClickListener;

public class PrivacySecurityLegalCompaniesViewManager {

    private Activity mActivity = null;

    public PrivacySecurityLegalCompaniesViewManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Each view is handled only if its id lookup returns a TextView, so a missing view or one of
     * another type is skipped without error. With a null activity nothing happens at all.
     */
    public void setupLinks(boolean isUSLocale) {
        if (mActivity != null) {
            View privacySecurityView = mActivity.findViewById(R.id.PrivacySecurityLegalCompaniesPrivacySecurityTextView);
            if (privacySecurityView instanceof TextView) {
                TextView privacySecurityTextView = (TextView) privacySecurityView;
                String privacySecurityURL = ResManager.getString(R.string.PRIVACY_SECURITY_LEGAL_COMPANIES_PRIVACY_SECURITY_URL);
                privacySecurityTextView.setOnClickListener(new LaunchWebButtonOnClickListener(privacySecurityURL));
            }

            View legalView = mActivity.findViewById(R.id.PrivacySecurityLegalCompaniesLegalTextView);
            if (legalView instanceof TextView) {
                TextView legalTextView = (TextView) legalView;
                String legalURL = ResManager.getString(R.string.PRIVACY_SECURITY_LEGAL_COMPANIES_LEGAL_URL);
                legalTextView.setOnClickListener(new LaunchWebButtonOnClickListener(legalURL));
            }

            View divider2View = mActivity.findViewById(R.id.PrivacySecurityLegalCompaniesDivider2TextView);
            if (divider2View instanceof TextView) {
                TextView divider2TextView = (TextView) divider2View;
                // Outside the US locale the second divider is set to GONE, so it takes no layout
                // space. In the US locale it keeps whatever visibility the layout gave it.
                if (!isUSLocale) {
                    divider2TextView.setVisibility(View.GONE);
                }
            }

            View ourCompaniesView = mActivity.findViewById(R.id.PrivacySecurityLegalCompaniesCompaniesTextView);
            if (ourCompaniesView instanceof TextView) {
                TextView ourCompaniesTextView = (TextView) ourCompaniesView;
                // Only in the US locale does the companies link get a listener. Elsewhere it is
                // hidden, together with the divider before it.
                if (isUSLocale) {
                    String ourCompaniesURL = ResManager.getString(R.string.PRIVACY_SECURITY_LEGAL_COMPANIES_OUR_COMPANIES_URL);
                    ourCompaniesTextView.setOnClickListener(new LaunchWebButtonOnClickListener(ourCompaniesURL));
                } else {
                    ourCompaniesTextView.setVisibility(View.GONE);
                }
            }
        }
    }

}
