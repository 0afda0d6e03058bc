/*
 * Main screen that keeps the background service running, manages banner and interstitial ads, and
 * drives the premium in-app purchase. onCreate hands this activity to NotificationHelper, starts
 * BackgroundServiceClient if it is not running and shows the banner. For non-premium users it
 * binds PremiumBilling and shows a purchase dialog whose dismissal closes the activity. Purchase
 * results return through onActivityResult, which stores the premium flag and fires named events on
 * NotificationHelper. propertyChange reacts to those and other events by refreshing ads, showing
 * toasts or dialogs, or starting a purchase. onDestroy releases the banner, the listener and the
 * billing binding.
 */
package de.zenrotec.firetv.notifications;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.BackgroundServiceClient;
import de.zenrotec.smarttv.notifications.DemoChecker;
import de.zenrotec.smarttv.notifications.InterstitialAdListener;
import de.zenrotec.smarttv.notifications.MainActivityExtended;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityExtendedGoogle extends MainActivityExtended implements PropertyChangeListener {

    private static boolean serviceChecked = false;

    private boolean initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(de.zenrotec.firenotifications.google.R.style.Theme_ZenroTec_Light);

        NotificationHelper.setActivity(this);


        // Check background service
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = false;
        // Looks for BackgroundServiceClient among the running services by class name.
        // Integer.MAX_VALUE puts no cap on the length of the list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BackgroundServiceClient.class.getName().equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        // Starting the service only when it is absent avoids a start request to a service that is
        // already up.
        if (!isRunning) {
            NotificationHelper.log("Starting service");

            Intent myService = new Intent(this, BackgroundServiceClient.class);
            startService(myService);
        }


        LinearLayout layout = (LinearLayout) findViewById(R.id.adViewLayout);
        FrameLayout fragmentLayout = (FrameLayout) findViewById(R.id.fragmentContainer);
        setupBannerAd("YOUR_ADMOB_BANNER_ID", layout, fragmentLayout);

        // Without a stored setup_complete flag the default false applies, so a fresh install opens
        // the full wizard (deviceMode false) on top of this screen.
        if (!PreferencesHelper.getInstance().getBoolean("setup_complete", false))
            openWizard(false);

        refreshAds();

        // Without premium, connect to the billing service
        if (!DemoChecker.getInstance().isPremium())
            PremiumBilling.getInstance(this).bind();

        // Without premium, ask for the purchase and close the activity afterwards
        if (!DemoChecker.getInstance().isPremium()) {
            // The OK button has no handler of its own. Any dismissal, including the button,
            // finishes this activity, so without premium the main screen closes once the user
            // leaves the dialog.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(de.zenrotec.firenotifications.google.R.string.purchase_title);
            dialog.setMessage(de.zenrotec.firenotifications.google.R.string.purchase_msg);

            dialog.setPositiveButton(de.zenrotec.firenotifications.google.R.string.ok, null);
            final AlertDialog alert = dialog.create();
            // If attaching the listener or showing the dialog throws, the exception is dropped and
            // the activity stays open.
            try {
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        MainActivityExtendedGoogle.this.finish();
                    }
                });

                alert.show();
            } catch (Exception ex) {
            }
        }

        // On API 28 and above, NotificationHelper is initialised and requestPermissionIfNeeded is
        // called for READ_CALL_LOG. Any exception here is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                NotificationHelper.init(this);
                NotificationHelper.requestPermissionIfNeeded(Manifest.permission.READ_CALL_LOG, this);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Starts the purchase through the PremiumBilling singleton and returns true at once. The
     * outcome arrives later in onActivityResult.
     */
    @Override
    public final boolean purchasePremium() {
        PremiumBilling.getInstance(this).purchase();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PremiumBilling premiumBilling = PremiumBilling.getInstance(this);
        // Only results for request code 1001 that carry a data Intent are handled. Success needs
        // RESULT_OK and a RESPONSE_CODE of 0, after which the INAPP_PURCHASE_DATA JSON is parsed
        // for productId.
        if (requestCode == 1001 && data != null) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == RESULT_OK && responseCode == 0) // response
                // successful
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    NotificationHelper.log("Success on purchase " + sku);

                    // Only a productId equal to premiumSku stores the premium preference, but
                    // BUY_COMPLETE is fired for any product that parses. For example, data
                    // {"productId": premiumSku} sets premium and then fires BUY_COMPLETE, which
                    // propertyChange answers with refreshAds.
                    if (premiumBilling.premiumSku.equals(sku)) {
                        PreferencesHelper.init(premiumBilling.activity).putBoolean(
                                "premium", true);
                    }

                    NotificationHelper.init(premiumBilling.activity).firePropertyChange("BUY_COMPLETE", null);

                } catch (JSONException e) {
                    NotificationHelper.log("Failed to purchase " + e.getMessage());
                }
            else if (resultCode == RESULT_CANCELED) {
                // A cancelled purchase fires PURCHASE_CANCELLED, which propertyChange turns into
                // the data policy dialog.
                NotificationHelper.init(premiumBilling.activity).firePropertyChange("PURCHASE_CANCELLED", null);
            }
        }
    }

    /**
     * Everything is released before super.onDestroy. The banner is destroyed and cleared, this
     * activity is removed as a NotificationHelper listener, and the billing service is unbound
     * when PremiumBilling holds one.
     */
    @Override
    public void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        } catch (Exception ex) {
        }

        NotificationHelper.getInstance().removeListener(this);

        PremiumBilling premiumBilling = PremiumBilling.getInstance(this);
        if (premiumBilling.service != null) {
            try {
                premiumBilling.activity.unbindService(premiumBilling.serviceConnection);
            } catch (Exception ex) {
                NotificationHelper.log("Could not unbding service");
            }
        }


        super.onDestroy();
    }

    @Override
    public final void openWizard(boolean deviceMode) {
        Intent wizardIntent = new Intent(this, WizardActivityExtended.class);

        // In deviceMode the intent gets the extra device=yes. Otherwise it carries no extra.
        if (deviceMode)
            wizardIntent.putExtra("device", "yes");

        startActivity(wizardIntent);
    }

    @Override
    public final void openSettings() {
        final Intent settingsIntent = new Intent(getBaseContext(), SettingsActivityExtended.class);
        startActivity(settingsIntent);
    }

    /**
     * Calls the inherited handler first, then dispatches on the event name. Work on views and
     * toasts goes through runOnUiThread so it runs on the UI thread whatever thread fired the
     * event.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        super.propertyChange(event);

        if ("BUY_COMPLETE".equals(event.getPropertyName())) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    refreshAds();
                }
            });
        } else if ("MESSAGE_SENT_SUCCESS".equals(event.getPropertyName())) {
            NotificationRecord rec = (NotificationRecord) event.getNewValue();

            // The toast appears only when the record's subtitle equals the testmessage string.
            // Other sent notifications show nothing.
            if (this.getString(de.zenrotec.firenotifications.google.R.string.testmessage).equals(rec.getSubtitle()))
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivityExtendedGoogle.this, MainActivityExtendedGoogle.this.getString(de.zenrotec.firenotifications.google.R.string.testmessage_sent), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        } else if ("MESSAGE_SENT_FAILED".equals(event.getPropertyName())) {
            NotificationRecord rec = (NotificationRecord) event.getNewValue();

            // Uses the same test-message check as the success case, with the failure text.
            if (this.getString(de.zenrotec.firenotifications.google.R.string.testmessage).equals(rec.getSubtitle()))
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivityExtendedGoogle.this, MainActivityExtendedGoogle.this.getString(de.zenrotec.firenotifications.google.R.string.testmessage_failed), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        } else if ("PURCHASE_CANCELLED".equals(event.getPropertyName())) {
            NotificationHelper.init(this);
            NotificationHelper.showDataPolicyDialog(this);
        } else if ("PURCHASE_REQUESTED".equals(event.getPropertyName())) {
            purchasePremium();
        } else if ("CONSENT_ACCEPTED".equals(event.getPropertyName())) {
            // After consent, mobile ads are initialised and a banner is built only if none exists,
            // so repeated consent events do not add a second banner.
            DemoChecker.getInstance();
            initMobileAds(this, "YOUR_ADMOB_APP_ID");

            if (adView == null) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.adViewLayout);
                FrameLayout fragmentLayout = (FrameLayout) findViewById(R.id.fragmentContainer);
                setupBannerAd("YOUR_ADMOB_BANNER_ID", layout, fragmentLayout);
            }
        }
    }

    /**
     * Only removes ads, and only when DemoChecker reports premium. For other users it does
     * nothing.
     */
    protected final void refreshAds() {
        if (DemoChecker.getInstance().isPremium())
            removeAds();
    }

    @Override
    public final void initAds() {
        initMobileAds(this, "YOUR_ADMOB_APP_ID");
    }

    @Override
    public final void loadInterstitialAd() {
        // Nothing loads for premium users, while interstitialLoading is already true, or without
        // data policy consent. The flag is set before the request so later calls return early. Any
        // exception inside the block is dropped.
        if (!DemoChecker.getInstance().isPremium() && !interstitialLoading)
            if (NotificationHelper.init(this).isDataPolicyConsented(this)) {
                try {
                    initAds();
                    interstitialLoading = true;
                    interstitialAd = new InterstitialAd(this);

                    interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_ID");

                    AdRequest.Builder adBuilder = new AdRequest.Builder();
                    adBuilder.addTestDevice("YOUR_TEST_DEVICE_ID_1");
                    adBuilder.addTestDevice("YOUR_TEST_DEVICE_ID_2");

                    AdRequest adRequest = adBuilder.build();


                    interstitialAd.loadAd(adRequest);

                    interstitialAd.setAdListener(new InterstitialAdListener(this));
                } catch (Exception ex) {
                }


            }
    }
}
