/*
 * Drives the app through its widget, launcher activity, receiver and dialog on the HomeScreen
 * phone. After each action the tests check the widget image, the launcher icon colour, the data
 * state, vibration and which services and activities were started.
 */
package com.bridarix.onoffmobiledatawidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WidgetTest extends HomeScreen {

    @Test
    public void placingDrawsTheStateOnEveryWidgetWiresTheTapAndStartsTheService() {
        Settings.Secure.putInt(app.getContentResolver(), "mobile_data", 0);
        // The setting is 0 before placing, so both widgets must be drawn off as they are placed.
        int[] ids = widgets.createWidgets(OnOffWidgetProvider.class, R.layout.widget_layout, 2);
        assertEquals(R.drawable.off, image(ids[0]));
        assertEquals(R.drawable.off, image(ids[1]));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Tapping the second widget shows that each widget, not only the first, gets the tap.
        tap(ids[1]);
        assertTrue(dataOn());
    }

    @Test
    public void tappingSwitchesOffAndOnAndVibratesOnlyWhenSwitchingOn() {
        int id = place();
        // With no setting, data reads as on.
        assertEquals(R.drawable.on, image(id));
        // Clears the service start from placing, so the check after the tap sees only the tap's
        // start.
        shadowOf(app).clearStartedServices();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        tap(id);
        assertFalse(dataOn());
        assertEquals(R.drawable.off, image(id));
        assertEquals(APPOFF, iconColour());
        // Switching off must not vibrate. Switching on vibrates for 300 ms.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        tap(id);
        assertTrue(dataOn());
        assertEquals(R.drawable.on, image(id));
        assertEquals(APPON, iconColour());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void aTapThatCannotReachTheHiddenCallRedrawsNothing() {
        // A newer platform, whose connectivity service has no setMobileDataEnabled.
        shadowOf(app).setSystemService(Context.CONNECTIVITY_SERVICE, new ConnectivityManager(app, new IConnectivityManager.Default()));
        int id = place();
        int shown = image(id);
        // The tap cannot reach the hidden call. The widget keeps its image and the launcher icon
        // is never written.
        tap(id);
        assertEquals(shown, image(id));
        assertEquals(0, iconColour());
    }

    @Test
    public void aBroadcastWithAnActionSwitchesNothing() {
        // An explicit broadcast to the receiver that carries an action must neither switch data
        // nor start the service.
        app.sendBroadcast(new Intent("some.ACTION").setClass(app, OnOffWidgetIntentReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dataOn());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void launchingSwitchesDataAndFinishesAtOnce() {
        int id = place();
        // Launching switches data from on to off and finishes within onCreate, and the widget is
        // redrawn to match.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertFalse(dataOn());
        assertEquals(R.drawable.off, image(id));
    }

    @Test
    public void theLauncherIconFollowsTheStateAndARepeatWritesNothing() {
        assertEquals(0, iconColour());
        MainActivity.updateLauncherIcon(app, IconState.ON);
        assertEquals(APPON, iconColour());
        MainActivity.updateLauncherIcon(app, IconState.OFF);
        assertEquals(APPOFF, iconColour());
        // The icon is cleared behind the app's back. Writing OFF again is a repeat of the
        // remembered state, so nothing is written and the icon stays empty.
        launcher.favorites.get(0).putNull("icon");
        MainActivity.updateLauncherIcon(app, IconState.OFF);
        assertEquals(0, iconColour());
    }

    @Test
    public void theDialogSendsTheUserToTheSettingsAndCloses() {
        // NEW_TASK is the flag needed to start an activity from a context that is not an activity.
        Intent intent = new Intent(app, DialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_message), shadowOf(dialog).getMessage().toString());

        // The positive button opens the data roaming settings. The dialog then closes, and its
        // dismissal finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        assertTrue(controller.get().isFinishing());
    }
}
