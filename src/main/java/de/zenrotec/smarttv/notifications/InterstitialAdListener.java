package de.zenrotec.smarttv.notifications;

import com.google.android.gms.ads.AdListener;

/**
 * Hears how the main screen's interstitial loads
 */
public final class InterstitialAdListener extends AdListener {

	private final MainActivityExtended activity;

	public InterstitialAdListener(MainActivityExtended activity) {
		this.activity = activity;
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		NotificationHelper.log("Interstitial ad not loaded: " + errorCode);

		// A later screen may try again
		activity.interstitialLoading = false;
	}
}
