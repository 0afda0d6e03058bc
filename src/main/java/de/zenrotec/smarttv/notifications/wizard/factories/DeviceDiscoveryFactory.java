package de.zenrotec.smarttv.notifications.wizard.factories;

import androidx.fragment.app.Fragment;

import de.zenrotec.smarttv.notifications.wizard.model.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.model.WizardPages;
import de.zenrotec.smarttv.notifications.wizard.screens.DeviceDiscoveryFragment;

public final class DeviceDiscoveryFactory extends FragmentFactory {
   public DeviceDiscoveryFactory(WizardPages pages, String key) {
      super(pages, key);
   }

   @Override
   public final Fragment createFragment() {
      Fragment fragment = DeviceDiscoveryFragment.newInstance(this.getKey());
      return fragment;
   }
}
