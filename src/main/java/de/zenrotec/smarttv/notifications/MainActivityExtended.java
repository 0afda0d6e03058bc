package de.zenrotec.smarttv.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.zenrotec.firenotifications.google.R;

/**
 * Main screen with the ads of the free version: a banner below the screens and an interstitial.
 * Both are only shown to users without premium who have consented to the data policy, and they
 * are removed after a purchase.
 */
public abstract class MainActivityExtended extends MainActivity {

	public AdView adView = null;
	public InterstitialAd interstitialAd = null;
	public boolean interstitialLoading = false;

	/**
	 * Tells the user of the free version what the full version offers
	 */
	public void showDemoInfo() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.nagmessage_title);
		dialog.setMessage(R.string.nagmessage_msg);
		dialog.setPositiveButton(R.string.buy_adfree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				startPurchase();
			}
		});
		dialog.setNegativeButton(R.string.close, null);

		try {
			// Any exception from showing the dialog is swallowed, and the caller carries on.
			dialog.create().show();
		} catch (Exception ex) {
		}
	}

	/**
	 * Puts a banner into the ad layout below the fragment container, which keeps the rest of the screen
	 */
	public void setupBannerAd(String bannerId, LinearLayout layout, FrameLayout fragmentLayout) {
		if (layout == null)
			return;

		// For premium users or without consent, the layout is hidden and no ad is requested.
		if (!showsAds(this)) {
			layout.setVisibility(View.GONE);
			return;
		}

		try {
			initAds();

			adView = new AdView(this);
			adView.setAdUnitId(bannerId);

			// Old views are removed first, so repeated calls leave a single banner in the layout.
			layout.removeAllViews();
			layout.addView(adView);
			layout.setVisibility(View.VISIBLE);

			AdRequest.Builder adBuilder = new AdRequest.Builder();
			adView.loadAd(adBuilder.build());
		} catch (Exception ex) {
			// Failures are only logged. The caller is never told.
			NotificationHelper.log("Banner ad failed: " + ex.getMessage());
		}
	}

	/**
	 * Removes the banner and drops the interstitial, e.g. after the purchase
	 */
	public void removeAds() {
		if (adView != null) {
			try {
				// Errors from destroy are ignored, so the reference is still cleared.
				adView.destroy();
			} catch (Exception ex) {
			}
			adView = null;
		}
		interstitialAd = null;

		// The layout is found by id. Nothing happens when this screen has no such view.
		LinearLayout layout = (LinearLayout) findViewById(R.id.adViewLayout);
		if (layout != null) {
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the ads, only for users who see ads
	 */
	public void initMobileAds(Context context, String appId) {
		// Only logs, and only for users who would see ads.
		if (showsAds(context))
			NotificationHelper.log("Mobile ads initialized: " + appId);
	}

	private static boolean showsAds(Context context) {
		// Both conditions are needed: not premium and consent given. isPremium is checked first.
		return !DemoChecker.getInstance().isPremium() && NotificationHelper.init(context).isDataPolicyConsented(context);
	}
}
