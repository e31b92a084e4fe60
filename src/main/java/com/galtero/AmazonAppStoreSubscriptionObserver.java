/*
 * Takes the Amazon Appstore SDK's callbacks and spreads the work over three threads. Each SDK
 * callback runs on whatever thread the SDK uses. Purchase answers are moved to the main looper,
 * and purchase-update pages are written on a dedicated HandlerThread. The stored offset ties the
 * calls together: onSdkAvailable reads it, each stored page saves its offset, and a page marked as
 * having more asks for the next page from there, so paging goes on until the SDK reports no more.
 * The volatile interrupt flag is checked at each entry point, so that after interrupt() no new
 * request, write or listener call starts.
 */
package com.galtero;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.galtero.db.AuxDB;
import com.galtero.db.DBHelper;
import com.galtero.db.LocalPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Observes the Amazon Appstore's purchase answers for subscriptions and keeps them in the Amazon IAP cache tables.
 * <p>
 * Once the SDK is available it asks for the purchase updates since the stored offset and writes each successful page
 * (receipts and revoked SKUs, under the item SKU {@code Android_<subscriptionId>}) on its own worker thread. A purchase
 * response goes, on the UI thread, to the listener that was set for its request id.
 */
public class AmazonAppStoreSubscriptionObserver implements PurchasingObserver {
    /**
     * Also names the worker thread, which makes it easy to spot in thread dumps.
     */
    private static final String LOG_TAG = "AmazonAppStoreSubscriptionObserver";

    /** Receives the answer to one purchase request, on the UI thread. */
    public interface IOnPurchaseResponseListener {
        void onPurchaseResponse(PurchaseResponse response);
    }

    /**
     * Owns the looper that mWorkerHandler posts to, so the SQLite writes of a page run off the
     * SDK's callback thread.
     */
    private final HandlerThread mWorkerThread;
    private final Handler mWorkerHandler;
    /**
     * Bound to the main looper; the listener map is read and changed only in runnables posted here
     * or in calls made on the UI thread.
     */
    private final Handler mUIHandler;
    /** Listeners by purchase request id; used on the UI thread only. */
    private final HashMap<String, IOnPurchaseResponseListener> mPurchaseListeners =
            new HashMap<String, IOnPurchaseResponseListener>();
    /**
     * Written by interrupt() and read in SDK callbacks, worker runnables and UI runnables;
     * volatile makes the write visible to all of them.
     */
    private volatile boolean mIsInterrupted;

