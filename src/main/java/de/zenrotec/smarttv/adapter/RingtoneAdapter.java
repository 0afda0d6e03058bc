package de.zenrotec.smarttv.adapter;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ArrayAdapter;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Spinner of the notification sounds: no sound, the default sound, then the sounds of the device.
 */
public final class RingtoneAdapter extends ArrayAdapter<String> {

	// Title -> sound, in the order of the spinner; no sound has no uri
	public final Map<String, Uri> ringtones = new LinkedHashMap<String, Uri>();

	public RingtoneAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item, new ArrayList<String>());
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ringtones.put(context.getString(R.string.ringtone_none), null);
		// "Default" is a marker string, not a content uri. getPosition finds it by this same text
		// at position 1.
		ringtones.put(context.getString(R.string.ringtone_default), Uri.parse("Default"));
		try {
			RingtoneManager manager = new RingtoneManager(context);
			manager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = manager.getCursor();
			// Titles are map keys. A later sound with a repeated title replaces the earlier uri in
			// the same slot, so the title is listed only once.
			while (cursor != null && cursor.moveToNext())
				ringtones.put(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), manager.getRingtoneUri(cursor.getPosition()));
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			// The entries read before a failure are kept, and the spinner is filled from them.
			NotificationHelper.logError("Exception loading ringtones", e);
		}
		// The spinner follows the map's insertion order: no sound, default, then the device
		// sounds.
		addAll(ringtones.keySet());
	}

	// Position of the sound with this uri; no sound is position 0
	@Override
	public int getPosition(String uri) {
		int position = 0;
		for (Uri ringtone : ringtones.values()) {
			// The null of no sound never matches. An unknown or null uri therefore falls back to
			// position 0.
			if (ringtone != null && ringtone.toString().equals(uri))
				return position;
			position++;
		}
		return 0;
	}
}
