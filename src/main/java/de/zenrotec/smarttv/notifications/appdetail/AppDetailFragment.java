/*
 * Shows and edits the notification settings of one scope: the global, phone or SMS defaults, or a
 * single app identified by its package. The caller sets packageName, and onResume turns it into a
 * NotificationConfig via loadConfig. onResume then wires each spinner, the enable switch and the
 * WhatsApp-group check box to that config. The three fixed scopes keep their settings as string
 * indexes in preferences under keys of the form scope_setting, while an app's settings live in its
 * row of the "applications" table, matched on the package column. Each spinner listener writes the
 * chosen index back to whichever store the scope uses, and the fragment stays registered with
 * NotificationHelper only while its view exists.
 */
package de.zenrotec.smarttv.notifications.appdetail;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.adapters.SettingsAdapterAppTypes;
import de.zenrotec.smarttv.adapters.SettingsAdapterAppWidths;
import de.zenrotec.smarttv.adapters.SettingsAdapterColors;
import de.zenrotec.smarttv.adapters.SettingsAdapterColorsTrans;
import de.zenrotec.smarttv.adapters.SettingsAdapterDuplicates;
import de.zenrotec.smarttv.adapters.SettingsAdapterDurations;
import de.zenrotec.smarttv.adapters.SettingsAdapterFontSizes;
import de.zenrotec.smarttv.adapters.SettingsAdapterInteractionModes;
import de.zenrotec.smarttv.adapters.SettingsAdapterPositions;
import de.zenrotec.smarttv.notifications.DemoChecker;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;
import de.zenrotec.smarttv.notifications.fragments.DreamFragment;
import de.zenrotec.smarttv.server.model.NotificationConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Settings screen for one notification scope; as a PropertyChangeListener it is registered with
 * NotificationHelper between onCreateView and onDestroyView.
 */
public final class AppDetailFragment extends DreamFragment implements PropertyChangeListener {
    /**
     * Scope key chosen by the caller: "GLOBAL", "PHONE", "SMS" or an app package name. It must be
     * set before onResume, which loads the config from it, and the spinner listeners use it as the
     * WHERE argument when updating the app's row.
     */
    public String packageName;
    /**
     * Settings loaded in onResume; null when the scope matched nothing. Listeners update it after
     * each database write so it mirrors the stored row.
     */
    NotificationConfig config;
    /**
     * Inflated layout, kept so that onResume can look up its widgets after the view has been
     * created.
     */
    private View rootView;

