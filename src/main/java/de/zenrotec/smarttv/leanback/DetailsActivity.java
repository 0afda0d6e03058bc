/*
 * Shows one notification's detail layout and steps to the next or previous notification on DPAD
 * right or left. It does this by starting a new instance with the neighbouring id from the
 * database helper and then finishing itself.
 */
package de.zenrotec.smarttv.leanback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;

public class DetailsActivity extends Activity {
	/**
	 * Id read from the launching intent, defaulting to 0 when the extra is absent. It is the base
	 * for the next and previous lookups.
	 */
	private int notificationId;
	private Integer lastKeyCode = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		notificationId = getIntent().getIntExtra("notification", 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key is acted on only if it differs from the last key this instance handled; a repeat
		// of the same key code returns false and does nothing. Each new instance starts with null.
		if (lastKeyCode != null && lastKeyCode == keyCode) {
			NotificationHelper.log("Ignoring keyDown: " + keyCode);
			return false;
		} else {
			lastKeyCode = keyCode;
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			NotificationHelper.log("RIGHT clicked: " + keyCode);
			Intent myIntent = new Intent(this, DetailsActivity.class);
			myIntent.putExtra("notification", NotificationHelper.init(this).getDatabaseHelper().getNextId(notificationId));
			this.startActivity(myIntent);

			finish();
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			NotificationHelper.log("LEFT clicked: " + keyCode);
			Intent myIntent = new Intent(this, DetailsActivity.class);
			myIntent.putExtra("notification", NotificationHelper.init(this).getDatabaseHelper().getPreviousId(notificationId));
			this.startActivity(myIntent);

			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
