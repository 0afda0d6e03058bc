/*
 * Wizard screen that shows whether the app's notification listener service is enabled and keeps
 * the user on the page until it is. onViewReady keeps the root view in a static field and binds
 * the status; onResume rebinds from that field, so the status refreshes when the user comes back
 * from the system settings. On Android 6.0 and later it may show a one-time explanation dialog and
 * then request contact and phone-state permissions, remembered through the "permissions_checked2"
 * preference. onNextPressed either completes setup, relaunching the app on the first completion,
 * or shows a dialog explaining the service is still missing.
 */
package de.zenrotec.smarttv.notifications.wizard.screens;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.R;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.WizardActivityMaterial;
import de.zenrotec.smarttv.notifications.wizard.base.SetupFragmentBase;

public final class NotificationSetupFragment extends SetupFragmentBase {
   /**
    * Static, so it is shared by every instance; onResume passes it to bindStatus, which needs
    * onViewReady to have set it first or the view lookups fail on null.
    */
   private static View currentView;

   /**
    * Creates a new fragment each call, with the key stored in its arguments under "key".
    */
   public static NotificationSetupFragment newInstance(String key) {
      Bundle args = new Bundle();
      args.putString("key", key);
      NotificationSetupFragment fragment = new NotificationSetupFragment();
      fragment.setArguments(args);
      return fragment;
   }

