/*
 * Builds the fragment of one wizard step: each createFragment call returns a new WelcomeFragment
 * that carries the key this factory was created with.
 */
package de.zenrotec.smarttv.notifications.wizard.factories;

import androidx.fragment.app.Fragment;

import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.base.WizardPages;
import de.zenrotec.smarttv.notifications.wizard.screens.WelcomeFragment;

public final class DataPolicyFactory extends FragmentFactory {
   public DataPolicyFactory(WizardPages pages, String key) {
      super(pages, key);
   }

   @Override
   public final Fragment createFragment() {
      return WelcomeFragment.newInstance(this.getKey());
   }
}
