/*
 * Connects to the Play Store billing service to sell and restore a single premium entitlement. One
 * shared instance binds the service once, when it is created. Later getInstance calls only swap in
 * the current activity, which then supplies the package name, the dialogs and the purchase screen
 * host. When the binding completes, the connection callback stores the service interface. Unless a
 * purchase is waiting, it then checks owned items once and marks the app premium if the
 * entitlement is among them. purchase needs the bound service; without it the user sees a
 * store-unavailable dialog.
 */
package de.zenrotec.firetv.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.DemoChecker;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;

import java.util.ArrayList;
import java.util.UUID;

public final class PremiumBilling
{
	Activity						activity;
	IInAppBillingService			service;

	/**
	 * Passed as the item to buy, and compared case-insensitively with owned item ids during
	 * restore.
	 */
	String							premiumSku					= "de.zenrotec.firenotifications.google.premium.entitlement";

	/**
	 * A new random value is generated on every purchase call and sent with that buy request.
	 */
	private String			developerPayload;
	/**
	 * Checked when the service connects; if set, it is cleared first and purchase runs, which
	 * skips the restore check for that connection.
	 */
	private boolean			buyPending					= false;
	/**
	 * Set just before the owned-items query, so the restore runs at most once per instance, even
	 * if the query throws or the service reconnects.
	 */
	private boolean			restoreDone					= false;
	private static PremiumBilling	instance	= null;

	/**
	 * Creates and binds the shared instance on first use; later calls only replace the activity
	 * reference and make no new binding.
	 */
	public static PremiumBilling getInstance(Activity activity)
	{
		if (instance == null)
		{
			instance = new PremiumBilling(activity);
		}
		else
			instance.activity = activity;

		return instance;
	}

	private PremiumBilling(Activity activity)
	{
		this.activity = activity;
		bind();
	}

	/**
	 * Limiting the intent to the store package makes it explicit; the connection arrives
	 * asynchronously through serviceConnection, so service is still null when this returns.
	 */
	public void bind()
	{
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		try
		{
			activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e)
		{
			// A failed bind is only logged; service then stays null and purchase falls through to
			// the store-unavailable dialog.
			NotificationHelper.log("Exception binding service: " + e.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	public boolean purchase()
	{
		String sku = premiumSku;
		try
		{

			developerPayload = UUID.randomUUID().toString();
			if (service != null)
			{
			Bundle buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(), sku,
							"inapp", developerPayload);
					// A missing BUY_INTENT is handled the same way as an unbound service, with the
					// store-unavailable dialog.
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if (pendingIntent != null)
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
								new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					else
					{
						AlertDialog.Builder store_na_dialog_builder = new AlertDialog.Builder(activity);
						store_na_dialog_builder.setTitle(R.string.store_na_title);
						store_na_dialog_builder.setMessage(R.string.store_na_msg);
						store_na_dialog_builder.setPositiveButton(R.string.ok, null);
						AlertDialog store_na_dialog = store_na_dialog_builder.create();
						try
						{
							store_na_dialog.show();
						}
						catch (Exception e)
						{
							NotificationHelper.logError("Exception", e);

						}
					}
			}
			else
			{
				// Reached when the binding has not completed yet or the service has disconnected.
				NotificationHelper.log("mService is NULL");
				AlertDialog.Builder store_na_dialog_builder = new AlertDialog.Builder(activity);
				store_na_dialog_builder.setTitle(R.string.store_na_title);
				store_na_dialog_builder.setMessage(R.string.store_na_msg);
				store_na_dialog_builder.setPositiveButton(R.string.ok, null);
				AlertDialog store_na_dialog = store_na_dialog_builder.create();
				try
				{
					store_na_dialog.show();
				}
				catch (Exception e)
				{

				}
			}

		}
		catch (Exception e)
		{
			NotificationHelper.log("Exception while buying " + e.getMessage());
		}

		return true;
	}

	ServiceConnection	serviceConnection	= new ServiceConnection()
																					{
																						@Override
																						public void onServiceDisconnected(ComponentName name)
																						{

																							service = null;
																						}

																						@Override
																						public void onServiceConnected(ComponentName name,
																								IBinder service)
																						{
																							NotificationHelper.log("onServiceConnected");
																							// The parameter shadows the field, so the outer
																							// instance is named explicitly to store the
																							// converted interface.
																							PremiumBilling.this.service = IInAppBillingService.Stub.asInterface(service);

																							if (buyPending)
																							{
																								buyPending = false;
																								purchase();
																							}
																							else
																							{
																								// Check out if
																								// the user already
																								// has the key
																								if (!restoreDone)
																								{
																									DemoChecker.init();
																									// Only users not already marked premium are checked,
																									// and only while the service is live.
																									if (!DemoChecker.isPremium()
																											&& PremiumBilling.this.service != null)
																									{
																										restoreDone = true;
																										try
																										{
																										// A null continuation token asks for the first page
																										// of owned one-time items, and only that page is
																										// searched.
																										Bundle ownedItems = PremiumBilling.this.service.getPurchases(
																															3,
																															activity
																																	.getPackageName(),
																															"inapp",
																															null);

																											int response = ownedItems
																													.getInt("RESPONSE_CODE");
																											// Any response code other than 0 leaves the premium
																											// flag unchanged.
																											if (response == 0)
																											{
																												ArrayList<String> ownedSkus = ownedItems
																														.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

																												if (ownedSkus != null)
																												{
																													for (String ownedSku : ownedSkus)
																													{
																														if (premiumSku
																																.equalsIgnoreCase(ownedSku))
																														{
																															// Persists premium and notifies listeners with
																															// BUY_COMPLETE; the break stops at the first
																															// matching item.
																															PreferencesHelper
																																.init(activity)
																																.putBoolean(
																																		"premium",
																																		true);
																															NotificationHelper
																																.init(activity)
																																.firePropertyChange(
																																		"BUY_COMPLETE",
																																		null);
																															break;
																														}
																													}
																												}
																											}
																										}
																										catch (Exception ex)
																										{
																											NotificationHelper
																													.log("restorePurcheses() Exception: "
																															+ ex.getMessage());
																										}
																									}

																								}
																							}
																						}
																					};
}
