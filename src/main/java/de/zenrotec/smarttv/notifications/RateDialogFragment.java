/*
 * Shows a star-rating dialog and routes by the score. A high rating leads to a prompt to open the
 * store listing, and a lower one leads to an offer to send a contact request, which is queued as a
 * task. Each follow-up dialog is built and shown inside the save button's handler, and the rating
 * dialog is then cancelled.
 */
package de.zenrotec.smarttv.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.queue.Task;
import de.zenrotec.smarttv.notifications.queue.TaskManager;
import de.zenrotec.smarttv.notifications.queue.ValueTask;

/**
 * Store rate dialog
 */
public final class RateDialogFragment extends BaseDialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater layoutInflater = LayoutInflater.from(this.getHostActivity());
        // Inflated without a parent; the builder's setView places it inside the dialog.
        View promptView = layoutInflater.inflate(R.layout.fragment_dialog_rate, null);
        // Final so the save listener can read the chosen rating at click time.
        final RatingBar ratingBar = (RatingBar) promptView.findViewById(R.id.ratingBar);

        AlertDialog dialog = new AlertDialog.Builder(this
                .getHostActivity())
                .setTitle(R.string.rate_title)
                .setView(promptView)
                .setCancelable(true)

                // Negative button
                .setNegativeButton(this.getHostActivity().getString(R.string.rating_no), null)
                // Positive button
                .setPositiveButton(R.string.rating_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // A rating of 4.0 or 5.0 leads to the store prompt; 3.5 or lower takes the
                        // else branch to the feedback offer.
                        if (ratingBar.getRating() >= 4.0) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getHostActivity());
                            alertDialogBuilder.setTitle(R.string.rate_title);
                            alertDialogBuilder
                                    .setMessage(R.string.rate_store)
                                    .setPositiveButton((R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The store address comes from the premium_link string
                                            // resource and is opened with an ACTION_VIEW intent.
                                            String url = getHostActivity().getResources().getString(R.string.premium_link);

                                            // A failure to start the intent, such as no app able
                                            // to open the URL, is caught and ignored, so the click
                                            // just closes the prompt.
                                            try {
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                getHostActivity().startActivity(i);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            return;
                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getHostActivity());
                            alertDialogBuilder.setTitle(R.string.rate_title);
                            alertDialogBuilder
                                    .setMessage(R.string.rate_optimize)
                                    .setPositiveButton((R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Queues a "Contact" value task at normal priority,
                                            // labelled "App rating", with the task manager of the
                                            // host activity.
                                            TaskManager.getInstance(getHostActivity()).addTask(new ValueTask("Contact", Task.Priority.NORMAL, "App rating", null));
                                            return;

                                        }
                                    })
                                    .setNegativeButton(R.string.no, null);

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        }

                        // The rating dialog is cancelled after its follow-up is shown; exceptions
                        // from cancel are ignored.
                        try {
                            // Remove the dialog
                            dialog.cancel();
                        } catch (final Exception e) {
                        }


                    }
                })
                .create();

        return dialog;
    }

}
