/*
 * Wizard page that only shows its layout: binding sets nothing up and the next button is never
 * blocked.
 */
package de.zenrotec.smarttv.notifications.wizard.screens;

import android.os.Bundle;
import android.view.View;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.wizard.base.SetupFragmentBase;

public final class PermissionFragment extends SetupFragmentBase {

	/**
	 * Stores the page key in the fragment arguments under "key".
	 */
	public static PermissionFragment newInstance(String key) {
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		PermissionFragment fragment = new PermissionFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override public int getLayoutId() {
		return R.layout.wizard_01_welcome2;
	}

	@Override public void onViewReady(View rootView) {
	}

	@Override public boolean onNextPressed() {
		return true;
	}
}
