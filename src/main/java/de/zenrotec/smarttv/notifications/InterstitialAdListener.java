package de.zenrotec.smarttv.notifications;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the main screen's interstitial once it is loaded
 */
public final class InterstitialAdListener extends AdListener {

	private final MainActivityExtended activity;

	public InterstitialAdListener(MainActivityExtended activity) {
		this.activity = activity;
	}

	@Override
	public void onAdLoaded() {
		if (activity.interstitialAd != null && !activity.isFinishing())
			activity.interstitialAd.show();
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		NotificationHelper.log("Interstitial ad not loaded: " + errorCode);

		// A later screen may try again
		activity.interstitialLoading = false;
	}
}
