/*
 * Timer task that, when fired, posts to the UI thread and resets the given table row's background
 * to button_default, undoing the pressed tint.
 */
package de.zenrotec.smarttv.notifications.fragments;

import android.widget.TableRow;

import de.zenrotec.firenotifications.google.R;

import java.util.TimerTask;

final class RestoreColorTask extends TimerTask {
	final OverviewFragment fragment;
	final TableRow row;

	RestoreColorTask(OverviewFragment fragment, TableRow row) {
		this.fragment = fragment;
		this.row = row;
	}

	@Override
	public void run() {
		// The timer runs on its own thread, so the colour change is posted to the UI thread.
		OverviewFragment.getMainActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				row.setBackgroundColor(fragment.getResources().getColor(R.color.button_default));
			}

		});

	}

}
