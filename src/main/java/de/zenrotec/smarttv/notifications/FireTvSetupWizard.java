/*
 * Builds the two-page sequence for connecting to the TV: a setup page with a manual-setup button,
 * followed by a connection page that cannot be skipped.
 */
package de.zenrotec.smarttv.notifications;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.base.SetupPageList;
import de.zenrotec.smarttv.notifications.wizard.base.SetupWizard;
import de.zenrotec.smarttv.notifications.wizard.factories.FireTvSetupFactory;
import de.zenrotec.smarttv.notifications.wizard.factories.FireTvConnectionFactory;

public final class FireTvSetupWizard extends SetupWizard {

	public FireTvSetupWizard(Context context) {
		super(context);
	}

	@Override
	public final SetupPageList createPages() {
		// The setup page goes at index 0 and the connection page at index 1, filling the array
		// exactly.
		FragmentFactory[] pages = new FragmentFactory[2];
		pages[0] = new FireTvSetupFactory(this,
		"FireTVSetup").enabled(true).withButton(true, R.string.manual_setup);

		FragmentFactory connection = new FireTvConnectionFactory(this, "FireTVConnection").enabled(true);
		// Marks the connection page as one the user may not skip.
		connection.skippable = false;
		pages[1] = connection;

		return new SetupPageList(pages);
	}
}
