package de.zenrotec.smarttv.notifications.wizard;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.heinrichreimersoftware.materialintro.app.SlideFragment;
import com.heinrichreimersoftware.materialintro.slide.ButtonCtaSlide;
import com.heinrichreimersoftware.materialintro.slide.RestorableSlide;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.WizardActivityMaterial;
import de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * One slide of the wizard: the fragment that shows the page, its background colours,
 * its button and whether the wizard may leave it forward or backward.
 */
public final class WizardPage implements ButtonCtaSlide, RestorableSlide {
    /**
     * These fields are public and not final, so they may change after build. canGoForward() and
     * canGoBackward() return the current value.
     */
    public boolean canGoForward;
    public boolean canGoBackward;
    /**
     * Not final: setFragment replaces it when the pager restores the page.
     */
    private Fragment fragment;
    private final int background;
    private final int backgroundDark;
    private final CharSequence buttonCtaLabel;
    private final int buttonCtaLabelRes;
    private final View.OnClickListener buttonCtaClickListener;

    private WizardPage(WizardPageBuilder builder) {
        this.fragment = builder.fragment;
        this.background = builder.background;
        this.backgroundDark = builder.backgroundDark;
        this.buttonCtaLabel = builder.buttonCtaLabel;
        this.buttonCtaLabelRes = builder.buttonCtaLabelRes;
        this.buttonCtaClickListener = builder.buttonCtaClickListener;
        this.canGoForward = builder.canGoForward;
        this.canGoBackward = builder.canGoBackward;
    }

    /**
     * The fragment of the slide
     */
    @Override
    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Takes the fragment the pager restored for this slide
     */
    @Override
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The background colour resource
     */
    @Override
    public int getBackground() {
        return background;
    }

    /**
     * The dark background colour resource
     */
    @Override
    public int getBackgroundDark() {
        return backgroundDark;
    }

    @Override
    public boolean canGoForward() {
        return canGoForward;
    }

    @Override
    public boolean canGoBackward() {
        return canGoBackward;
    }

    /**
     * The label of the button
     */
    @Override
    public CharSequence getButtonCtaLabel() {
        return buttonCtaLabel;
    }

    /**
     * The label of the button as a string resource, 0 for none
     */
    @Override
    public int getButtonCtaLabelRes() {
        return buttonCtaLabelRes;
    }

    /**
     * What the button does
     */
    @Override
    public View.OnClickListener getButtonCtaClickListener() {
        return buttonCtaClickListener;
    }

    public static final class WizardPageBuilder {
        public int background;
        public int backgroundDark;
        public CharSequence buttonCtaLabel;
        public int buttonCtaLabelRes;
        public View.OnClickListener buttonCtaClickListener;
        /**
         * A page can be left in both directions unless the builder says otherwise.
         */
        public boolean canGoForward = true;
        public boolean canGoBackward = true;
        // The fragment that shows the page's layout (a WizardPageFactory)
        public Fragment fragment;

        public WizardPage build() {
            // The builder's values are read once here. Later changes to the builder do not affect
            // the built page.
            return new WizardPage(this);
        }
    }

    /**
     * The fragment of a slide: it shows the layout of a setup page in the wizard's theme.
     * Each view it creates is cached by the class name of the page's setup fragment,
     * and the wizard is told to bind it.
     */
    public static class WizardPageFactory extends SlideFragment {
        private static final String ARGUMENT_LAYOUT_RES = "layout_res";
        private static final String ARGUMENT_THEME_RES = "theme_res";
        private static final String ARGUMENT_KEY = "key";

        // The latest view of each page, by the class name of its setup fragment
        public static Map<String, View> sFragmentCache = new HashMap<String, View>();

        /**
         * Settings go into the arguments, so a fragment the system recreates still finds them.
         */
        public static WizardPageFactory newInstance(int layoutRes, int themeRes, String key) {
            Bundle arguments = new Bundle();
            arguments.putInt(ARGUMENT_LAYOUT_RES, layoutRes);
            arguments.putInt(ARGUMENT_THEME_RES, themeRes);
            arguments.putString(ARGUMENT_KEY, key);

            WizardPageFactory fragment = new WizardPageFactory();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The page's theme applies only to this layout, not to the activity.
            LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), getArguments().getInt(ARGUMENT_THEME_RES)));
            // attachToRoot is false because the pager adds the view itself.
            return themedInflater.inflate(getArguments().getInt(ARGUMENT_LAYOUT_RES), container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            String key = getArguments().getString(ARGUMENT_KEY);
            // The map is static, so a view outlives its fragment, and a new view for the same key
            // replaces the old one. It is stored before the event fires, so listeners can already
            // read it.
            sFragmentCache.put(key, view);

            // The event carries the matching setup fragment, or the plain key when none matches.
            NotificationHelper.getInstance().firePropertyChange("WIZARD_FRAGMENT_CREATED", findSetupFragment(key));
        }

        /**
         * The setup fragment of the wizard's page with the given key, or the key itself if there is none
         */
        private static Object findSetupFragment(String key) {
            // Without a model, no step is searched and the key itself is returned.
            if (WizardActivityMaterial.model != null) {
                for (FragmentFactory factory : WizardActivityMaterial.model.collectSteps()) {
                    // Keys must equal Class.toString(), such as "class com.example.Foo", not
                    // getName(). The first matching step wins.
                    if (factory.getFragment() != null && factory.getFragment().getClass().toString().equals(key))
                        return factory.getFragment();
                }
            }
            return key;
        }
    }
}