    public AmazonAppStoreSubscriptionObserver(Context ctx) {
        mUIHandler = new Handler(ctx.getMainLooper());
        mWorkerThread = new HandlerThread(LOG_TAG);
        // The thread must be started first, because HandlerThread.getLooper() waits for a running
        // thread to create its looper.
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    /** Stops the observer's work. */
    public void interrupt() {
        mIsInterrupted = true;
        // Quitting the looper drops page runnables that are still queued, and later posts to
        // mWorkerHandler are not run.
        mWorkerThread.quit();
        // The clear is posted so that the map is only touched on the UI thread; responses posted
        // before it still run first, see the flag and only log.
        mUIHandler.post(new Runnable() {
            public void run() {
                mPurchaseListeners.clear();
            }
        });
    }

    /** Sets the listener of a purchase request (call on the UI thread, right after PurchasingManager.initiatePurchaseRequest). */
    public void setPurchaseResponseListener(String requestId, IOnPurchaseResponseListener l) {
        // Because onPurchaseResponse posts to the same looper, registering here during the same UI
        // message that started the request puts the listener in place before its answer is
        // handled. The same id a second time replaces the earlier listener.
        mPurchaseListeners.put(requestId, l);
    }

    public void onSdkAvailable(boolean isSandboxMode) {
        if (mIsInterrupted) {
            return;
        }
        // A null offset means no page was ever stored, so the request starts at Offset.BEGINNING
        // and fetches the full history.
        Offset offset = LocalPreferences.getInstance().getAmazonAppStoreOffset();
        Log.i(LOG_TAG, "onSdkAvailable(sandbox " + isSandboxMode + "): purchase updates since " + offset);
        PurchasingManager.initiatePurchaseUpdatesRequest(offset == null ? Offset.BEGINNING : offset);
    }

    public void onPurchaseResponse(final PurchaseResponse response) {
        mUIHandler.post(new Runnable() {
            public void run() {
                // The listener is removed as it is taken, so each one runs at most once; a second
                // response with the same request id finds nothing and is logged.
                IOnPurchaseResponseListener l = mPurchaseListeners.remove(response.getRequestId());
                if (l != null && !mIsInterrupted) {
                    l.onPurchaseResponse(response);
                } else {
                    Log.w(LOG_TAG, "Purchase response " + response.getRequestId() + " ("
                            + response.getPurchaseRequestStatus() + ") has no listener");
                }
            }
        });
    }

    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        // A failed page is neither stored nor does it advance the offset, so the next
        // onSdkAvailable asks again from the last stored offset.
        if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
            Log.w(LOG_TAG, "Purchase updates request " + response.getRequestId() + " failed");
            return;
        }
        mWorkerHandler.post(new Runnable() {
            public void run() {
                DBHelper dbh = GalteRoApplication.getInstance().getDatabaseHelper();
                // Without an open database the page is dropped and the offset is kept, so the page
                // is fetched again later.
                if (mIsInterrupted || dbh == null) {
                    return;
                }
                storePurchaseUpdates(dbh.getIAPHelper(), response);
                LocalPreferences.getInstance().putAmazonAppStoreOffset(response.getOffset());
                if (response.isMore()) {
                    // The next page is asked for from the worker thread; its answer comes back
                    // through this method and is chained the same way.
                    PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
                }
            }
        });
    }

    /** Replaces the cached page of the response's offset with the response's receipts and revoked SKUs. */
    private void storePurchaseUpdates(AuxDB.AmazonIAPDBHelper ah, PurchaseUpdatesResponse response) {
        // The offset text keys the rows of all three tables, so receiving the same page again
        // replaces its rows instead of adding duplicates.
        String offset = response.getOffset().toString();
        String[] offsetArg = new String[] { offset };
        SQLiteDatabase db = ah.getWritableDatabase();
        // The deletes and inserts of one page become visible together or not at all.
        db.beginTransaction();
        try {
            db.delete(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_RECEIPT_TABLE,
                    AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_RECEIPT_FIELD_OFFSET + "=?", offsetArg);
            db.delete(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE,
                    AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_OFFSET + "=?", offsetArg);
            db.delete(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_TABLE,
                    AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_FIELD_OFFSET + "=?", offsetArg);

            // The header row is written only for a page with content; an empty page ends with no
            // rows under its offset, since the deletes above removed them.
            if (!response.getReceipts().isEmpty() || !response.getRevokedSkus().isEmpty()) {
                ContentValues cv = new ContentValues();
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_FIELD_OFFSET, offset);
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_FIELD_STATUS,
                        response.getPurchaseUpdatesRequestStatus().toString().toLowerCase(Locale.US));
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_FIELD_REQUESTID, response.getRequestId());
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_FIELD_USERID, response.getUserId());
                db.insert(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_TABLE, null, cv);
            }

            for (Receipt receipt : response.getReceipts()) {
                String sku = toItemSku(receipt.getSku());
                // SKUs that toItemSku rejects are left out of the table and logged.
                if (sku == null) {
                    continue;
                }
                // A receipt without a period gets null in both date columns.
                SubscriptionPeriod period = receipt.getSubscriptionPeriod();
                ContentValues cv = new ContentValues();
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_RECEIPT_FIELD_OFFSET, offset);
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TYPE, receipt.getItemType().toString());
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TOKEN, receipt.getPurchaseToken());
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU, sku);
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_RECEIPT_FIELD_STARTDATE,
                        period == null ? null : dateToString(period.getStartDate()));
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_RECEIPT_FIELD_ENDDATE,
                        period == null ? null : dateToString(period.getEndDate()));
                db.insert(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_RECEIPT_TABLE, null, cv);
            }

            for (String revokedSku : response.getRevokedSkus()) {
                String sku = toItemSku(revokedSku);
                if (sku == null) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_OFFSET, offset);
                cv.put(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_SKU, sku);
                db.insert(AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE, null, cv);
            }
            // Without this mark, endTransaction rolls every change back; an exception before it
            // also rolls back and propagates to the worker runnable.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** @return the item SKU of a subscription's parent or item SKU, or null for a SKU of something else */
    private static String toItemSku(String sku) {
        try {
            // Any IllegalArgumentException from the conversion is read as a SKU to ignore, not as
            // an error.
            return AuxDB.AmazonIAPDBHelper.convertParentToItemSku(sku);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Ignoring SKU " + sku);
            return null;
        }
    }

    /** Dates are kept as milliseconds, so that the text columns sort in time order. */
    private static String dateToString(Date date) {
        return date == null ? null : String.valueOf(date.getTime());
    }
}
