/*
 * Wizard page factory that builds a ModalFragment for its page with the factory's key, and
 * overrides isTerminal so this page always reports itself as terminal.
 */
package de.zenrotec.smarttv.notifications.wizard.factories;

import androidx.fragment.app.Fragment;

import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.base.WizardPages;
import de.zenrotec.smarttv.notifications.wizard.screens.ModalFragment;

public final class WelcomeFactory extends FragmentFactory {
   public WelcomeFactory(WizardPages pages, String key) {
      super(pages, key);
   }

   @Override
   public final Fragment createFragment() {
      return ModalFragment.newInstance(this.getKey());
   }

   @Override
   public final boolean isTerminal() {
      return true;
   }
}
