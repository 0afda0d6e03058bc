/*
 * Shows notifications one at a time in a floating window (window id 0) run as a StandOutWindow
 * service, queuing any that arrive while one is on screen. addNotification queues a record and
 * calls showNextNotification, which takes the head of the queue and calls populateView; on the UI
 * thread that method fills the views, sizes the window through getParams, and a global layout
 * listener later grows the window to the measured text and reveals it. A timer or a key press
 * calls dismissCurrent, which hides the view, shrinks the window to 1x1 and, unless opening the
 * main activity, shows the next queued record. All of this state is held in static fields shared
 * between the static entry points and the running service instance.
 */
package de.zenrotec.smarttv.server.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.leanback.MainActivityLeanBack;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

public class NotificationWindow extends StandOutWindow
{
	/**
	 * Records waiting to be shown, in arrival order; showNextNotification takes element 0.
	 */
	static CopyOnWriteArrayList<NotificationRecord> pendingQueue = new CopyOnWriteArrayList<NotificationRecord>();
	/**
	 * Record now on screen, or null when none is; every display, resize and key decision reads it.
	 */
	private static NotificationRecord currentNotification = null;
	/**
	 * Last record displayed; dismissCurrent keeps it set after currentNotification is cleared.
	 */
	public static NotificationRecord shownNotification = null;

	/**
	 * View inflated by createAndAttachView; populateView needs it non-null before it can fill and
	 * show anything.
	 */
	static View rootView = null;
	/**
	 * Set once a SHOW or RESTORE has been sent by initDialog and cleared in onDestroy, so a
	 * destroyed window is requested again.
	 */
	public static boolean dialogVisible = false;
	/**
	 * False until the first getParams call, which then returns the 1x1 startup layout.
	 */
	public static boolean sizeInitialized = false;
	/**
	 * Ensures the global layout listener is added only once per inflated view; createAndAttachView
	 * resets it for a new view.
	 */
	public static boolean listenerAdded = false;
	/**
	 * Cleared before each notification is filled and set by the layout listener, so the resize and
	 * reveal run once per notification.
	 */
	public static boolean layoutInProgress = false;
	/**
	 * Running service, stored by createAndAttachView; the static methods go through it to reach
	 * window 0.
	 */
	public static NotificationWindow instance = null;

	/**
	 * Extra margins in pixels added to the edge-anchored positions in getParams and the layout
	 * listener.
	 */
	public static int rightOffset = 0;
	public static int bottomOffset = 0;

	/**
	 * Pending auto-dismiss timer for the current record, or null.
	 */
	private static Timer hideTimer;

	/**
	 * Context passed to the latest addNotification, used when showNextNotification runs from a
	 * timer thread.
	 */
	static Context appContext;

	/**
	 * Player for the current sound; stopSound releases it and sets it back to null.
	 */
	private static MediaPlayer mediaPlayer = null;

