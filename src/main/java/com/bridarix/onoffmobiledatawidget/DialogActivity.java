package com.bridarix.onoffmobiledatawidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Tells the user that mobile data is off in the phone's settings and must be switched on there.
 * The activity has no layout: only the dialog shows, and the activity finishes when it goes.
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.dialog_message)
			.setPositiveButton(R.string.dialog_settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Opens the data roaming settings screen. The activity still finishes once the
					// dialog is dismissed.
					startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
				}
			})
			.setNegativeButton(R.string.dialog_close, null)
			.create();
		// However the dialog goes, by either button or back, the activity finishes, so nothing is
		// left on screen.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
