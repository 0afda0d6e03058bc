/*
 * Base class for wizard screens: subclasses supply the page callbacks, and the static helpers
 * resolve which activity to show dialogs over and read resources from. The activity is the wizard
 * singleton when one exists, otherwise DreamFragment.mainActivity. The lifecycle overrides are
 * final and only delegate to Fragment, so subclasses cannot replace them.
 */
package de.zenrotec.smarttv.notifications.wizard.base;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zenrotec.smarttv.notifications.WizardActivityMaterial;
import de.zenrotec.smarttv.notifications.fragments.DreamFragment;

public abstract class SetupFragmentBase extends Fragment {
   // Falls back to the main activity when no wizard is active
   public static Activity currentActivity() {
      WizardActivityMaterial wizard = WizardActivityMaterial.getInstance();
      // When both the wizard instance and DreamFragment.mainActivity are null, this returns null,
      // so callers that dereference the result need one of them set.
      return wizard == null && DreamFragment.mainActivity != null ? DreamFragment.mainActivity : wizard;
   }

   public static WizardActivityMaterial currentWizard() {
      return WizardActivityMaterial.getInstance();
   }

   public abstract void onViewReady(View view);

   public abstract int getLayoutId();

   public abstract boolean onNextPressed();

   public void onHelp() {
   }

   /**
    * Prefers the current activity's resources; if there is none, or reading them throws, it uses
    * the fragment's own getResources, which throws if the fragment is not attached to a context.
    */
   public final Resources resourcesOrDefault() {
      try {
         if (currentActivity() != null) {
            return currentActivity().getResources();
         }
      } catch (Exception e) {
      }

      return this.getResources();
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return super.onCreateView(inflater, container, savedInstanceState);
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }
}
