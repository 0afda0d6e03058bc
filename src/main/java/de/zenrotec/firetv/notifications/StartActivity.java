/*
 * Entry activity that never stays open. It sets a boolean preference flag, then either turns an
 * incoming shared image into a notification or opens MainActivityExtendedGoogle in a new task, and
 * it finishes itself in both cases.
 */
package de.zenrotec.firetv.notifications;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.server.model.NotificationRecord;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the FireTV flag
        PreferencesHelper.init(this).putBoolean("firetv", true);

        // The main screen opens only when handleSharedImage returns false, which includes any
        // failure while loading the image.
        if (!handleSharedImage())
        {
            setTheme(de.zenrotec.firenotifications.google.R.style.Theme_ZenroTec_Light);
            Intent intent = new Intent(this, MainActivityExtendedGoogle.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        finish();
    }

    private boolean handleSharedImage() {
        Intent intent = getIntent();
        if (intent == null)
            return false;

        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                try {
                    Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (imageUri != null) {
                        Bitmap img = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);

                        NotificationRecord notRec = new NotificationRecord();
                        notRec.setImage(img);
                        notRec.style = 0;
                        notRec.subtitle = this.getString(de.zenrotec.firenotifications.google.R.string.send_image_title);
                        notRec.label = this.getPackageName();
                        notRec.key = this.getString(de.zenrotec.firenotifications.google.R.string.app_name);

                        // Hands the record to NotificationHelper as an EVENT_NOTIFICATION property
                        // change, then confirms with a toast.
                        NotificationHelper.init(this).firePropertyChange("EVENT_NOTIFICATION", notRec);
                        Toast.makeText(this, this.getString(de.zenrotec.firenotifications.google.R.string.send_image_toast), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } catch (Exception ex) {

                    NotificationHelper.logError("Exception handle Intent", ex);
                    return false;
                }
            }
        }
        return false;
    }
}
