package de.zenrotec.smarttv.server.model;

import de.zenrotec.smarttv.notifications.database.NotificationDatabase.DuplicateMode;

public final class NotificationKey {

	public long timestamp = 0;

	private int[] targetIds;

	private final int targetId;

	private String signature = "";

	public String body = "";

	public String packageName = "";

	private final boolean hasImage;

	public NotificationKey(int targetId, String subtitle, String text, String info, String packageName, long timestamp, int[] targetIds, boolean hasImage) {
		this.targetId = targetId;
		this.timestamp = timestamp;
		this.targetIds = targetIds;
		this.hasImage = hasImage;

		subtitle = subtitle != null ? subtitle : "";
		text = text != null ? text : "";
		info = info != null ? info : "";
		this.signature = String.valueOf(subtitle.hashCode()) + String.valueOf(text.hashCode()) + String.valueOf(info.hashCode());

		this.packageName = packageName;

		if ("com.whatsapp".equals(packageName)) {
			this.body = text;
		}
	}

	public final boolean matches(NotificationRecord n2, int newTargetId) {
		String subtitle = n2.getSubtitle();
		String info = n2.getInfo();
		String text = n2.getText(false);
		final boolean hasImage = n2.getImage() != null;
		final int type = n2.type;

		if (this.hasImage != hasImage) {
			return false;
		}

		if (DuplicateMode.RING_STYLE == type) {
			return false;
		}

		// Calculate signature
		subtitle = subtitle == null ? "" : subtitle;
		text = text == null ? "" : text;
		info = info == null ? "" : info;

		final String nKey = String.valueOf(subtitle.hashCode()) + String.valueOf(text.hashCode()) + String.valueOf(info.hashCode());
		final boolean result1 = this.signature.equals(nKey);

		// Now check for duplicate mode
		if (DuplicateMode.WHATSAPP_STYLE == type) {
			return result1;
		}

		// Other modes
		boolean result2 = this.targetId == newTargetId;
		if (result1 && !result2 && this.targetIds != null) {
			for (final int nId : this.targetIds) {
				if (nId == newTargetId) {
					result2 = true;
					break;
				}
			}
		}

		if (DuplicateMode.DEFAULT_STYLE == type) {
			return result1 && result2;
		}

		return false;
	}
}
