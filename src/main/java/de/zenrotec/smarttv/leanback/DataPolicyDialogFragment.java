/*
 * Shows the data policy as HTML in a WebView inside an AlertDialog whose buttons depend on whether
 * consent was already given. Without consent it offers accept and decline, and declining opens a
 * notice whose dismissal shows a fresh copy of this dialog, so the policy keeps returning until it
 * is accepted. With consent only a close button is offered. In both cases the back key is
 * swallowed and the positive button gets focus so a remote can reach it.
 */
package de.zenrotec.smarttv.leanback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.BaseDialogFragment;
import de.zenrotec.smarttv.notifications.NotificationHelper;

import java.io.IOException;

public final class DataPolicyDialogFragment extends BaseDialogFragment {

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final LayoutInflater inflater = LayoutInflater.from(getHostActivity());

		final View dialogView = inflater.inflate(de.zenrotec.firenotifications.google.R.layout.fragment_dialog_datapolicy, null);
		final WebView webView = (WebView) dialogView.findViewById(R.id.webviewpolicy);

		try {
			// The HTML comes from a raw resource with an inline white-background style; on
			// IOException the WebView stays empty and the dialog still opens.
			webView.loadDataWithBaseURL(null,
					NotificationHelper.init(getHostActivity()).loadLicenseHtml(getHostActivity(), de.zenrotec.firenotifications.google.R.raw.datapolicy_tv, "background-color:#ffffff;color:#000000", true),
					"text/html", "utf-8", null);
		} catch (IOException e) {
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity()).setTitle(de.zenrotec.firenotifications.google.R.string.datapolicy).setView(dialogView).setCancelable(true);

		// The consent flag stored by NotificationHelper picks which button set is built.
		if (!NotificationHelper.init(getHostActivity()).isDataPolicyConsented(getHostActivity())) {
			builder.setPositiveButton(de.zenrotec.firenotifications.google.R.string.accept, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int i) {
					// Accepting stores the consent, and the dialog then closes through the normal
					// button handling.
					NotificationHelper.init(getHostActivity()).setDataPolicyConsent(getHostActivity(), true);
				}
			}).setNegativeButton(de.zenrotec.firenotifications.google.R.string.decline, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int i) {
					// Declining opens a second alert that explains why the policy is needed.
					final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getHostActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
					builder.setTitle(de.zenrotec.firenotifications.google.R.string.need_datapolicy_title);
					builder.setMessage(de.zenrotec.firenotifications.google.R.string.need_datapolicy_msg);
					builder.setPositiveButton(de.zenrotec.firenotifications.google.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					// When that alert goes away, whether by its OK button or any other dismissal,
					// a new policy dialog is shown under the same tag as the first.
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(final DialogInterface dialog) {
							final DataPolicyDialogFragment dataPolicyDialogFragment = new DataPolicyDialogFragment();
							// The new instance gets the host activity through its activity field
							// before it is shown.
							dataPolicyDialogFragment.activity = getHostActivity();
							try {
								// A failure to show, for example after the activity state is
								// saved, is only logged, and the loop ends there.
								dataPolicyDialogFragment.show(getHostActivity().getFragmentManager(), "fragment_dialog02");
							} catch (Exception e) {
								NotificationHelper.logError("Exception", e);
							}
						}
					});

					try {
						builder.create().show();
					} catch (Exception e) {
					}
				}
			});
		} else {
			builder.setPositiveButton(de.zenrotec.firenotifications.google.R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int i) {
				}
			});
		}

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public final void onShow(DialogInterface dialogInterface) {
				// Both branches above add a positive button, so there is always a button here to
				// take focus on a device driven by a D-pad.
				final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setFocusable(true);
				button.setFocusableInTouchMode(true);
				button.requestFocus();
			}
		});

		// Applied after create, this overrides the builder's setCancelable(true), so touching
		// outside does not close the dialog.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// Consuming BACK means only the dialog's own buttons can close it.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				else
					return false;
			}
		});
		return dialog;
	}
}
