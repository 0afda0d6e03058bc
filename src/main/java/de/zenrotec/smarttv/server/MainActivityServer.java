/*
 * Entry activity for the server side: it starts BackgroundService unless it already appears among
 * the running services, shows the start layout, and initialises the notification window dialog if
 * it is not already visible. The device's local IP is found on a background AsyncTask and then
 * written into the layout with a usage hint. The application context is kept in a static field.
 */
package de.zenrotec.smarttv.server;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.server.service.BackgroundService;
import de.zenrotec.smarttv.server.service.NotificationWindow;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class MainActivityServer extends Activity {
   public static Context appContext;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      appContext = getApplicationContext();
      NotificationHelper.setActivity(this);
      boolean serviceRunning = false;
      ActivityManager manager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
      // Integer.MAX_VALUE asks for every running service; on newer Android versions the list holds
      // only the caller's own services, which still includes BackgroundService.
      Iterator<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE).iterator();

      while(services.hasNext()) {
         ActivityManager.RunningServiceInfo service = services.next();
         if (BackgroundService.class.getName().equals(service.service.getClassName())) {
            serviceRunning = true;
            break;
         }
      }

      if (!serviceRunning) {
         NotificationHelper.log("Starting service");
         this.startService(new Intent(this, BackgroundService.class));
      }

      this.setContentView(R.layout.activity_start);
      Button close = (Button)this.findViewById(R.id.buttonClose);
      close.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            MainActivityServer.this.finish();
         }
      });
      // Enumerating network interfaces runs off the main thread; the result is written to the view
      // in onPostExecute.
      new MainActivityServer.LoadIpTask(this).execute(new Void[0]);
      if (!NotificationWindow.dialogVisible) {
         NotificationWindow.initDialog(appContext);
      }

   }

   public static InetAddress findLocalAddress() {
      List<InetAddress> addrs = new ArrayList<>();

      try {
         Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

         while(en.hasMoreElements()) {
            NetworkInterface ni = en.nextElement();
            Enumeration<InetAddress> enums = ni.getInetAddresses();

            while(enums.hasMoreElements()) {
               InetAddress address = enums.nextElement();
               // Skip loopback and addresses starting with "f" (IPv6 link-local and similar)
               if (!address.isLoopbackAddress() && !address.getHostAddress().startsWith("f")) {
                  addrs.add(address);
               }
            }
         }

         if (addrs.size() == 1) {
            return addrs.get(0);
         }

         String ip;
         if (addrs.size() > 0) {
            // Several candidates: take the first one that is not one of these fixed addresses
            Iterator<InetAddress> candidates = addrs.iterator();

            while(candidates.hasNext()) {
               InetAddress address = candidates.next();
               ip = address.getHostAddress();
               if (!ip.equals("192.168.1.49") && !ip.equals("192.168.49.1")) {
                  return address;
               }
            }
         }
      } catch (Exception e) {
      }

      return null;
   }

   /**
    * Keeps the found address in a field between doInBackground and onPostExecute; onPostExecute
    * runs on the main thread, where touching the activity's views is allowed.
    */
   static final class LoadIpTask extends AsyncTask {
      private final MainActivityServer server;
      private InetAddress address;

      private LoadIpTask(MainActivityServer server) {
         this.server = server;
      }

      @Override
      protected final void onPreExecute() {
      }

      @Override
      protected final Object doInBackground(Object[] voids) {
         this.address = MainActivityServer.findLocalAddress();
         return null;
      }

      @Override
      protected final void onPostExecute(Object result) {
         // With no address the IP view is left as the layout defines it; otherwise it shows the
         // use_ip text, a newline and the address, and is made visible.
         if (this.address != null) {
            TextView ipView = (TextView)this.server.findViewById(R.id.textViewIP);
            ipView.setText(this.server.getResources().getString(R.string.use_ip) + "\n" + this.address.getHostAddress());
            ipView.setVisibility(View.VISIBLE);
         }

      }
   }
}
