/*
 * Draws the widget from the current mobile data state, keeps BackgroundService running, and
 * provides isMobileDataEnabled, the state check the other classes use. onUpdate renders each given
 * widget id with the on or off image and a click broadcast to OnOffWidgetIntentReceiver. onEnabled
 * starts the service when the first widget is placed.
 */
package com.bridarix.onoffmobiledatawidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.lang.reflect.Method;

public class OnOffWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;		
		PendingIntent pendingIntent = null;
		RemoteViews remoteViews=null;		

		// Read once before the loop, so every widget id shows the same state.
		boolean enabled = isMobileDataEnabled(context);
		for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
			pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, OnOffWidgetIntentReceiver.class), 0);
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);	
			if (enabled) {
				remoteViews.setImageViewResource(R.id.theimageView, R.drawable.on);
			} else {
				remoteViews.setImageViewResource(R.id.theimageView, R.drawable.off);
			}
			remoteViews.setOnClickPendingIntent(R.id.theimageView, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}
	
	@Override
	public void onEnabled(Context context){
		context.startService(new Intent(context, com.bridarix.onoffmobiledatawidget.BackgroundService.class));
	}
	
	@Override
	public void onDisabled(Context context){

	}

	public static boolean isMobileDataEnabled(Context context){
		boolean mobileDataEnabled = false;

		try {
			// From API 9 the hidden getMobileDataEnabled method reports the user's setting. Before
			// that, data counts as on only while the data link is connected.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				ConnectivityManager cm  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Method getMobileDataEnabledMethod = Class.forName(cm.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
				getMobileDataEnabledMethod.setAccessible(true);
				// get the setting for "mobile data"
				mobileDataEnabled = (Boolean)getMobileDataEnabledMethod.invoke(cm);
			} else {
				TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				mobileDataEnabled = (telephonyService.getDataState() == TelephonyManager.DATA_CONNECTED);
			}
		} catch (Exception e) {
			// Any reflection failure is printed and returns false, so a state that cannot be read
			// shows as off.
			e.printStackTrace();
		}
		return mobileDataEnabled;
	}
}
