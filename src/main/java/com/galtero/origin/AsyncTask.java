package com.galtero.origin;

/**
 * The application's AsyncTask. It keeps the old shape of android.os.AsyncTask
 * (executeOnExecutor, onCancelled(Result)) plus the static {@link #init()} hook,
 * which is called from Application.onCreate on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

	/**
	 * Old AOSP hook that forced the internal handler to be created on the main thread.
	 * The framework class binds its handler to the main looper itself, so nothing is left to do.
	 */
	public static void init() {
	}
}
