package com.heinrichreimersoftware.materialintro.slide;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import android.view.ViewGroup;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of slides. Each page's fragment comes from its slide, and restorable
 * slides receive the fragment the pager really uses.
 */
public final class SlideAdapter extends FragmentPagerAdapter {

    /**
     * <p>Holds all slides</p>
     */
    public List<Slide> data = new ArrayList<>();
    /**
     * <p>Used to refresh the fragments</p>
     */
    private FragmentManager fragmentManager;

    /**
     * <p>Constructor</p>
     *
     * @param fragmentManager The Android {@link FragmentManager}
     */
    public SlideAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.data = new ArrayList<>();
    }

    /**
     * @return The specific slide
     */
    public Slide getSlide(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0..getCount()-1. The same
        // applies to getItem and getBackground.
        return data.get(position);
    }

    /**
     * <p>Retrieves the slide`s fragment</p>
     *
     * @param position The position of the slide
     * @return The fragment of the slide
     */
    @Override
    public Fragment getItem(int position) {
        return data.get(position).getFragment();
    }

    /**
     * <p>Refreshes the given fragment</p>
     */
    @Override
    public int getItemPosition(Object object) {
        // Detaching and re-attaching makes the fragment rebuild its view. The position itself
        // comes unchanged from the superclass, so pages are never moved or dropped.
        if (object instanceof Fragment) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.detach((Fragment) object).attach((Fragment) object).commit();
        }
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        // An already added fragment is returned as is, so the pager never adds it a second time.
        if (fragment.isAdded()) {
            // if the fragment is already added, then skip this step
            return fragment;
        } else {
            // The superclass may return a fragment the FragmentManager restored by tag rather than
            // the one from getItem. That returned fragment is the one handed to the slide.
            fragment = (Fragment) super.instantiateItem(container, position);
            Slide slide = data.get(position);

            if (slide instanceof RestorableSlide) {
                ((RestorableSlide) slide).setFragment(fragment);
                data.set(position, slide);
                if (fragment instanceof SlideFragment) {
                    SlideFragment slideFragment = (SlideFragment) fragment;

                    // getActivity() is null before attach. instanceof then fails and the swipe
                    // lock is skipped.
                    if (slideFragment.getActivity() instanceof IntroActivity) {
                        ((IntroActivity) slideFragment.getActivity()).lockSwipeIfNeeded();
                    }
                }
            }
            return fragment;
        }
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // A null object returns here without reaching the superclass.
        if (fragment == null) return;
        super.destroyItem(container, position, object);
    }

    /**
     * @param position The position of the slide
     * @return The background color of the specific slide
     */
    public int getBackground(int position) {
        return data.get(position).getBackground();
    }

    /**
     * @param position The position of the slide
     * @return The dark background color of the specific slide
     */
    public int getBackgroundDark(int position) {
        return data.get(position).getBackgroundDark();
    }

    /**
     * @return The count of all slides
     */
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
