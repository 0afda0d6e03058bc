/*
 * Setup wizard activity that picks FireTvSetupWizard when the inherited deviceMode flag is set and
 * FullSetupWizard otherwise. It routes the wizard's navigation to MainActivityExtendedGoogle and
 * StartActivity.
 */
package de.zenrotec.firetv.notifications;

import android.content.Intent;
import android.os.Bundle;

import de.zenrotec.smarttv.notifications.FireTvSetupWizard;
import de.zenrotec.smarttv.notifications.FullSetupWizard;
import de.zenrotec.smarttv.notifications.WizardActivityMaterial;
import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.base.SetupWizard;

public class WizardActivityExtended extends WizardActivityMaterial {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readDeviceFlag();
	}

	@Override
	public final SetupWizard createModel() {
		// The flag is read here as well, so the chosen model does not depend on onCreate having
		// already called readDeviceFlag.
		readDeviceFlag();

		if (deviceMode)
			return new FireTvSetupWizard(this);
		else
			return new FullSetupWizard(this);
	}

	@Override
	public final Class<?> getMainActivityClass() {
		return MainActivityExtendedGoogle.class;
	}

	@Override
	public final Class<?> getAlternateActivityClass() {
		return StartActivity.class;
	}

	@Override
	public final Class<?> getStartActivityClass() {
		return StartActivity.class;
	}

	@Override
	public final void openMainActivity() {
		// Launches from FragmentFactory.activity rather than from this activity.
		startActivity(new Intent(FragmentFactory.activity, MainActivityExtendedGoogle.class));
	}
}
