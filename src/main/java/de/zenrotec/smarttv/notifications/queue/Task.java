/*
 * Base class for queued work. The tag deduplicates and removes entries, the priority picks the
 * queue, and execute is the UI-thread follow-up, which does nothing by default.
 */
package de.zenrotec.smarttv.notifications.queue;

import android.app.Activity;

public abstract class Task {

	final String tag;
	boolean shown = false;
	private String message = "";
	final Priority priority;


	public Task(String tag, Priority priority)
	{
	    this.tag = tag;
	    this.priority = priority;
	}

	public enum Priority
	{
		REALTIME, HIGH, NORMAL_BEFORE, NORMAL, BACKGROUND, BACKGROUND_MOVE
	}

	public void execute(Activity activity)
	{
		// Do nothing
	}
}
