package de.zenrotec.smarttv.notifications.wizard.factories;

import androidx.fragment.app.Fragment;

import de.zenrotec.smarttv.notifications.wizard.model.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.model.WizardPages;
import de.zenrotec.smarttv.notifications.wizard.screens.AppCheckFragment;

public final class AppCheckFactory extends FragmentFactory {
   public AppCheckFactory(WizardPages pages, String key) {
      super(pages, key);
   }

   @Override
   public final Fragment createFragment() {
      Fragment fragment = AppCheckFragment.newInstance(this.getKey());
      return fragment;
   }
}
