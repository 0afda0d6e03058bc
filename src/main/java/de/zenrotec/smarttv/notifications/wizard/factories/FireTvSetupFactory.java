/*
 * Wizard page factory that builds a DeviceDiscoveryFragment for its page, passing along the key it
 * was constructed with through the shared FragmentFactory base.
 */
package de.zenrotec.smarttv.notifications.wizard.factories;

import androidx.fragment.app.Fragment;

import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.base.WizardPages;
import de.zenrotec.smarttv.notifications.wizard.screens.DeviceDiscoveryFragment;

public final class FireTvSetupFactory extends FragmentFactory {
   public FireTvSetupFactory(WizardPages pages, String key) {
      super(pages, key);
   }

   @Override
   public final Fragment createFragment() {
      return DeviceDiscoveryFragment.newInstance(this.getKey());
   }
}
