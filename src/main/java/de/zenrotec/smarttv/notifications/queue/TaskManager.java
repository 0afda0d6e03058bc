/*
 * Runs Task objects off the UI thread, then runs each task's execute on the UI thread. addTask
 * sorts a task by priority: HIGH runs at once on its own AsyncTask, BACKGROUND_MOVE goes to a
 * separate queue, and the others go into pending, which a single TaskRunner drains in order. The
 * background work for each task type is in executeTask. After it, the queue runners fire
 * TASK_COMPLETED_DO_AFTER, which this manager receives and posts to the activity's UI thread; the
 * high-priority runner calls runAfterTasks instead. Two flags keep one runner per queue, and each
 * runner restarts its queue when it finishes.
 */
package de.zenrotec.smarttv.notifications.queue;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import de.zenrotec.smarttv.DreamConnection;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.queue.Task.Priority;
import de.zenrotec.smarttv.parser.EpgEventHandler;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskManager implements PropertyChangeListener {

	/**
	 * Tasks waiting for TaskRunner. The head stays in the list while it runs, so addTask still
	 * sees its tag as pending.
	 */
	final CopyOnWriteArrayList<Task> pending = new CopyOnWriteArrayList<Task>();
	/**
	 * Separate queue drained by BackgroundMoveRunner, so moves do not queue behind pending tasks.
	 */
	final CopyOnWriteArrayList<Task> backgroundQueue = new CopyOnWriteArrayList<Task>();

	private static TaskManager instance;
	Activity activity = null;
	Context context = null;
	/**
	 * True while a TaskRunner is working; cleared in its onPostExecute.
	 */
	boolean processing = false;
	boolean backgroundProcessing = false;
	private ThreadPoolExecutor executor;

	/**
	 * The first call creates the singleton; each later call only replaces the stored activity with
	 * the caller's.
	 */
	public static TaskManager getInstance(Activity activity)
	{
		if (TaskManager.instance == null)
			TaskManager.instance = new TaskManager(activity);

		TaskManager.instance.activity = activity;
		return TaskManager.instance;
	}

	/**
	 * Same for the context. A manager first created here has no activity until the Activity
	 * overload is called, so UI follow-ups are skipped until then.
	 */
	public static TaskManager getInstance(Context ctx)
	{
		if (TaskManager.instance == null)
			TaskManager.instance = new TaskManager(ctx);

		TaskManager.instance.context = ctx;
		return TaskManager.instance;
	}

	private TaskManager(Activity activity)
	{
		this.activity = activity;
		context = activity.getBaseContext();
		NotificationHelper.getInstance().addListener(this);
	}

	private TaskManager(Context ctx)
	{
		context = ctx;
		NotificationHelper.getInstance().addListener(this);
	}

	/**
	 * A task whose tag matches any pending task, null matching null, is dropped before its
	 * priority is looked at. This applies to HIGH and BACKGROUND_MOVE tasks too, while tags in
	 * backgroundQueue are not checked.
	 */
	public final void addTask(Task task)
	{
		for (Task t : pending)
		{
			if (Objects.equals(t.tag, task.tag))
			{
				NotificationHelper.log("TaskManager: Ignoring task because it already exists " + task.tag);
				return;
			}
		}

		// A REALTIME task is only logged; it is neither run nor queued.
		if (Priority.REALTIME.equals(task.priority))
			NotificationHelper.log("ERROR: TaskManager: Use executeRealTimeTask");
		else if (Priority.HIGH.equals(task.priority))
		{
			NotificationHelper.log("TaskManager: Executing high prio task " + task.tag);
			final HighPriorityRunner runner = new HighPriorityRunner(this, task);
			runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return;
		}
		else if (Priority.BACKGROUND_MOVE.equals(task.priority))
		{
			NotificationHelper.log("TaskManager: Executing background move task " + task.tag);
			backgroundQueue.add(task);
			processBackgroundMoves();
			return;
		}
		else if (Priority.BACKGROUND.equals(task.priority))
		{
			// Add to end
			NotificationHelper.log("Taskmanager: Adding task " + task.tag + " at position " + (pending.size()+1) + " (LAST) with prio " + task.priority);
			pending.add(task);
		}
		else if (Priority.NORMAL_BEFORE.equals(task.priority))
		{
			// Add to start
			NotificationHelper.log("Taskmanager: Adding task " + task.tag + " at FIRST position with prio " + task.priority);
			pending.add(0, task);
		}
		else
		{
			// NORMAL, and also a null priority, goes in front of the first non-NORMAL entry. With
			// pending [a NORMAL, b BACKGROUND], a new NORMAL c lands at index 1, giving [a, c, b].
			// With [x NORMAL_BEFORE, a NORMAL] it lands at index 0, because x is not NORMAL.
			boolean added = false;
			for (int i = 0 ; i < pending.size() ; i++)
				if (!Priority.NORMAL.equals(pending.get(i).priority))
				{
					NotificationHelper.log("Taskmanager: Adding task " + task.tag + " at position " + i + " with prio " + task.priority);
					pending.add(i, task);
					added = true;
					break;
				}

			if (!added)
			{
				NotificationHelper.log("Taskmanager: Adding task " + task.tag + " at position " + (pending.size()+1) + " (LAST2) with prio " + task.priority);
				pending.add(task);
			}
		}

		// Starts a runner if none is active; otherwise the running loop picks up the new task.
		processQueue();
	}

	void processQueue()
	{
		// Only one TaskRunner works on pending at a time; the flag is cleared in its
		// onPostExecute.
		if (processing)
			return;

		if (pending.size() < 1)
			return;

		processing = true;

		NotificationHelper.log("Taskmanager: Start processing tasks");
		TaskRunner runner = new TaskRunner(this);
		runner.executeOnExecutor(getExecutor());
	}

	private void processBackgroundMoves()
	{
		if (backgroundProcessing)
			return;

		if (backgroundQueue.size() < 1)
			return;

		backgroundProcessing = true;

		NotificationHelper.log("Taskmanager: Start processing background move tasks");
		BackgroundMoveRunner runner = new BackgroundMoveRunner(this);
		runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Created once, with one core thread, up to two threads, a five-minute keep-alive and a fair
	 * queue of two. The processing flag limits it to one TaskRunner at a time.
	 */
	private ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 2, 5, TimeUnit.MINUTES, new ArrayBlockingQueue(2, true));

		return executor;
	}

	/**
	 * Runs each completed task's execute with the current activity. It is called from
	 * onPostExecute, so it runs on the UI thread. Without an activity the follow-up is skipped and
	 * only logged.
	 */
	void runAfterTasks(List<Task> completed) {
		for (Task t : completed)
		{
			if (activity != null)
				t.execute(activity);
			else
				NotificationHelper.log("ERROR: doAfterTask. activity is empty");

			if (context == null)
				NotificationHelper.log("ERROR: doAfterTask. context is empty");
		}
	}

	/**
	 * Background step for each task type; types with no branch here, such as ValueTask, do
	 * nothing.
	 */
	private static void executeTask(Task task, Context context, Activity activity, boolean background)
	{
		if (task instanceof MessageTask)
		{
			final NotificationRecord notification = ((MessageTask) task).notification;
			// SEND_MESSAGE makes NotificationsFragment reload its list.
			NotificationHelper.getInstance().firePropertyChange("SEND_MESSAGE", notification);

			NotificationHelper.init(activity);
			if (NotificationHelper.isDreamDevice())
			{
				try {
					// On a Dream device the runner sleeps for the notification's duration plus two
					// seconds: a duration of 5 gives 7000 ms. The next queued task starts only
					// after that, and an interrupt ends the wait early.
					Thread.sleep((notification.duration+2)*1000);
				} catch (InterruptedException e) {
				}
			}
		}
		else if (task instanceof PlaceholderTask)
		{
			final DreamConnection connection = DreamConnection.getInstance();
			int powerState = 2;

			// Maps the mode to the requested state: 1 gives 0, 2 gives 1, 3 keeps 2, 4 gives 3, 5
			// gives 4, 6 gives 5, and any other mode gives -1. For example, mode 4 requests
			// /web/powerstate?newstate=3.
			switch (DreamConnection.mode)
			{
				case 1:
					powerState = 0;
					break;
				case 2:
					powerState = 1;
					break;
				case 3:
					break;
				case 4:
					powerState = 3;
					break;
				case 5:
					powerState = 4;
					break;
				case 6:
					powerState = 5;
					break;
				default:
					powerState = -1;
					break;
			}

			final String url = "/web/powerstate?newstate="
					+ powerState;
			// The reply is read by an EpgEventHandler for the e2powerstate element.
			connection.requestObjects(url, new EpgEventHandler("e2powerstate", false));
		}
		else if (task instanceof AppScanTask)
		{
			NotificationHelper.log("Updating applications");

			// Skipped when no database helper exists.
			if (NotificationHelper.getInstance().getDatabaseHelper() != null)
				NotificationHelper.getInstance().getDatabaseHelper().updateApplications(activity);
		}
	}

	/**
	 * Drains pending until it is empty, including tasks added while it runs. onPostExecute then
	 * clears the flag and calls processQueue to catch tasks added after the loop ended.
	 */
	static final class TaskRunner extends AsyncTask<Object,Object,Object> {

		private final TaskManager manager;
		private final List<Task> pending = new ArrayList<Task>();

		private TaskRunner(TaskManager manager){
			this.manager = manager;
		}

		@Override
		protected void onPostExecute(final Object ignore){
			NotificationHelper.log("Taskmanager: Stopped processing tasks");
			manager.processing = false;
			manager.processQueue();
		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected Object doInBackground(final Object... args) {
			while (manager.pending.size() > 0)
			{
				final Task t = manager.pending.get(0);

				executeTask(t, manager.context, manager.activity, true);

				pending.add(t);

				// Removal is by tag rather than index 0, because addTask may have put a task in
				// front of the running one in the meantime.
				for (int i = 0 ; i < manager.pending.size() ; i++)
					if (Objects.equals(manager.pending.get(i).tag, t.tag))
					{
						manager.pending.remove(i);
						break;
					}

				// Fired from the worker thread; propertyChange below posts the task's execute to
				// the UI thread.
				NotificationHelper.getInstance().firePropertyChange("TASK_COMPLETED_DO_AFTER", t);
			}
			return null;
		}
	}

	/**
	 * Runs one HIGH task on AsyncTask's shared pool, in parallel with both queues. This runner
	 * fires no completion event, so its execute runs once, through runAfterTasks in onPostExecute.
	 */
	static final class HighPriorityRunner extends AsyncTask<Object,Object,Object> {

		private final TaskManager manager;
		private final List<Task> completed = new ArrayList<Task>();
		private final Task task;

		private HighPriorityRunner(TaskManager manager, Task t){
			this.manager = manager;
			this.task = t;
		}

		@Override
		protected void onPostExecute(final Object ignore){
			NotificationHelper.log("Taskmanager: Stopped high prio task " + task.tag);
			manager.runAfterTasks(completed);
		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected Object doInBackground(final Object... args) {

			executeTask(task, manager.context, manager.activity, true);

			completed.add(task);
			return null;
		}
	}

	/**
	 * Same loop as TaskRunner but over backgroundQueue, with its own flag and its own restart.
	 */
	static final class BackgroundMoveRunner extends AsyncTask<Object,Object,Object> {

		private final TaskManager manager;
		private final List<Task> completed = new ArrayList<Task>();

		private BackgroundMoveRunner(TaskManager manager){
			this.manager = manager;
		}

		@Override
		protected void onPostExecute(final Object ignore){
			NotificationHelper.log("Taskmanager: Stopped processing background move tasks");
			manager.backgroundProcessing = false;
			manager.processBackgroundMoves();
		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected Object doInBackground(final Object... args) {
			while (manager.backgroundQueue.size() > 0)
			{
				final Task t = manager.backgroundQueue.get(0);

				executeTask(t, manager.context, manager.activity, true);

				completed.add(t);

				for (int i = 0 ; i < manager.backgroundQueue.size() ; i++)
					if (Objects.equals(manager.backgroundQueue.get(i).tag, t.tag))
					{
						manager.backgroundQueue.remove(i);
						break;
					}

				NotificationHelper.getInstance().firePropertyChange("TASK_COMPLETED_DO_AFTER", t);
			}
			return null;
		}

	}

	/**
	 * The task arrives as the event's new value; without an activity its execute is skipped.
	 */
	@Override
	public final void propertyChange(PropertyChangeEvent event) {

		if ("TASK_COMPLETED_DO_AFTER".equals(event.getPropertyName()))
		{
			final Task t = (Task) event.getNewValue();
			if (activity != null)
			activity.runOnUiThread(new Runnable() {
				   @Override
				   public void run() {
					   t.execute(activity);  // This will execute on the main thread.
				   }
				});
		}
	}
}
