/*
 * Holds a device's title, host and name plus enabled, installed, flagged and locked flags. Enabled
 * starts true, and setEnabled leaves it unchanged while locked is set.
 */
package de.zenrotec.smarttv.server.model;

public final class Device {

	public String title;

	public String host;

	public String name;

	public boolean enabled = true;

	public boolean installed = false;

	public boolean flagged = false;

	public boolean locked = false;

	public Device(String title, String host, String name) {
		this.title = title;
		this.host = host;
		this.name = name;
	}

	public Device(String title, String host, String name, boolean enabled) {
		this.title = title;
		this.host = host;
		this.name = name;
		this.enabled = enabled;
	}

	public final void setEnabled(boolean enabled) {
		if (!this.locked) {
			this.enabled = enabled;
		}
	}

}
