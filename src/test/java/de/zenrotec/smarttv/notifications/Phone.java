package de.zenrotec.smarttv.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.IInAppBillingService;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/** Starts the phone program as its user does and reads and presses what its windows show. */
public final class Phone {

    /** Past the first setup, the language kept. */
    public static MainActivity start(Host host, boolean premium) {
        // commit() writes before the launch reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("setup_complete", true).putBoolean("premium", premium).commit();
        return launch(host);
    }

    /** Taps the launcher icon of a phone without a store; the call log permission and the TV address hint were seen before. */
    public static MainActivity launch(Host host) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("ip_hint", true).commit();
        // Billing cannot be bound, as on a phone without a store. The permission grant keeps the
        // call log prompt away.
        shadowOf(host.app).declareActionUnbindable(BILLING);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        host.launch(Intent.CATEGORY_LAUNCHER);
        // The launch leaves MainActivity as the second entry of host.activities.
        return (MainActivity) host.activities.get(1);
    }

    /** Opens the drawer and presses one of its entries; the drawer's slide ends at once. */
    public static void drawer(MainActivity main, String entry) {
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        click(entry);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app on the phone, for the app scan to find. */
    public static void install(Host host, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the label without a string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    /** Lets the app's threads run until the window texts contain the text. */
    public static void await(Host host, String text) {
        // At most 200 steps of 50 ms. On failure the message lists all window texts.
        for (int i = 0; i < 200 && !screen().contains(text); i++)
            host.run(50);
        if (!screen().contains(text))
            throw new AssertionError("not on screen: " + text + "\n" + screen());
    }

    /** The record that the action hands to the sender. */
    public static NotificationRecord send(Host host, Runnable action) {
        List<NotificationRecord> sent = new ArrayList<>();
        PropertyChangeListener listener = event -> {
            if ("SEND_MESSAGE".equals(event.getPropertyName()))
                sent.add((NotificationRecord) event.getNewValue());
        };
        // Listens only while the action runs and for up to 100 steps of 50 ms. With nothing sent,
        // get(0) throws IndexOutOfBoundsException.
        NotificationHelper.getInstance().addListener(listener);
        action.run();
        for (int i = 0; i < 100 && sent.isEmpty(); i++)
            host.run(50);
        NotificationHelper.getInstance().removeListener(listener);
        return sent.get(0);
    }

    /** Pauses the main screens, which stops the overview's refresh timer before the next test. */
    public static void stop(Host host) {
        for (Activity activity : host.activities)
            if (activity instanceof MainActivity)
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    }

    public static final String BILLING = "com.android.vending.billing.InAppBillingService.BIND";

    /** A store, bound by the test's own call, that reports the premium SKU as owned. */
    public static void paidStore(Host host) {
        IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                return new Bundle();
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = new Bundle();
                // Response code 0 is the billing API's success, and the list names the premium SKU
                // as owned.
                owned.putInt("RESPONSE_CODE", 0);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of("de.zenrotec.firenotifications.google.premium.entitlement")));
                return owned;
            }
        };
        // Binds the billing action, addressed to the store's package, to the stub.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BILLING).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** The texts of all windows, top last. */
    public static String screen() {
        StringBuilder texts = new StringBuilder();
        for (View window : Host.windows())
            texts.append(Host.texts(window));
        return texts.toString();
    }

    /** Presses the top view showing the text (or the row that takes the press); what it starts is left unpumped. */
    public static void click(String text) {
        View found = null;
        // Each window's match replaces the last one, so the match in the top window wins; within a
        // window, the last match in tree order wins.
        for (View window : Host.windows())
            found = find(window, text, found);
        if (found == null)
            throw new AssertionError("not on screen: " + text + "\n" + screen());
        // Climbs to the nearest clickable ancestor. With none, the press goes to the window's
        // root.
        while (!found.isClickable() && found.getParent() instanceof View)
            found = (View) found.getParent();
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text, View found) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return found;
        // The whole text must match, not a part of it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            found = view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found = find(((ViewGroup) view).getChildAt(i), text, found);
        return found;
    }
}
