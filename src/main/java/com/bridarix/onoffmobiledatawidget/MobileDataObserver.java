/*
 * Reacts to changes of the "mobile_data" secure setting by working out whether mobile data is on.
 * It then redraws every instance of the widget with the matching image and click action and
 * updates the launcher shortcut icon. It takes its context from BackgroundService.appContext, so
 * it relies on that service having been created, which is where it is registered.
 */
package com.bridarix.onoffmobiledatawidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.RemoteViews;

/**
 * Watches the "mobile_data" setting and updates the widget and launcher icon.
 */
final class MobileDataObserver extends ContentObserver {

    final BackgroundService service;

    MobileDataObserver(BackgroundService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);

        boolean mobileDataOn = OnOffWidgetProvider.isMobileDataEnabled(BackgroundService.appContext);
        // Before API 9 the enabled check reads the live connection state, which can differ from
        // the setting. A value of -1 means the setting could not be read and leaves that state
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
        	int state = Settings.Secure.getInt(BackgroundService.appContext.getContentResolver(), "mobile_data", -1);
        	if (state != -1) {
        		// the setting wins over the current connection state
        		boolean settingOn = (state != 0);
        		if (settingOn != mobileDataOn) {
        			// Brings the data link in line with a setting changed elsewhere. If that fails, the
        			// link's own state is shown.
        			if (!OnOffWidgetIntentReceiver.setMobileDataEnabled(BackgroundService.appContext, settingOn)) settingOn = mobileDataOn;
        		}
        		mobileDataOn = settingOn;
        	}
        }
        RemoteViews remoteViews = new RemoteViews(BackgroundService.appContext.getPackageName(), R.layout.widget_layout);	
				
		if (mobileDataOn) {
			remoteViews.setImageViewResource(R.id.theimageView, R.drawable.on);
	    	// try to update launcher icon
	    	MainActivity.updateLauncherIcon(BackgroundService.appContext, IconState.ON);
		} else {
			remoteViews.setImageViewResource(R.id.theimageView, R.drawable.off);
			MainActivity.updateLauncherIcon(BackgroundService.appContext, IconState.OFF);
		}
		Intent active = new Intent(BackgroundService.appContext, OnOffWidgetIntentReceiver.class);
        // Request code 0 and no flags match the broadcast PendingIntent that the provider and
        // receiver build, so a tap reaches OnOffWidgetIntentReceiver with no action.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(BackgroundService.appContext, 0, active, 0);
        remoteViews.setOnClickPendingIntent(R.id.theimageView, actionPendingIntent);
        ComponentName widgetName = new ComponentName(BackgroundService.appContext, OnOffWidgetProvider.class);			
        AppWidgetManager.getInstance(BackgroundService.appContext).updateAppWidget(widgetName, remoteViews);

    }
}
