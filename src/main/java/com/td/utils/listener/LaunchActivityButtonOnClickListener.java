/*
 * Click handler that starts the activity class given at construction from the clicked view's
 * context. LocatorActivity and AccountActivity start only when InternetChecker.isOnline reports a
 * connection; any other class starts regardless.
 */
package com.td.utils.listener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.td.app.AccountActivity;
import com.td.app.LocatorActivity;
import com.td.utils.InternetChecker;

public class LaunchActivityButtonOnClickListener implements View.OnClickListener{

    private Class<?> mNewClass;

    /**
     * A null class turns every click into a no-op.
     */
    public LaunchActivityButtonOnClickListener(Class<?> newClass){
        mNewClass = newClass;
    }

    @Override
    public void onClick(View v) {
        if(mNewClass != null && v != null){
            Context context = v.getContext();
            if(context != null){
                // With Java precedence this reads (neither Locator nor Account) || online, so
                // isOnline is consulted only for those two classes; offline, no intent is built
                // for them.
                if(mNewClass != LocatorActivity.class && mNewClass != AccountActivity.class || InternetChecker.isOnline(context)){
                    //Create a new intent
                    Intent intent  = new Intent(context, mNewClass);

                    //Launch the new activity
                    try{
                        context.startActivity(intent);
                    }catch(ActivityNotFoundException e){
                        Log.e(LaunchActivityButtonOnClickListener.class.getName(), e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
