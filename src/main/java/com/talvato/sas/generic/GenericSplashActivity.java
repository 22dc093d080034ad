package com.talvato.sas.generic;

import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the subclass's view, then after a short delay lets the subclass proceed and finishes the
 * splash.
 */
public abstract class GenericSplashActivity extends GenericActivity {

	private static final long SPLASH_DELAY = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				proceed();
				finish();
			}
		}, SPLASH_DELAY);
	}

	protected abstract void initView();

	protected abstract void proceed();
}
