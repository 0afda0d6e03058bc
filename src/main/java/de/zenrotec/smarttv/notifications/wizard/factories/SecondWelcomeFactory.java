/*
 * Creates the PermissionFragment for this factory's key when the wizard asks for the page, and
 * reports through isTerminal that the page is terminal.
 */
package de.zenrotec.smarttv.notifications.wizard.factories;

import androidx.fragment.app.Fragment;

import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.base.WizardPages;
import de.zenrotec.smarttv.notifications.wizard.screens.PermissionFragment;

public final class SecondWelcomeFactory extends FragmentFactory {
   public SecondWelcomeFactory(WizardPages pages, String key) {
      super(pages, key);
   }

   @Override
   public final Fragment createFragment() {
      return PermissionFragment.newInstance(this.getKey());
   }

   @Override
   public final boolean isTerminal() {
      return true;
   }
}
