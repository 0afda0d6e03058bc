/*
 * Describes one wizard page: its key, order, skip, completion and enabled flags, and the arguments
 * handed over by setArgs. The page's fragment is built lazily by the subclass's createFragment and
 * cached, and view binding and the next-button check are passed on to it. Setters return the
 * factory so calls can be chained, and setArgs reports the page to its WizardPages listener.
 */
package de.zenrotec.smarttv.notifications.wizard.base;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.View;

import de.zenrotec.smarttv.notifications.WizardActivityMaterial;

public abstract class FragmentFactory {
  public static WizardActivityMaterial activity;
  public int order;
  /**
   * By default, pages can't be skipped
   */
  public boolean skippable;
  private SetupFragmentBase fragment;

  protected String prefix;
  protected Bundle arguments = new Bundle();
  protected boolean complete = false;
  protected WizardPages listener;
  protected String key;
  protected boolean enabled = true;

  protected FragmentFactory(WizardPages listener, String key) {
    this.listener = listener;
    this.key = key;
  }

  public final String getQualifiedKey() {
    // With prefix "setup" and key "tv" this yields "setup:tv"; a null prefix yields the key alone.
    return prefix != null ? prefix + ":" + key : key;
  }

  public final void setArgs(Bundle args) {
    arguments = args;
    // The listener is told only after the new bundle is in place, so it reads the current
    // arguments.
    listener.dispatch(this);
  }

  public final FragmentFactory setComplete(boolean complete) {
    this.complete = complete;
    return this;
  }

  public final FragmentFactory setOptions(boolean skippable, int order) {
    this.skippable = skippable;
    this.order = order;
    return this;
  }

  /**
   * Shows the page's button with the given label, or hides it
   */
  public final FragmentFactory withButton(boolean show, int labelRes) {
    return setOptions(show, show ? labelRes : 0);
  }

  public final FragmentFactory enabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public final String getKey() {
    return key;
  }

  public boolean isTerminal() {
    return false;
  }

  public abstract Fragment createFragment();
  
  public final void bindView(View view) {
	  if (getFragment() != null)
		  getFragment().onViewReady(view);
  }
  
  public final SetupFragmentBase getFragment() {
	  // Built once on first use and reused afterwards; createFragment must return a
	  // SetupFragmentBase or the cast throws.
	  if (fragment == null)
		  fragment = (SetupFragmentBase) createFragment();
	  return fragment;
  }
  
  public boolean canProceed() {
	  // With no fragment, nothing blocks moving on.
	  if (getFragment() != null)
		  return getFragment().onNextPressed();
	  else
		  return true;
  }  
}
