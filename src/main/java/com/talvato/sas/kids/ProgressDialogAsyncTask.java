/*
 * Runs background work behind a modal, non-cancelable progress dialog: the dialog is built in the
 * constructor, shown in onPreExecute before doInBackground starts, and dismissed in onPostExecute
 * once the result arrives.
 */
package com.talvato.sas.kids;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class ProgressDialogAsyncTask<T> extends AsyncTask<Void, Void, T> {

	private ProgressDialog mProgressDialog;
	private Context mContext;
	
	public ProgressDialogAsyncTask(Context context) {
		this(context, "Please Wait...");
	}
	
	public ProgressDialogAsyncTask(Context context, String message) {
		mContext = context;
		
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(false);
	}
	
	@Override
	protected void onPreExecute() {
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(T result) {
		mProgressDialog.dismiss();
	}
	
	protected Context getContext() {
		return mContext;
	}

}
