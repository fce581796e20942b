package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.provider.Settings;

/**
 * Stand-in for the connectivity service of an API 9+ phone, with the hidden mobile data calls
 * that Robolectric lacks. As on a phone of that age, the state is the "mobile_data" setting, whose
 * observers hear each change.
 */
public class PhoneConnectivity extends ConnectivityManager {

    private final Context context;
    private final Service mService = new Service();

    private PhoneConnectivity(Context context) {
        super(context, new IConnectivityManager.Default());
        this.context = context;
    }

    public static PhoneConnectivity install(Application app) {
        PhoneConnectivity connectivity = new PhoneConnectivity(app);
        shadowOf(app).setSystemService(Context.CONNECTIVITY_SERVICE, connectivity);
        return connectivity;
    }

    /** A missing setting reads as on. */
    public boolean getMobileDataEnabled() {
        return Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) != 0;
    }

    class Service {
        void setMobileDataEnabled(boolean enabled) {
            // This writes the setting with no permission check, unlike the real service, which
            // requires CHANGE_NETWORK_STATE.
            Settings.Secure.putInt(context.getContentResolver(), "mobile_data", enabled ? 1 : 0);
        }
    }
}
