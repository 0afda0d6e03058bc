/*
 * Task with no tag or priority; TaskManager runs it as a power-state request.
 */
package de.zenrotec.smarttv.notifications.queue;

public final class PlaceholderTask extends Task {

	protected PlaceholderTask() {
		super(null, null);
	}
}
