/*
 * Shows one notification record in a detail layout, and lets the user queue it for display again
 * or switch its app on or off. onResume calls populateView, which uses the instance field
 * notification, or the static sharedNotification when that field is null. populateView fills the
 * views from the record and fetches its image from the database helper. It also installs the two
 * button listeners. The resend listener resolves each display setting from a per-app database
 * value, falling back to a global preference, and then queues a MessageTask. The disable listener
 * flips the stored enabled flag and calls populateView again so the icon and label follow the new
 * state.
 */
package de.zenrotec.smarttv.notifications.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.queue.MessageTask;
import de.zenrotec.smarttv.notifications.queue.Task;
import de.zenrotec.smarttv.notifications.queue.TaskManager;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 *
 * A fragment showing the details of a single notification event.
 *
 */
public final class NotificationDetailFragment extends DreamFragment implements PropertyChangeListener {

	/**
	 * Enabled flag for the shown record's label, read in populateView; the disable listener
	 * inverts it when saving and uses the old value to pick the toast text.
	 */
	private boolean appEnabled;
	private View rootView;
	public boolean autoRefresh = false;

	public NotificationRecord notification = null;

	/**
	 * Static fallback record, used only when the instance field notification is null.
	 */
	public static NotificationRecord sharedNotification;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Registration is paired with removeListener in onDestroyView, so every created view is
		// unregistered again.
		NotificationHelper.getInstance().addListener(this);

		rootView = inflater.inflate(R.layout.fragment_notification_detail, container, false);

