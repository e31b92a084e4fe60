/*
 * Stand-in for the Amazon In-App Purchasing API v1 class com.amazon.inapp.purchasing.PurchasingManager: only the
 * members the app calls. There is no Amazon Appstore here: the observer is kept and never told of any purchase.
 */
package com.amazon.inapp.purchasing;

import android.util.Log;

public class PurchasingManager
{
	private static final String LOG_TAG = "PurchasingManager";

	private static PurchasingObserver mObserver = null;

	private PurchasingManager()
	{
	}

	public static synchronized void registerObserver(PurchasingObserver observer)
	{
		mObserver = observer;
		Log.i(LOG_TAG, "registerObserver " + observer);
	}
}
