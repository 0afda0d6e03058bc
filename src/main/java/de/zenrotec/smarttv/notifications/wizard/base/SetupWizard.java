/*
 * Builds its page list once in the constructor from the subclass's createPages, and forwards each
 * page reported through dispatch to every registered listener in list order.
 */
package de.zenrotec.smarttv.notifications.wizard.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of a setup wizard; subclasses supply its steps.
 */
public abstract class SetupWizard implements WizardPages {
  public SetupPageList steps;
  protected Context context;
  private List<WizardPages> listeners = new ArrayList<WizardPages>();

  public SetupWizard(Context context) {
    this.context = context;
    // createPages runs from the constructor, before subclass fields are initialised, so it must
    // not rely on them.
    this.steps = createPages();
  }

  abstract protected SetupPageList createPages();
  
  @Override
  public final void dispatch(FragmentFactory page) {
    // Wizard dispatches transitions to all listeners
    for (int i=0; i<listeners.size(); i++) {
      listeners.get(i).dispatch(page);
    }
  }

  public final List<FragmentFactory> collectSteps() {
    ArrayList<FragmentFactory> pageList = new ArrayList<FragmentFactory>();
    // A null page list gives an empty copy rather than null.
    if (steps != null)
      steps.copyInto(pageList);
    return pageList;
  }
}
