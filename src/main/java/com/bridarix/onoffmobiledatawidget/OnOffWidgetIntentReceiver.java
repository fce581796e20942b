/*
 * Flips mobile data when the widget image is tapped. onReceive and MainActivity both call
 * toggleMobileData, which starts BackgroundService, reads the current state, asks the platform to
 * switch it, then redraws the widget and the launcher icon for the new state. Switching goes
 * through setMobileDataEnabled, which reaches non-public platform calls by reflection and returns
 * a boolean, so callers can leave the icons alone when it fails.
 */
package com.bridarix.onoffmobiledatawidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OnOffWidgetIntentReceiver extends BroadcastReceiver {

    public static void toggleMobileData(Context context) {
		// Starts BackgroundService if it is not already running, so later setting changes keep
		// updating the icons.
		context.startService(new Intent(context, com.bridarix.onoffmobiledatawidget.BackgroundService.class));
		boolean enabled = OnOffWidgetProvider.isMobileDataEnabled(context);
		// Nothing switched, so both icons keep what they show.
		if (!setMobileDataEnabled(context, !enabled)) return;
		// Before API 9, if turning data on was requested (enabled was false) but the setting still
		// reads 0, a dialog activity is shown. enabled is then forced to true, so the code below
		// shows the off icons.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	    	int state = Settings.Secure.getInt(context.getContentResolver(), "mobile_data", -1);
	    	if (state == 0 && !enabled) {
	    		Intent intent = new Intent(context, com.bridarix.onoffmobiledatawidget.DialogActivity.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		context.startActivity(intent);
	    		enabled = true;
	    	}
		}
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);	
				
		// enabled still holds the state from before the toggle, so false here means data was just
		// turned on and the on image is shown.
		if (!enabled) {
			remoteViews.setImageViewResource(R.id.theimageView, R.drawable.on);				
		} else {
			remoteViews.setImageViewResource(R.id.theimageView, R.drawable.off);
		}
		Intent active = new Intent(context.getApplicationContext(), OnOffWidgetIntentReceiver.class);
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, active, 0);
        remoteViews.setOnClickPendingIntent(R.id.theimageView, actionPendingIntent);
        ComponentName widgetName = new ComponentName(context.getApplicationContext(), OnOffWidgetProvider.class);			
        AppWidgetManager.getInstance(context.getApplicationContext()).updateAppWidget(widgetName, remoteViews);
        if (!enabled) {
        	// try to update launcher icon
        	MainActivity.updateLauncherIcon(context, IconState.ON);
        	// vibrate when mobile data is switched on
        	try{ 
		        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		        if ( v != null ) v.vibrate(300);
		    } catch(Exception e) {}
        } else {
			MainActivity.updateLauncherIcon(context, IconState.OFF);
		}
	}
	
    /**
     * Calls hidden platform methods by reflection: the connectivity service's setMobileDataEnabled
     * on API 9 and later, and the telephony enable or disable call before that. Any failure is
     * logged and returns false.
     */
    public static boolean setMobileDataEnabled(Context context, boolean  enabled)
    {
        try
        {
        	// From API 9 the ConnectivityManager's private mService field is read and its
        	// setMobileDataEnabled(boolean) method is invoked. getDeclaredField and
        	// getDeclaredMethod only see members declared on that exact runtime class.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        	ConnectivityManager dataManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Field serviceField = Class.forName(dataManager.getClass().getName()).getDeclaredField("mService");
				serviceField.setAccessible(true);
				Object connectManager = serviceField.get(dataManager);
				Method setMobileDataEnabledMethod = Class.forName(connectManager.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
				setMobileDataEnabledMethod.setAccessible(true);
				setMobileDataEnabledMethod.invoke(connectManager, enabled);
        	} else {
	        	TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        	// Before API 9 the hidden getITelephony call returns the telephony object, and
	        	// either enableDataConnectivity or disableDataConnectivity is called on it,
	        	// depending on the requested state.
	        	Method getITelephonyMethod = Class.forName(telephonyService.getClass().getName()).getDeclaredMethod("getITelephony");
	        	getITelephonyMethod.setAccessible(true);
	        	Object ITelephonyStub = getITelephonyMethod.invoke(telephonyService);
	        	Class<?> iTelephonyClass = Class.forName(ITelephonyStub.getClass().getName());
	        	Method enableDataConnectivity;
	        	if (enabled) {
	        		enableDataConnectivity = iTelephonyClass.getDeclaredMethod("enableDataConnectivity");
	        	} else {
	        		enableDataConnectivity = iTelephonyClass.getDeclaredMethod("disableDataConnectivity");
	        	}
	        	enableDataConnectivity.setAccessible(true);
				enableDataConnectivity.invoke(ITelephonyStub);
        	}
        	// True only means the reflective call returned without throwing; lookup and invocation
        	// errors end up in the catch.
        	return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only intents with no action toggle, which matches the click PendingIntents built in this
		// app; broadcasts that carry an action are ignored.
		if (intent.getAction() == null) {
			toggleMobileData(context);
		}
	}

}
