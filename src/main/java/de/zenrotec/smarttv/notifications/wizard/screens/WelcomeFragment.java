/*
 * Data-policy page: binding loads the policy text into a web view and ticks the consent box if
 * consent was already given. Pressing next saves consent when the box is ticked; otherwise it
 * shows a notice and reports that the page cannot be left. The help action fires a
 * "PURCHASE_REQUESTED" property change.
 */
package de.zenrotec.smarttv.notifications.wizard.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.DemoChecker;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.wizard.base.SetupFragmentBase;

import java.io.IOException;

public final class WelcomeFragment extends SetupFragmentBase {
  /**
   * Kept from onViewReady so onNextPressed can find the checkbox, so onNextPressed must come after
   * binding.
   */
  private View rootView;

  public static WelcomeFragment newInstance(String key) {
    Bundle bundle = new Bundle();
    bundle.putString("key", key);
    WelcomeFragment fragment = new WelcomeFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public void onViewReady(View rootView) {
    this.rootView = rootView;
    WebView wv = (WebView) rootView.findViewById(R.id.webviewpolicy);

    wv.setBackgroundColor(NotificationHelper.init(currentActivity()).getWizardColor(R.color.colorWizard));
    try {
      // The policy HTML is built with the inline style given here and the current premium state.
      String data = NotificationHelper.init(currentActivity()).loadLicenseHtml(currentActivity(), R.raw.datapolicy,
          "background-color:#607d8b;color:#ffffff", DemoChecker.getInstance().isPremium());
      // If loading throws an IOException, the exception is ignored and nothing is loaded into the
      // web view.
      wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    } catch (IOException e) {
    }

    CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDataPolicy);
    checkBox.setChecked(NotificationHelper.init(currentActivity()).isDataPolicyConsented(currentActivity()));
  }

  @Override public boolean onNextPressed() {
    CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDataPolicy);
    // Consent is only ever set to true here; unticking the box does not revoke consent already
    // stored.
    if (checkBox.isChecked()) NotificationHelper.init(currentActivity()).setDataPolicyConsent(currentActivity(), true);

    if (!checkBox.isChecked()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
      builder.setTitle(R.string.need_datapolicy_title);
      builder.setMessage(R.string.need_datapolicy_msg);

      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int whichButton) {
        }
      });

      AlertDialog dialog = builder.create();
      try {
        dialog.show();
      } catch (Exception e) {
      }
    }
    // Example: an unticked box shows the notice and returns false, which canProceed passes on
    // unchanged.
    return checkBox.isChecked();
  }

  @Override public void onHelp() {
    NotificationHelper.init(currentActivity()).firePropertyChange("PURCHASE_REQUESTED", null);
  }

  @Override public int getLayoutId() {
    return R.layout.wizard_01_datapolicy;
  }
}
