/*
 * Stand-in for the Amazon In-App Purchasing API v1 class com.amazon.inapp.purchasing.PurchasingManager: only the
 * members the app calls. There is no Amazon Appstore here: the registered observer is told that the SDK is available,
 * every purchase request fails and the purchase updates hold no receipts. The answers come on the main thread.
 * Only a test's own call reports a purchase: setPurchaseAnswer (the user completes the purchase of a SKU) and
 * addPurchaseUpdate (a subscription the user bought earlier); reset() returns to a store where nothing is purchased.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PurchasingManager
{
	private static final String LOG_TAG = "PurchasingManager";

	private static PurchasingObserver mObserver = null;
	private static int mLastRequestId = 0;
	private static String mUserId = null;
	/** Receipts of the purchases that succeed, by SKU (test calls only). */
	private static final Map<String, Receipt> mPurchaseAnswers = new HashMap<String, Receipt>();
	/** Receipts the purchase updates report (test calls only). */
	private static final Set<Receipt> mPurchaseUpdates = new HashSet<Receipt>();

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
				// This stub always reports sandbox mode (true). The real SDK reports true only
				// when the SDK Tester stands in for the Appstore.
				observer.onSdkAvailable(true);
			}
		});
	}

	/** Test call: the store's user completes the purchase of the receipt's SKU. */
	public static synchronized void setPurchaseAnswer(String userId, Receipt receipt)
	{
		mUserId = userId;
		mPurchaseAnswers.put(receipt.getSku(), receipt);
	}

	/** Test call: the purchase updates report the receipt of a subscription the user bought earlier. */
	public static synchronized void addPurchaseUpdate(String userId, Receipt receipt)
	{
		mUserId = userId;
		mPurchaseUpdates.add(receipt);
	}

	/** Test call: back to a store where nothing is purchased. */
	public static synchronized void reset()
	{
		mUserId = null;
		mPurchaseAnswers.clear();
		mPurchaseUpdates.clear();
	}

	/** @return the request id; the observer gets a FAILED purchase response for it (unless a test set an answer) */
	public static synchronized String initiatePurchaseRequest(String sku)
	{
		final String requestId = nextRequestId();
		final String userId = mUserId;
		final Receipt receipt = mPurchaseAnswers.remove(sku);
		Log.i(LOG_TAG, "initiatePurchaseRequest " + sku + " -> " + requestId);
		answer(new Answer()
		{
			public void to(PurchasingObserver observer)
			{
				observer.onPurchaseResponse(new PurchaseResponse(requestId, userId, receipt == null
						? PurchaseResponse.PurchaseRequestStatus.FAILED : PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
						receipt));
			}
		});
		return requestId;
	}

	/**
	 * @return the request id; the observer gets a successful response at the same offset, without receipts (unless a
	 *         test added some)
	 */
	public static synchronized String initiatePurchaseUpdatesRequest(final Offset offset)
	{
		final String requestId = nextRequestId();
		final String userId = mUserId;
		final Set<Receipt> receipts = new HashSet<Receipt>(mPurchaseUpdates);
		Log.i(LOG_TAG, "initiatePurchaseUpdatesRequest " + offset + " -> " + requestId);
		answer(new Answer()
		{
			public void to(PurchasingObserver observer)
			{
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, userId,
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						receipts, Collections.<String>emptySet(), offset, false));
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
