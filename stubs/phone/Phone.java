/*
 * Plays a phone around the app for a list of named steps and prints the phone's state after each.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import com.bridarix.onoffmobiledatawidget.BackgroundService;
import com.bridarix.onoffmobiledatawidget.DialogActivity;
import com.bridarix.onoffmobiledatawidget.MainActivity;
import com.bridarix.onoffmobiledatawidget.OnOffWidgetProvider;
import com.bridarix.onoffmobiledatawidget.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start: plays the phone around the app. It installs the stand-ins beside it, performs the
 * steps of -Dsteps in order (place, tap, launch, setting-on, setting-off, screen-off, screen-on,
 * unlock, stop) and after each prints what the phone then shows. -Dsdk=8 makes it a phone below
 * API 9. Each step is followed by five seconds of the phone's time.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private Launcher launcher;
    private PhoneConnectivity connectivity;
    private OldPhoneTelephony oldPhone;
    private ServiceController<BackgroundService> service;
    private int widgetId = -1;

    @Test
    public void run() {
        launcher = Launcher.install(app);
        if ("8".equals(System.getProperty("sdk"))) {
            oldPhone = OldPhoneTelephony.install(app);
        } else {
            connectivity = PhoneConnectivity.install(app);
        }
        for (String step : System.getProperty("steps", "place,tap,launch").split(",")) {
            if (perform(step)) {
                settle();
                System.out.println(step + ": " + shows());
            } else {
                System.out.println(step + ": unknown step, skipped");
            }
        }
    }

    private boolean perform(String step) {
        if (step.equals("place")) {
            widgetId = widgets.createWidget(OnOffWidgetProvider.class, R.layout.widget_layout);
        } else if (step.equals("tap")) {
            if (widgetId >= 0) image().performClick();
        } else if (step.equals("launch")) {
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        } else if (step.equals("setting-on") || step.equals("setting-off")) {
            Settings.Secure.putInt(app.getContentResolver(), "mobile_data", step.equals("setting-on") ? 1 : 0);
        } else if (step.equals("screen-off")) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        } else if (step.equals("screen-on")) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        } else if (step.equals("unlock")) {
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        } else if (step.equals("stop")) {
            if (service != null) service.destroy();
            service = null;
        } else {
            return false;
        }
        return true;
    }

    /** Does what Android does for the app's requests, and lets the phone's time go on. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(BackgroundService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // Only DialogActivity is launched. Other started activities, such as the settings screen,
        // are dropped, whereas Android would start them.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (DialogActivity.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildActivity(DialogActivity.class, intent).setup();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private ImageView image() {
        return widgets.getViewFor(widgetId).findViewById(R.id.theimageView);
    }

    private String shows() {
        int setting = Settings.Secure.getInt(app.getContentResolver(), "mobile_data", -1);
        boolean link = oldPhone != null ? oldPhone.linkUp : connectivity.getMobileDataEnabled();
        StringBuilder line = new StringBuilder("data " + (link ? "on" : "off"));
        line.append(", setting ").append(setting == -1 ? "none" : String.valueOf(setting));
        line.append(", widget ").append(widgetId < 0 ? "not placed"
                : shadowOf(image().getDrawable()).getCreatedFromResId() == R.drawable.on ? "on" : "off");
        int icon = launcher.iconColour("On/Off");
        line.append(", launcher icon ").append(icon == 0 ? "none" : String.format("#%06X", icon & 0xFFFFFF));
        long vibrated = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
        if (vibrated > 0) line.append(", vibrated ").append(vibrated).append(" ms");
        ShadowVibrator.reset();
        line.append(", service ").append(service != null ? "running" : "not running");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            line.append(", dialog \"").append(shadowOf(dialog).getMessage()).append('"');
        }
        return line.toString();
    }
}
