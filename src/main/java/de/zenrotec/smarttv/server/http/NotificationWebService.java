/*
 * An HTTP endpoint on port 7676 that turns requests into notification records. serve dispatches on
 * the URI: /about returns the app's version code, /available answers OK, and /show or any other
 * URI carrying uploaded files builds a record in showNotification after making sure the leanback
 * activity exists. showNotification maps query parameters and uploaded file paths onto record
 * fields and publishes the record as a SHOW_NOTIFICATION property change through
 * NotificationHelper, which BackgroundService listens for. The offset parameters write static
 * NotificationWindow fields, so they also affect every later notification.
 */
package de.zenrotec.smarttv.server.http;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.leanback.MainActivityLeanBack;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.server.MainActivityServer;
import de.zenrotec.smarttv.server.model.NotificationRecord;
import de.zenrotec.smarttv.server.service.BackgroundService;
import de.zenrotec.smarttv.server.service.NotificationWindow;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Map;

public final class NotificationWebService extends HttpServer
{
    /**
     * Used as the Context for starting the activity when none exists.
     */
    private final BackgroundService backgroundService;

    public NotificationWebService(BackgroundService backgroundService)
    {
        // The port the server binds to.
        super(7676);
        this.backgroundService = backgroundService;
    }

    @SuppressWarnings("unused")
    @Override
    public final Response serve(String uri, Map<String, String> params, Map<String, String> files)
    {
        try
        {
            NotificationHelper.log("Webservice call: " + uri);
            String msg = "";

            if ("/about".equals(uri))
            {
                try
                {
                    // On success the version code is returned as plain text; if the package lookup
                    // fails, control falls through to the empty response at the end.
                    int versionNumber = MainActivityServer.appContext.getPackageManager().getPackageInfo(MainActivityServer.appContext.getPackageName(), 0).versionCode;
                    msg = versionNumber + "";
                    return new Response(msg);
                }
                catch (PackageManager.NameNotFoundException e)
                {

                }
            }

            else if ("/show".equals(uri))
            {
                ensureActivity();

                // At least two parameters are required; for example, only "title" gives "No params
                // given", while "title" and "msg" shows the notification.
                if (params != null && params.size() > 1)
                {
                    showNotification(params, files);
                    return new Response("OK");
                }
                else
                {
                    return new Response("No params given");
                }
            }

            else if ("/available".equals(uri))
            {
                return new Response("OK");
            }
            else
            {
                // For any other URI a notification is shown only when a file was uploaded, and the
                // reply is still the empty response.
                if (files.size() > 0)
                {
                    ensureActivity();
                    showNotification(params, files);
                }

            }

        }
        catch (Exception e)
        {
            NotificationHelper.log("Exception in serve " + e.getMessage());
            // Logged first, then rethrown so the caller still sees the failure.
            throw e;
        }

        return new Response("");
    }

    /**
     * If NotificationHelper has no activity, this starts MainActivityLeanBack with the "CloseFire"
     * extra. It then blocks the request thread for 2 seconds. Any failure is only logged, and the
     * notification is still built afterwards.
     */
    private void ensureActivity()
    {
        if (NotificationHelper.getActivity() == null)
        {
            try
            {
                NotificationHelper.log("Activity is null, recreating it...");
                Intent activityIntent = new Intent(backgroundService, MainActivityLeanBack.class);
                // Required because the activity is started from a Service context, not from an
                // Activity.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.putExtra("CloseFire", "yes");
                backgroundService.startActivity(activityIntent);
                // Give the activity some time to start
                Thread.sleep(2000);
            }
            catch (Exception e)
            {
                NotificationHelper.log("Exception " + e.getMessage());
            }
        }
    }

    /**
     * Later steps overwrite earlier ones. The icon comes first from the "filename" upload, then
     * from the "icon" code, and finally from "iconurl". The image comes from the "filename2"
     * upload or from "imageurl". A non-numeric value in a numeric parameter throws
     * NumberFormatException, which serve logs and rethrows, and no notification is published.
     */
    private static void showNotification(Map<String, String> params, Map<String, String> files)
    {
        NotificationRecord note = new NotificationRecord();
        note.subtitle = params.get("title");
        String msg = params.get("msg");
        if (msg != null)
        {
            // Converts "<br>" to line breaks and removes pipe characters; for example "a<br>b|c"
            // becomes "a" and "bc" on two lines.
            msg = msg.replace("<br>", "\n");
            msg = msg.replace("|", "");
        }
        note.text = msg;
        note.key = params.get("app");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Values in files are paths of uploaded files. The "filename" upload becomes the icon,
        // decoded as ARGB_8888; if decoding yields null, the icon is null.
        if (files != null && files.get("filename") != null && files.get("filename").length() > 0)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(files.get("filename"), options);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (bitmap != null)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            note.icon = bitmap;
        }

