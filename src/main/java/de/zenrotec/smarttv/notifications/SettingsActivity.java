/*
 * Shows the preferences_phone screen and opens a time picker for the start and end of the
 * restricted hours, saving the pick and updating the entry's summary. While resumed, it listens to
 * preference changes and reschedules the power-mode alarm through NotificationHelper when
 * restrict_days, start_time or power_mode changes.
 */
package de.zenrotec.smarttv.notifications;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The phone's settings screen. Start and end time of the restricted hours are stored as long
 * millis of a time of day, parsed with NotificationDatabase.getTimeFormat(), as NotificationHelper
 * and BackgroundAwakeService read them.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets PreferencesHelper.prefs, which the picker's save through getEditor needs.
		PreferencesHelper.init(this);
		addPreferencesFromResource(R.xml.preferences_phone);

		// These defaults apply until a time is saved: the picker and summary then show 19:00 and
		// 00:00.
		bindTimePreference("start_time", "19:00");
		bindTimePreference("end_time", "00:00");
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The alarm of the power mode depends on these
		if ("restrict_days".equals(key) || "start_time".equals(key) || "power_mode".equals(key))
			NotificationHelper.scheduleNextAlarm(this);
	}

	private void bindTimePreference(final String key, final String defaultTime) {
		final Preference preference = findPreference(key);
		preference.setSummary(NotificationDatabase.getTimeFormat().format(readTime(key, defaultTime)));
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference clicked) {
				Calendar time = GregorianCalendar.getInstance();
				time.setTimeInMillis(readTime(key, defaultTime));

				TimePickerDialog dialog = new TimePickerDialog(SettingsActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						try {
							// The pick goes through the same text form as the defaults: 7:05 pm
							// becomes "19:05" in Locale.US and is then parsed by the shared time
							// format.
							long value = NotificationDatabase.getTimeFormat()
									.parse(String.format(Locale.US, "%02d:%02d", hourOfDay, minute)).getTime();
							// Saved with the raw editor; these keys are not profile keys, so
							// readTime's getLong finds them under the same name.
							PreferencesHelper.getEditor().putLong(key, value).commit();
							preference.setSummary(NotificationDatabase.getTimeFormat().format(value));
						} catch (Exception e) {
							// On failure nothing is saved and the summary keeps the old time.
							NotificationHelper.logError("Could not save " + key, e);
						}
					}
				}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), DateFormat.is24HourFormat(SettingsActivity.this));
				dialog.show();
				return true;
			}
		});
	}

	private long readTime(String key, String defaultTime) {
		try {
			// A stored value wins; otherwise the default text is parsed, and a parse failure
			// yields 0.
			return PreferencesHelper.init(this).getLong(key, NotificationDatabase.getTimeFormat().parse(defaultTime).getTime());
		} catch (Exception e) {
			return 0;
		}
	}
}
