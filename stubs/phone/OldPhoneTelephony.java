package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the telephony service of a phone below API 9, with its hidden calls that switch
 * the data link. Switching on brings the link up unless the "mobile_data" setting is 0.
 */
public class OldPhoneTelephony extends TelephonyManager {

    private final Context context;
    private final Telephony telephony = new Telephony();
    boolean linkUp = true;

    private OldPhoneTelephony(Context context) {
        super(context);
        this.context = context;
    }

    /** Makes the phone an old one: SDK_INT 8, which Robolectric resets after each run. */
    public static OldPhoneTelephony install(Application app) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
        OldPhoneTelephony telephony = new OldPhoneTelephony(app);
        shadowOf(app).setSystemService(Context.TELEPHONY_SERVICE, telephony);
        return telephony;
    }

    Object getITelephony() {
        return telephony;
    }

    @Override
    public int getDataState() {
        // This gives only connected or disconnected, never DATA_CONNECTING or DATA_SUSPENDED as a
        // real TelephonyManager can.
        return linkUp ? DATA_CONNECTED : DATA_DISCONNECTED;
    }

    class Telephony {
        void enableDataConnectivity() {
            linkUp = Settings.Secure.getInt(context.getContentResolver(), "mobile_data", -1) != 0;
        }

        void disableDataConnectivity() {
            linkUp = false;
        }
    }
}
