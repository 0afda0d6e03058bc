/*
 * Wizard page factory that builds an AppCheckFragment for its page, passing along the key it was
 * constructed with through the shared FragmentFactory base.
 */
package de.zenrotec.smarttv.notifications.wizard.factories;

import androidx.fragment.app.Fragment;

import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.base.WizardPages;
import de.zenrotec.smarttv.notifications.wizard.screens.AppCheckFragment;

public final class FireTvConnectionFactory extends FragmentFactory {
   public FireTvConnectionFactory(WizardPages pages, String key) {
      super(pages, key);
   }

   @Override
   public final Fragment createFragment() {
      return AppCheckFragment.newInstance(this.getKey());
   }
}
