/*
 * Runs a long-lived service that listens for screen-off, screen-on and user-present broadcasts
 * through a ScreenStateReceiver and watches the secure "mobile_data" setting through a
 * MobileDataObserver. It stores the application context in a static field that the observer reads,
 * so onCreate must run before that observer fires, and onDestroy undoes both registrations.
 */
package com.bridarix.onoffmobiledatawidget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

public class BackgroundService extends Service {

	private ScreenStateReceiver                receiver       = null;
	/**
	 * Set in onCreate and read statically by MobileDataObserver and onDestroy; it stays null until
	 * the service has been created.
	 */
	static Context 		 appContext = null;
	private static   ContentObserver mobileDataObserver         = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate (){
		super.onCreate();
    		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    		filter.addAction(Intent.ACTION_SCREEN_ON);
    		filter.addAction(Intent.ACTION_USER_PRESENT); 
    		receiver = new ScreenStateReceiver(this);
    		registerReceiver(receiver, filter);
    		appContext = getApplicationContext();
    		mobileDataObserver = new MobileDataObserver(this, new Handler());
    		// notifyForDescendants is false, so only changes to this exact setting URI reach
    		// onChange.
    		appContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("mobile_data"), false, mobileDataObserver);
	}

	@Override
	public void onDestroy (){
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			if (receiver.handler != null) {
				receiver.handler.removeCallbacks(receiver.task);
				receiver.handler = null;
			}
			receiver.cleanUp(this);
		}
        if (mobileDataObserver != null)
        appContext.getContentResolver().unregisterContentObserver(mobileDataObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which registers
		// the listeners again.
		return START_STICKY;
	}

}