        if (files != null && files.get("filename2") != null && files.get("filename2").length() > 0)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(files.get("filename2"), options);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (bitmap != null)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            note.setImage(bitmap);
        }

        else if (params.get("icon") != null)
        {
            // Only consulted when no "filename2" image was uploaded. Codes "0" to "5" pick bundled
            // dialog drawables and replace any uploaded icon; any other code leaves the icon
            // unchanged.
            String imageResource = params.get("icon");

            if ("0".equals(imageResource))
            {
                note.icon = BitmapFactory.decodeResource(MainActivityServer.appContext.getResources(), R.drawable.dialog_info);

            }
            else if ("1".equals(imageResource))
            {
                note.icon = BitmapFactory.decodeResource(MainActivityServer.appContext.getResources(), R.drawable.dialog_warn);
            }
            else if ("2".equals(imageResource))
            {
                note.icon = BitmapFactory.decodeResource(MainActivityServer.appContext.getResources(), R.drawable.dialog_error);
            }
            else if ("3".equals(imageResource))
            {
                note.icon = BitmapFactory.decodeResource(MainActivityServer.appContext.getResources(), R.drawable.dialog_error2);
            }
            else if ("4".equals(imageResource))
            {
                note.icon = BitmapFactory.decodeResource(MainActivityServer.appContext.getResources(), R.drawable.dialog_help);
            }
            else if ("5".equals(imageResource))
            {
                note.icon = BitmapFactory.decodeResource(MainActivityServer.appContext.getResources(), R.drawable.dialog_smile);
            }
        }

        // Downloads synchronously on the request thread and overrides any icon set above; if the
        // download throws, the earlier icon is kept.
        if (params.get("iconurl") != null)
        {
            try
            {
                note.icon = BitmapFactory.decodeStream(new URL(params.get("iconurl")).openStream());
            }
            catch (Exception e)
            {

            }
        }

        if (params.get("imageurl") != null)
        {
            try
            {
                // Overrides an uploaded "filename2" image in the same way; a thrown failure keeps
                // the earlier image.
                note.setImage(BitmapFactory.decodeStream(new URL(params.get("imageurl")).openStream()));
            }
            catch (Exception e)
            {

            }
        }

        // Autocancel means demo mode
        note.autoCancel = "true".equals(params.get("demo"));
        // Only the exact string "true" enables each flag; any other value, or none, gives false.
        note.expanded = "true".equals(params.get("force"));

        String duration = params.get("duration");
        if (duration != null && duration.length() > 0)
        {
            note.duration = Integer.parseInt(duration);
        }
        else
        {
            // Default duration when "duration" is missing or empty.
            note.duration = 7;
        }

        String position = params.get("position");
        if (position != null && position.length() > 0)
        {
            // Position, style, font size and width all default to 0 when their parameter is
            // missing or empty.
            note.position = Integer.parseInt(position);
        }
        else
        {
            note.position = 0;
        }

        String type = params.get("type");
        if (type != null && type.length() > 0)
        {
            note.style = Integer.parseInt(type);
        }
        else
        {
            note.style = 0;
        }

        String fontsize = params.get("fontsize");
        if (fontsize != null && fontsize.length() > 0)
        {
            note.fontSize = Integer.parseInt(fontsize);
        }
        else
        {
            note.fontSize = 0;
        }

        String width = params.get("width");
        if (width != null && width.length() > 0)
        {
            note.size = Integer.parseInt(width);
        }
        else
        {
            note.size = 0;
        }

        String transparency = params.get("transparency");
        if (transparency != null && transparency.length() > 0)
        {
            // Without this parameter, colorTrans keeps the record's own default.
            note.colorTrans = Integer.valueOf(transparency);
        }

        String bkgcolor = params.get("bkgcolor");
        if (bkgcolor != null && bkgcolor.length() > 0)
        {
            // Each choice accepts either a hex string or an index digit; for example "3" and
            // "#4CAF50" both select color1. An unrecognised non-empty value falls back to the
            // notrans resource. A missing or empty value selects color_notification_window, a
            // different resource.
            if ("#607d8b".equals(bkgcolor) || "0".equals(bkgcolor))
            {
                note.color = R.color.color_notification_window_notrans;
            }

            else if ("#000000".equals(bkgcolor) || "1".equals(bkgcolor))
            {
                note.color = R.color.color_black;
            }

            else if ("#303F9F".equals(bkgcolor) || "2".equals(bkgcolor))
            {
                note.color = R.color.color_material_7_dark;
            }

            else if ("#4CAF50".equals(bkgcolor) || "3".equals(bkgcolor))
            {
                note.color = R.color.color_notification_color1;
            }

            else if ("#F44336".equals(bkgcolor) || "4".equals(bkgcolor))
            {
                note.color = R.color.color_notification_color2;
            }

            else if ("#00BCD4".equals(bkgcolor) || "5".equals(bkgcolor))
            {
                note.color = R.color.color_notification_color3;
            }

            else if ("#009688".equals(bkgcolor) || "6".equals(bkgcolor))
            {
                note.color = R.color.color_notification_color4;
            }

            else if ("#FFC107".equals(bkgcolor) || "7".equals(bkgcolor))
            {
                note.color = R.color.color_notification_color5;
            }

            else if ("#E91E63".equals(bkgcolor) || "8".equals(bkgcolor))
            {
                note.color = R.color.color_notification_color6;
            }
            else
            {
                note.color = R.color.color_notification_window_notrans;
            }
        }
        else
        {
            note.color = R.color.color_notification_window;
        }

        String offsetx = params.get("offset");
        String offsety = params.get("offsety");
        if (offsetx != null && offsetx.length() > 0)
        {
            // The x offset comes from the key "offset". Both offsets are static, so they stay in
            // effect for later notifications until another request sets them.
            NotificationWindow.rightOffset = NotificationHelper.getInstance().positionToValue(Integer.valueOf(offsetx));
        }

        if (offsety != null && offsety.length() > 0)
        {
            NotificationWindow.bottomOffset = NotificationHelper.getInstance().positionToValue(Integer.valueOf(offsety));
        }

        String interrupt = params.get("interrupt");
        if (interrupt != null && interrupt.length() > 0)
        {
            // Only "1" mutes; any other value, or none, leaves the notification unmuted.
            note.muted = "1".equals(interrupt);
        }
        else
        {
            note.muted = false;
        }

        NotificationHelper.log("Received notification request");

        // BackgroundService.propertyChange receives this event and numbers, stores and displays
        // the record.
        NotificationHelper.init(MainActivityServer.appContext).firePropertyChange("SHOW_NOTIFICATION", note);
    }
}
