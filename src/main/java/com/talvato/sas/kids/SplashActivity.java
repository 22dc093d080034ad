/*
 * Splash screen for the kids app: the generic splash activity drives it, while this class supplies
 * the layout through initView and the next screen, the home screen, through proceed.
 */
package com.talvato.sas.kids;

import android.content.Intent;
import android.os.Bundle;

import com.talvato.sas.generic.GenericSplashActivity;
import com.talvato.sas.generic.LayoutTuner;
import com.talvato.sas.generic.util.Logger;

public class SplashActivity extends GenericSplashActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set after super.onCreate, so any logging during the base setup uses the earlier logger
		// type.
		Logger.updateLoggerType(Logger.Type.LOGCAT);
	}
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_splash);
	}
	
	@Override
	protected void proceed() {
		startActivity(new Intent(this, HomeScreenActivity.class));
	}
	
	protected int getBasicWidth() {
		return LayoutTuner.DEFAULT_BASIC_WIDTH;
	}

}
