/*
 * Shows a list of Device entries, each with a display name, an installed or not-installed status
 * line and a logo, and counts the entries that are enabled or installed. getView reuses the
 * recycled view when one is passed and inflates listitem_devices_app otherwise, then reads the
 * device fields afresh for each call.
 */
package de.zenrotec.smarttv.notifications.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.server.model.Device;

import java.util.List;

public final class DeviceAppAdapter extends ArrayAdapter<Device>
{
    public DeviceAppAdapter(final Context context, final int resources, final List<Device> apps)
    {
        // The base adapter starts empty; the devices from the given list are then added to it.
        super(context, R.layout.listitem_devices_app);
        addAll(apps);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View retView = convertView;
        if (retView == null)
        {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            retView = inflater.inflate(R.layout.listitem_devices_app, parent, false);
        }
        final TextView textName = (TextView) retView.findViewById(R.id.deviceName);
        final TextView textStatus = (TextView) retView.findViewById(R.id.deviceStatus);
        final ImageButton deviceLogo = (ImageButton) retView.findViewById(R.id.imageButtonLogo);
        String status = "";
        String name = getItem(position).name;
        if (getItem(position).installed)
        {
            status = getContext().getString(R.string.installed);
            deviceLogo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_launcher));
        }
        else
        {
            status = getContext().getString(R.string.app_notinstalled_title);
            deviceLogo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_launcher));
            // A device that is not installed always shows its host in place of its name.
            name = getItem(position).host;
        }

        // An installed device with a null or empty name falls back to its host, so the name line
        // is never left blank when a host is set.
        textName.setText(name == null || name.length() == 0 ? getItem(position).host : name);
        textStatus.setText(status);
        return retView;
    }

    /**
     * Scans every item on each call, so the count follows any later change to the devices' enabled
     * flags; it is 0 for an empty adapter.
     */
    public int countEnabled()
    {
        int enabled = 0;
        for (int i = 0; i < getCount(); i++)
        {
            if (getItem(i).enabled)
            {
                enabled++;
            }
        }
        return enabled;
    }

    public int countInstalled()
    {
        int installed = 0;
        for (int i = 0; i < getCount(); i++)
        {
            if (getItem(i).installed)
            {
                installed++;
            }
        }
        return installed;
    }

}
