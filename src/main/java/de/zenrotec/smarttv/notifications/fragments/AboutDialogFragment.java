/*
 * Builds the about dialog. It shows the app version, with "(Premium)" appended when DemoChecker
 * reports premium, and has buttons for the licenses list and the data policy. Taps on the version
 * text are counted in a static counter that is reset each time the dialog is created. From the
 * fifth tap onward, every tap opens a debug dialog, which is handed this dialog's host activity.
 * showLicenses is static and works with any activity passed in.
 */
package de.zenrotec.smarttv.notifications.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.DemoChecker;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

public final class AboutDialogFragment extends DialogFragmentBase
{
	/**
	 * Being static, this counter is shared by all instances; the reset in onCreateDialog keeps
	 * taps from an earlier dialog from counting.
	 */
	private static int clickCount = 0;

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_about, null);

		final TextView textViewVersion = v.findViewById(R.id.textViewVersion);

		try
		{
			// If the package lookup fails, the exception is swallowed and the text view keeps
			// whatever text the layout gives it.
			String appVersion = getHostActivity().getPackageManager().getPackageInfo(getHostActivity().getPackageName(), 0).versionName;

			if (DemoChecker.getInstance().isPremium())
				textViewVersion.setText(appVersion + " (Premium)");
			else
				textViewVersion.setText(appVersion);
		} catch (PackageManager.NameNotFoundException e)
		{

		}

		clickCount = 0;
		// tapping the version five times opens the debug dialog
		textViewVersion.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public final void onClick(View v)
			{
				clickCount++;

				// The check is >= rather than ==, so the sixth and every later tap each open
				// another debug dialog.
				if (clickCount >= 5)
				{
					FragmentManager fm = getFragmentManager();
					DebugDialogFragment vDebug = new DebugDialogFragment();
					// The activity is assigned directly so the debug dialog can resolve its host
					// even before it is attached.
					vDebug.activity = getHostActivity();

					try
					{
						vDebug.show(fm, "fragment_debug_dialog");
					} catch (Exception e)
					{

					}
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity())
				.setTitle(getAppResources().getString(R.string.app_name))
				.setView(v)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, null);
		builder.setNeutralButton(R.string.licenses, new  DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				showLicenses(getHostActivity());
			}
		});
		builder.setNegativeButton(R.string.datapolicy_menu, new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// NotificationHelper is initialised before its static method is called. The cast
				// fails if the host is not an AppCompatActivity.
				NotificationHelper.init(getHostActivity());
				NotificationHelper.showDataPolicyDialog((AppCompatActivity) getHostActivity());
			}
		});

		return builder.create();
	}
	
	public static void showLicenses(Activity activity) {
		Notices notices = new Notices();
		notices.addNotice(new Notice("Apache Commons Lang", "", "Copyright 2001-2016 The Apache Software Foundation", new ApacheSoftwareLicense20()));
		notices.addNotice(new Notice("Apache Commons Net", "", "Copyright 2001-2016 The Apache Software Foundation", new ApacheSoftwareLicense20()));
		notices.addNotice(new Notice("material-intro", "", "Copyright 2016 Jordan Sample", new ApacheSoftwareLicense20()));
		// The Standout notice is listed only when the device is not a dream device.
		if (!NotificationHelper.init(activity).isDreamDevice())
			notices.addNotice(new Notice("Standout", "", "Copyright 2012 by Casey Example", new MITLicense()));
		
		LicensesDialog.Builder builder = new LicensesDialog.Builder(activity);
		
		builder.setNotices(notices);
		builder.setIncludeOwnLicense(true);
		
		builder.build().show();
	}
}
