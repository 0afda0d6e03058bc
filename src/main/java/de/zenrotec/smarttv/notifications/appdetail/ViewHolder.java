/*
 * Plain holder with public mutable fields for a row's title, buttons, check box and four int
 * values; it has no logic, so the code that fills it decides what the values mean.
 */
package de.zenrotec.smarttv.notifications.appdetail;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import de.zenrotec.smarttv.server.model.Marker;

public final class ViewHolder implements Marker
{

    public TextView title;
    public ImageButton leftButton;
    public ImageButton rightButton;
    public CheckBox checkBox;
    public Button actionButton;
    public int nameColumn;
    public int packageColumn;
    public int logoColumn;
    public int enabledColumn;

    public ViewHolder()
    {
    }
}
