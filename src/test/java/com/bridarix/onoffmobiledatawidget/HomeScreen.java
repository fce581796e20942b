package com.bridarix.onoffmobiledatawidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.ImageView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import phone.Launcher;
import phone.PhoneConnectivity;

/**
 * A phone with the stand-ins of stubs/ installed, and what the tests read off its home screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeScreen {

    /**
     * These are the colours of the launcher icon's top-left pixel for on and off. An icon that is
     * absent reads as 0.
     */
    static final int APPON = 0xFF2962FF;
    static final int APPOFF = 0xFF616161;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    Launcher launcher;
    PhoneConnectivity connectivity;

    @Before
    public void installPhone() {
        // The app's statics outlive a test.
        MainActivity.currentIcon = IconState.NONE;
        // Without this reset, a test whose first icon state matches the last one in the previous
        // test would see no icon written.
        launcher = Launcher.install(app);
        connectivity = PhoneConnectivity.install(app);
    }

    int place() {
        return widgets.createWidget(OnOffWidgetProvider.class, R.layout.widget_layout);
    }

    ImageView imageView(int widgetId) {
        return widgets.getViewFor(widgetId).findViewById(R.id.theimageView);
    }

    /** The drawable resource that the widget shows. */
    int image(int widgetId) {
        // This gives the resource id the drawable was loaded from, for comparing with
        // R.drawable.on or off.
        return shadowOf(imageView(widgetId).getDrawable()).getCreatedFromResId();
    }

    void tap(int widgetId) {
        imageView(widgetId).performClick();
        // Idling runs the broadcast the click sends before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int iconColour() {
        return launcher.iconColour("On/Off");
    }

    /**
     * A missing setting reads as on.
     */
    boolean dataOn() {
        return connectivity.getMobileDataEnabled();
    }
}
