/*
 * Keeps one shared handle on the default SharedPreferences and maps connection-profile keys to
 * per-profile copies. init must run before getInstance, the getters or getEditor, because only
 * init sets prefs and instance; it also reads active_profile and writes it straight back. Every
 * getter and putter passes its key through resolveKey, and each putter commits synchronously
 * before returning.
 */
package de.zenrotec.smarttv.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public final class PreferencesHelper
{
	/**
	 * Keys kept once per profile; every other key is shared by all profiles.
	 */
	private final List<String> profileKeys = new ArrayList<String>();
	public static SharedPreferences prefs = null;
	private Context context = null;
	private static PreferencesHelper instance = null;

	public int activeProfile = 0;
	private boolean initialized = false;
	
	private PreferencesHelper()
	{

		profileKeys.add("edittext_host_internal");
		profileKeys.add("check_https_internal");
		profileKeys.add("edittext_port_internal");
		profileKeys.add("check_useauthentication_internal");
		profileKeys.add("edittext_user_internal");
		profileKeys.add("edittext_password_internal");
		
		profileKeys.add("edittext_host_ftp");
		profileKeys.add("edittext_portftp");
		profileKeys.add("edittext_user_ftp");
		profileKeys.add("edittext_password_ftp");
		
		profileKeys.add("edittext_host_streaming");
		profileKeys.add("edittext_port_streaming_service");
		profileKeys.add("edittext_port_streaming_movie");
		
		profileKeys.add("profile_name");
		
		profileKeys.add("streaming_disabled");
		profileKeys.add("ftp_disabled");
	}

	public static PreferencesHelper init(Context ctx)
	{
		// Builds the instance only when nothing is set up yet; later calls return it unchanged and
		// keep the first Context.
		if (instance == null || prefs == null)
		{
			instance = new PreferencesHelper();
			instance.context = ctx; 
			prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			if (prefs == null)
				NotificationHelper.log("ERROR: sharedPrefs ist null");
			// Writing the value back stores 0 explicitly when no profile was saved before.
			instance.activeProfile = prefs.getInt("active_profile", 0);
			SharedPreferences.Editor edit = getInstance().getEditor();
			edit.putInt("active_profile", instance.activeProfile);
			edit.commit();
		}
		return instance;
	}
	
	public static PreferencesHelper init()
	{
		return getInstance();
	}

	public static PreferencesHelper getInstance(Context ctx)
	{
		return init(ctx);
	}

	public static PreferencesHelper getInstance()
	{
		if (instance == null)
		{
			NotificationHelper.log("ERROR: Accessing null instance of Preferences. Init first");
		}
		return instance;
	}
	
	public final boolean getBoolean(String key, boolean defVal)
	{
		key = resolveKey(key);
		
		return prefs.getBoolean(key, defVal);
	}

	public final int getInt(String key, int defaultValue)
	{
		key = resolveKey(key);
		
		try
		{
			// A value saved as text, e.g. "3", makes getInt throw; it is then parsed, and text
			// that is not a number gives defaultValue.
			return prefs.getInt(key, defaultValue);
		} catch (Exception e1)
		{
			try
			{
				return Integer.valueOf(prefs.getString(key, defaultValue + ""));

			} catch (Exception e)
			{
				return defaultValue;
			}
		}
	}	public final String getString(String key, String defaultValue)
	{
		key = resolveKey(key);
		
		try
		{
			return prefs.getString(key, defaultValue);
		} catch (ClassCastException e)
		{
			// The reverse case: an int under the key comes back as its decimal text, e.g. 7 as
			// "7"; defaultValue must then be numeric text, or Integer.valueOf throws out of this
			// method.
			return "" + prefs.getInt(key, Integer.valueOf(defaultValue));
		}
	}
	/**
	 * Raw editor: keys written through it skip resolveKey and always reach the shared, unnumbered
	 * entry.
	 */
	public static SharedPreferences.Editor getEditor()
	{
		return prefs.edit();
	}

	public final long getLong(String key, long defaultValue)
	{
		key = resolveKey(key);
		return prefs.getLong(key, defaultValue);
	}
	public final void putBoolean(String key, boolean value)
	{
		key = resolveKey(key);
		SharedPreferences.Editor edit = getInstance().getEditor();
		edit.putBoolean(key, value);
		edit.commit();
	}
	public final void putInt(String key, int value)
	{
		key = resolveKey(key);
		SharedPreferences.Editor edit = getInstance().getEditor();
		edit.putInt(key, value);
		edit.commit();
	}
	public final void putString(String key, String value)
	{
		key = resolveKey(key);
		SharedPreferences.Editor edit = getInstance().getEditor();
		edit.putString(key, value);
		edit.commit();
	}
	// Profile specific keys get the active profile number appended
	private String resolveKey(String key)
	{
		// With activeProfile 2, edittext_host_internal becomes edittext_host_internal_2; profile 0
		// and keys outside profileKeys stay as given.
		if (activeProfile != 0)
		{
			if (profileKeys.indexOf(key) >= 0)
				return key + "_" + activeProfile;
		}
		return key;
	}
	
	
}
