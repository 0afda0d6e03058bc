package de.zenrotec.smarttv.notifications.wizard.factories;

import androidx.fragment.app.Fragment;

import de.zenrotec.smarttv.notifications.wizard.model.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.model.WizardPages;
import de.zenrotec.smarttv.notifications.wizard.screens.PermissionFragment;

public final class PermissionFactory extends FragmentFactory {
   public PermissionFactory(WizardPages pages, String key) {
      super(pages, key);
   }

   @Override
   public final Fragment createFragment() {
      Fragment fragment = PermissionFragment.newInstance(this.getKey());
      return fragment;
   }

   @Override
   public final boolean isTerminal() {
      return true;
   }
}
