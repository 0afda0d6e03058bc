/*
 * Builds the six-page first-run sequence: welcome, data policy, second welcome, TV setup, TV
 * connection and notification-service setup. Every page is enabled, and all except the data-policy
 * and TV-setup pages have skippable set to false.
 */
package de.zenrotec.smarttv.notifications;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.base.SetupPageList;
import de.zenrotec.smarttv.notifications.wizard.base.SetupWizard;
import de.zenrotec.smarttv.notifications.wizard.factories.DataPolicyFactory;
import de.zenrotec.smarttv.notifications.wizard.factories.WelcomeFactory;
import de.zenrotec.smarttv.notifications.wizard.factories.SecondWelcomeFactory;
import de.zenrotec.smarttv.notifications.wizard.factories.FireTvSetupFactory;
import de.zenrotec.smarttv.notifications.wizard.factories.FireTvConnectionFactory;
import de.zenrotec.smarttv.notifications.wizard.factories.NotificationSetupFactory;

public final class FullSetupWizard extends SetupWizard {

	public FullSetupWizard(Context context) {
		super(context);
	}

	@Override
	public final SetupPageList createPages() {
		// One slot per page, and indices 0 to 5 give the order in which the pages reach
		// SetupPageList.
		FragmentFactory[] pages = new FragmentFactory[6];

		FragmentFactory welcome = new WelcomeFactory(this,
				"Welcome").enabled(true);
		welcome.skippable = false;
		pages[0] = welcome;

		FragmentFactory dataPolicy = new DataPolicyFactory(this, "DataPolicy").enabled(true);
		// The data-policy page shows its button, labelled with the long ad-free purchase string,
		// only when DemoChecker reports a demo. Otherwise withButton receives false.
		pages[1] = dataPolicy.withButton(DemoChecker.check().isDemo(), R.string.buy_adfree_long);

		FragmentFactory welcome2 = new SecondWelcomeFactory(this, "Welcome2").enabled(true);
		welcome2.skippable = false;
		pages[2] = welcome2;

		// This is the same setup page as in the TV-only wizard, with the manual-setup button
		// switched on.
		pages[3] = new FireTvSetupFactory(this,
		
		"FireTVSetup").enabled(true).withButton(true, R.string.manual_setup);

		FragmentFactory connection = new FireTvConnectionFactory(this, "FireTVConnection")
				.enabled(true);
		connection.skippable = false;
		pages[4] = connection;

		FragmentFactory service = new NotificationSetupFactory( this,
				"NotificationService").enabled(true);
		service.skippable = false;
		pages[5] = service;

		return new SetupPageList(pages);
	}

}
