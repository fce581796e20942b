package com.bridarix.onoffmobiledatawidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Redraws the widget and the launcher icon a little after the screen comes on or the phone is
 * unlocked, since the data link can change while the screen is dark with no setting change.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

	/** Lets the data link settle before the redraw. */
	static final long DELAY_MILLIS = 3000;

	Handler handler = new Handler();
	final Runnable task;

	ScreenStateReceiver(BackgroundService service) {
		// The same redraw the setting observer does.
		final MobileDataObserver redraw = new MobileDataObserver(service, handler);
		task = new Runnable() {
			public void run() {
				redraw.onChange(false);
			}
		};
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every event drops any pending redraw. A burst of events gives one redraw, and screen off
		// cancels it.
		handler.removeCallbacks(task);
		if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			// Any action except screen off schedules the redraw.
			handler.postDelayed(task, DELAY_MILLIS);
		}
	}

	/**
	 * Redraws once, at once, when the service stops, so the icons are left showing the real state.
	 */
	void cleanUp(Context context) {
		// Runs on the caller's thread, bypassing the handler and its delay.
		task.run();
	}
}
