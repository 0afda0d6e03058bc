package de.zenrotec.smarttv.server.model;

public final class Device {

	public String title;

	public String body;

	public String subtitle;

	public boolean enabled = true;

	public boolean selected = false;

	public boolean flagged = false;

	public boolean locked = false;

	public Device(String title, String body, String subtitle) {
		this.title = title;
		this.body = body;
		this.subtitle = subtitle;
	}

	public Device(String title, String body, String subtitle, boolean enabled) {
		this.title = title;
		this.body = body;
		this.subtitle = subtitle;
		this.enabled = enabled;
	}

	public final void setEnabled(boolean enabled) {
		if (!this.locked) {
			this.enabled = enabled;
		}
	}

}
