/*
 * Stand-in for the Amazon In-App Purchasing API v1 class com.amazon.inapp.purchasing.PurchasingManager: only the
 * members the app calls. There is no Amazon Appstore here: the registered observer is told that the SDK is available,
 * every purchase request fails and the purchase updates hold no receipts. The answers come on the main thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;

public class PurchasingManager
{
	private static final String LOG_TAG = "PurchasingManager";

	private static PurchasingObserver mObserver = null;
	private static int mLastRequestId = 0;

	private PurchasingManager()
	{
	}

	public static synchronized void registerObserver(final PurchasingObserver observer)
	{
		mObserver = observer;
		Log.i(LOG_TAG, "registerObserver " + observer);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				observer.onSdkAvailable(true);
			}
		});
	}

	/** @return the request id; the observer gets a FAILED purchase response for it */
	public static String initiatePurchaseRequest(String sku)
	{
		final String requestId = nextRequestId();
		Log.i(LOG_TAG, "initiatePurchaseRequest " + sku + " -> " + requestId);
		answer(new Answer()
		{
			public void to(PurchasingObserver observer)
			{
				observer.onPurchaseResponse(new PurchaseResponse(requestId, null,
						PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	/** @return the request id; the observer gets a successful response without receipts, at the same offset */
	public static String initiatePurchaseUpdatesRequest(final Offset offset)
	{
		final String requestId = nextRequestId();
		Log.i(LOG_TAG, "initiatePurchaseUpdatesRequest " + offset + " -> " + requestId);
		answer(new Answer()
		{
			public void to(PurchasingObserver observer)
			{
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, null,
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false));
			}
		});
		return requestId;
	}

	private static synchronized String nextRequestId()
	{
		return "stub-request-" + (++mLastRequestId);
	}

	private interface Answer
	{
		void to(PurchasingObserver observer);
	}

	/** Gives the answer to the observer registered when it is delivered (none: dropped). */
	private static void answer(final Answer answer)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				PurchasingObserver observer;
				synchronized (PurchasingManager.class)
				{
					observer = mObserver;
				}
				if (observer != null)
					answer.to(observer);
			}
		});
	}
}