   /**
    * Builds the dialog on the current activity rather than the fragment's context; tapping OK
    * opens the system notification settings. Exceptions from show() are swallowed, so if the
    * activity cannot host a dialog nothing appears.
    */
   protected final void showSetupDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(SetupFragmentBase.currentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
      builder.setTitle(de.zenrotec.firenotifications.google.R.string.notification_setup_title);
      builder.setMessage(de.zenrotec.firenotifications.google.R.string.notification_setup_msg);
      builder.setPositiveButton(de.zenrotec.firenotifications.google.R.string.ok, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            NotificationHelper.getInstance();
            NotificationHelper.openNotificationSettings(SetupFragmentBase.currentActivity());
         }
      });
      AlertDialog dialog = builder.create();

      try {
         dialog.show();
      } catch (Exception e) {
      }
   }

   @Override
   public final void onViewReady(View view) {
      currentView = view;
      this.bindStatus(view);
      // Runtime permissions exist only from API 23, so older devices skip the explanation dialog
      // entirely.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         NotificationHelper.init(SetupFragmentBase.currentActivity());
         // The dialog appears only when hasPermission reports true for READ_PHONE_STATE and the
         // "permissions_checked2" flag is still false.
         if (NotificationHelper.hasPermission("android.permission.READ_PHONE_STATE", SetupFragmentBase.currentActivity()) && !PreferencesHelper.init(SetupFragmentBase.currentActivity()).getBoolean("permissions_checked2", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SetupFragmentBase.currentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(de.zenrotec.firenotifications.google.R.string.need_permission_title);
            builder.setMessage(de.zenrotec.firenotifications.google.R.string.need_permission_msg);
            builder.setPositiveButton(de.zenrotec.firenotifications.google.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
               }
            });
            // The permissions are requested once the explanation dialog is closed
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
               @Override
               public final void onDismiss(DialogInterface dialog) {
                  NotificationHelper.init(SetupFragmentBase.currentActivity());
                  NotificationHelper.requestPermissions("android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE", SetupFragmentBase.currentActivity());
                  // Set in onDismiss, so the flag is written however the dialog closes, and the
                  // explanation appears at most once even if the request is then denied.
                  PreferencesHelper.init(SetupFragmentBase.currentActivity()).putBoolean("permissions_checked2", true);
               }
            });
            AlertDialog dialog = builder.create();

            try {
               dialog.show();
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Looks up the status views under the given root and picks the enabled or disabled text and
    * drawable from isServiceEnabled for the listener name. Calling setOnClickListener again on
    * each rebind replaces the earlier listener rather than adding another.
    */
   private void bindStatus(View root) {
      ImageView imageViewStatus = (ImageView)root.findViewById(de.zenrotec.firenotifications.google.R.id.imageViewStatus);
      TextView textViewStatus = (TextView)root.findViewById(de.zenrotec.firenotifications.google.R.id.textViewStatus);
      NotificationHelper.getInstance();
      NotificationHelper.init(SetupFragmentBase.currentActivity());
      NotificationHelper.getServiceName(SetupFragmentBase.currentActivity());
      NotificationHelper.init(SetupFragmentBase.currentActivity());
      if (NotificationHelper.isServiceEnabled(NotificationHelper.getListenerName(SetupFragmentBase.currentActivity()))) {
         textViewStatus.setText(de.zenrotec.firenotifications.google.R.string.service_enabled);
         imageViewStatus.setImageDrawable(this.resourcesOrDefault().getDrawable(de.zenrotec.firenotifications.google.R.drawable.status_enabled));
      } else {
         textViewStatus.setText(de.zenrotec.firenotifications.google.R.string.service_disabled);
         imageViewStatus.setImageDrawable(this.resourcesOrDefault().getDrawable(de.zenrotec.firenotifications.google.R.drawable.status_notification));
      }

      Button buttonSetup = (Button)root.findViewById(de.zenrotec.firenotifications.google.R.id.buttonSetup);
      buttonSetup.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            NotificationSetupFragment.this.showSetupDialog();
         }
      });
   }

   @Override
   public final int getLayoutId() {
      return de.zenrotec.firenotifications.google.R.layout.wizard_04_notificationservice;
   }

   /**
    * Reads "setup_complete" before writing true, so restart tells whether setup finished on an
    * earlier run. On a fresh install the read gives false, the flag becomes true and the app
    * relaunches; on a later pass the read gives true and the wizard just finishes.
    */
   @Override
   public final boolean onNextPressed() {
      NotificationHelper.getInstance();
      NotificationHelper.init(SetupFragmentBase.currentActivity());
      NotificationHelper.getServiceName(SetupFragmentBase.currentActivity());
      NotificationHelper.init(SetupFragmentBase.currentActivity());
      if (NotificationHelper.isServiceEnabled(NotificationHelper.getListenerName(SetupFragmentBase.currentActivity()))) {
         boolean restart = PreferencesHelper.init(SetupFragmentBase.currentActivity()).getBoolean("setup_complete", false);
         PreferencesHelper.init(SetupFragmentBase.currentActivity()).putBoolean("setup_complete", true);
         if (!restart) {
            // First completed setup: schedule a relaunch and terminate the process
            SetupFragmentBase.currentActivity().getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The cast requires the current activity to be the wizard; if currentActivity fell
            // back to the main activity this throws ClassCastException.
            PendingIntent intent = PendingIntent.getActivity(SetupFragmentBase.currentActivity(), 0, new Intent(SetupFragmentBase.currentActivity(), ((WizardActivityMaterial)SetupFragmentBase.currentActivity()).getStartActivityClass()), SetupFragmentBase.currentActivity().getIntent().getFlags());
            AlarmManager mgr = (AlarmManager)SetupFragmentBase.currentActivity().getSystemService(Context.ALARM_SERVICE);
            // Schedules the start activity 200 ms from now with an RTC alarm, then ends the
            // process; System.exit does not return, so the return below is reached only after
            // finishWizard.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200L, intent);
            System.exit(2);
         } else {
            ((WizardActivityMaterial)SetupFragmentBase.currentActivity()).finishWizard();
         }

         return true;
      } else {
         // Service still disabled: shows a notice whose close button has no listener and returns
         // false so the wizard stays on this page.
         AlertDialog.Builder builder = new AlertDialog.Builder(SetupFragmentBase.currentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
         builder.setTitle(de.zenrotec.firenotifications.google.R.string.notificationsetup_missing_title);
         builder.setMessage(de.zenrotec.firenotifications.google.R.string.notificationsetup_missing_msg);
         builder.setPositiveButton(de.zenrotec.firenotifications.google.R.string.close, null);
         AlertDialog dialog = builder.create();

         try {
            dialog.show();
         } catch (Exception e) {
         }

         return false;
      }
   }

   @Override
   public final void onHelp() {
      this.showSetupDialog();
   }

   @Override
   public final void onResume() {
      super.onResume();
      NotificationHelper.log("onResume()");
      this.bindStatus(currentView);
   }
}
