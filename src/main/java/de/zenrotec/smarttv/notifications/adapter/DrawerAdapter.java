/*
 * Supplies the navigation drawer's rows from a fixed string array. The first three positions use
 * the larger row layout and later ones the small layout. Each of positions 0 to 6 gets its own
 * themed icon, and a row is highlighted when its position equals MainActivity.selectedItem. A
 * click on either the row or its icon is only published as a "DRAWER_ITEM_CLICKED" property change
 * carrying the position through the NotificationHelper singleton, so the actual navigation is done
 * by whoever listens for that event.
 */
package de.zenrotec.smarttv.notifications.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.MainActivity;
import de.zenrotec.smarttv.notifications.NotificationHelper;

/**
 * Drawer Adapter for main menu
 */
public final class DrawerAdapter extends ArrayAdapter<Object> {
	private final String[] items;

	public DrawerAdapter(final Context context, final int textResource,
			final String[] items) {
		// The array is not handed to the base ArrayAdapter, so its own list stays empty; getCount,
		// getItem and getPosition are overridden to read items directly instead.
		super(context, R.layout.listitem_drawer);

		this.items = items;
	}

	@Override
	public final int getCount() {
		return items.length;
	}

	@Override
	public final Object getItem(final int position) {
		return items[position];
	}

	@Override
	public final int getPosition(final Object item) {
		String itm = (String) item;
		// This is a linear search by equals. It returns -1 when nothing matches, including for a
		// null item; a non-String argument fails at the cast above.
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(itm))
				return i;
		}
		return -1;
	}

	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(getContext());
		final View view;

		// Positions 0, 1 and 2 get listitem_drawer, and position 3 onward gets
		// listitem_drawer_small.
		if (position > 2)
			view = mInflater.inflate(R.layout.listitem_drawer_small, parent, false);
		else
			view = mInflater.inflate(R.layout.listitem_drawer, parent, false);

		final TextView t = (TextView) view.findViewById(R.id.textViewMenuEntry);
		t.setText(items[position]);

		final ImageButton b = (ImageButton) view.findViewById(R.id.imageButtonLogo);
		int attr=0;
		// Positions beyond 6 leave attr at 0, and that 0 is still passed to getAttrDrawable.
		if (position == 0)
			attr=R.attr.icon_drawer_main;
		else if (position == 1)
			attr=R.attr.icon_drawer_applications;
		else if (position == 2)
			attr=R.attr.icon_drawer_notifications;
		else if (position == 3)
			attr=R.attr.icon_drawer_settings;
		else if (position == 4)
			attr=R.attr.icon_drawer_feedback;
		else if (position == 5)
			attr=R.attr.icon_drawer_help;
		else if (position == 6)
			attr=R.attr.icon_drawer_info;

		b.setImageDrawable(NotificationHelper.getInstance().getAttrDrawable(attr));
		view.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				NotificationHelper.getInstance().firePropertyChange("DRAWER_ITEM_CLICKED", position);
			}
		});

		// The comparison is made on every getView, so after selectedItem changes the list must be
		// redrawn for the highlight to move.
		if (MainActivity.selectedItem == position)
		{
			b.setColorFilter(getContext().getResources().getColor(R.color.colorDrawerSelected));
			t.setTextColor(getContext().getResources().getColor(R.color.colorDrawerSelected));
			t.setTypeface(t.getTypeface(), Typeface.BOLD);
		}
		else
		{
			t.setTextColor(getContext().getResources().getColor(R.color.colorDrawerText));
			b.setColorFilter(getContext().getResources().getColor(R.color.colorDrawerText));
			t.setTypeface(t.getTypeface(), Typeface.NORMAL);
		}

		// The icon gets its own listener because an ImageButton takes the click itself and would
		// not pass it to the row listener above.
		b.setOnClickListener(
				new View.OnClickListener() {
					public final void onClick(View v) {
						NotificationHelper.getInstance().firePropertyChange("DRAWER_ITEM_CLICKED", position);
					}
				});

		return view;
	}
}
