/*
 * Captures a fingerprint of a notification so that later records can be tested as duplicates. The
 * fingerprint joins the decimal hash codes of subtitle, text and info, with null treated as empty.
 * matches rebuilds the same fingerprint from a record and lets the record's type pick the
 * duplicate rule, also weighing image presence and target ids.
 */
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
		// Must be built exactly as in matches, or no record would ever share this signature.
		this.signature = String.valueOf(subtitle.hashCode()) + String.valueOf(text.hashCode()) + String.valueOf(info.hashCode());

		this.packageName = packageName;

		if ("com.whatsapp".equals(packageName)) {
			this.body = text;
		}
	}

	/**
	 * Differing image presence or the RING_STYLE type gives false; WHATSAPP_STYLE needs only equal
	 * signatures; DEFAULT_STYLE also needs the new target to equal targetId or appear in
	 * targetIds; any other type gives false.
	 */
	public final boolean matches(NotificationRecord record, int newTargetId) {
		String subtitle = record.getSubtitle();
		String info = record.getInfo();
		String text = record.getText(false);
		final boolean hasImage = record.getImage() != null;
		final int type = record.type;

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

		final String recordSignature = String.valueOf(subtitle.hashCode()) + String.valueOf(text.hashCode()) + String.valueOf(info.hashCode());
		final boolean sameSignature = this.signature.equals(recordSignature);

		// Now check for duplicate mode
		if (DuplicateMode.WHATSAPP_STYLE == type) {
			return sameSignature;
		}

		// Other modes
		boolean sameTarget = this.targetId == newTargetId;
		// The target list is scanned only when the signatures already agree, since any mismatch
		// makes the result false anyway.
		if (sameSignature && !sameTarget && this.targetIds != null) {
			for (final int id : this.targetIds) {
				if (id == newTargetId) {
					sameTarget = true;
					break;
				}
			}
		}

		if (DuplicateMode.DEFAULT_STYLE == type) {
			return sameSignature && sameTarget;
		}

		return false;
	}
}
