/*
 * Shows devices with a checkbox each, ordered with enabled devices first and with repeats merged
 * as DeviceDiscoveryFragment.containsDevice judges them. Toggling a checkbox writes enabled
 * straight onto the Device object and sets its locked flag, and countEnabled reads back those same
 * flags, so it reflects the user's changes.
 */
package de.zenrotec.smarttv.notifications.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.wizard.screens.DeviceDiscoveryFragment;
import de.zenrotec.smarttv.server.model.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceListAdapter extends ArrayAdapter<Device>
{
    public DeviceListAdapter(final Context context, final int resources, final List<Device> devices)
    {
        super(context, R.layout.listitem_devices);
        final CopyOnWriteArrayList<Device> sorted = new CopyOnWriteArrayList<Device>();
        // Enabled devices first, then the remaining ones
        for (final Device device : devices)
        {
            // Enabled devices are placed in the first pass. A later enabled match is handed to
            // replaceDevice instead of being added, so each device takes one slot.
            if (device.enabled)
            {
                if (!DeviceDiscoveryFragment.containsDevice(sorted, device))
                {
                    sorted.add(device);
                }
                else
                {
                    DeviceDiscoveryFragment.replaceDevice(sorted, device);
                }
            }
        }
        for (final Device device : devices)
        {
            // Disabled devices are added only when no match is present yet, so an enabled entry
            // wins over a disabled one whatever the input order: [A off, B on, A on] yields [B, A
            // on].
            if (!device.enabled && !DeviceDiscoveryFragment.containsDevice(sorted, device))
            {
                sorted.add(device);
            }
        }
        clear();
        addAll(sorted);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new view is inflated on every call and convertView is not reused, so the checkbox
        // never carries an earlier row's listener and setChecked below fires nothing.
        convertView = inflater.inflate(R.layout.listitem_devices, parent, false);
        if (convertView != null)
        {
            final TextView textName = (TextView) convertView.findViewById(R.id.deviceName);
            final TextView textIP = (TextView) convertView.findViewById(R.id.deviceIP);
            final CheckBox activeSwitch = (CheckBox) convertView.findViewById(R.id.checkBoxDeviceEnabled);
            // With a name, the name and host show on two lines; without one, the host becomes the
            // name and the IP line is hidden.
            if (getItem(position).name != null && getItem(position).name.length() != 0)
            {
                textName.setText(getItem(position).name);
                textIP.setText(getItem(position).host);
                textIP.setVisibility(View.VISIBLE);
            }
            else
            {
                textName.setText(getItem(position).host);
                textIP.setVisibility(View.GONE);
            }
            activeSwitch.setChecked(getItem(position).enabled);
            activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked)
                {
                    // The item is read at toggle time by the row's position; locked is set on
                    // every toggle, whether checked or not.
                    final Device item = getItem(position);
                    item.enabled = isChecked;
                    item.locked = true;
                }
            });
        }
        return convertView;
    }

    /**
     * Counts every item on each call, so it includes checkbox changes already written to the
     * devices.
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
}
