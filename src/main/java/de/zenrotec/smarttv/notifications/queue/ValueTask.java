/*
 * Holds a payload and a label string; TaskManager gives it no background step, and its inherited
 * execute does nothing.
 */
package de.zenrotec.smarttv.notifications.queue;

public final class ValueTask extends Task {

	private final String payload;
	private final String label;

	public ValueTask(String tag, Priority priority, String payload, String label) {
		super(tag, priority);

		this.payload = payload;
		this.label = label;
	}

}
