/*
 * Runs BackgroundService under Robolectric on the HomeScreen phone. While the service lives, the
 * widget image and launcher icon must follow the "mobile_data" setting; after the service is
 * destroyed they must not. The tests also check the delayed redraw on screen broadcasts. On an API
 * 8 phone they check switching through the hidden telephony calls, the dialog shown when the
 * setting is off, and how the widget looks when telephony cannot be reached.
 */
package com.bridarix.onoffmobiledatawidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import phone.OldPhoneTelephony;

public class BackgroundServiceTest extends HomeScreen {

    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    /**
     * Idling the looper delivers the setting's change notice to the observers before the caller
     * asserts.
     */
    private void setting(int value) {
        Settings.Secure.putInt(app.getContentResolver(), "mobile_data", value);
        looper.idle();
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        looper.idle();
    }

    @Test
    public void followsTheSettingUntilDestroyed() {
        int id = place();
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        // START_STICKY asks Android to restart the service after it is killed.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));

        setting(0);
        assertEquals(R.drawable.off, image(id));
        assertEquals(APPOFF, iconColour());
        setting(1);
        assertEquals(R.drawable.on, image(id));
        assertEquals(APPON, iconColour());

        // Once the service is destroyed, a change of the setting no longer redraws, so the widget
        // keeps showing on.
        service.destroy();
        setting(0);
        assertEquals(R.drawable.on, image(id));
        assertEquals(APPON, iconColour());
    }

    @Test
    public void redrawsAfterTheScreenComesOnUnlessItGoesOffFirstAndOnceAtCleanUp() {
        // An old phone with no setting: its data link changes with no notice.
        OldPhoneTelephony.install(app);
        int id = place();
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        Duration delay = Duration.ofMillis(ScreenStateReceiver.DELAY_MILLIS);
        // The link goes down with no setting change, so nothing redraws it yet.
        OnOffWidgetIntentReceiver.setMobileDataEnabled(app, false);

        screen(Intent.ACTION_SCREEN_ON);
        // The screen-on redraw is only posted, DELAY_MILLIS later, so the widget still shows on.
        assertEquals(R.drawable.on, image(id));
        looper.idleFor(delay);
        assertEquals(R.drawable.off, image(id));

        OnOffWidgetIntentReceiver.setMobileDataEnabled(app, true);
        // Unlocking posts a redraw, but the screen-off that follows removes it and posts nothing
        // new. So the widget keeps showing off after the delay, although the link is up.
        screen(Intent.ACTION_USER_PRESENT);
        screen(Intent.ACTION_SCREEN_OFF);
        looper.idleFor(delay);
        assertEquals(R.drawable.off, image(id));

        service.destroy();
        // Destroying runs the receiver's cleanUp, which redraws at once.
        assertEquals(R.drawable.on, image(id));
    }

    @Test
    public void anOldPhoneSwitchesThroughTelephonyAndTellsTheUserWhenTheSettingIsOff() {
        TelephonyManager telephony = OldPhoneTelephony.install(app);
        int id = place();
        tap(id);
        // The link starts up, so the first tap switches it off.
        assertEquals(TelephonyManager.DATA_DISCONNECTED, telephony.getDataState());
        assertEquals(R.drawable.off, image(id));
        tap(id);
        assertEquals(TelephonyManager.DATA_CONNECTED, telephony.getDataState());
        // With no "mobile_data" setting the link comes up, and no dialog is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        Settings.Secure.putInt(app.getContentResolver(), "mobile_data", 0);
        tap(id);
        tap(id);
        assertEquals(TelephonyManager.DATA_DISCONNECTED, telephony.getDataState());
        assertEquals(R.drawable.off, image(id));
        assertEquals(DialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onAnOldPhoneTheSettingWinsWhereItIsPresent() {
        TelephonyManager telephony = OldPhoneTelephony.install(app);
        int id = place();
        Robolectric.buildService(BackgroundService.class).create();
        tap(id);
        // A change notice with no setting present must not bring the link back up.
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("mobile_data"), null);
        looper.idle();
        assertEquals(TelephonyManager.DATA_DISCONNECTED, telephony.getDataState());

        // From here the setting drives the link through the running service's observer.
        setting(1);
        assertEquals(TelephonyManager.DATA_CONNECTED, telephony.getDataState());
        assertEquals(R.drawable.on, image(id));
        setting(0);
        assertEquals(TelephonyManager.DATA_DISCONNECTED, telephony.getDataState());
        assertEquals(R.drawable.off, image(id));
    }

    @Test
    public void onAnOldPhoneWhoseTelephonyCannotBeReachedTheLinkIsShown() {
        // No hidden telephony calls, and the link is down.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
        int id = place();
        Robolectric.buildService(BackgroundService.class).create();
        setting(1);
        // With the setting on but the link down, the widget and icon follow the link.
        assertEquals(R.drawable.off, image(id));
        assertEquals(APPOFF, iconColour());
    }
}