    public boolean initialized = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with removeListener in onDestroyView, so the fragment is registered only while
        // its view exists.
        NotificationHelper.getInstance().addListener(this);

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_application_detail, container, false);
        return rootView;
    }

    /**
     * Builds the config for a scope. Each of the three fixed scopes gets a fresh config whose
     * packageName is a localised title and whose scope is the key itself; their actual settings
     * are read from preferences later in onResume, not here. Any other scope is looked up in the
     * applications table, and null is returned if there is no database helper or no row whose
     * package equals scope.
     */
    private NotificationConfig loadConfig(String scope) {
        if ("GLOBAL".equals(scope)) {
            NotificationConfig _config = new NotificationConfig();
            _config.packageName = getString(R.string.global_settings);
            _config.scope = "GLOBAL";
            return _config;
        } else if ("PHONE".equals(scope)) {
            NotificationConfig _config = new NotificationConfig();
            _config.packageName = getString(R.string.phone_settings);
            _config.scope = "PHONE";
            return _config;
        } else if ("SMS".equals(scope)) {
            NotificationConfig _config = new NotificationConfig();
            _config.packageName = getString(R.string.sms_settings);
            _config.scope = "SMS";
            return _config;
        } else {
            // Without a database helper an app scope cannot be resolved, so it falls through to
            // the final return null.
            if (NotificationHelper.getInstance().getDatabaseHelper() != null) {
                final Cursor c = NotificationHelper.getInstance().getDatabaseHelper().queryApplications(null);

                try {
                    // Walks the whole cursor, comparing each row's package with scope. On an empty
                    // cursor isAfterLast is already true, so the loop body never runs.
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String cpackage = c.getString(c.getColumnIndex("package"));
                        // The first matching row wins, and later rows with the same package are
                        // never read.
                        if (scope.equals(cpackage)) {
                            NotificationConfig _config = new NotificationConfig();

                            // For apps, packageName holds the display name from the "name" column
                            // and scope holds the package; onResume shows packageName as the
                            // screen title.
                            _config.packageName = c.getString(c.getColumnIndex("name"));
                            _config.scope = c.getString(c.getColumnIndex("package"));
                            _config.appType = c.getInt(c.getColumnIndex("type"));
                            // The "width" column is kept in placeholder, which onResume later uses
                            // as the width spinner's selection.
                            _config.placeholder = c.getInt(c.getColumnIndex("width"));
                            _config.setPosition(c.getInt(c.getColumnIndex("position")));
                            _config.setDuration(c.getInt(c.getColumnIndex("duration")));
                            _config.setInteraction(c.getInt(c.getColumnIndex("interaction")));
                            _config.setColor(c.getInt(c.getColumnIndex("color")));
                            _config.setColorTrans(c.getInt(c.getColumnIndex("transp")));
                            // The "duplicates" column goes into kind, stored as the spinner
                            // position plus one; see the duplicates spinner in onResume.
                            _config.setKind(c.getInt(c.getColumnIndex("duplicates")));
                            _config.fontSize = c.getInt(c.getColumnIndex("fontsize"));

                            // The logo is an optional encoded image blob; when there is no blob,
                            // the config keeps whatever icon it defaults to.
                            byte[] blob = c.getBlob(c.getColumnIndex("logo"));
                            if (blob != null) {
                                InputStream in = new ByteArrayInputStream(blob);
                                Bitmap iconBitmap = BitmapFactory.decodeStream(in);
                                _config.icon = new BitmapDrawable(iconBitmap);
                            }

                            // Returning from inside the try still runs the finally block, so the
                            // cursor is closed on both the match and the no-match paths.
                            return _config;
                        }
                        c.moveToNext();
                    }
                } finally {
                    c.close();
                }
            }
        }
        // Reached when there is no database helper or when no row matched.
        return null;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Reloaded on every resume, so values changed elsewhere while the fragment was paused are
        // shown again.
        this.config = loadConfig(packageName);
        // With no config, no widget is touched on this resume and no listener is attached.
        if (this.config != null) {
            TextView textViewAppTitle = (TextView) rootView.findViewById(R.id.textViewAppTitle);
            textViewAppTitle.setText(this.config.packageName);

            Spinner spinner_notification_type = (Spinner) rootView.findViewById(R.id.spinner_notification_type);
            Spinner spinner_notification_width = (Spinner) rootView.findViewById(R.id.spinner_notification_width);
            Spinner spinner_duration = (Spinner) rootView.findViewById(R.id.spinner_duration);

            Spinner spinner_position = (Spinner) rootView.findViewById(R.id.spinner_position);
            Spinner spinnerInteraction = (Spinner) rootView.findViewById(R.id.spinner_interaction_mode);
            Spinner spinner_duplicates = (Spinner) rootView.findViewById(R.id.spinner_duplicates);

            Spinner spinner_color = (Spinner) rootView.findViewById(R.id.spinner_color);
            Spinner spinner_color_trans = (Spinner) rootView.findViewById(R.id.spinner_color_trans);
            Spinner spinner_fontsize = (Spinner) rootView.findViewById(R.id.spinner_fontsize);

            TableRow tableRowDuration = (TableRow) rootView.findViewById(R.id.tableRowDuration);
            TableRow tableRowDurationTitle = (TableRow) rootView.findViewById(R.id.tableRowDurationTitle);

            TableRow tableRowPosition = (TableRow) rootView.findViewById(R.id.tableRowPosition);
            TableRow tableRowPositionTitle = (TableRow) rootView.findViewById(R.id.tableRowPositionTitle);

            TableRow tableRowWhatsApp = (TableRow) rootView.findViewById(R.id.tableRowWhatsApp);
            CheckBox checkBoxWhatsAppGroup = (CheckBox) rootView.findViewById(R.id.checkBoxWhatsAppGroup);

            // NotificationHelper is initialised with the activity before its static dream-device
            // check is read.
            NotificationHelper.init(mainActivity);
            // On dream devices the interaction, width and font-size rows are hidden. Their
            // spinners below are still filled and listened to; they are only not shown.
            if (NotificationHelper.isDreamDevice()) {
                rootView.findViewById(R.id.tableRowInteractionSpinner).setVisibility(View.GONE);
                rootView.findViewById(R.id.tableRowInteraction).setVisibility(View.GONE);
                rootView.findViewById(R.id.tableRowWidth).setVisibility(View.GONE);
                rootView.findViewById(R.id.tableRowWidth2).setVisibility(View.GONE);
                rootView.findViewById(R.id.tableRowFontsize).setVisibility(View.GONE);
                rootView.findViewById(R.id.tableRowFontsizeSpinner).setVisibility(View.GONE);
            }

            ImageView imageViewAppIcon = (ImageView) rootView.findViewById(R.id.imageViewAppIcon);
            // The icon comes from the config, which for app scopes was decoded from the logo blob
            // in loadConfig.
            imageViewAppIcon.setImageBitmap(this.config.getIconBitmap());

            Button buttonTestNotification = (Button) rootView.findViewById(R.id.buttonTestNotification);

            // The duration and position rows are forced visible on each resume, whatever the
            // layout declares.
            tableRowDuration.setVisibility(View.VISIBLE);
            tableRowDurationTitle.setVisibility(View.VISIBLE);

            tableRowPosition.setVisibility(View.VISIBLE);
            tableRowPositionTitle.setVisibility(View.VISIBLE);

            // Each adapter is told whether this is the global screen; the same flag goes to every
            // settings adapter except the duplicates one.
            spinner_duration.setAdapter(new SettingsAdapterDurations(getActivity(), "GLOBAL".equals(this.packageName)));
            DemoChecker.getInstance();
            // Demo mode pins the spinner to its first entry and disables it without attaching a
            // listener, so nothing is written back. The same pattern repeats for the spinners
            // below.
            if (DemoChecker.isDemo()) {
                spinner_duration.setSelection(0);
                spinner_duration.setEnabled(false);
            } else {
                // Fixed scopes read the stored index as a string. The duration default is "7", so
                // with no saved value the eighth entry is selected. A stored string that is not a
                // number makes Integer.valueOf throw NumberFormatException.
                if (this.config.isGlobal()) {
                    spinner_duration.setSelection(Integer.valueOf(PreferencesHelper.init().getString("global_duration", "7")));
                } else if (this.config.isPhone()) {
                    spinner_duration.setSelection(Integer.valueOf(PreferencesHelper.init().getString("phone_duration", "7")));
                } else if (this.config.isSms()) {
                    spinner_duration.setSelection(Integer.valueOf(PreferencesHelper.init().getString("sms_duration", "7")));
                } else {
                    // App scopes take the index straight from the column that loadConfig read.
                    spinner_duration.setSelection(this.config.duration);
                }
                // The listener is attached after the initial selection is set. Its position is the
                // adapter index, stored as-is: as a string in preferences for the fixed scopes, or
                // as an integer in the app row otherwise.
                spinner_duration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Writes go to the same keys the selection above was read from, so the
                        // saved index is selected again on the next resume.
                        if (config.isGlobal())
                            PreferencesHelper.init(mainActivity).putString("global_duration", position + "");
                        else if (config.isPhone())
                            PreferencesHelper.init(mainActivity).putString("phone_duration", position + "");
                        else if (config.isSms())
                            PreferencesHelper.init(mainActivity).putString("sms_duration", position + "");
                        else if (NotificationHelper.getInstance().getDatabaseHelper() != null) {
                            NotificationDatabase dbHelper = NotificationHelper.getInstance().getDatabaseHelper();
                            // The update runs inside a transaction. setTransactionSuccessful marks
                            // it for commit; endTransaction without that mark would roll it back.
                            dbHelper.database.beginTransaction();
                            ContentValues values = new ContentValues();
                            values.put("duration", position);
                            // Only the row whose package equals this fragment's packageName is
                            // changed; if there is no such row, the update affects nothing.
                            dbHelper.database.update("applications", values, "package = ?", new String[]{packageName});
                            dbHelper.database.setTransactionSuccessful();
                            dbHelper.database.endTransaction();
                            // Keeps the in-memory config in step with the row just written.
                            config.setDuration(position);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // Colour follows the same read path as duration, with a default of "0". Writes are
            // handled by ColorSelectedListener, which receives this fragment.
            spinner_color.setAdapter(new SettingsAdapterColors(getActivity(), "GLOBAL".equals(this.packageName)));
            DemoChecker.getInstance();
            if (DemoChecker.isDemo()) {
                spinner_color.setSelection(0);
                spinner_color.setEnabled(false);
            } else {
                if (this.config.isGlobal()) {
                    spinner_color.setSelection(Integer.valueOf(PreferencesHelper.init().getString("global_color", "0")));
                } else if (this.config.isPhone()) {
                    spinner_color.setSelection(Integer.valueOf(PreferencesHelper.init().getString("phone_color", "0")));
                } else if (this.config.isSms()) {
                    spinner_color.setSelection(Integer.valueOf(PreferencesHelper.init().getString("sms_color", "0")));
                } else
                    spinner_color.setSelection(this.config.color);
                spinner_color.setOnItemSelectedListener(new ColorSelectedListener(this));
            }

            // Transparency uses the *_color_trans keys and the colorTrans field, with a default of
            // "0"; TransparencySelectedListener does the writing.
            spinner_color_trans.setAdapter(new SettingsAdapterColorsTrans(getActivity(), "GLOBAL".equals(this.packageName)));
            DemoChecker.getInstance();
            if (DemoChecker.isDemo()) {
                spinner_color_trans.setSelection(0);
                spinner_color_trans.setEnabled(false);
            } else {
                if (this.config.isGlobal()) {
                    spinner_color_trans.setSelection(Integer.valueOf(PreferencesHelper.init().getString("global_color_trans", "0")));
                } else if (this.config.isPhone()) {
                    spinner_color_trans.setSelection(Integer.valueOf(PreferencesHelper.init().getString("phone_color_trans", "0")));
                } else if (this.config.isSms()) {
                    spinner_color_trans.setSelection(Integer.valueOf(PreferencesHelper.init().getString("sms_color_trans", "0")));
                } else
                    spinner_color_trans.setSelection(this.config.colorTrans);
                spinner_color_trans.setOnItemSelectedListener(new TransparencySelectedListener(this));
            }

            // Interaction mode follows the duration pattern, with keys *_interaction, the
            // "interaction" column and a default of "0".
            spinnerInteraction.setAdapter(new SettingsAdapterInteractionModes(getActivity(), "GLOBAL".equals(this.packageName)));
            DemoChecker.getInstance();
            if (DemoChecker.isDemo()) {
                spinnerInteraction.setSelection(0);
                spinnerInteraction.setEnabled(false);
            } else {
                if (this.config.isGlobal()) {
                    spinnerInteraction.setSelection(Integer.valueOf(PreferencesHelper.init().getString("global_interaction", "0")));
                } else if (this.config.isPhone()) {
                    spinnerInteraction.setSelection(Integer.valueOf(PreferencesHelper.init().getString("phone_interaction", "0")));
                } else if (this.config.isSms()) {
                    spinnerInteraction.setSelection(Integer.valueOf(PreferencesHelper.init().getString("sms_interaction", "0")));
                } else
                    spinnerInteraction.setSelection(this.config.interaction);
                spinnerInteraction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (config.isGlobal())
                            PreferencesHelper.init(mainActivity).putString("global_interaction", position + "");
                        else if (config.isPhone())
                            PreferencesHelper.init(mainActivity).putString("phone_interaction", position + "");
                        else if (config.isSms())
                            PreferencesHelper.init(mainActivity).putString("sms_interaction", position + "");
                        else if (NotificationHelper.getInstance().getDatabaseHelper() != null) {
                            NotificationDatabase dbHelper = NotificationHelper.getInstance().getDatabaseHelper();
                            dbHelper.database.beginTransaction();
                            ContentValues values = new ContentValues();
                            values.put("interaction", position);
                            dbHelper.database.update("applications", values, "package = ?", new String[]{packageName});
                            dbHelper.database.setTransactionSuccessful();
                            dbHelper.database.endTransaction();
                            config.setInteraction(position);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // Font size follows the same pattern, with keys *_fontsize, the "fontsize" column and
            // a default of "0".
            spinner_fontsize.setAdapter(new SettingsAdapterFontSizes(getActivity(), "GLOBAL".equals(this.packageName)));
            DemoChecker.getInstance();
            if (DemoChecker.isDemo()) {
                spinner_fontsize.setSelection(0);
                spinner_fontsize.setEnabled(false);
            } else {
                if (this.config.isGlobal()) {
                    spinner_fontsize.setSelection(Integer.valueOf(PreferencesHelper.init().getString("global_fontsize", "0")));
                } else if (this.config.isPhone()) {
                    spinner_fontsize.setSelection(Integer.valueOf(PreferencesHelper.init().getString("phone_fontsize", "0")));
                } else if (this.config.isSms()) {
                    spinner_fontsize.setSelection(Integer.valueOf(PreferencesHelper.init().getString("sms_fontsize", "0")));
                } else
                    spinner_fontsize.setSelection(this.config.fontSize);
                spinner_fontsize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (config.isGlobal())
                            PreferencesHelper.init(mainActivity).putString("global_fontsize", position + "");
                        else if (config.isPhone())
                            PreferencesHelper.init(mainActivity).putString("phone_fontsize", position + "");
                        else if (config.isSms())
                            PreferencesHelper.init(mainActivity).putString("sms_fontsize", position + "");
                        else if (NotificationHelper.getInstance().getDatabaseHelper() != null) {
                            NotificationDatabase dbHelper = NotificationHelper.getInstance().getDatabaseHelper();
                            dbHelper.database.beginTransaction();
                            ContentValues values = new ContentValues();
                            values.put("fontsize", position);
                            dbHelper.database.update("applications", values, "package = ?", new String[]{packageName});
                            dbHelper.database.setTransactionSuccessful();
                            dbHelper.database.endTransaction();
                            // fontSize is assigned directly, whereas the other settings go through
                            // setters on the config.
                            config.fontSize = position;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // Duplicate handling is hidden on the global screen, and no adapter or listener is set
            // there. Every other scope shows it.
            if ("GLOBAL".equals(this.packageName)) {
                rootView.findViewById(R.id.tableRowDuplicates).setVisibility(View.GONE);
                rootView.findViewById(R.id.tableRowDuplicatesSpinner).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.tableRowDuplicates).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tableRowDuplicatesSpinner).setVisibility(View.VISIBLE);

                spinner_duplicates.setAdapter(new SettingsAdapterDuplicates(getActivity()));
                DemoChecker.getInstance();
                if (DemoChecker.isDemo()) {
                    spinner_duplicates.setSelection(0);
                    spinner_duplicates.setEnabled(false);
                } else {
                    // The spinner index is the stored kind minus one. With no stored kind,
                    // com.whatsapp defaults to index 1, com.ringapp to index 2 and every other
                    // package to 0. A stored kind of 0 also maps to index 0. For example, a kind
                    // of 3 selects index 2.
                    int dupValue = 0;
                    if (config.kind == null) {
                        if ("com.whatsapp".equalsIgnoreCase(config.scope))
                            dupValue = 1;
                        else if ("com.ringapp".equalsIgnoreCase(config.scope))
                            dupValue = 2;
                    } else if (config.kind != 0)
                        dupValue = config.kind - 1;

                    spinner_duplicates.setSelection(dupValue);
                    spinner_duplicates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (NotificationHelper.getInstance().getDatabaseHelper() != null) {
                                NotificationDatabase dbHelper = NotificationHelper.getInstance().getDatabaseHelper();
                                // This reverses the mapping above. Index 0 is stored as 1, so this
                                // spinner never stores 0, and index 2 is stored as 3, which reads
                                // back as index 2.
                                int duplicates = position + 1;
                                dbHelper.database.beginTransaction();
                                ContentValues values = new ContentValues();
                                values.put("duplicates", duplicates);
                                dbHelper.database.update("applications", values, "package = ?", new String[]{packageName});
                                dbHelper.database.setTransactionSuccessful();
                                dbHelper.database.endTransaction();
                                // Unlike the other spinners, this listener has no preference
                                // branch. Whatever scope shows it, the choice goes to the
                                // applications row matching packageName.
                                config.setKind(duplicates);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            }

            // Position follows the duration pattern, with keys *_position, the "position" column
            // and a default of "0".
            spinner_position.setAdapter(new SettingsAdapterPositions(getActivity(), "GLOBAL".equals(this.packageName)));
            DemoChecker.getInstance();
            if (DemoChecker.isDemo()) {
                spinner_position.setSelection(0);
                spinner_position.setEnabled(false);
            } else {
                if (this.config.isGlobal()) {
                    spinner_position.setSelection(Integer.valueOf(PreferencesHelper.init().getString("global_position", "0")));
                } else if (this.config.isPhone()) {
                    spinner_position.setSelection(Integer.valueOf(PreferencesHelper.init().getString("phone_position", "0")));
                } else if (this.config.isSms()) {
                    spinner_position.setSelection(Integer.valueOf(PreferencesHelper.init().getString("sms_position", "0")));
                } else
                    spinner_position.setSelection(this.config.position);
                spinner_position.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (config.isGlobal()) {
                            PreferencesHelper.init(mainActivity).putString("global_position", position + "");
                        } else if (config.isPhone()) {
                            PreferencesHelper.init(mainActivity).putString("phone_position", position + "");
                        } else if (config.isSms()) {
                            PreferencesHelper.init(mainActivity).putString("sms_position", position + "");
                        } else if (NotificationHelper.getInstance().getDatabaseHelper() != null) {
                            NotificationDatabase dbHelper = NotificationHelper.getInstance().getDatabaseHelper();
                            dbHelper.database.beginTransaction();
                            ContentValues values = new ContentValues();
                            values.put("position", position);
                            dbHelper.database.update("applications", values, "package = ?", new String[]{packageName});
                            dbHelper.database.setTransactionSuccessful();
                            dbHelper.database.endTransaction();
                            config.setPosition(position);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // Notification type uses keys *_apptype, and for apps it reads from appType; writes go
            // through AppTypeSelectedListener.
            spinner_notification_type.setAdapter(new SettingsAdapterAppTypes(getActivity(), "GLOBAL".equals(this.packageName)));

            DemoChecker.getInstance();
            if (DemoChecker.isDemo()) {
                spinner_notification_type.setSelection(0);
                spinner_notification_type.setEnabled(false);
            } else {
                if (this.config.isGlobal()) {
                    spinner_notification_type.setSelection(Integer.valueOf(PreferencesHelper.init().getString("global_apptype", "0")));
                } else if (this.config.isPhone()) {
                    spinner_notification_type.setSelection(Integer.valueOf(PreferencesHelper.init().getString("phone_apptype", "0")));
                } else if (this.config.isSms()) {
                    spinner_notification_type.setSelection(Integer.valueOf(PreferencesHelper.init().getString("sms_apptype", "0")));
                } else
                    spinner_notification_type.setSelection(this.config.appType);
                spinner_notification_type.setOnItemSelectedListener(new AppTypeSelectedListener(this));
            }

            // Width uses keys *_appwidth, and for apps it reads from placeholder (the "width"
            // column); AppWidthSelectedListener writes it.
            spinner_notification_width.setAdapter(new SettingsAdapterAppWidths(getActivity(), "GLOBAL".equals(this.packageName)));

            DemoChecker.getInstance();
            if (DemoChecker.isDemo()) {
                spinner_notification_width.setSelection(0);
                spinner_notification_width.setEnabled(false);
            } else {
                if (this.config.isGlobal()) {
                    spinner_notification_width.setSelection(Integer.valueOf(PreferencesHelper.init().getString("global_appwidth", "0")));
                } else if (this.config.isPhone()) {
                    spinner_notification_width.setSelection(Integer.valueOf(PreferencesHelper.init().getString("phone_appwidth", "0")));
                } else if (this.config.isSms()) {
                    spinner_notification_width.setSelection(Integer.valueOf(PreferencesHelper.init().getString("sms_appwidth", "0")));
                } else
                    spinner_notification_width.setSelection(this.config.placeholder);
                spinner_notification_width.setOnItemSelectedListener(new AppWidthSelectedListener(this));
            }

            // The test button is wired even in demo mode, unlike the spinners.
            buttonTestNotification.setOnClickListener(new TestNotificationClickListener(this));

            // For the fixed scopes, the enable switch reads a boolean from the default
            // SharedPreferences, which counts as enabled when the key is absent. Each fixed-scope
            // handler is given those preferences and the switch.
            if (this.config.isGlobal()) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean enabled = sp.getBoolean("global_enabled", true);
                final Switch s = (Switch) rootView.findViewById(R.id.switchAppEnabled);
                s.setChecked(enabled);
                s.setOnClickListener(new GlobalEnabledClickListener(this, sp, s));
            } else if (this.config.isPhone()) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean enabled = sp.getBoolean("phone_enabled", true);
                final Switch s = (Switch) rootView.findViewById(R.id.switchAppEnabled);
                s.setChecked(enabled);
                s.setOnClickListener(new PhoneEnabledClickListener(this, sp, s));
            } else if (this.config.isSms()) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean enabled = sp.getBoolean("sms_enabled", true);
                final Switch s = (Switch) rootView.findViewById(R.id.switchAppEnabled);
                s.setChecked(enabled);
                s.setOnClickListener(new SmsEnabledClickListener(this, sp, s));
            } else {
                // If there is no database helper, the switch for an app keeps its layout state and
                // gets no listener.
                if (NotificationHelper.getInstance().getDatabaseHelper() != null) {
                    // For apps, the enabled state is read from the database by package rather than
                    // from preferences.
                    boolean isAppEnabled = NotificationHelper.getInstance().getDatabaseHelper().isAppEnabled(this.packageName);
                    final Switch s = (Switch) rootView.findViewById(R.id.switchAppEnabled);
                    s.setChecked(isAppEnabled);
                    // This is a click listener, not a checked-change listener, so setChecked above
                    // does not trigger it.
                    s.setOnClickListener(new AppEnabledClickListener(this, s));
                }
            }

            // The check box state is loaded from "whatsappgroup" (default false) on every screen,
            // but only the WhatsApp screen shows it and attaches a listener.
            checkBoxWhatsAppGroup.setChecked(PreferencesHelper.init(mainActivity).getBoolean("whatsappgroup", false));
            // The scope key is matched case-insensitively, so only the WhatsApp package screen
            // offers this option.
            if ("com.whatsapp".equalsIgnoreCase(packageName)) {
                tableRowWhatsApp.setVisibility(View.VISIBLE);
                checkBoxWhatsAppGroup.setOnCheckedChangeListener(new WhatsAppGroupCheckedListener(this));
            } else {
                tableRowWhatsApp.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onDestroyView() {
        // Unregisters before the base class tears down the view, matching the registration in
        // onCreateView.
        NotificationHelper.getInstance().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Events from NotificationHelper arrive here but are ignored; the screen refreshes only
     * through onResume.
     */
    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
    }

    private static String logTag;

    /**
     * Gives static access to the main activity through the base class's getMainActivity, typed as
     * a Context.
     */
    static Context getAppContext() {
        return getMainActivity();
    }

    /**
     * The title comes from the app's string resources through the activity held by the base class.
     */
    @Override
    public final String getFragmentTitle() {
        return mainActivity.getString(R.string.appsettings);
    }
}
