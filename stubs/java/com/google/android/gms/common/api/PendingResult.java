/*
 * Stand-in for the Google Play services interface com.google.android.gms.common.api.PendingResult: only the members the
 * app calls.
 */
package com.google.android.gms.common.api;

public interface PendingResult<R>
{
	public void setResultCallback(ResultCallback<? super R> callback);

	public boolean isCanceled();

	public void cancel();
}
