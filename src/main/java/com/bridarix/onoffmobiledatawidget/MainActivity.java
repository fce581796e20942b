/*
 * Swaps the icon of a home-screen shortcut titled "On/Off" between the on and off pictures by
 * writing into launcher favorites providers. The activity itself toggles mobile data and closes at
 * once. updateLauncherIcon keeps the last icon in a static field, so repeated calls with the same
 * state do no work.
 */
package com.bridarix.onoffmobiledatawidget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Starts at NONE, so the first ON or OFF request in a process always writes.
     */
    static int currentIcon = IconState.NONE;
    public static void updateLauncherIcon(Context context, final int newIcon) {
        if (newIcon == currentIcon) return;
        currentIcon = newIcon;
        final ContentResolver cr = context.getContentResolver();

        final ContentValues values = new ContentValues();
        values.put("iconType", 1);
        values.put("itemType", 1);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Encodes the chosen drawable as PNG bytes for the "icon" column.
        BitmapFactory.decodeResource(context.getResources(), (newIcon == IconState.OFF)?R.drawable.appoff:R.drawable.appon).compress(Bitmap.CompressFormat.PNG, 100, bos);
        values.put("icon", bos.toByteArray());
        PackageManager pm = context.getPackageManager();

        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packages != null) {
            for (PackageInfo pack : packages) {
                ProviderInfo[] providers = pack.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        try {
                            // A provider is written to if its package name contains "launcher" or
                            // it requires the launcher write-settings permission. A failure on one
                            // provider is swallowed, so the rest are still tried.
                            if (pack.packageName.contains("launcher") || (provider.writePermission != null && provider.writePermission.equals("com.android.launcher.permission.WRITE_SETTINGS"))) {
                                if (provider.authority != null) {
                                    Uri contentUri = Uri.parse("content://" + provider.authority + "/favorites?notify=true");
                                    cr.update(contentUri, values, "title=?", new String[]{"On/Off"});
                                }
                            }
                        } catch (Exception ignored) { }
                    }
                }
            }
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Toggles before finishing, so launching the activity acts as a one-tap switch with no
		// screen shown.
		OnOffWidgetIntentReceiver.toggleMobileData(this);
		super.onCreate(savedInstanceState);
		finish();
	}


}