	@Override
	public StandOutLayoutParams getParams(int id)
	{
		// Screen size comes from preferences and is raised to at least 1080 wide and 720 high.
		int sWidth = PreferencesHelper.init(this).getInt("screen_width", 1920);
		if (sWidth < 1080)
			sWidth = 1080;

		int sHeight = PreferencesHelper.init(this).getInt("screen_height", 1080);
		if (sHeight < 720)
			sHeight = 720;

		// Only for initial loading on startup
		if (!sizeInitialized)
		{
			// The first call returns a 1x1 window; 300 is subtracted from the local height only.
			// At 1920x1080 it is placed at x 1300, y 700.
			sizeInitialized = true;
			sHeight -= 300;
			return new StandOutLayoutParams(id, 1, 1, sWidth - 620, sHeight - 80);
		}

		else if (currentNotification != null)
		{
			// Width is 600 by default; size codes 1 to 4 give 500, 550, 700 and 800.
			int width = 600;

			int pos = currentNotification.position;
			int style = currentNotification.style;

			if (currentNotification.size == 1)
				width = 500;
			else if (currentNotification.size == 2)
				width = 550;
			else if (currentNotification.size == 3)
				width = 700;
			else if (currentNotification.size == 4)
				width = 800;

			int height;
			// Style 3 is a fixed 150x140 box, styles 1 and 2 are 100 high, and every other style
			// is sized from estimated line counts.
			if (style == 3)
			{
				height = 140;
				width = 150;
			}
			else if (style == 1 || style == 2)
			{
				height = 100;
			}
			else
			{
				// The text limit serves as the characters-per-line width for countLines,
				// estimating how many 33-pixel rows the title and message need.
				int textLimit = currentNotification.getTextLimit();
				int allLinesTitle = countLines(currentNotification.getSubtitle(), 0, textLimit);
				int allLines = countLines(currentNotification.getText(true), 0, textLimit);

				// Style 5 shows one message line, so only one row is reserved.
				if (style == 5)
					allLines = 1;

				boolean styleImage = false;
				if (currentNotification.style == 4)
				{
					styleImage = true;
				}
				// The bitmap height is added except for style 4, where populateView does not show
				// the image.
				int imgHeight = 0;
				if (currentNotification.getImage() != null && !styleImage)
					imgHeight = currentNotification.getImage().getHeight();

				// Example: 3 text lines and 1 title line give 132 plus the icon size and image
				// height; results under 150 become 150, and anything taller than the screen
				// becomes screen height minus 100.
				height = allLines * 33 + allLinesTitle * 33 + NotificationHelper.getIconSizePx(32) + imgHeight;
				if (height < 150)
					height = 150;
				if (height > sHeight)
					height = sHeight - 100;

			}

			// Positions 0 to 3 anchor to the bottom-right, bottom-left, top-right and top-left
			// with a 50 or 60 pixel margin plus the offsets; e.g. position 0, width 600, height
			// 200 on 1920x1080 with zero offsets gives x 1260, y 830. Position 4 uses a fixed x of
			// half the width minus 275.
			if (pos == 0)
				return new StandOutLayoutParams(id, width, height, sWidth - 60 - width - rightOffset, sHeight - height - 50 - bottomOffset);
			else if (pos == 1)
				return new StandOutLayoutParams(id, width, height, 50 + rightOffset, sHeight - height - 50 - bottomOffset);
			else if (pos == 2)
				return new StandOutLayoutParams(id, width, height, sWidth - 60 - width - rightOffset, 50 + bottomOffset);
			else if (pos == 3)
				return new StandOutLayoutParams(id, width, height, 50 + rightOffset, 50 + bottomOffset);
			else if (pos == 4)
				return new StandOutLayoutParams(id, width, height, sWidth / 2 - 275, sHeight / 2 - height + 50);
		}

		// Used when no record is current after startup, or for a position outside 0 to 4.
		return new StandOutLayoutParams(id, 550, 300, sWidth - 610, sHeight - 380);
	}

	@Override
	public String getAppName()
	{
		return "NotificationWindow";
	}

