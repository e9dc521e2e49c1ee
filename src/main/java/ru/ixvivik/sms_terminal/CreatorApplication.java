/*
 * Owns the one ApplicationModel that is shared through getModel, created when the class loads and
 * never reassigned, and starts ModelAdapterService when the application process is created.
 */
package ru.ixvivik.sms_terminal;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class CreatorApplication extends Application
{
	private static ApplicationModel s_Model = new ApplicationModel();
	
	static ApplicationModel getModel()
	{
		return s_Model;
	}
	
	@Override
	public final void onCreate()
	{
		super.onCreate();
        Log.d("CreatorApplication" ,"onCreate Application");
		
		startService(new Intent(getApplicationContext(), ModelAdapterService.class));
	}
}
