package com.heinrichreimersoftware.materialintro.a;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import android.view.ViewGroup;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;

import java.util.ArrayList;
import java.util.List;

public final class d extends FragmentPagerAdapter {

    /**
     * <p>Holds all slides</p>
     */
    public List<c> a = new ArrayList<>();
    /**
     * <p>Used to refresh the fragments</p>
     */
    private FragmentManager b;

    /**
     * <p>Constructor</p>
     *
     * @param fragmentManager The Android {@link FragmentManager}
     */
    public d(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.b = fragmentManager;
        this.a = new ArrayList<>();
    }

    /**
     * @return The specific slide
     */
    public c a(int position) {
        return a.get(position);
    }

    /**
     * <p>Retrieves the slide`s fragment</p>
     *
     * @param position The position of the slide
     * @return The fragment of the slide
     */
    @Override
    public Fragment getItem(int position) {
        return a.get(position).d();
    }

    /**
     * <p>Refreshes the given fragment</p>
     */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof Fragment) {
            FragmentTransaction ft = b.beginTransaction();
            ft.detach((Fragment) object).attach((Fragment) object).commit();
        }
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        if (fragment.isAdded()) {
            // if the fragment is already added, then skip this step
            return fragment;
        } else {
            fragment = (Fragment) super.instantiateItem(container, position);
            c slide = a.get(position);

            if (slide instanceof b) {
                ((b) slide).a(fragment);
                a.set(position, slide);
                if (fragment instanceof com.heinrichreimersoftware.materialintro.app.b) {
                    com.heinrichreimersoftware.materialintro.app.b f = (com.heinrichreimersoftware.materialintro.app.b) fragment;

                    if (f.getActivity() instanceof IntroActivity) {
                        ((IntroActivity) f.getActivity()).j();
                    }
                }
            }
            return fragment;
        }
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == null) return;
        super.destroyItem(container, position, object);
    }

    /**
     * @param position The position of the slide
     * @return The background color of the specific slide
     */
    public int b(int position) {
        return a.get(position).e();
    }

    /**
     * @param position The position of the slide
     * @return The text color of the specific slide
     */
    public int c(int position) {
        return a.get(position).f();
    }

    /**
     * @return The count of all slides
     */
    @Override
    public int getCount() {
        return a.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
