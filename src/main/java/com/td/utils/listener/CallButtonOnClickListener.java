/*
 * Click listener bound to one phone number. On each click it passes that number and the clicked
 * view's context to a new CallPhoneNumber and calls callNumber.
 */
package com.td.utils.listener;

import android.content.Context;
import android.view.View;

import com.td.utils.CallPhoneNumber;

public class CallButtonOnClickListener implements View.OnClickListener{

    private String mPhoneNumber;
    public CallButtonOnClickListener(String phoneNumber){
        mPhoneNumber = phoneNumber;
    }

    @Override
    public void onClick(View v) {
        // A null view or a null context makes the click do nothing.
        if(v != null){
            Context context = v.getContext();
            if(context != null){
                CallPhoneNumber phone = new CallPhoneNumber(mPhoneNumber, context);
                phone.callNumber();
            }
        }
    }

}
