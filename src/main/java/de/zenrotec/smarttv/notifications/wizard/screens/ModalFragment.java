/*
 * Wizard start page that sets up the active profile and the language choice, and offers a switch
 * into server mode on devices for which NotificationHelper.isAtvDevice is true. When bound, it
 * takes the first stored profile key as the active profile and saves it, preselects the language
 * spinner and wires its listener, and shows the server button only on those devices. Choosing
 * another language stores it with a matching time format and restarts the app. Confirming server
 * mode stores the flag and opens the wizard's alternate activity.
 */
package de.zenrotec.smarttv.notifications.wizard.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.WizardActivityMaterial;
import de.zenrotec.smarttv.notifications.wizard.base.SetupFragmentBase;

import java.util.ArrayList;
import java.util.List;

public final class ModalFragment extends SetupFragmentBase {

  /**
   * The page key travels in the fragment arguments under "key".
   */
  public static ModalFragment newInstance(String key) {
    Bundle bundle = new Bundle();
    bundle.putString("key", key);
    ModalFragment fragment = new ModalFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public int getLayoutId() {
    return R.layout.wizard_01_welcome;
  }

  @Override public void onViewReady(View rootView) {

    PreferencesHelper preferenceHelper = PreferencesHelper.init(currentActivity());

    List<String> profileKeys = new ArrayList<String>();

    // With no stored keys the default "0" applies; a stored "3,5" makes profile 3 active.
    String[] split = PreferencesHelper.prefs.getString("profile_keys", "0").split(",");
    if (split.length == 0) {
      split = new String[] { "0" };
    }

    for (String val : split) {
      profileKeys.add(val);
    }

    // Only the first key is used; it is kept on the helper and committed as "active_profile".
    int activeProfile = Integer.valueOf(profileKeys.get(0));
    preferenceHelper.activeProfile = activeProfile;

    PreferencesHelper.getInstance();
    SharedPreferences.Editor editor = PreferencesHelper.getEditor();
    editor.putInt("active_profile", activeProfile);
    editor.commit();

    final Spinner spinnerLang = (Spinner) rootView.findViewById(R.id.spinner_wizard_lang);
    final String language = PreferencesHelper.init(currentActivity()).getString("language_id", "en");
    // Spinner position 0 stands for "de"; every other stored language selects position 1.
    if ("de".equals(language))
      spinnerLang.setSelection(0);
    else
      spinnerLang.setSelection(1);

    final Button buttonServer = (Button) rootView.findViewById(R.id.buttonServer);
    NotificationHelper.init(currentActivity());
    if (NotificationHelper.isAtvDevice()) {
      buttonServer.setVisibility(View.VISIBLE);
      buttonServer.setOnClickListener(new View.OnClickListener() {

        @Override public void onClick(View v) {
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity());
          dialogBuilder.setTitle(R.string.thisisserver);
          dialogBuilder.setMessage(R.string.thisisserver_msg);
          dialogBuilder.setNegativeButton(R.string.no, null);
          dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
              // Server mode is recorded before the alternate activity starts and the wizard
              // activity is finished.
              PreferencesHelper.init(currentActivity()).putBoolean("SERVER", true);
              Intent intent = new Intent(currentActivity(), currentWizard().getAlternateActivityClass());
              currentActivity().startActivity(intent);
              WizardActivityMaterial.getInstance().finish();
            }
          });

          // Errors while showing the confirmation are swallowed.
          try {
            dialogBuilder.show();
          } catch (Exception e) {
          }
        }
      });
    } else {
      buttonServer.setVisibility(View.GONE);
    }

    spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 maps to "en", any other position to "de".
        String sel = "de";
        if (position == 1)
          sel = "en";
        // Comparing with the language read at bind time means a selection matching it, such as the
        // spinner's initial one, neither writes preferences nor restarts the app.
        if (!sel.equals(language)) {
          PreferencesHelper.getInstance().putString("language_id", sel);

          // German gets time format "0", English "1".
          if ("de".equals(sel))
            PreferencesHelper.getInstance().putString("time_format", "0");
          else
            PreferencesHelper.getInstance().putString("time_format", "1");

          NotificationHelper.restartApp();
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    try {
      currentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    } catch (Exception e) {
    }

  }

  /**
   * This page never blocks moving on.
   */
  @Override public boolean onNextPressed() {
    return true;
  }
}
