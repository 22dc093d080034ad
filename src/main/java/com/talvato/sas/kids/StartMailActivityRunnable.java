/*
 * Opens the user's choice of mail app with a prefilled message to one address: run builds an
 * ACTION_SEND intent typed message/rfc822 so the chooser offers mail clients, and shows an alert
 * if starting it fails.
 */
package com.talvato.sas.kids;

import android.app.Activity;
import android.content.Intent;

import com.talvato.sas.generic.view.ViewUtil;

public class StartMailActivityRunnable implements Runnable {
    private Activity activity;
    private String address;
    private String subject;
    private String message;
    
    public StartMailActivityRunnable(Activity activity, String address, String subject, String message) {
        this.address = address;
        this.activity = activity;
        this.subject = subject; 
        this.message = message; 
    }

    public void run() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {address});
        // A null subject or body is sent as an empty string.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, (subject != null) ? subject : "");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, (message != null) ? message : "");
        try {
          activity.startActivity(Intent.createChooser(emailIntent,
              activity.getString(R.string.contact_us_chooser_title)));
        } catch (Exception e) {
          ViewUtil.showAlert(activity, activity.getString(R.string.contact_us_client_not_found));
        }
    }
}
