/*
 * Wizard page factory that builds a NotificationSetupFragment, which stores the key given to this
 * factory under the "key" argument of the new fragment.
 */
package de.zenrotec.smarttv.notifications.wizard.factories;

import androidx.fragment.app.Fragment;

import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.base.WizardPages;
import de.zenrotec.smarttv.notifications.wizard.screens.NotificationSetupFragment;

public final class NotificationSetupFactory extends FragmentFactory {
   public NotificationSetupFactory(WizardPages pages, String key) {
      super(pages, key);
   }

   @Override
   public final Fragment createFragment() {
      return NotificationSetupFragment.newInstance(this.getKey());
   }
}
