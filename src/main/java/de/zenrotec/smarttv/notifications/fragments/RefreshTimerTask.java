/*
 * Timer task that calls refreshStatus on its overview fragment each time it fires, on the timer's
 * thread.
 */
package de.zenrotec.smarttv.notifications.fragments;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
    final OverviewFragment overview;

    RefreshTimerTask(OverviewFragment overview) {
        this.overview = overview;
    }

    @Override
    public void run() {
        overview.refreshStatus();
    }
}
