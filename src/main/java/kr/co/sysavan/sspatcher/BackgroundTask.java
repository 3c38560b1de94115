package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work run on a given executor with its results delivered on the main thread, in the way of
 * AsyncTask: onPreExecute on the caller's thread, doInBackground on the executor, then
 * onPostExecute, or onCancelled once cancelled, on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
	public enum Status {
		PENDING,
		RUNNING,
		FINISHED
	}

	/**
	 * One handler on the main looper, created on first use under the class lock, is shared by all
	 * tasks.
	 */
	private static Handler mainHandler;

	private volatile Status status = Status.PENDING;
	private final AtomicBoolean cancelled = new AtomicBoolean();

	private static synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		// Progress published after cancel is dropped; updates already posted still run.
		if (!isCancelled()) {
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	public final Status getStatus() {
		return status;
	}

	public final boolean isCancelled() {
		return cancelled.get();
	}

	/** Marks the task cancelled; a running doInBackground is not interrupted. */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The argument is ignored. This returns false once the task has finished or was already
		// cancelled.
		return status != Status.FINISHED && cancelled.compareAndSet(false, true);
	}

	@SafeVarargs
	public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
		// A task runs at most once; a second execute throws.
		if (status != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: the task is " + status);
		}
		// The status is set and onPreExecute runs on the caller's thread before the executor gets
		// the work.
		status = Status.RUNNING;
		onPreExecute();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A task cancelled before it starts skips doInBackground and has a null result.
				final Result result = isCancelled() ? null : doInBackground(params);
				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						// A cancel made during doInBackground discards the result and calls
						// onCancelled instead.
						status = Status.FINISHED;
						if (isCancelled()) {
							onCancelled();
						} else {
							onPostExecute(result);
						}
					}
				});
			}
		});
		return this;
	}

	/** A task with no parameters or result: its work is runTask. */
	public abstract static class Job extends BackgroundTask<Void, Void, Void> {
		protected abstract void runTask();

		@Override
		protected final Void doInBackground(Void... params) {
			runTask();
			return null;
		}
	}

	/** A task whose work is the no-argument doInBackground. */
	public abstract static class SendLogsTask extends BackgroundTask<Void, Void, Void> {
		protected abstract void doInBackground();

		@Override
		protected final Void doInBackground(Void... params) {
			doInBackground();
			return null;
		}
	}
}
