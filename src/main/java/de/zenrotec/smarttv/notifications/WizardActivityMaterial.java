/*
 * Runs a multi-step setup wizard on an intro-slider activity. A subclass supplies the step model,
 * each step becomes a slide whose fragment is bound to its step when shown, and moving forward
 * needs the current step's canProceed. The currentPage index, kept up to date by the pager's
 * page-change listener, picks the step for showPage, nextSlide, previousSlide and onResume.
 * Property-change events from NotificationHelper report created fragments and change the
 * call-to-action button from any thread. Creating the wizard also records the install date that
 * DemoChecker reads.
 */
package de.zenrotec.smarttv.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextSwitcher;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.NavigationPolicy;
import com.heinrichreimersoftware.materialintro.util.AnimUtils;
import com.heinrichreimersoftware.materialintro.util.CheatSheet;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.wizard.WizardPage;
import de.zenrotec.smarttv.notifications.wizard.base.SetupFragmentBase;
import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;
import de.zenrotec.smarttv.notifications.wizard.base.SetupWizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * Base activity for wizard
 */
public abstract class WizardActivityMaterial extends IntroActivity implements PropertyChangeListener

{
    /**
     * Static and assigned from createModel in each onCreate, so every instance sees the model of
     * the wizard created last.
     */
    public static SetupWizard model;
    /**
     * Set in onCreate and not cleared in onDestroy, so getInstance returns the most recently
     * created wizard.
     */
    public static WizardActivityMaterial instance;
    /**
     * These launch flags are read from intent extras in onCreate; being static, they outlive the
     * activity instance.
     */
    private static boolean settingsMode = false;
    private static int profileId = -1;
    private static boolean profileMode = false;
    private static boolean newProfileMode = false;
    private static boolean newProfileSnapshot = false;
    /**
     * Indexes both model.collectSteps() and the slides, which onCreate adds in step order.
     */
    private int currentPage = 0;
    private int unusedIndex = 0;
    /**
     * Set only by readDeviceFlag.
     */
    protected boolean deviceMode = false;

    public static WizardActivityMaterial getInstance()

    {
        return instance;
    }

    /**
     * Binds a page view to the step at currentPage and resets the navigation buttons for it. With
     * a null view it uses the view cached under the fragment's class name, and it binds nothing
     * when neither exists.
     */
    private void showPage(View page) {
        // Notify current fragment

        FragmentFactory factory = model.collectSteps().get(this.currentPage);

        if (page == null) {
            // Fall back to the cached view of the current fragment
            if (WizardPage.WizardPageFactory.sFragmentCache.get(this.currentPageContent().getClass().toString()) != null) {
                page = WizardPage.WizardPageFactory.sFragmentCache.get(this.currentPageContent().getClass().toString());
            }
        }

        if (page != null)
            factory.bindView(page);

        // Update the navigation buttons for the current page
        buttonCtaLabelRes = factory.order;
        buttonCtaLabel = null;
        super.updateButtonCta();
        buttonCtaTintMode = 2;
        // The call-to-action button is visible only for skippable steps.
        buttonCtaVisible = factory.skippable;
        super.updateButtonCta();
        this.buttonBack.setVisibility(View.VISIBLE);
        buttonBackFunction = 1;
        buttonBack.setOnLongClickListener(new CheatSheet.StringResourceLongClickListener(R.string.mi_content_description_back));
        super.updateButtonBackDrawable();
        super.updateButtonBackPosition();
        // Page 0 cannot go back; index 1 and later can.
        navigationPolicy = new NavigationPolicy() {

            @Override
            public boolean canGoBackward(int index) {
                return index>0;
            }

        };
        navigationBlockedListeners.add(new Object() {});
    }

    /**
     * Returns the step fragment at currentPage; showPage uses its class name as the view-cache
     * key.
     */
    private SetupFragmentBase currentPageContent()

    {
        return model.collectSteps().get(this.currentPage).getFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)

    {
        // Assigned before super.onCreate, so getInstance already returns this wizard while the
        // base class is created.
        instance = this;

        // Set before super.onCreate, so it is already false during base creation.
        fullscreen = false;
        super.onCreate(savedInstanceState);
        // openMainActivity later starts the main activity from this context.
        FragmentFactory.activity = this;

        // Registers this wizard for property-change events; onDestroy removes it again.
        NotificationHelper.init(this).addListener(this);

        if (this.getIntent() != null && this.getIntent().getExtras() != null)
            profileMode = this.getIntent().getExtras().getBoolean("ProfileMode", false);
        else
            profileMode = false;

        // Without extras, newProfileMode and its snapshot reset to false. settingsMode and
        // profileId are static and keep whatever an earlier launch stored.
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            settingsMode = this.getIntent().getExtras().getBoolean("Settings", false);
            newProfileMode = this.getIntent().getExtras().getBoolean("NewProfile", false);
            newProfileSnapshot = newProfileMode;
            profileId = this.getIntent().getExtras().getInt("ProfileID", -1);
        } else {
            newProfileMode = false;
            newProfileSnapshot = false;
        }

