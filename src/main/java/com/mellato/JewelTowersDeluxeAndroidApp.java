package com.mellato;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class JewelTowersDeluxeAndroidApp extends Application 
{

	// Called when the application is created
	@Override
	public void onCreate() 
	{
	    // initializes ACRA crash reporting
	    ACRA.init(this);

	    // ACRA is initialised before super.onCreate so crash reporting is active for the rest of
	    // application startup.
	    super.onCreate();
	}

}
