package de.zenrotec.smarttv.notifications.wizard.base;

/**
 * Callback that FragmentFactory.setArgs calls after it stores a page's new arguments.
 */
public interface WizardPages
{
    /**
     * Receives a page whose arguments have been set.
     * @param page
     */
    void dispatch(FragmentFactory page);
}