		return rootView;
	}

	public void populateView() {
		NotificationRecord selected = notification;
		if (notification == null)
			selected = sharedNotification;

		final NotificationRecord selectedFinal = selected;
		// With no record in either field, the view keeps its inflated contents and no listeners
		// are attached.
		if (selectedFinal != null) {

			// Title
			TextView tv = (TextView) rootView.findViewById(R.id.textViewEventTitle);
			tv.setText(selectedFinal.getKey());
			// Timestamp and package
			tv = (TextView) rootView.findViewById(R.id.textViewSubject);
			NotificationHelper.log("Package name " + selectedFinal.getLabel());
			tv.setText(selectedFinal.getSubtitle());

			// Content
			tv = (TextView) rootView.findViewById(R.id.textViewDescription);
			tv.setText(selectedFinal.getText(false));

			// Image
			ImageView iv = (ImageView) rootView.findViewById(R.id.imageViewNotification);
			// Reloads the image from the database on every populate and stores it on the record
			// before it is shown.
			selectedFinal.setImage(NotificationHelper.init(mainActivity).getDatabaseHelper().getNotificationImage(selectedFinal));
			iv.setImageBitmap(selectedFinal.getImage());

			// App icon
			iv = (ImageView) rootView.findViewById(R.id.imageViewLogo);
			iv.setImageBitmap(selectedFinal.icon);

			// Button
			Button button = (Button) rootView.findViewById(R.id.buttonSendAgain);
			// Called on each populate, which replaces any earlier listener, so clicks always act
			// on the record current at that time.
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedFinal.expanded = true;
					// Per application type
					int appType = NotificationHelper.getInstance().getDatabaseHelper().getType(selectedFinal.getLabel());
					// A type of 0 means no per-app value, so the global_apptype preference is used
					// as is; any other value is reduced by one, so a stored 3 gives style 2.
					if (appType == 0) {
						int defaultType = Integer.valueOf(PreferencesHelper.getInstance().getString("global_apptype", "0"));
						selectedFinal.style = defaultType;
					} else
						selectedFinal.style = Integer.valueOf(appType - 1);

					// Per application duration
					Integer duration = NotificationHelper.getInstance().getDatabaseHelper().getDuration(selectedFinal.getLabel());
					// Same scheme as the type: null or 0 uses the global preference (default "7"),
					// while a stored 5 gives duration 4. Integer.valueOf throws
					// NumberFormatException if the preference is not numeric.
					if (duration != null && duration != 0)
						selectedFinal.duration = duration - 1;
					else {
						selectedFinal.duration = Integer.valueOf(PreferencesHelper.getInstance().getString("global_duration", "7"));
					}

					// Per application position
					Integer position = NotificationHelper.getInstance().getDatabaseHelper().getPosition(selectedFinal.getLabel());
					if (position != null && position != 0)
						selectedFinal.position = position - 1;
					else {
						selectedFinal.position = Integer.valueOf(PreferencesHelper.getInstance().getString("global_position", "0"));
					}

					// Per application message color
					Integer messageColor = NotificationHelper.getInstance().getDatabaseHelper().getColor(selectedFinal.getLabel());
					if (messageColor != null && messageColor != 0)
						selectedFinal.color = messageColor - 1;
					else {
						selectedFinal.color = Integer.valueOf(PreferencesHelper.getInstance().getString("global_color", "0"));
					}

					// Per application application width
					Integer appWidth = NotificationHelper.getInstance().getDatabaseHelper().getWidth(selectedFinal.getLabel());
					if (appWidth != null && appWidth != 0)
						selectedFinal.size = appWidth - 1;
					else {
						selectedFinal.size = Integer.valueOf(PreferencesHelper.getInstance().getString("global_appwidth", "0"));
					}

					// Per application message color transparency
					Integer messageColorTrans = NotificationHelper.getInstance().getDatabaseHelper().getTransparency(selectedFinal.getLabel());
					if (messageColorTrans != null && messageColorTrans != 0)
						selectedFinal.colorTrans = messageColorTrans - 1;
					else {
						selectedFinal.colorTrans = Integer.valueOf(PreferencesHelper.getInstance().getString("global_color_trans", "0"));
					}

					// Per application image scaling
					selectedFinal.type = NotificationHelper.getInstance().getDatabaseHelper().getDuplicateMode(selectedFinal.getLabel());

					// The task label joins category and preview with no separator between them;
					// the record itself, with the settings resolved above, is what the task
					// carries.
					Task task = new MessageTask("Notification ID: " + selectedFinal.category + selectedFinal.getPreview(), Task.Priority.NORMAL, selectedFinal);
					TaskManager.getInstance(getMainActivity()).addTask(task);
				}

			});

			// Disable per app
			if (NotificationHelper.getInstance().getDatabaseHelper() != null) {
				final ImageButton disable = (ImageButton) rootView.findViewById(R.id.imageButtonDisable);
				final Button disableButton = (Button) rootView.findViewById(R.id.buttonDisableApp);

				// Read before the listener is created, so the listener sees the state that matches
				// the icon and text set here.
				appEnabled = NotificationHelper.getInstance().getDatabaseHelper().isAppEnabled(selectedFinal.getLabel());
				if (appEnabled) {
					disable.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_halt));
					disableButton.setText(getString(R.string.disable_notifications_for_this_app));
				} else {
					disable.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playback_play));
					disableButton.setText(getString(R.string.enable_notifications_for_this_app));
				}

				disableButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Writes the inverted flag, but only when the database helper exists at
						// click time.
						if (NotificationHelper.getInstance().getDatabaseHelper() != null)
							NotificationHelper.getInstance().getDatabaseHelper().setAppEnabled(selectedFinal.getLabel(), !appEnabled);

						String message;
						String key = selectedFinal.getKey();
						// The toast falls back to the label when the record has no key.
						if (key == null)
							key = selectedFinal.getLabel();

						// appEnabled still holds the pre-click value, so a previously enabled app
						// reports "disabled".
						if (appEnabled)
							message = getString(R.string.disabled_notifications) + " " + key;
						else
							message = getString(R.string.enabled_notifications) + " " + key;

						Toast.makeText(getMainActivity(), message, Toast.LENGTH_SHORT).show();

						// Repopulating re-reads appEnabled from the database and rebuilds both
						// listeners, which keeps the button label and the next toggle consistent.
						populateView();
					}

				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The view is filled on every resume rather than in onCreateView, so it reflects the
		// record and database state at that moment.
		populateView();
	}

	@Override
	public void onDestroyView() {
		NotificationHelper.getInstance().removeListener(this);
		super.onDestroyView();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.zenrotec.smarttv.notifications.fragments.DreamFragment#getFragmentTitle
	 * ()
	 */
	@Override
	public String getFragmentTitle() {
		// Relies on mainActivity from DreamFragment being set when the title is requested.
		return mainActivity.getString(R.string.details);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
	 * )
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

	}

}
