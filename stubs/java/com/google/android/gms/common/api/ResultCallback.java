/*
 * Stand-in for the Google Play services interface com.google.android.gms.common.api.ResultCallback: only the member the
 * app implements.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R>
{
	public void onResult(R result);
}
