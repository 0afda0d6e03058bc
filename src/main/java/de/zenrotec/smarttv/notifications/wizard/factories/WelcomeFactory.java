package de.zenrotec.smarttv.notifications.wizard.factories;

import androidx.fragment.app.Fragment;

import de.zenrotec.smarttv.notifications.wizard.model.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.model.WizardPages;
import de.zenrotec.smarttv.notifications.wizard.screens.WelcomeFragment;

public final class WelcomeFactory extends FragmentFactory {
   public WelcomeFactory(WizardPages pages, String key) {
      super(pages, key);
   }

   @Override
   public final Fragment createFragment() {
      Fragment fragment = WelcomeFragment.newInstance(this.getKey());
      return fragment;
   }
}