	@Override
	public void onStart(Intent data, int startId)
	{
		super.onStart(data, startId);
		NotificationHelper.log("onStart");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		NotificationHelper.log("onCreate");
		// Requests the window on creation unless a SHOW or RESTORE is already outstanding.
		if (!dialogVisible)
			initDialog(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id)
	{
		int ret = super.onStartCommand(intent, flags, id);

		try
		{
			// Drops focus from window 0 on each start command so the new window does not capture
			// keys; failures are ignored.
			if (instance != null && sFocusedWindow != null)
				instance.unfocus(0);
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	@Override
	public Animation getShowAnimation()
	{
		// Null is returned for all three animations, so no animation object is supplied for show,
		// hide or close.
		return null;
	}

	@Override
	public Animation getHideAnimation()
	{
		return null;
	}

	@Override
	public Animation getCloseAnimation()
	{
		return null;
	}

	@Override
	public void createAndAttachView(FrameLayout frame)
	{
		NotificationHelper.log("createAndAttachView");

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The layout is attached straight into the frame, and the view starts GONE; populateView
		// makes it visible only after layout is measured.
		View view = inflater.inflate(R.layout.notification, frame, true);

		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		ImageView imageIconView = (ImageView) view.findViewById(R.id.imageicon);

		TextView title = (TextView) view.findViewById(R.id.textViewTitle);
		TextView text = (TextView) view.findViewById(R.id.textViewMessage);

		// Fills the views if a record is already current when the window is created; populateView
		// fills them again later either way.
		if (currentNotification != null)
		{
			title.setText(currentNotification.getSubtitle());
			if (text != null)
			{
				if (currentNotification.style == 5)
					text.setMaxLines(1);
				else
					text.setMaxLines(25);
				text.setText(currentNotification.getText(false));
			}
			iconView.setImageBitmap(currentNotification.icon);

			if (currentNotification.getImage() != null)
			{
				imageIconView.setImageBitmap(currentNotification.getImage());
				imageIconView.setVisibility(View.VISIBLE);
			}
			else
			{
				imageIconView.setVisibility(View.GONE);
			}
		}
		view.setVisibility(View.GONE);

		rootView = view;
		// A newly inflated view has no layout listener yet, so the flag is reset to let
		// populateView add one.
		listenerAdded = false;
		instance = this;
	}

	@Override
	public boolean onKeyEvent(int id, Window window, KeyEvent event)
	{
		NotificationHelper.log("onKeyEvent: " + event.getAction());

		// Keys are handled only when nothing is shown or the shown record is muted, as
		// populateView focuses the window only for muted records; otherwise false is returned so
		// the key is not consumed here.
		if (currentNotification == null || currentNotification.muted)
		{
			if (instance != null && sFocusedWindow != null)
			{
				try
				{
					instance.unfocus(0);
				}
				catch (Exception e)
				{
				}
			}
		}
		else
			return false;

		try
		{
			// Center or Menu opens the main activity with the record's category as the
			// notification extra. dismissCurrent(true) leaves the queue waiting rather than
			// showing the next record.
			if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_MENU))
			{
				NotificationHelper.log("onKeyEvent: Center ID " + id);
				Intent intent = new Intent(getApplication(), MainActivityLeanBack.class);
				if (currentNotification != null)
				{
					NotificationHelper.log("Adding intent id " + currentNotification.instanceNumber);
					intent.putExtra("notification", currentNotification.category);
				}

				dismissCurrent(true);
				// From the application context a new task flag is required to start an activity,
				// so it is added only when no activity is available.
				if (NotificationHelper.getActivity() != null)
					NotificationHelper.getActivity().startActivity(intent);
				else
					getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

				return true;
			}
			else if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_BACK))
			{
				// Back dismisses the record and moves on to the next queued one.
				NotificationHelper.log("onKeyEvent: Back ID " + id);
				dismissCurrent(false);
				return true;

			}
			else if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND))
			{

			}
			else if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
			{

			}
			else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
			{
				NotificationHelper.log("onKeyEvent: ID " + event.getKeyCode());
				return super.onKeyEvent(id, window, event);
			}
		}
		catch (Exception e)
		{
		}

		return super.onKeyEvent(id, window, event);
	}

	@Override
	public Intent getPersistentNotificationIntent(int id)
	{
		// Intent for the persistent notification: it sends CLOSE for the given window id back to
		// this service.
		return new Intent(this, NotificationWindow.class).putExtra("id", id).setAction("CLOSE");
	}

	/**
	 * Static entry point: builds a record from the arguments, queues it and shows it at once if
	 * nothing else is on screen. Duration is in seconds.
	 */
	public static void addNotification(Context context, int category, String subtitle, String text, Bitmap icon, int duration, int position, int style, boolean muted, int color, int colorTrans, Bitmap image, int size, String key, int fontsize)
	{
		if (PreferencesHelper.init(context).getBoolean("wakeup", false))
		{
			try
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// With the wakeup preference on, a timed wake lock turns the screen on and
				// releases itself after duration seconds.
				PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
				wakeLock.acquire(duration * 1000L);
			}
			catch (Exception e)
			{
				NotificationHelper.logError("Error getting wakelock: ", e);
			}
		}

		NotificationRecord not = new NotificationRecord();
		not.subtitle = subtitle;
		not.text = text;
		not.icon = icon;

		not.category = category;
		not.duration = duration;
		not.position = position;

		not.color = color;
		not.colorTrans = colorTrans;
		not.style = style;

		not.muted = muted;

		not.setImage(image);
		not.size = size;

		not.key = key;
		not.fontSize = fontsize;

		// The latest caller's context is kept for showNextNotification and populateView.
		appContext = context;
		pendingQueue.add(not);

		// Does nothing while another record is current; the record waits until dismissCurrent
		// calls this again.
		showNextNotification();

		NotificationHelper.getInstance().firePropertyChange("NOTIFICATION_ADDED", null);

	}

	private static void showNextNotification()
	{
		// Only one record is current at a time; the head of the queue becomes both current and
		// shown.
		if (currentNotification == null && pendingQueue.size() > 0)
		{
			shownNotification = currentNotification = pendingQueue.get(0);
			pendingQueue.remove(0);
			populateView(appContext);

			final int duration = currentNotification.duration;

			// A timer is scheduled unless the record is muted with a duration of 15, so that
			// combination stays until a key dismisses it. Duration is in seconds, e.g. 10 gives
			// 10000 ms.
			if (duration != 15 || !currentNotification.muted)
			{
				hideTimer = new Timer();
				hideTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// Only close if not closed before
						if (currentNotification != null)
						{
							hideTimer.cancel();
							hideTimer = null;
							dismissCurrent(false);
						}
					}
				}, duration * 1000);
			}
		}
	}

	public static void initDialog(Context context)
	{
		NotificationHelper.log("Init dialog");

		// Sends RESTORE with a standout URI for window 0 when the window is still cached,
		// otherwise SHOW, and marks the window as requested.
		boolean exists = StandOutWindow.sWindowCache.isCached(0, NotificationWindow.class);

		String action = exists ? "RESTORE" : "SHOW";

		Uri uri = exists ? Uri.parse("standout://" + String.valueOf(NotificationWindow.class) + '/' + 0) : null;

		Intent intent = new Intent(context, NotificationWindow.class).putExtra("id", 0).setAction(action).setData(uri);

		context.startService(intent);
		dialogVisible = true;
	}

	private static void populateView(final Context context)
	{
		// Makes sure the window has been requested before filling it.
		if (!dialogVisible)
			initDialog(context);

		if (currentNotification != null)
		{
			// The views can only be changed through the activity's UI thread; without a view or
			// activity the window is requested again instead.
			if (rootView != null && NotificationHelper.getActivity() != null)
			{
				NotificationHelper.getActivity().runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							// A stored ringtone preference is played with each notification.
							String ringtone = PreferencesHelper.init(context).getString("ringtone", null);
							if (ringtone != null)
								playNotificationSound(context, Uri.parse(ringtone));
						}
						catch (Exception e)
						{
							NotificationHelper.logError("Exception playNotificationSound", e);
						}

						// Hides the window content and clears the flag so the layout listener will
						// resize and reveal it once the new text has been laid out.
						layoutInProgress = false;
						rootView.setVisibility(View.INVISIBLE);
						if (rootView.findViewById(R.id.linearLayoutMain) != null)
						{
							rootView.findViewById(R.id.linearLayoutMain).setVisibility(View.INVISIBLE);
						}

						final TextView title = (TextView) rootView.findViewById(R.id.textViewTitle);
						final TextView text = (TextView) rootView.findViewById(R.id.textViewMessage);

						title.setText(currentNotification.getSubtitle());

						ImageView iconView = (ImageView) rootView.findViewById(R.id.icon);
						ImageView imageIconView = (ImageView) rootView.findViewById(R.id.imageicon);
						LinearLayout layoutIcon = (LinearLayout) rootView.findViewById(R.id.layout_icon);

						View mainLayout = rootView.findViewById(R.id.linearLayoutMain);

						if (currentNotification != null)
						{
							if (currentNotification.icon != null)
								layoutIcon.setVisibility(View.VISIBLE);
							else
								layoutIcon.setVisibility(View.GONE);

							title.setText(currentNotification.getSubtitle());
							if (text != null)
							{
								if (currentNotification.style == 5)
									text.setMaxLines(1);
								else
									text.setMaxLines(25);
								text.setText(currentNotification.getText(false));
							}
							if (currentNotification.icon != null)
							{
								iconView.setImageBitmap(currentNotification.icon);
								iconView.setVisibility(View.VISIBLE);
							}
							else
							{
								iconView.setImageBitmap(null);
								iconView.setVisibility(View.GONE);
							}

							boolean styleImage = false;
							if (currentNotification.style == 4)
							{
								styleImage = true;
							}

							if (currentNotification.getImage() != null && !styleImage)
							{
								imageIconView.setImageBitmap(currentNotification.getImage());
								imageIconView.setVisibility(View.VISIBLE);
							}
							else
							{
								imageIconView.setVisibility(View.GONE);
							}

							// Style 3 shows only a 90-pixel icon; styles 1 and 2 show title and
							// 60-pixel icon; styles 0, 4 and 5 show title, non-blank text and a
							// 90-pixel icon.
							if (currentNotification.style == 3)
							{
								text.setVisibility(View.GONE);
								iconView.getLayoutParams().height = 90;
								iconView.getLayoutParams().width = 90;

								layoutIcon.setPadding(0, 0, 0, 0);
								layoutIcon.getLayoutParams().width = 110;

								title.setVisibility(View.GONE);
							}
							else if (currentNotification.style > 0 && currentNotification.style != 5 && !styleImage)
							{
								text.setVisibility(View.GONE);
								iconView.getLayoutParams().height = 60;
								iconView.getLayoutParams().width = 60;

								layoutIcon.setPadding(0, 0, 0, 0);
								layoutIcon.getLayoutParams().width = 70;

								title.setPadding(0, 10, 0, 0);
								title.setVisibility(View.VISIBLE);
							}
							else
							{
								title.setVisibility(View.VISIBLE);

								if (currentNotification.getText(false) != null && currentNotification.getText(false).trim().length() > 0)
									text.setVisibility(View.VISIBLE);

								iconView.getLayoutParams().height = 90;
								iconView.getLayoutParams().width = 90;
								layoutIcon.getLayoutParams().width = 120;
								layoutIcon.setGravity(Gravity.CENTER_VERTICAL);

								title.setPadding(0, 0, 0, 0);
							}

							// A non-negative color is used as a background resource id.
							if (currentNotification.color >= 0)
							{
								NotificationHelper.log("Color: " + currentNotification.color);
								mainLayout.setBackgroundResource(currentNotification.color);
							}

							NotificationHelper.log("ColorTrans: " + currentNotification.colorTrans);
							// Transparency codes map to alpha: 0 gives 200, 1 gives 255, 2 gives
							// 175, 3 gives 128, 4 gives 50, 5 gives 0, and other non-negative
							// codes give 220.
							if (currentNotification.colorTrans >= 0)
							{
								int tr = 220;
								if (currentNotification.colorTrans == 0)
									tr = 200;
								else if (currentNotification.colorTrans == 1)
									tr = 255;
								else if (currentNotification.colorTrans == 2)
									tr = 175;
								else if (currentNotification.colorTrans == 3)
									tr = 128;
								else if (currentNotification.colorTrans == 4)
									tr = 50;
								else if (currentNotification.colorTrans == 5)
									tr = 0;

								NotificationHelper.log("transparency: " + tr);
								mainLayout.getBackground().setAlpha(tr);
							}

							NotificationHelper.log("Fontsize: " + currentNotification.fontSize);
							// Font codes map to sp sizes: 1 gives 12, 2 gives 16, 3 gives 18, and
							// 0 or any other non-negative code gives 14; title and text use the
							// same size.
							if (currentNotification.fontSize >= 0)
							{
								int fontSize;
								if (currentNotification.fontSize == 0)
									fontSize = 14;
								else if (currentNotification.fontSize == 1)
									fontSize = 12;
								else if (currentNotification.fontSize == 2)
									fontSize = 16;
								else if (currentNotification.fontSize == 3)
									fontSize = 18;
								else
									fontSize = 14;

								NotificationHelper.log("Fontsize: " + fontSize);
								title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
								text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
							}

						}

						NotificationWindow locInstance = instance;

						locInstance.getWindow(0);
						// Applies the size and position from getParams, which reads the record
						// that is now current.
						final StandOutLayoutParams params = locInstance.getParams(0);
						instance.getWindow(0).edit().setSize(params.width, params.height, false).commit();
						instance.getWindow(0).edit().setPosition(params.x, params.y).commit();

						if (currentNotification != null)
						{
							// Focus on muted records lets onKeyEvent receive keys; other records
							// leave focus with the app below.
							if (currentNotification.muted)
							{
								// Consume touch events
								instance.focus(0);
							}
							else
							{
								if (getFocusedWindow() != null)
									instance.unfocus(0);
							}
						}

						if (!listenerAdded)
						{
							listenerAdded = true;
							text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
							{

								@SuppressWarnings("deprecation")
								@Override
								public void onGlobalLayout()
								{
									try
									{
										// Runs once per notification, after title and text have
										// lines; style 3 needs no title lines and non-zero styles
										// need no text lines.
										if (!layoutInProgress && (title.getLineCount() > 0 || currentNotification.style == 3) && (text.getLineCount() > 0 || currentNotification.style != 0))
										{
											layoutInProgress = true;
											NotificationWindow locInstance = instance;
											locInstance.getWindow(0);
											final StandOutLayoutParams params = locInstance.getParams(0);

											// Check if dialog need to be bigger
											int sHeight = PreferencesHelper.init(context).getInt("screen_height", 1080);
											if (sHeight < 720)
												sHeight = 720;

											int imgHeight = 0;

											if (currentNotification.getImage() != null)
												imgHeight += 250;

											// Needed height uses the real line heights and counts,
											// plus the icon and a fixed 250 pixels if an image
											// exists; it is capped at screen height minus 100.
											int neededHeight = title.getLineHeight() * title.getLineCount() + text.getLineHeight() * text.getLineCount() + NotificationHelper.getIconSizePx(32) + imgHeight;
											if (neededHeight > sHeight)
												neededHeight = sHeight - 100;

											// The window only grows, never shrinks, and style 5 is
											// never grown. The y formulas match getParams for the
											// new height while x stays as it was.
											if (params.height < neededHeight && currentNotification.style != 5)
											{
												NotificationHelper.log("Need to refresh size: " + params.height + " -> " + neededHeight);
												instance.getWindow(0).edit().setSize(params.width, neededHeight, false).commit();

												int pos = currentNotification.position;

												int y = 0;
												if (pos == 0)
													y = sHeight - neededHeight - 50 - bottomOffset;
												else if (pos == 1)
													y = sHeight - neededHeight - 50 - bottomOffset;
												else if (pos == 2)
													y = 50 + bottomOffset;
												else if (pos == 3)
													y = 50 + bottomOffset;
												else if (pos == 4)
													y = sHeight / 2 - neededHeight + 50;

												instance.getWindow(0).edit().setPosition(params.x, y).commit();

												try
												{
													// Pauses the UI thread for 500 ms after the resize
													// before the content is revealed.
													Thread.sleep(500L);
												}
												catch (InterruptedException e)
												{
												}
											}

											// The content becomes visible here even when no resize
											// was needed.
											rootView.setVisibility(View.VISIBLE);
											if (rootView.findViewById(R.id.linearLayoutMain) != null)
											{
												rootView.findViewById(R.id.linearLayoutMain).setVisibility(View.VISIBLE);
											}
										}
									}
									catch (Exception e)
									{
										NotificationHelper.logError("Exception in onGlobalLayout", e);
									}
								}
							});
						}
					}
				});
			}
			else
			{
				NotificationHelper.log("CurrentView was null");
				initDialog(context);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		NotificationHelper.log("onDestroy");
		// Cleared so the next notification requests the window again through initDialog.
		dialogVisible = false;
		super.onDestroy();
	}

	@Override
	public String getPersistentNotificationTitle()
	{
		return "";
	}

	@Override
	public int getFlags(int id)
	{
		return super.getFlags(id);
	}

	public static void playNotificationSound(Context context, Uri url)
	{
		if (url != null)
		{
			try
			{
				NotificationHelper.log("Play notification sound " + url);
				stopSound();
				Uri soundUri = url;

				// The literal value Default picks the system default notification sound.
				if (url.toString().equals("Default"))
					soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

				// Volume preference is a percentage, e.g. 25 gives 0.25 per channel.
				float volume = (PreferencesHelper.init(context).getInt("ringtone_volume", 25) / 100F);
				final int duration;

				int durationPref = PreferencesHelper.init(context).getInt("ringtone_duration", 0);
				// Duration codes 0 to 3 give 1500, 2500, 5000 and 10000 ms; any other value is
				// used directly as milliseconds.
				if (durationPref == 0)
					duration = 1500;
				else if (durationPref == 1)
					duration = 2500;
				else if (durationPref == 2)
					duration = 5000;
				else if (durationPref == 3)
					duration = 10000;
				else
					duration = durationPref;

				// Any previous sound has been stopped first, so only one player is held at a time.
				mediaPlayer = MediaPlayer.create(context, soundUri);
				mediaPlayer.setLooping(false);
				mediaPlayer.setVolume(volume, volume);

				mediaPlayer.start();

				final Timer soundTimer = new Timer();
				// Stops the sound after the chosen duration even if the clip is longer.
				soundTimer.schedule(new TimerTask()
				{

					@Override
					public void run()
					{
						stopSound();
						soundTimer.cancel();
					}
				}, duration);
			}
			catch (Exception e)
			{
				NotificationHelper.logError("Exception playNotificationSound", e);
			}
		}
	}

	private static void dismissCurrent(boolean fromForeground)
	{
		stopSound();

		// Cancels the auto-dismiss so it cannot fire for the next record.
		if (hideTimer != null)
		{
			hideTimer.cancel();
			hideTimer = null;
		}

		if (currentNotification != null)
		{
			try
			{
				if (rootView != null)
				{
					// May run on the timer thread, so hiding and shrinking to 1x1 are posted to
					// the main looper.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							rootView.setVisibility(View.GONE);
							if (instance != null && instance.getWindow(0) != null)
							{
								instance.getWindow(0).edit().setSize(1, 1, false).commit();
							}
						}
					});
				}
			}
			catch (Exception e)
			{
			}

			// Clears the current record after posting, which lets showNextNotification take the
			// next one.
			shownNotification = currentNotification;
			currentNotification = null;
		}

		// When the main activity is being opened, queued records stay waiting until a later
		// addNotification or dismissal.
		if (!fromForeground)
			showNextNotification();
	}

	public static void stopSound()
	{
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();

			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Estimates how many lines a string wraps into at a width given in characters, clamped to 20,
	 * returning 10 on any exception (including a null input).
	 */
	private int countLines(String input, int iterationCount, int width)
	{
		int lines = 0;

		try
		{
			String[] inputLines = input.split("\n");
			for (String line : inputLines)
			{
				// A line longer than width with a space is cut at the last space before width, or
				// at its first space if that lies beyond width, and the remainder is counted
				// recursively. Example: width 10 and "hello world again" gives 3.
				int cutIndex = width;
				// Each split raises the counter; after 10 splits, long lines count as one line
				// each.
				if (iterationCount < 10 && line.length() > width && line.contains(" "))
				{
					if (line.indexOf(" ") > width)
						cutIndex = line.indexOf(" ");

					String part = line.substring(0, cutIndex);
					if (part.lastIndexOf(" ") >= 0)
						cutIndex = cutIndex - (cutIndex - part.lastIndexOf(" "));

					String midInput = line.substring(cutIndex + 1);

					iterationCount++;
					lines += countLines(midInput, iterationCount, width);
				}
				lines++;
			}

			// A single unbroken line gains one line per full width of text, e.g. 25 characters at
			// width 10 give 3.
			if (lines == 1 && input.length() >= width)
			{
				lines = lines + (input.length() / width);
			}
		}
		catch (Exception e)
		{
			return 10;
		}

		if (lines > 20)
			return 20;

		return lines;
	}
}
