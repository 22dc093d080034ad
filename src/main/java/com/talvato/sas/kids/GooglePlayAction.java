/*
 * Runnable that builds the store details address from the activity's package name and starts a
 * view intent for it; the same address is also returned by getGooglePlayUrl.
 */
package com.talvato.sas.kids;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the store.
 */
public class GooglePlayAction implements Runnable {

	private Activity mActivity;

	public GooglePlayAction(Activity activity) {
		mActivity = activity;
	}

	public String getGooglePlayUrl() {
		return "https://play.google.com/store/apps/details?id=" + mActivity.getPackageName();
	}

	@Override
	public void run() {
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getGooglePlayUrl())));
	}
}
