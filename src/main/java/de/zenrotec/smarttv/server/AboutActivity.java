/*
 * Screen that shows the app's version from its own package info and closes when the close button
 * is tapped. The application context is kept in a static field on creation.
 */
package de.zenrotec.smarttv.server;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;

public class AboutActivity extends Activity {
   public static Context context;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      context = getApplicationContext();
      this.setContentView(R.layout.about);
      TextView version = (TextView)this.findViewById(R.id.textViewVersion);
      // Cleared first so the label stays blank if the package lookup throws and the exception is
      // swallowed.
      version.setText("");

      try {
         PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
         version.setText("Version " + pinfo.versionName);
      } catch (Exception e) {
      }

      Button close = (Button)this.findViewById(R.id.buttonClose);
      close.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            AboutActivity.this.finish();
         }
      });
   }
}
