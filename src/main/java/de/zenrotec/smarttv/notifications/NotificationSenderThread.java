/*
 * Builds one notification into a multipart form request, posts it to a host on a background
 * thread, and reports the outcome. run() calls sendToTv once; if that fails while the device is in
 * idle (doze) mode, it takes wake and wifi locks, wakes wifi, retries once and releases the locks.
 * sendToTv picks one of two profiles. For a dream device it reads port, https and credentials from
 * preferences, checks the receiver power state, scales the icon and composes a screen layout
 * ("skin") from the screen, window and font preferences. Otherwise it posts to port 7676 with the
 * raw icon and image. The shared NotificationRecord's active and outdated flags are updated, and a
 * THREAD_FINISHED event carries the result back.
 */
package de.zenrotec.smarttv.notifications;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.DreamConnection;
import de.zenrotec.smarttv.PowerState;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

/** Sends a notification as a multipart http request to the TV or receiver */
@SuppressWarnings("deprecation")
public final class NotificationSenderThread extends Thread {

	private final Context context;
	private final String host, name, tag;
	private final NotificationRecord info;
	private boolean running = false;
	private final int deviceCount;
	/**
	 * Set only after the first attempt or the retry succeeds; it is the third element of the
	 * THREAD_FINISHED payload.
	 */
	private boolean sent = false;

	/**
	 * host is the target address; name and tag are not used for sending, only for logging and the
	 * finish event.
	 */
	public NotificationSenderThread(String host, NotificationRecord info, Context context, String name, int deviceCount, String tag) {

		this.host = host;
		this.name = name;
		this.info = info;
		this.context = context;
		this.deviceCount = deviceCount;
		this.tag = tag;

	}

	@Override
	public final void run() {

		NotificationHelper.log("Starting thread " + name);
		running = true;
		boolean success = false;

		// isDreamDevice() chooses between the two request profiles; the retry below queries it
		// again rather than reusing this value.
		success = sendToTv(host, info, NotificationHelper.init(context).isDreamDevice());

		// Both branches mark the record outdated; active reflects this first attempt, and a
		// successful retry later sets it back to true without touching outdated.
		if (success) {
			sent = true;
			info.active = true;
			info.outdated = true;
		} else {
			info.outdated = true;
			info.active = false;
			NotificationHelper.log("ERROR: Sending to TV failed");

			try {
				// A retry only happens in idle mode; outside it, the first failure is final.
				if (isDeviceIdle(context)) {
					NotificationHelper.log("DOZE mode");
					try {
						WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						// The wake lock is taken only when wifi is enabled, and the wifi lock and
						// wake-up only when airplane mode is also off.
						if (wifi.isWifiEnabled()) {
							BackgroundServiceClient.acquireWakeLock(context);
							if (!BackgroundServiceClient.isAirplaneModeOn(context)) {

								BackgroundServiceClient.acquireWifiLock(context);
								ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
								if (cm.getActiveNetworkInfo() != null) {
									NotificationHelper.log("Connected: " + cm.getActiveNetworkInfo().isConnected());
									NotificationHelper.log("ConnectedOrConnecting: " + cm.getActiveNetworkInfo().isConnectedOrConnecting());
								}
								BackgroundServiceClient.wakeUpWifi(context);
							}
						} else {
							NotificationHelper.log("Wifi disabled, skipping");
						}
					} catch (Exception e) {
						NotificationHelper.log("Exception in aquireWakeLock" + e.getMessage());
					}

					// The finally block releases the locks even if the retry throws, and it is
					// also reached on paths that took no locks, such as wifi disabled.
					try {
						success = sendToTv(host, info, NotificationHelper.init(context).isDreamDevice());

						if (success) {
							NotificationHelper.log("Retrying send");
							sent = true;
							info.active = true;
						}
					} finally {
						BackgroundServiceClient.releaseLocks();
					}
				} else {
					NotificationHelper.log("Not in DOZE mode");
				}
			} catch (Exception e2) {
				NotificationHelper.log("Exception Power: " + e2.getMessage());
			}
		}

		NotificationHelper.log("Finishing thread " + name);
		// Fired on every path through run(), with the list order tag, name, sent flag, record.
		NotificationHelper.init(context).firePropertyChange("THREAD_FINISHED", Arrays.asList(tag, name, sent, info));

	}

