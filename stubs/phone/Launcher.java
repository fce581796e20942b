package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's launcher: an installed "launcher" package whose provider holds the
 * home screen's favorites rows, each with a title and an icon. It starts with the app's
 * shortcut, titled "On/Off", showing no icon of the app's yet.
 */
public class Launcher extends ContentProvider {

    /**
     * Only selectionArgs[0] is compared with the title, and the selection text and URI are
     * ignored, unlike a SQL-backed provider, which applies the selection.
     */
    static final String PACKAGE = "com.android.launcher";
    static final String AUTHORITY = PACKAGE + ".settings";

    public final List<ContentValues> favorites = new ArrayList<ContentValues>();

    public static Launcher install(Application app) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.name = Launcher.class.getName();
        provider.packageName = PACKAGE;
        PackageInfo pack = new PackageInfo();
        pack.packageName = PACKAGE;
        pack.providers = new ProviderInfo[] {provider};
        shadowOf(app.getPackageManager()).installPackage(pack);
        return Robolectric.setupContentProvider(Launcher.class, AUTHORITY);
    }

    /** The colour of the icon of the first row with this title, or 0 when it has none. */
    public int iconColour(String title) {
        for (ContentValues row : favorites) {
            byte[] icon = row.getAsByteArray("icon");
            if (title.equals(row.getAsString("title")) && icon != null) {
                return BitmapFactory.decodeByteArray(icon, 0, icon.length).getPixel(0, 0);
            }
        }
        return 0;
    }

    @Override
    public boolean onCreate() {
        ContentValues shortcut = new ContentValues();
        shortcut.put("title", "On/Off");
        shortcut.putNull("icon");
        favorites.add(shortcut);
        return true;
    }

    /** Writes the values into the rows whose title is the one argument of "title=?". */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        for (ContentValues row : favorites) {
            if (selectionArgs[0].equals(row.getAsString("title"))) {
                row.putAll(values);
                count++;
            }
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
