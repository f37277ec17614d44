package com.td.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.td.R;

/**
 * Used to call a specified phone number. Will first ask for confirmation and then
 * launch the dialer to perform the call.
 */
public class CallPhoneNumber {
    // Phone number to dial.
    private String mPhoneNumber;
    // This is needed in order to create dialogs, launch activities, etc.
    protected Context mContext;
    
    /**
     * The number may hold any characters. Only its digits are used when callNumber() runs.
     */
    public CallPhoneNumber(String phoneNumber, Context context) {
        // Remember incoming phone number and context.
        this.mPhoneNumber = phoneNumber;
        this.mContext = context;
    }
    
    /**
     * Launches an AlertDialog box asking for confirmation. If user confirms, will launch
     * the default dialer to perform the call.
     */
    public void callNumber() {
        // If data is invalid,
        if (this.mContext == null || this.mPhoneNumber == null || this.mPhoneNumber.length() == 0
                // Or dialing cannot be performed,
                || !IntentChecker.isIntentAvailable(mContext, Intent.ACTION_DIAL)) {
            // Don't do anything.
            return;
        }
        
        // Parse incoming number.
        String phoneNumber = this.parseNumber(this.mPhoneNumber);
        // Create a properly formatted phone number from it.
        String formattedNumber = this.formatNumber(phoneNumber);
        // Create the message to show user.
        String message = ResManager.getString(R.string.CALL_PHONE_NUMBER_MESSAGE, formattedNumber);
        // Get the tel prefix.
        String telPrefix = ResManager.getString(R.string.CALL_PHONE_NUMBER_TEL_PREFIX);
        // If data is incorrect,
        if (message == null || message.length() == 0 || telPrefix == null || telPrefix.length() == 0) {
            // Do not proceed.
            return;
        }
        // Create final phone string to call.
        final String finalNumber = telPrefix + phoneNumber;
        
        // Create dialog box.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.mContext);
        // Disallow cancelling by clicking outside.
        dialog.setCancelable(false);
        // Set the message body.
        dialog.setMessage(message);
        // Add cancel option.
        dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close dialog box.
                dialog.dismiss();
            }
        });
        // Add call option.
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            // ACTION_DIAL opens the dialer with the number filled in. The user still has to place
            // the call there. finalNumber is the tel prefix followed by digits only, not the
            // formatted text.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close dialog box.
                dialog.dismiss();
                
                // Create intent to launch dialer.
                Intent launchDialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(finalNumber));
                // Launch call activity.
                mContext.startActivity(launchDialIntent);
            }
        });
        // Set on key listener to be able to intercept back presses.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // setCancelable(false) also blocks the back key, so this listener dismisses the dialog
            // itself.
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Remember whether event was handled or not.
                boolean toReturn = false;
                switch (keyCode) {
                    // If the back key is pressed,
                    case KeyEvent.KEYCODE_BACK:
                        // Close dialog box.
                        dialog.dismiss();
                        // Event was handled.
                        toReturn = true;
                        break;
                }
                return toReturn;
            }
        });
        // Actually create dialog box.
        Dialog alert = dialog.create();
        // Show alert.
        alert.show();
    }
    
    /**
     * Goes through each character in passed string and keeps only those that are within bounds of
     * 0 to 9. all others are dropped. Returns parsed string to caller.
     */
    private String parseNumber(String number) {
        // Will hold overall results.
        StringBuffer toReturn = new StringBuffer();
        // If incoming data is valid,
        if (number != null) {
            // Check data one character at a time.
            for (int i = 0; i < number.length(); i++) {
                // Get current character.
                char currentCharacter = number.charAt(i);
                // Depending on what it is,
                switch (currentCharacter) {
                    // Keep any of the below values.
                    case '0': case '1': case '2': case '3': case '4':
                    // Only ASCII digits are kept. For example, "+1 (416) 555-0199" becomes
                    // "14165550199". Spaces, punctuation and '+' are dropped, and a number with no
                    // digits yields an empty string.
                    case '5': case '6': case '7': case '8': case '9':
                        toReturn.append(currentCharacter);
                        break;
                }
            }
        }
        return toReturn.toString();
    }
    
    /**
     * Puts passed phone number into North American phone number format. All conditions are first checked
     * to ensure data is valid. If no data is valid or provided, returns empty string. 
     * Also assumes that passed number only consists of numbers from 0 to 9. All other characters will
     * result in bad output. Format performed is:
     *     X (XXX) XXX-XXXX
     * 
     * Length of string is used in an attempt to not display any digits that may be missing.
     */
    private String formatNumber(String number) {
        // Will hold overall results.
        StringBuffer toReturn = new StringBuffer();
        // Groups are filled from the right, so short numbers lose leading groups instead of
        // padding. Examples: 11 digits "14165550199" gives "1 (416) 555-0199". 10 digits gives
        // "(416) 555-0199". 8 digits "12345678" gives "(1) 234-5678". 7 digits gives "555-0199". 6
        // digits "123456" gives "12-3456". 4 or fewer digits are returned unchanged.
        if (number != null) {
            // Get the length of number to print.
            int length = number.length();
            // To keep track of current index of string.
            int i = 0;
            // Only create country code part if enough digits exist.
            for (; i < (length - 10); i++) {
                // Get current number and add to overall results.
                toReturn.append(number.charAt(i));
            }
            // Only create area code part if enough digits exist.
            if (length > 7) {
                // Check if the first section was added.
                if (toReturn.length() > 0) {
                    // Add space to separate country code and area code.
                    toReturn.append(' ');
                }
                // Add starting parentheses to indicate area code.
                toReturn.append('(');
                // The area code takes the digits left before the last 7, so at most 3 when the
                // number has 10 or more digits.
                for (; i < (length - 7); i++) {
                    // Get current number and add to overall results.
                    toReturn.append(number.charAt(i));
                }
                // Add ending parentheses to indicate end of area code part.
                toReturn.append(')');
            }
            // Only create middle phone numbers part if enough numbers exist.
            if (length > 4) {
                // Check if previously added sections exist.
                if (toReturn.length() > 0) {
                    // Add space to separate current section from previous one.
                    toReturn.append(' ');
                }
                // The middle group takes the digits left before the last 4, so at most 3 when the
                // number has 7 or more digits.
                for (; i < (length - 4); i++) {
                    // Get current number and add to overall results.
                    toReturn.append(number.charAt(i));
                }
                // Add separator to separate middle phone numbers and last part of number.
                toReturn.append('-');
            }
            // Finally, we should have all numbers left.
            for (; i < length; i++) {
                // Get current number and add to overall results.
                toReturn.append(number.charAt(i));
            }
        }
        // Return created string.
        return toReturn.toString();
    }
}