	/**
	 * Before API 23 (M) there is no idle mode, so the result is false; an exception from the
	 * PowerManager call is also treated as not idle.
	 */
	@SuppressLint("NewApi")
	private static boolean isDeviceIdle(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			boolean idleMode = false;
			try {
				idleMode = powerManager.isDeviceIdleMode();
			} catch (Exception e) {
				return false;
			}

			return idleMode;

		} else
			return false;

	}

	/**
	 * Returns true when the response code is below 300, and also when a dream receiver is in
	 * standby, in which case no request is made at all. Returns false when the receiver is
	 * offline, when any step throws, or when the status is 300 or higher.
	 */
	private boolean sendToTv(String host, NotificationRecord info, boolean isDream) {
		NotificationHelper.log("BackgroundserviceClient sendToTV ID: " + info.category);

		int style = info.style;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap bitmap = null;
		// The standby and offline checks only run when the record has an icon; without an icon the
		// request is attempted regardless of power state.
		if (info.icon != null) {
			if (isDream) {
				PowerState powerState = DreamConnection.getInstance().getPowerState();

				if (PowerState.STANDBY.equals(powerState)) {
					NotificationHelper.log("Skipping notification because receiver is in standby");
					return true;
				}
				if (PowerState.OFFLINE.equals(powerState)) {
					NotificationHelper.log("Receiver seems offline");
					return false;
				}
				// Styles 0 and 5 get a 72 px icon to fill the 72x72 icon widget of the full
				// layout; the other styles use 48 px, matching their 48x48 icon widgets.
				if (style == 0 || style == 5)
					bitmap = info.getScaledIcon(72);
				else
					bitmap = info.getScaledIcon(48);
			} else
				bitmap = info.icon;

			// PNG is lossless, so the quality argument 0 does not affect the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
		}

		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();

		String serverPort = "";
		String serverUser = "";
		String serverPwd = "";
		boolean useHttps = false;
		HttpURLConnection conn = null;
		String fileName = "";
		try {
			Bitmap image = info.getImage();
			// For a non-dream device the unscaled image is written here. For a dream device, baos2
			// is filled only later in the style 0 and 5 layout branch with a scaled grayscale
			// copy, and otherwise stays empty.
			if (image != null && !isDream) {
				image.compress(Bitmap.CompressFormat.PNG, 0, baos2);
			}

			// The dream profile posts to /dn/upload and sends credentials only when the
			// authentication preference is on. The other profile uses an empty path, plain http,
			// no credentials and port 7676.
			if (isDream) {
				fileName = "/dn/upload";

				serverPort = PreferencesHelper.getInstance().getString("edittext_port_internal", "80");
				useHttps = PreferencesHelper.getInstance().getBoolean("check_https_internal", false);
				serverUser = PreferencesHelper.getInstance().getString("edittext_user_internal", "");
				serverPwd = PreferencesHelper.getInstance().getString("edittext_password_internal", "");
				if (!PreferencesHelper.getInstance().getBoolean("check_useauthentication_internal", false)) {
					serverUser = "";
					serverPwd = "";
				}

			} else {
				serverPort = "7676";
			}
			conn = NotificationHelper.getInstance().openConnection(fileName, useHttps, serverUser, serverPwd, host, serverPort);

			try {
				MultipartUploader mu = new MultipartUploader(conn);
				mu.connection.setRequestMethod("POST");
				mu.connection.setDoInput(true);
				mu.connection.setDoOutput(true);
				mu.connection.setRequestProperty("Connection", "Keep-Alive");
				mu.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mu.boundary);
				// The read timeout is 60 seconds and the connect timeout 5 seconds, so an
				// unreachable host fails quickly but a slow reply is awaited.
				mu.connection.setReadTimeout(60 * 1000);
				mu.connection.setConnectTimeout(5000);
				mu.connection.connect();
				mu.outputStream = mu.connection.getOutputStream();
				// Style 3 sends empty title and message, style 1 sends the subtitle as title, and
				// style 2 sends the key. Every other style sends type 0, except style 5 to a
				// non-dream device, which sends type 5.
				if (info.style == 3) {
					mu.writeFormField("title", "");
					mu.writeFormField("msg", "");
					mu.writeFormField("type", "3");

				} else if (info.style == 1) {
					mu.writeFormField("title", sanitizeText(info.getSubtitle(), isDream));
					mu.writeFormField("msg", "");
					mu.writeFormField("type", "1");
				} else if (info.style == 2) {
					mu.writeFormField("title", sanitizeText(info.getKey(), isDream));
					mu.writeFormField("msg", "");
					mu.writeFormField("type", "2");
				} else {
					if (info.style != 5 || isDream) {
						mu.writeFormField("type", "0");
					} else {
						mu.writeFormField("type", "5");
					}
					mu.writeFormField("title", sanitizeText(info.getSubtitle(), isDream));
					String preview = info.getPreview();
					// Newlines become <br> only for the non-dream target; for a dream target the
					// sanitizer strips angle brackets, so the tags would not survive.
					if (preview != null && !isDream)
						preview = preview.replace("\n", "<br>");

					// sanitizeText turns null into "", so the length check below cannot hit a null
					// preview.
					preview = sanitizeText(preview, isDream);

					// A style 5 preview on a dream device is capped at wrap length plus 10. With
					// font and window preferences 0 the wrap length is 30, so a longer preview is
					// cut to 40 characters plus "...". A non-numeric preference makes
					// Integer.valueOf throw, and the method then returns false.
					if (isDream && style == 5) {
						int windowSize = Integer.valueOf(PreferencesHelper.init(context).getString("global_windowsize", "0"));
						int fontSize = Integer.valueOf(PreferencesHelper.init(context).getString("global_fontsize", "0"));

						if (preview.length() > calculateWrapLength(fontSize, windowSize) + 10)
							preview = preview.substring(0, calculateWrapLength(fontSize, windowSize) + 10) + "...";

					}
					mu.writeFormField("msg", preview);
				}

				NotificationHelper.log("Duration: " + info.duration);
				if (!isDream) {
					mu.writeFormField("duration", info.duration + "");
					mu.writeFormField("fontsize", info.fontSize + "");
				} else {
					// The dream target gets the duration 2 higher; the int addition happens before
					// the string concatenation, so a duration of 5 is sent as "7".
					mu.writeFormField("duration", (info.duration + 2 + ""));
				
				}
				mu.writeFormField("position", info.position + "");
				mu.writeFormField("width", info.size + "");

				// colorSelection indexes this resource array, and -1 means the global_color
				// preference is used instead. An index outside the array throws and ends the send
				// with false.
				String[] colors = context.getResources().getStringArray(R.array.spinner_notification_color_values);
				String alpha = "";
				// colorTrans 0 to 5 each map to a two-character alpha prefix, which is only put in
				// front of the color for the dream target. Any other value leaves the prefix
				// empty.
				if (info.colorTrans == 0)
					alpha = "22";
				else if (info.colorTrans == 1)
					alpha = "00";
				else if (info.colorTrans == 2)
					alpha = "40";
				else if (info.colorTrans == 3)
					alpha = "AA";
				else if (info.colorTrans == 4)
					alpha = "CC";
				else if (info.colorTrans == 5)
					alpha = "FF";

				int colorSelection = info.color;
				if (colorSelection == -1)
					colorSelection = Integer.valueOf(PreferencesHelper.init(context).getString("global_color", "0"));
				String backgroundColor = "";
				if (isDream)
					backgroundColor = "#" + alpha + colors[colorSelection];
				else
					backgroundColor = "#" + colors[colorSelection];
				mu.writeFormField("bkgcolor", backgroundColor);

				mu.writeFormField("transparency", info.colorTrans + "");

				mu.writeFormField("offset", PreferencesHelper.init(context).getString("global_offset", "0"));
				mu.writeFormField("offsety", PreferencesHelper.init(context).getString("global_offset_y", "0"));

				// Custom layout
				if (isDream) {
					// Screen 0 keeps origin 0,0 and fonts 18/19, screen 1 uses 640x360 with fonts
					// 23/24, and screen 2 uses 2560x1440 with fonts 23/25. Screen 3 uses the
					// negative offsets -560,-144 with fonts 18/19. The font preference is added to
					// both base sizes.
					int screen = Integer.valueOf(PreferencesHelper.init(context).getString("global_screen", "0"));
					int windowSize = Integer.valueOf(PreferencesHelper.init(context).getString("global_windowsize", "0"));
					int fontSize = Integer.valueOf(PreferencesHelper.init(context).getString("global_fontsize", "0"));
					int baseXOffset = NotificationHelper.init(context).positionToValue(Integer.valueOf(PreferencesHelper.init(context).getString("global_offset", "0")));
					int baseYOffset = NotificationHelper.init(context).positionToValue(Integer.valueOf(PreferencesHelper.init(context).getString("global_offset_y", "0")));

					int baseSmallFontSize = 18;
					int baseLargeFontSize = 19;
					int screenWidth = 0;
					int screenHeight = 0;

					if (screen == 1) {
						baseSmallFontSize = 23;
						baseLargeFontSize = 24;
						screenWidth = 640;
						screenHeight = 360;
					}

					if (screen == 2) {
						screenWidth = 640 * 4;
						screenHeight = 360 * 4;
						baseLargeFontSize = 25;
						baseSmallFontSize = 23;
					}

					if (screen == 3) {
						screenWidth = -560;
						screenHeight = -144;
					}

					int titleFontSize = baseLargeFontSize + fontSize;
					int textFontSize = baseSmallFontSize + fontSize;
					int baseSmallWidth;
					int baseX;
					// Box width and base x both scale with windowSize. For example, screen 0 with
					// windowSize 1 gives width 400 and baseX -50.
					if (screen == 3) {
						baseSmallWidth = 260 + 50 * windowSize;
						baseX = screenWidth + 90 - 50 * windowSize;
					} else if (screen == 1) {
						baseSmallWidth = 500 + 150 * windowSize;
						baseX = screenWidth - 150 - 150 * windowSize;
					} else if (screen == 2) {
						baseSmallWidth = 1065 + 200 * windowSize;
						baseX = screenWidth - 715 - 200 * windowSize;
					} else {
						baseSmallWidth = 350 + 50 * windowSize;
						baseX = screenWidth - 50 * windowSize;
					}
					int xPos = 0;
					int yPos = 0;
					// Positions 0 and 2 anchor at a large x, positions 0 and 1 at a large y, 3 at
					// small x and y, and 4 near the middle. Offsets are subtracted on the
					// large-coordinate sides and added on the small ones. Example: screen 0,
					// windowSize 0, offsets 0, position 0, style 0 gives 900,500, and position 1
					// with style 1 gives 50,650.
					if (info.position == 0) {
						xPos = baseX + 900;
						yPos = screenHeight + 500;
						if (style > 0 && style != 5)
							yPos += 150;
						if (style == 3)
							xPos += 280;
						xPos = xPos - baseXOffset;
						yPos = yPos - baseYOffset;
					} else if (info.position == 1) {
						xPos = baseXOffset + 50;
						yPos = screenHeight + 500;
						if (style > 0 && style != 5)
							yPos += 150;

						yPos = yPos - baseYOffset;
					} else if (info.position == 2) {
						xPos = baseX + 900;
						yPos = baseYOffset + 50;
						if (style == 3)
							xPos += 280;

						xPos = xPos - baseXOffset;
					} else if (info.position == 3) {
						xPos = baseXOffset + 50;
						yPos = baseYOffset + 50;
					} else if (info.position == 4) {
						// Center
						xPos = baseX / 2 + 480;
						yPos = screenHeight / 2 + 300;
						if (style == 3)
							xPos += 170;
					}
					mu.writeFormField("xpos", xPos + "");
					mu.writeFormField("ypos", yPos + "");
					// The sanitizer already turns quotes into apostrophes and strips angle
					// brackets; replacing & as well keeps the title from putting a raw ampersand
					// into the XML attribute.
					String title = sanitizeText(info.getSubtitle(), isDream).replace("&", "+");
					String preview = sanitizeText(info.getKey(), isDream);

					StringBuilder skinBuilder = new StringBuilder();
					// Style 3 is an icon-only 58x58 box holding a 48x48 icon at 5,5, shifted 100
					// to the right for positions 0 and 2.
					if (style == 3) {
						skinBuilder.append("<screen name=\"NotificationScreen\" title=\"" + preview
								+ "\" flags=\"wfNoBorder\" position=\"" + ((info.position == 2 || info.position == 0) ? xPos + 100 : xPos )+ ","
								+ yPos + "\" size=\"" + (58) + "," + (58) + "\" backgroundColor=\""
								+ backgroundColor + "\">");
						skinBuilder
								.append("  <widget name=\"icon\" position=\"5,5\" size=\"48,48\" zPosition=\"1\" transparent=\"1\" alphatest=\"blend\" />");
						
						skinBuilder.append("</screen>");

					} else if (style != 0 && style != 5) {
						// The bump only changes the title widget height (fontSize + 5 below),
						// because titleFontSize was computed earlier. With font 0 on screen 0,
						// windowSize 0, the title is 250 wide and 29 high after the 100 px icon
						// allowance.
						fontSize += 24;

						skinBuilder.append("<screen name=\"NotificationScreen\" title=\""
								+ title
								+ "\" flags=\"wfNoBorder\" position=\""
								+ xPos
								+ ","
								+ yPos
								+ "\" size=\"" + baseSmallWidth + ",58\" backgroundColor=\""
								+ backgroundColor + "\">");
						skinBuilder
								.append("  <widget name=\"icon\" position=\"10,5\" size=\"48,48\" zPosition=\"1\" transparent=\"1\" alphatest=\"blend\" />");

						baseSmallWidth -= 100;
						skinBuilder
								.append("  <widget name=\"title\" font=\"Regular;"
										+ titleFontSize
										+ "\" noWrap=\"1\" foregroundColor=\"#ffffff\" transparent=\"1\" zPosition=\"1\" position=\"70,15\" size=\""
										+ baseSmallWidth + "," + (fontSize + 5) + "\"/>");
						skinBuilder.append("</screen>");

					} else {
						int height = 50;

						// Lines are counted from the raw preview, clamped to 2 through 20, and
						// fixed at 2 for style 5 to match its truncated text. A null preview makes
						// countWrappedLines return 10.
						int preLinesCount = countWrappedLines(
								info.getPreview(), 0, fontSize,
								windowSize);
						if (preLinesCount < 2)
							preLinesCount = 2;
						else if (preLinesCount > 20)
							preLinesCount = 20;
						if (style == 5)
							preLinesCount = 2;

						context
								.getString(R.string.testmessage)
								.equals(
										info.getSubtitle());

						// Example with font 0, windowSize 0, screen 0 and 4 lines: width 260,
						// titleWidth 250, lineHeight 24, extraHeight 48, box height 148 and iconY
						// 38.
						int width = baseSmallWidth - 90;
						int titleWidth = width - 10;
						int lineHeight = fontSize + 24;
						int extraHeight = (preLinesCount - 2) * lineHeight;
						int baseSmallHeight = extraHeight + 100;

						// Shift up by the height of additional text lines
						if (info.position == 0 || info.position == 1)
							yPos = yPos + 54 + 54 - extraHeight;

						int iconY = baseSmallHeight / 2 - 18 - 18;
						int titleLayoutOffset;
						// With more than 4 lines and a title over 25 characters, the title starts
						// at x 10 and spans almost the full box width instead of starting beside
						// the icon at 90.
						if (preLinesCount > 4 && info.getSubtitle().length() > 25) {
							titleWidth = baseSmallWidth - 15;
							titleLayoutOffset = 10;
						} else {
							titleLayoutOffset = 90;
						}

						boolean largeImage = false;

						int topOffset = fontSize + 35;

						Bitmap resized = null;

						// The image is scaled to the box width minus 10 and converted to
						// grayscale, which recycles the scaled bitmap, and is then written into
						// baos2. Its height is added to the box and subtracted from yPos, so the
						// box grows upward.
						if (info.getImage() != null) {

							resized = info.getScaledImage(baseSmallWidth - 10,
									-1);
							
							resized = toGrayscale(resized);

							resized.compress(Bitmap.CompressFormat.PNG, 0, baos2);

							if (resized != null) {
								largeImage = true;
								height = resized.getHeight(); // Take
																// image
																// size
																
								titleWidth = baseSmallWidth - 15;
								baseSmallHeight += height;
								yPos = yPos - height;
								

							}

						}
						// With an image, an empty preview removes one line height from the box and
						// omits the msg widget.
						if (largeImage) {
							if (info.getPreview().trim().length() == 0)
								baseSmallHeight = baseSmallHeight - lineHeight;

							skinBuilder.append("<screen name=\"NotificationScreen\" title=\""
									+ title
									+ "\" flags=\"wfNoBorder\" position=\""
									+ xPos
									+ ","
									+ yPos
									+ "\" size=\"" + baseSmallWidth + ","
									+ baseSmallHeight + "\" backgroundColor=\"" + backgroundColor
									+ "\">");
							skinBuilder
									.append("  <widget name=\"icon\" position=\"5,5"
											+ "\" size=\"" + (baseSmallWidth -10)  + ","
											+ height
											+ "\" zPosition=\"1\" transparent=\"1\"  alphatest=\"blend\" />");

							skinBuilder
									.append("  <widget name=\"title\" font=\"Regular;"
											+ titleFontSize
											+ "\" noWrap=\"1\" foregroundColor=\"#ffffff\" transparent=\"1\" zPosition=\"1\" position=\""
											+ 5 + "," + (10 + height) + "\" size=\""
											+ titleWidth + ","
											+ (lineHeight + 5) + "\"/>");
							 

							if (info.getPreview().trim().length() > 0) {
								skinBuilder
										.append("  <widget name=\"msg\" font=\"Regular;"
												+ textFontSize
												+ "\"  foregroundColor=\"#ffffff\" transparent=\"1\" zPosition=\"1\" position=\""
												+ 5 + ","
												+ (topOffset + height + 10)
												+ "\" size=\"" + titleWidth + ","
												+ (baseSmallHeight - 20) + "\" />");
							}
							skinBuilder.append("</screen>");

						} else {
							skinBuilder.append("<screen name=\"NotificationScreen\" title=\""
									+ title
									+ "\" flags=\"wfNoBorder\" position=\""
									+ xPos
									+ ","
									+ yPos
									+ "\" size=\"" + baseSmallWidth + ","
									+ baseSmallHeight + "\" backgroundColor=\"" + backgroundColor
									+ "\">");

							// iconY centers the 72 px icon: half the box height minus 36.
							skinBuilder
									.append("  <widget name=\"icon\" position=\"10,"
											+ iconY
											+ "\" size=\"72,72\" zPosition=\"1\" transparent=\"1\"  alphatest=\"blend\" />");

							skinBuilder
									.append("  <widget name=\"title\" font=\"Regular;"
											+ titleFontSize
											+ "\" noWrap=\"1\" foregroundColor=\"#ffffff\" transparent=\"1\" zPosition=\"1\" position=\""
											+ titleLayoutOffset + ",10\" size=\""
											+ titleWidth + ","
											+ (lineHeight + 5) + "\"/>");

							skinBuilder.append("  <widget name=\"msg\" font=\"Regular;"
									+ textFontSize
									+ "\"  foregroundColor=\"#ffffff\" transparent=\"1\" zPosition=\"1\" position=\""
									+ 90 + "," + (topOffset) + "\" size=\"" + width
									+ "," + (baseSmallHeight - 20) + "\" />");
							skinBuilder.append("</screen>");

						}
					}
					mu.writeFormField("skin", skinBuilder.toString());

				}

				mu.writeFormField("app", sanitizeText(info.getKey(), isDream));

				// The demo state is refreshed before each send, and the demo field is only added
				// when it is active.
				DemoChecker.refresh();

				if (DemoChecker.isDemo()) {
					mu.writeFormField("demo", "true");
				}

				mu.writeFormField("force", "true");

				if (info.muted)
					mu.writeFormField("interrupt", "1");

				// icon.png goes under "filename" unless a dream target has an image, in which case
				// image.png takes that part name. A non-dream image goes under "filename2", and
				// with no icon the icon part is empty.
				if (info.getImage() == null || !isDream)
					mu.writeFilePart("filename", "icon.png", baos.toByteArray());
				if (info.getImage() != null) {
					if (isDream)
						mu.writeFilePart("filename", "image.png", baos2.toByteArray());
					else
						mu.writeFilePart("filename2", "image.png", baos2.toByteArray());
				}

				// Writes the closing multipart delimiter, encoded with the platform default
				// charset by getBytes().
				mu.outputStream.write((mu.boundaryPrefix + mu.boundary + mu.boundaryPrefix + "\r\n").getBytes());

				boolean success = true;
				NotificationHelper.log("Sending notification " + sanitizeText(info.getSubtitle(), isDream));

				// Reading the response code completes the request; any status of 300 or higher
				// counts as failure.
				if (conn.getResponseCode() >= 300)
					success = false;

				return success;

			} catch (Exception e) {
				NotificationHelper.logError("Exception while sending to Fire TV", e);
				return false;
			} finally {
				// The connection is disconnected on success, failure and exception alike.
				if (conn != null) {
					conn.disconnect();
				}
			}
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				NotificationHelper.logError("Exception baos", e);
			}
			try {
				baos2.close();
			} catch (IOException e) {
				NotificationHelper.logError("Exception baos2", e);
			}
		}

	}

	/**
	 * For a dream target, double quotes become apostrophes and angle brackets and the degree sign
	 * are removed; null becomes "" for both targets.
	 */
	private static String sanitizeText(String text, boolean isDream) {
		if (isDream && text != null)
			return text.replace("\"", "'").replace("<", "").replace(">", "").replace("<", "").replace("°", "");

		if (text == null)
			return "";
		else
			return text;

	}

	/**
	 * Each newline-separated piece counts as one line. A piece longer than the wrap length and
	 * containing a space is split at the last space before the cut, or at its first space if that
	 * lies beyond the wrap length, and the rest is counted recursively. depth stops splitting
	 * after 10 levels, and any exception yields 10. Example with wrap 30 and a 50-character line
	 * with spaces at 20 and 35: the rest starts at index 21 and is 29 characters long, so the
	 * count is 2.
	 */
	private int countWrappedLines(String pMessage, int depth, int pTextSizeDream, int windowSize) {
		try {
			int chunks = calculateWrapLength(pTextSizeDream, windowSize);

			int lines = 0;
			for (String message : pMessage.split("\n")) {
				if (depth < 10 && message.length() > chunks && message.contains(" ")) {
					int cutLength = chunks;
					if (message.indexOf(" ") > chunks)
						cutLength = message.indexOf(" ");

					String firstLine = message.substring(0, cutLength);
					String lastLine = message.substring(cutLength
							- (firstLine.lastIndexOf(" ") >= 0 ? cutLength - firstLine.lastIndexOf(" ") : 0) + 1);
					depth++;
					lines += countWrappedLines(lastLine, depth, pTextSizeDream, windowSize);
				}
				lines++;
			}

			return lines;
		} catch (Exception e) {
			return 10;
		}
	}

	/**
	 * Draws the bitmap through a zero-saturation color matrix into a new ARGB_8888 bitmap and
	 * recycles the input, so callers must use only the returned bitmap. On exception the input is
	 * returned instead.
	 */
	private static Bitmap toGrayscale(Bitmap bmpOriginal)
	{        
	    try {
			int width, height;
			height = bmpOriginal.getHeight();
			width = bmpOriginal.getWidth();    

			Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmpGrayscale);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
			c.drawBitmap(bmpOriginal, 0, 0, paint);
			bmpOriginal.recycle();
			return bmpGrayscale;
	    } catch (Exception e) {
			return bmpOriginal;
		}
	}
	
	/**
	 * The float result is truncated toward zero: font 0 and window 0 give 30, while font 2 and
	 * window 1 give 33.2, which becomes 33.
	 */
	private static int calculateWrapLength(int pTextSizeDream, int windowSize) {
		return (int) (30 - 1.9f * pTextSizeDream + 7 * windowSize);
	}

}