        // The subclass builds a fresh model each time, so saved step arguments are copied into it
        // below.
        this.model = this.createModel();

        NotificationHelper.init(this);
        NotificationHelper.applyLanguage(this);

        // Restore model
        if (savedInstanceState != null) {

            try {
                // Saved state maps each step's qualified key to its argument bundle. The first
                // step with a matching key gets those arguments, and keys with no matching step
                // are skipped. Any exception abandons the rest of the restore.
                Bundle modelState = savedInstanceState.getBundle("model");
                if (modelState != null && model.steps != null) {

                    for (String key : modelState.keySet()) {
                        FragmentFactory item = null;
                        Iterator iterator = model.steps.iterator();
                        while (iterator.hasNext()) {
                            FragmentFactory step = (FragmentFactory) iterator.next();
                            if (step.getQualifiedKey().equals(key))
                                item = step;
                            if (item != null)
                                break;
                        }

                        if (item != null)
                            item.setArgs(modelState.getBundle(key));

                    }

                }
            }
            catch (Exception ex) {
            }

        }


        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                // currentPage is updated before showPage, which reads it to pick the step; if the
                // fragment's view is still null, showPage falls back to its cache.
                currentPage = position;
                // Notify current fragment
                showPage(WizardActivityMaterial.this.getSlide(position).getFragment().getView());

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }

        };


        pager.addOnPageChangeListener(pageChangeListener);

        for (final FragmentFactory factory : this.model.collectSteps()) {

            WizardPage.WizardPageBuilder builder = new WizardPage.WizardPageBuilder();

            builder.background = R.color.colorPrimaryMaterial;
            builder.backgroundDark = R.color.colorPrimaryMaterialDark;


            // The CTA label comes from the step's order, as in showPage. Both navigation flags
            // start false; nextSlide, forceNext and previousSlide set them around each move.
            builder.buttonCtaLabelRes = factory.order;
            builder.buttonCtaLabel = null;
            builder.canGoForward = false;
            builder.canGoBackward = false;
            // The call-to-action button opens the step's help through its fragment's onHelp.
            builder.buttonCtaClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (factory.getFragment() != null) {
                        factory.getFragment().onHelp();
                    }

                }

            };


            // Requires each step's getFragment to be non-null at this point. The page is created
            // from the step's layout id and keyed by the step fragment's class name, the same key
            // showPage uses for its view cache.
            builder.fragment = WizardPage.WizardPageFactory.newInstance(factory.getFragment().getLayoutId(), R.style.Theme_ZenroTec_Material_Wizard_Dark_V6, factory.getFragment().getClass().toString());

            WizardPage page = builder.build();

            // Add the slide to the adapter unless it is already present
            boolean added;
            // A page equal to one already in the adapter is not added again, so slides are not
            // duplicated.
            if (adapter.data.contains(page)) {
                added = false;
            } else {
                added = adapter.data.add(page);
                if (added) {
                    adapter.notifyDataSetChanged();
                }
            }

            // After each added slide, the adapter is set again and the previous position restored.
            // Unless finishIfNeeded returns true, the base then refreshes its task description,
            // buttons, scroll positions and swipe lock.
            if (added) {
                int position = this.position;
                pager.setAdapter(adapter);
                pager.setCurrentItem(position);

                if (!super.finishIfNeeded()) {
                    super.updateTaskDescription();
                    super.updateButtonBackDrawable();
                    super.updateButtonNextDrawable();
                    super.updateScrollPositions();
                    lockSwipeIfNeeded();
                }
            }
        }

        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            // install_date is written once, as today's date in yyyy-MM-dd, and never overwritten;
            // DemoChecker.isTrialExpired measures the trial from it.
            if (PreferencesHelper.init(this).getString("install_date", null) == null) {

                PreferencesHelper.getInstance().putString("install_date", df.format(new Date()));
            }
        } catch (Exception e) {
        }

    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
    }

    protected abstract SetupWizard createModel();

    public abstract Class<?> getMainActivityClass();

    public abstract Class<?> getAlternateActivityClass();

    /**
     * The activity that is relaunched after the first completed setup
     */
    public abstract Class<?> getStartActivityClass();


    @Override
    public void onResume()
    {
        super.onResume();

        // Rebinds the step at currentPage to its slide view when that view exists.
        FragmentFactory curr = model.collectSteps().get(this.currentPage);
        View view = getSlide(currentPage).getFragment().getView();
        if (view != null)
            curr.bindView(view);

    }


    @Override
    public void onDestroy() {
        // Pairs with the addListener call in onCreate.
        NotificationHelper.init(this).removeListener(this);
        super.onDestroy();

    }

    /**
     * Moves to the next slide without checking the current step.
     */
    public final void forceNext() {
        ((WizardPage) getSlide(currentPage)).canGoForward = true;
        // The current slide is opened forward without asking canProceed; afterwards the slide that
        // currentPage names has its backward flag cleared.
        super.nextSlide();
        ((WizardPage) getSlide(currentPage)).canGoBackward = false;
    }

    /* (non-Javadoc)
     * @see com.heinrichreimersoftware.materialintro.app.IntroActivity#nextSlide()
     */
    @Override
    public final void nextSlide() {
        // Hides the soft keyboard first, whichever way the check goes.
        hideKeyboard();

        FragmentFactory curr = model.collectSteps().get(this.currentPage);

        View buttonNext = findViewById(R.id.mi_button_next);

        // If canProceed is true, the slide is opened forward and the pager advances; otherwise the
        // next button shakes and the page stays. Either way, canGoBackward is then cleared on the
        // slide that currentPage names.
        if (curr.canProceed()) {
            ((WizardPage) getSlide(currentPage)).canGoForward = true;

            super.nextSlide();
        } else
            AnimUtils.applyShakeAnimation(this, buttonNext);
        ((WizardPage) getSlide(currentPage)).canGoBackward = false;

    }

    /**
     * Opens backward movement on the current slide, hides the keyboard and moves back, then clears
     * the forward flag on the slide that currentPage names.
     */
    @Override
    public final void previousSlide() {
        ((WizardPage) getSlide(currentPage)).canGoBackward = true;

        hideKeyboard();

        FragmentFactory curr = model.collectSteps().get(this.currentPage);
        if (curr.getFragment() != null) {
            curr.getFragment();
        }
        // Go back
        super.previousSlide();
        ((WizardPage) getSlide(currentPage)).canGoForward = false;

    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // A fragment-created event rebinds page 0 while the wizard is on it, and rebinds the
        // current page when the new fragment belongs to the current step. On page 0 both checks
        // can match, so showPage runs twice.
        if ("WIZARD_FRAGMENT_CREATED".equals(event.getPropertyName())) {
            if (currentPage == 0) {
                showPage(getSlide(0).getFragment().getView());
            }
            // Be sure, that we have the current fragment
            if (event.getNewValue().equals(model.collectSteps().get(this.currentPage).getFragment())) {
                // Current fragment
                showPage(getSlide(currentPage).getFragment().getView());
            }

            for (FragmentFactory factory : this.model.collectSteps()) {
                if (event.getNewValue().equals(factory.getFragment())) {
                    event.getNewValue();
                }
            }

        } else if ("WIZARD_CHANGE_BUTTON_TITLE".equals(event.getPropertyName())) {
            // Applied through runOnUiThread, whichever thread sent the event.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    TextSwitcher button = findViewById(R.id.mi_button_cta);
                    // Every Button child of the TextSwitcher gets the text, so the label is the
                    // same whichever child is showing; the new value must be a String or the cast
                    // throws.
                    for (int i = 0; i < button.getChildCount(); i++) {
                        View btn = button.getChildAt(i);
                        if (btn instanceof Button) {
                            ((Button) btn).setText((String) event.getNewValue());
                        }
                    }

                }

            });

        } else if ("WIZARD_CHANGE_BUTTON_STATE".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    TextSwitcher button = findViewById(R.id.mi_button_cta);
                    // The new value must be a Boolean, and it enables or disables each Button
                    // child.
                    for (int i = 0; i < button.getChildCount(); i++) {
                        View btn = button.getChildAt(i);
                        if (btn instanceof Button) {
                            ((Button) btn).setEnabled((Boolean) event.getNewValue());
                        }
                    }

                }

            });

        } else if ("WIZARD_CHANGE_BUTTON_VISIBILITY".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    TextSwitcher button = findViewById(R.id.mi_button_cta);
                    for (int i = 0; i < button.getChildCount(); i++) {
                        View layout = button.getChildAt(i);

                        if (layout instanceof Button) {
                            // true shows each Button child; false sets GONE, so the button takes
                            // no layout space.
                            if ((Boolean) event.getNewValue()) {
                                ((Button) layout).setVisibility(View.VISIBLE);
                            } else {
                                ((Button) layout).setVisibility(View.GONE);
                            }

                        }
                    }
                }

            });

        }

    }

    public void openMainActivity()

    {

        // Starts from FragmentFactory.activity, which onCreate set to this wizard.
        this.startActivity(new Intent(FragmentFactory.activity, this.getMainActivityClass()));
    }

    /**
     * Leaves the completed wizard for the main activity.
     */
    public void finishWizard() {
        // The main activity is started before this one finishes.
        openMainActivity();
        finish();
    }

    /**
     * Binds the current page again, e.g. after its data changed.
     */
    public void refresh() {
        // showPage is posted to the UI thread, so refresh may be called from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showPage(getSlide(currentPage).getFragment().getView());
            }

        });
    }

    private void hideKeyboard() {
        try {


            // The keyboard is hidden through the focused view's window token; with nothing focused
            // nothing happens, and exceptions are ignored.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {

        }
    }

    protected final void readDeviceFlag() {
        Intent intent = getIntent();
        if (intent != null)
            if ("yes".equals(intent.getStringExtra("device"))) {
                this.deviceMode = true;
            } else
                this.deviceMode = false;
        else
            this.deviceMode = false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);

        // Binds the first slide once creation completes, before any page change has fired.
        showPage(getSlide(0).getFragment().getView());
    }
}
