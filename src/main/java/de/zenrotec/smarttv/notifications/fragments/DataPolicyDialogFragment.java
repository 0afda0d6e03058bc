/*
 * Shows the data policy HTML in a WebView inside a dialog whose buttons depend on stored consent
 * and the premium field. With consent already given and premium true, it offers only Close.
 * Otherwise Accept stores the consent and fires "CONSENT_ACCEPTED". Decline shows a hint whose
 * dismissal reopens this dialog, so the user returns to the policy until accepting. When premium
 * is false, a neutral button also fires "PURCHASE_REQUESTED". The Back key is consumed, so only
 * the buttons close it.
 */
package de.zenrotec.smarttv.notifications.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;

import java.io.IOException;

public final class DataPolicyDialogFragment extends DialogFragmentBase
{
	/**
	 * It defaults to true; callers set it to false before showing the dialog to get the purchase
	 * button and the Close-less variant. It is also passed on to loadLicenseHtml.
	 */
	public boolean premium = true;
	
	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_datapolicy, null);

		WebView webView = (WebView) v.findViewById(R.id.webviewpolicy);

		try
		{
			// If the raw resource cannot be read, the IOException is swallowed and the WebView
			// stays blank while the buttons still work.
			String dataContent = NotificationHelper.init(getHostActivity()).loadLicenseHtml(getHostActivity(), R.raw.datapolicy, "background-color:#ffffff;color:#000000", premium);

			webView.loadDataWithBaseURL(null, dataContent, "text/html", "utf-8", null);
		} catch (IOException e1)
		{

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity())
				.setTitle(R.string.datapolicy)
				.setView(v)
				.setCancelable(true);


		// Both conditions must hold for the read-only variant; a premium user without consent
		// still gets Accept and Decline.
		if (NotificationHelper.init(getHostActivity()).isDataPolicyConsented(getHostActivity()
		) && premium)
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, final int id)
				{
				}
			});
		else
		{
			builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, final int id)
				{
					NotificationHelper.init(getHostActivity()).setDataPolicyConsent(getHostActivity(), true);
					NotificationHelper.init(getHostActivity()).firePropertyChange("CONSENT_ACCEPTED", null);
				}
			});
			builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, final int id)
				{
					// This uses the AppCompat builder with a light alert theme, unlike the
					// framework builder used for the policy itself.
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getHostActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);

					builder.setTitle(R.string.need_datapolicy_title);
					builder.setMessage(R.string.need_datapolicy_msg);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, final int id)
						{
						}
					});
					// show the data policy again once the hint is dismissed
					builder.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public final void onDismiss(DialogInterface dialog)
						{
							NotificationHelper.init(getHostActivity());
							NotificationHelper.showDataPolicyDialog((AppCompatActivity) getHostActivity());
						}
					});

					try
					{
						// A failure to show the hint, for example once the host is finishing, is
						// swallowed.
						builder.create().show();
					} catch (Exception e)
					{

					}
				}
			});
			
			if (!premium)
			{
				builder.setNeutralButton(R.string.buy_adfree, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, final int id)
					{
						NotificationHelper.init(getHostActivity()).firePropertyChange("PURCHASE_REQUESTED", null);
					}
				});
			}
		}
		final AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.setOnKeyListener(new Dialog.OnKeyListener()
		{
			@Override
			public final boolean onKey(DialogInterface dialog, final int keyCode, KeyEvent event)
			{
				// Only Back is swallowed; D-pad and other keys return false, so button focus and
				// navigation keep working.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					return true; // Consumed
				} else
				{
					return false; // Not consumed
				}
			}
		});

		return alert;
	}

}
