/*
 * Wraps the in-app billing service behind a background HandlerThread. Each public request method
 * posts a message to a Handler on that thread, and handleMessage dispatches it to a private worker
 * method. The worker calls the bound IInAppBillingService and posts the outcome back to the
 * listener on the main looper through one of the small Runnable classes. startService must succeed
 * first, because the connection callback stores the service, package name and public key that
 * later requests read. A purchase blocks the worker thread on a CountDownLatch until the activity
 * forwards its result through handlePurchaseResponse or stopService releases it. Verified
 * purchases are stored in a local purchases table through the AuxDB helper inside transactions.
 */
package com.galtero;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.GalneRen.GalneRen.R;
import com.android.vending.billing.IInAppBillingService;
import com.in_app_purchase.playmarket.Security;
import com.galtero.db.AuxDB;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAPHandler extends HandlerThread implements Handler.Callback
{
	/**
	 * Used to bind and unbind the service, to read the package name and resources, and to build
	 * the main-looper handler.
	 */
	private Context mContext;
	/**
	 * Main-looper handler; every listener callback is posted through it, so listeners run on the
	 * main thread and never on the worker thread.
	 */
	private Handler mUIHandler;
	/**
	 * The calling activity must pass this code, unchanged, to handlePurchaseResponse from its
	 * result callback, or the blocked purchase never resumes.
	 */
	public static final int GOOGLE_INAPP_PURCHASE_FLOW_REQUEST_CODE		= 1391019139;	
	
	/**
	 * Response codes read from the RESPONSE_CODE entry of service bundles and result intents;
	 * convertErrorCodeToString turns each into log text.
	 */
	public static final int	BILLING_RESPONSE_RESULT_OK					= 0;		/**< @brief success */
	public static final int	BILLING_RESPONSE_RESULT_USER_CANCELED		= 1;		/**< @brief User pressed back or canceled a dialog */
	public static final int	BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE	= 2;		/**< @brief Google in-app purchases service unavailable */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;		/**< @brief Billing API version is not supported for the type requested */
	public static final int	BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE	= 4;		/**< @brief Requested product is not available for purchase */
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR		= 5;		/**< @brief Developer error */
	public static final int BILLING_RESPONSE_RESULT_ERROR				= 6;		/**< @brief Fatal error during the API action */
	public static final int	BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED	= 7;		/**< @brief Failure to purchase since item is already owned */
	public static final int	BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED		= 8;		/**< @brief Failure to consume since item is not owned */	
	
	/**
	 * Keys for reading the service's reply bundles and the purchase result intent extras.
	 */
	private static final String RESPONSE_CODE 							= "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT						= "BUY_INTENT";
	private static final String RESPONSE_PURCHASE_DATA					= "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST			= "INAPP_DATA_SIGNATURE_LIST";
	private static final String RESPONSE_SIGNATURE						= "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_ITEM_LIST						= "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_PURCHASE_DATA_LIST				= "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_CONTINUATION_TOKEN				= "INAPP_CONTINUATION_TOKEN";	
	
	
	private static final String TAG = "GoogleIAPHandler";
	/**
	 * Set in onServiceConnected and cleared on disconnect; worker methods call it without a null
	 * check, so they depend on a live connection.
	 */
	IInAppBillingService mService;
	private String mPackageName;
	/**
	 * Activity result code, written by handlePurchaseResponse on the caller's thread and read by
	 * processPurchase after the latch opens.
	 */
	private int mIAPBuyingResponseCode;	
	/**
	 * Reset to null before each purchase flow, so a null value after the wait means no result was
	 * delivered.
	 */
	private Intent mIAPBuyingResponseData;
	/**
	 * Created with a count of one for each purchase; released either by handlePurchaseResponse or
	 * by stopService.
	 */
	private CountDownLatch mIAPBuyingResponseLatch;
	/**
	 * Becomes true only when both item types report API version 3 support, and is reset on
	 * disconnect and on stop.
	 */
	private boolean mIsIAPInitialized;
	/**
	 * Read from resources on connect and passed to Security.verifyPurchase for every purchase
	 * check.
	 */
	private String mBase64EncodedPublicKey;
	
	/**
	 * Mapped from the integer purchaseState in purchase JSON: 0, 1 and 2 in declaration order.
	 */
	public enum PurchaseState
	{
	    PURCHASED, 
	    CANCELLED, 
	    REFUNDED
	}	
	
	/**
	 * Non-static inner class whose fields are assigned directly by processSKUDetails; it has no
	 * setters, so instances come only from that method.
	 */
	public class SKUDetails
	{
		private String mItemType;
		private String mProductId;
		private String mPrice;
		private String mTitle;
		private String mDescription;
		
		public String
		getItemType()
		{
			return mItemType;
		}
		
		public String
		getProductId()
		{
			return mProductId;
		}
		
		public String
		getPrice()
		{
			return mPrice;
		}
		
		public String
		getTitle()
		{
			return mTitle;
		}
		
		public String
		getDescription()
		{
			return mDescription;
		}
	}
	
	public static class BuyingSubscriptionResult
	{
		private String mOrderId;
		private String mProductId;
		private PurchaseState mPurchaseState;
		private String mPurchaseToken;
		
		/**
		 * Throws JSONException when orderId, productId, purchaseState or purchaseToken is missing,
		 * and IllegalArgumentException for a state outside 0..2. For example, purchaseState 2
		 * gives REFUNDED and 5 throws.
		 */
		public BuyingSubscriptionResult(String responseJSONData) throws JSONException
		{
			JSONObject obj = new JSONObject(responseJSONData);
			mOrderId = obj.getString("orderId");
			mProductId = obj.getString("productId");
			final int pst = obj.getInt("purchaseState");
			switch (pst)
			{
			case 0: mPurchaseState = PurchaseState.PURCHASED; break;
			case 1: mPurchaseState = PurchaseState.CANCELLED; break;
			case 2: mPurchaseState = PurchaseState.REFUNDED;  break;
			default:
				// some unknown purchase state - throw up exception
				throw new IllegalArgumentException("Unknown subscription purchase state " + pst);			
			}
			mPurchaseToken = obj.getString("purchaseToken");
		}
		
		public String getOrderId() { return mOrderId; }
		public String getProductId() { return mProductId; }
		public PurchaseState getState() { return mPurchaseState; }
		public String getPurchaseToken() { return mPurchaseToken; }
	}
	// callback accepting purchasing result for items
	public interface IOGoogleIAPSubscriptionPurchaseListener
	{
		/**
		 * success is true only after a verified and stored purchase; purchaseResponseCode is -1
		 * when a local exception stopped the flow, and buyingSubResult can be null on failure.
		 */
		public void onGoogleIAPSubscriptionPurchased(boolean success, int purchaseResponseCode, GoogleIAPHandler.BuyingSubscriptionResult buyingSubResult); 
	}
	
	/**
	 * Bundle key for the product id list sent to getSkuDetails; processSKUDetails always puts
	 * exactly one id in it.
	 */
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	
	/**
	 * Item type strings passed to the service; processSKUDetails tries subscriptions before in-app
	 * items.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp"; 
	public static final String ITEM_TYPE_SUBS = "subs"; 
	
	/**
	 * Connection from the latest bind; stopServiceInner needs the same instance to unbind.
	 */
	private GoogleIAPServiceConnection mIAPConn;
	/**
	 * Worker-thread handler; set to null in stopServiceInner, after which every public request
	 * method silently does nothing.
	 */
	private Handler mHandler;
	
	/**
	 * Message ids dispatched in handleMessage; they only have to be distinct from each other.
	 */
	private static final int MSG_STARTSERVICE				= 0x0000C9F3;
	private static final int MSG_STOPSERVICE				= 0x00002A22;
	private static final int MSG_PURCHASE					= 0x00008005;
	private static final int MSG_GETSKUDETAILS				= 0x00009693;
	private static final int MSG_REQUESTPREVIOUSLYMADEPURCHASES = 0x000097B5;
	
	// callback accepting result from start service request to Google in-app purchases service
	public interface IOnGoogleIAPServiceInitializeListener
	{
		/**
		 * isInitialized is true only when the service supports both in-app items and
		 * subscriptions.
		 */
		public void onGoogleIAPServiceInitialized(boolean isInitialized);
	}
	
	// callback accepting result of get sku details request, i.e. cost, title, description in current locale
	public interface IOnGoogleIAPGetSKUDetailsListener
	{
		public void onGoogleIAPSKUDetailsReceived(SKUDetails result);
	}
	
	
	public interface IOnGoogleIAPPreviouslyPurchasesListener
	{
		/**
		 * isOk is true when at least one of the two item type queries succeeded and the local
		 * table was rebuilt.
		 */
		public void onGoogleIAPPreviousPurchasesObtained(final boolean isOk);
	}
	
	/**
	 * Carries the start result to the main thread; a null callback is skipped there.
	 */
	private class InitServiceResultRunnable implements Runnable
	{
		private IOnGoogleIAPServiceInitializeListener mCallback;
		private boolean mResult;
		
		public InitServiceResultRunnable(final IOnGoogleIAPServiceInitializeListener callback, final boolean result)
		{
			mCallback = callback;
			mResult = result;
		}
		
		public void run()
		{
			if (mCallback != null)
			{
				mCallback.onGoogleIAPServiceInitialized(mResult);
			}
		}
	} 
	
	private class SubscriptionPurchaseResultRunnable implements Runnable
	{
		private GoogleIAPHandler.BuyingSubscriptionResult mData;
		private IOGoogleIAPSubscriptionPurchaseListener mListener;
		private boolean mResult;
		private int mResponseCode;
		
		public SubscriptionPurchaseResultRunnable(final boolean result, final int purchaseResponseCode, final GoogleIAPHandler.BuyingSubscriptionResult data, final IOGoogleIAPSubscriptionPurchaseListener listener)
		{
			mListener = listener;
			mResult = result;
			mResponseCode = purchaseResponseCode;
			mData = data;
		}
		
		public void run()
		{
			if (mListener != null)
			{
				mListener.onGoogleIAPSubscriptionPurchased(mResult, mResponseCode, mData);
			}
		}
	} 
	
	/**
	 * Message payload for MSG_GETSKUDETAILS, bundling the requested id with its listener.
	 */
	private class GetSKUData
	{
		String mSKUId;
		IOnGoogleIAPGetSKUDetailsListener mCallback;
		
		public GetSKUData(final String SKUId, final IOnGoogleIAPGetSKUDetailsListener callback)
		{
			mSKUId = SKUId;
			mCallback = callback;
		}
	}
	
	private class GetSKUDetailsResultRunnable implements Runnable
	{
		private SKUDetails mResult;
		private IOnGoogleIAPGetSKUDetailsListener mCallback;
		
		public GetSKUDetailsResultRunnable(final SKUDetails result, final IOnGoogleIAPGetSKUDetailsListener callback)
		{
			mResult = result;
			mCallback = callback;
		}		
		
		public void run()
		{
			if (mCallback != null)
			{
				mCallback.onGoogleIAPSKUDetailsReceived(mResult);
			}
		}
	} 	
	
	/**
	 * One page entry from getPurchases, kept together so the data and signature can be verified as
	 * a pair.
	 */
	private class PreviousPurchaseStruct
	{
		public String mSKUId;
		public String mData;
		public String mSignature;
		
		public PreviousPurchaseStruct(final String skuId, final String purchaseData, final String purchaseSignature)
		{
			mSKUId = skuId;
			mData = purchaseData;
			mSignature = purchaseSignature;
		}
	}
	
	private class PreviousPurchaseStructContainer
	{
		/**
		 * Stays null until the first valid purchase is added, so readers must check for null
		 * before iterating.
		 */
		public ArrayList<PreviousPurchaseStruct> mPreviousPurchases;
		
	}	
	
	/**
	 * Message payload for MSG_PURCHASE; the activity is needed to launch the buy flow from the
	 * worker thread.
	 */
	private class SubscriptionPurchaseData
	{
		public IOGoogleIAPSubscriptionPurchaseListener mCallback;
		public Activity mCallerActivity;
		public String mSKUID;
		public String mItemType;
		

		public SubscriptionPurchaseData(final Activity caller, final String skuId, final String itemType, final IOGoogleIAPSubscriptionPurchaseListener callback)
		{
			mSKUID = skuId;
			mItemType = itemType;
			mCallback = callback;
			mCallerActivity = caller;
		}

		@Override
		public String
		toString()
		{
			// Used only in the processPurchase log line; tolerates a null activity.
			return "Caller activity " + (mCallerActivity != null ? mCallerActivity.getClass().getSimpleName() : "null") + ", SKU Id " + mSKUID + ", item type " + mItemType; 
		}
	}
	
	private class PreviouslyPurchasesResultRunnable implements Runnable
	{
		private IOnGoogleIAPPreviouslyPurchasesListener mCallback;
		private boolean mResult;
		
		public PreviouslyPurchasesResultRunnable(final IOnGoogleIAPPreviouslyPurchasesListener callback, final boolean result)
		{
			mCallback = callback;
			mResult = result;
		}
		
		public void run()
		{
			if (mCallback != null)
			{
				mCallback.onGoogleIAPPreviousPurchasesObtained(mResult);
			}
		}
	} 		
	
	/**
	 * The delegated constructor starts the thread and creates mHandler before mContext is set;
	 * this holds only because messages can be sent only after construction returns.
	 */
	public GoogleIAPHandler(final Context context)
	{
		this("GoogleIAPHandler");
		mContext = context;
		mUIHandler = new Handler(mContext.getMainLooper());
		
	}
	

	private class GoogleIAPServiceConnection implements ServiceConnection
	{
		private IOnGoogleIAPServiceInitializeListener mInitCallback;
		
		public GoogleIAPServiceConnection(IOnGoogleIAPServiceInitializeListener initCallback)
		{
			mInitCallback = initCallback;
		}
		
		/**
		 * Runs on the main thread. It checks API version 3 support for in-app items and then for
		 * subscriptions. If in-app returns 0 but subscriptions returns nonzero, neither branch
		 * runs, so no callback is posted and the handler stays uninitialized.
		 */
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mPackageName = mContext.getPackageName();
			mBase64EncodedPublicKey = mContext.getResources().getString(R.string.GoogleInAppBase64ncodedPublicKey);
			try
			{
				int response;
				// Stored before the support checks, so it stays set even when a check reports no
				// support.
				mService = IInAppBillingService.Stub.asInterface(service);
				response = mService.isBillingSupported(3, mPackageName, "inapp");
				if (response != 0)
				{
					returnStartServiceResult(mInitCallback, false);
				}	
				else if (mService.isBillingSupported(3, mPackageName, "subs") == 0)
				{
					mIsIAPInitialized = true;
					returnStartServiceResult(mInitCallback, true);
				}
			}
			catch (RemoteException e)
			{
				// A null listener would just be skipped by the Runnable; the check here only
				// avoids posting it.
				if (mInitCallback != null)
				{
					returnStartServiceResult(mInitCallback, false);
				}
				e.printStackTrace();
			}
		}
	
		/**
		 * Clears the shared state so a later startService binds again instead of reporting false.
		 */
		public void onServiceDisconnected(ComponentName name)
		{
			mIsIAPInitialized = false;
			mService = null;
			mPackageName = null;
		}
	}	
	
	/**
	 * start() must come before getLooper(), since the looper exists only once the thread runs;
	 * messages for this thread go through mHandler.
	 */
	public GoogleIAPHandler(final String handlerName)
	{
		super(handlerName);
		start();
		Looper l = getLooper();
		mHandler = new Handler(l, this);
		mIsIAPInitialized = false;
	}
	
	/**
	 * The return value tells the Handler whether the message was consumed; SKU and purchase
	 * messages return false, which lets the Handler's own handleMessage run as well.
	 */
	public boolean handleMessage(Message msg)
	{
		boolean ret = false;
		
		switch (msg.what)
		{
		case MSG_STARTSERVICE:
			{
				IOnGoogleIAPServiceInitializeListener initCallback = (IOnGoogleIAPServiceInitializeListener)msg.obj;
				startServiceInner(initCallback);
				ret = true;
			}
			break;
			
		case MSG_STOPSERVICE:
			stopServiceInner();
			ret = true;
			break;
			
		case MSG_GETSKUDETAILS:
			{
				GetSKUData data = (GetSKUData)msg.obj;
				processSKUDetails(data.mSKUId, data.mCallback);
			}
			break;
			
		case MSG_REQUESTPREVIOUSLYMADEPURCHASES:
			IOnGoogleIAPPreviouslyPurchasesListener prevPurchasesCallback = (IOnGoogleIAPPreviouslyPurchasesListener)msg.obj;
			requestPrevioslyMadePurchases(prevPurchasesCallback);
			ret = true;
			break;
			
		case MSG_PURCHASE:
			{
				SubscriptionPurchaseData data = (SubscriptionPurchaseData)msg.obj;
				processPurchase(data);
			}
			break;
		}
		
		return ret;
	}
	
	public void startService(final IOnGoogleIAPServiceInitializeListener initCallback)
	{
		// Queued at the back, so the bind happens after any requests already pending on the worker
		// thread.
		if (mHandler != null)
			mHandler.sendMessage(Message.obtain(mHandler, MSG_STARTSERVICE, 0, 0, initCallback));
	}
	
	/**
	 * If already initialized, it reports false instead of binding a second time. Otherwise the
	 * listener is held by a new connection and answered from onServiceConnected.
	 */
	private void startServiceInner(final IOnGoogleIAPServiceInitializeListener initCallback)
	{
		if (mIsIAPInitialized)
		{
			returnStartServiceResult(initCallback, false);
		}
		else
		{
			mIAPConn = new GoogleIAPServiceConnection(initCallback);
			// The explicit package on the intent is needed because bindService rejects implicit
			// service intents.
			mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mIAPConn, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void returnStartServiceResult(final IOnGoogleIAPServiceInitializeListener initCallback, final boolean result)
	{
		mUIHandler.post(new InitServiceResultRunnable(initCallback, result));
	}
	
	/**
	 * Counts the latch down from the caller's thread first; a processPurchase blocked in await
	 * could never take the stop message otherwise. The stop is put at the front of the queue so it
	 * runs before other waiting requests.
	 */
	public void stopService()
	{
		if (mIAPBuyingResponseLatch != null) // awake pending get buying response latch
		{
			mIAPBuyingResponseLatch.countDown();
		}
		if (mHandler != null)
			mHandler.sendMessageAtFrontOfQueue(Message.obtain(mHandler, MSG_STOPSERVICE));
	}
	
	/**
	 * Drops pending start, purchase-history and purchase messages, unbinds, and quits the looper.
	 * mHandler is nulled so later public calls become no-ops.
	 */
	private void stopServiceInner()
	{
		mHandler.removeMessages(MSG_STARTSERVICE);
		mHandler.removeMessages(MSG_REQUESTPREVIOUSLYMADEPURCHASES);
		mHandler.removeMessages(MSG_PURCHASE);
		mContext.unbindService(mIAPConn);
		mIsIAPInitialized = false;
		mHandler = null;
		
		this.quit();
	}
	
	/**
	 * Pages through getPurchases for one item type, following the continuation token until it is
	 * null or blank. It returns false on a remote exception, a non-OK code or a missing list key,
	 * and true otherwise, even when every page was empty. Valid rows are appended to
	 * dataContainer.
	 */
	private boolean
	requestPurshasesForType(PreviousPurchaseStructContainer dataContainer, String itemType)
	{
		String skuId;
		String purchaseData;
		String purchaseSignature;
		String continuationToken = null;
		
		Log.d(TAG, "Requesting previous purchases for " + (itemType.equals(ITEM_TYPE_SUBS) ? "subscriptions" : (itemType.equals(ITEM_TYPE_INAPP) ? "in-apps" : "unknown type '" + itemType + "'" )));
		do
		{
			Log.d(TAG, "Retrieving purchases with continuation token '" + continuationToken + "'");
			Bundle purchases;
			try
			{
				purchases = mService.getPurchases(3, mPackageName, itemType, continuationToken);
			}
			catch (RemoteException e)
			{
				// Exception on obtain purchases - out
				Log.e(TAG, "Exception on obtaining previous purchase bundle", e);
				return false;
			}	
			
			
			int responseCode = getResponseCodeFromBundle(purchases);
			// All three parallel lists must be present; any one missing ends the whole type with
			// false, discarding nothing already added from earlier pages.
			if (responseCode != BILLING_RESPONSE_RESULT_OK || !purchases.containsKey(RESPONSE_ITEM_LIST) || !purchases.containsKey(RESPONSE_PURCHASE_DATA_LIST) || !purchases.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
			{
				if (responseCode != 0)
					Log.e(TAG, "Error during purchase retrieve: " + convertErrorCodeToString(responseCode));
				if (!purchases.containsKey(RESPONSE_ITEM_LIST))
					Log.e(TAG, "");
				if (!purchases.containsKey(RESPONSE_PURCHASE_DATA_LIST))
					Log.e(TAG, "");
				if (!purchases.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
					Log.e(TAG, "");
				return false;
			} 
			
			
			ArrayList<String> tmpSkuList = purchases.getStringArrayList(RESPONSE_ITEM_LIST);
			ArrayList<String> tmpDataList = purchases.getStringArrayList(RESPONSE_PURCHASE_DATA_LIST);
			ArrayList<String> tmpSignatureList = purchases.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
   				    
   			// Read before the emptiness check, so an empty page still lets paging continue to the
   			// next token.
   			continuationToken = purchases.getString(RESPONSE_CONTINUATION_TOKEN);
   			
   			// check received data
   			if ((tmpSkuList == null || tmpSkuList.size() <= 0) || (tmpDataList == null || tmpDataList.size() <= 0) || (tmpSignatureList == null || tmpSignatureList.size() <= 0)) 
   			{
   				if (tmpSkuList == null || tmpSkuList.size() == 0)
   					Log.w(TAG, "SKU Id list is empty");
   				if (tmpDataList == null || tmpDataList.size() == 0)
   					Log.w(TAG, "Purchase data list is empty");
   				if (tmpSignatureList == null || tmpSignatureList.size() == 0)
   					Log.w(TAG, "Signature list is empty");
   			} 			
   			else
   			{   
   				// Size is the largest of the three lists; entries are taken by the same index from
   				// each list.
   				int listSize = Math.max(tmpSkuList.size(), Math.max(tmpDataList.size(), tmpSignatureList.size()));
   				for (int i=0; i<listSize; i++)
   				{
   					skuId = tmpSkuList.get(i);
   					purchaseData = tmpDataList.get(i);
   					purchaseSignature = tmpSignatureList.get(i);
   					// A null or blank field stops this page at that entry through the break;
   					// earlier valid entries stay, and the next page is still fetched.
   					if (skuId != null && !skuId.trim().equals("") && purchaseData != null && !purchaseData.trim().equals("") && purchaseSignature != null && !purchaseSignature.trim().equals(""))
   					{
   						Log.d(TAG, "Adding purchase for SKU Id '" + skuId + "'");
   						PreviousPurchaseStruct prevPurchase = new PreviousPurchaseStruct(skuId, purchaseData, purchaseSignature);
   						if (dataContainer.mPreviousPurchases == null)
   							dataContainer.mPreviousPurchases = new ArrayList<PreviousPurchaseStruct>();
   						dataContainer.mPreviousPurchases.add(prevPurchase);
   					}
   					else
   					{
   						Log.w(TAG, "Invalid previous purchase item: SKU Id '" + skuId + "', purchase data '" + purchaseData + "', purchase signature '" + purchaseSignature + "'");
   						break;
   					}
   				}
   			}
   			
   			Log.d(TAG, "Next continuation token '" + continuationToken + "'");
   		} while ((continuationToken != null) && !continuationToken.trim().equals(""));	
		
		return true;
	}
	
	/**
	 * Collects both item types into one container and reports failure only when both queries fail.
	 * Otherwise it clears the purchases table and rebuilds it from verified entries in one
	 * transaction, then reports success. Rows of a type whose query failed are not restored after
	 * the clear.
	 */
	private void requestPrevioslyMadePurchases(final IOnGoogleIAPPreviouslyPurchasesListener callback)
	{
		PreviousPurchaseStructContainer prevPurchaseCont = new PreviousPurchaseStructContainer();
		boolean errorOnInApp =  !requestPurshasesForType(prevPurchaseCont, ITEM_TYPE_INAPP);
		boolean errorOnSubs =  !requestPurshasesForType(prevPurchaseCont, ITEM_TYPE_SUBS);
		SparseIntArray verificationFailedIndexes = null;
   		// Fetched before the error check, so the application database helper must be available
   		// even when both queries fail.
   		AuxDB.GoogleIAPDBHelper iapHelper = GalteRoApplication.getInstance().getDatabaseHelper().getGoogleIAPHelper();
		
		if (errorOnInApp && errorOnSubs)
		{
			returnPrevPurchasesResult(callback, false);
		}
		else
		{
			SQLiteDatabase iapWritableDB = null;
			iapWritableDB = iapHelper.getWritableDatabase();
			iapWritableDB.beginTransaction();
			iapHelper.clearPurchasesTable(iapWritableDB);
			
			if (prevPurchaseCont.mPreviousPurchases != null && prevPurchaseCont.mPreviousPurchases.size() > 0)
   			{
   				Log.d(TAG, "Adding " + prevPurchaseCont.mPreviousPurchases.size() + " previous purchase positions to database");
   				PreviousPurchaseStruct nextPurchase;
   				for (int i=0; i<prevPurchaseCont.mPreviousPurchases.size(); i++)
   				{
   					nextPurchase = prevPurchaseCont.mPreviousPurchases.get(i);
   					// Each entry is checked against the public key; only verified entries are
   					// written, and each one replaces any existing row for its SKU id.
   					if (!Security.verifyPurchase(mBase64EncodedPublicKey, nextPurchase.mData, nextPurchase.mSignature))
   					{
   						if (verificationFailedIndexes == null)
   							verificationFailedIndexes = new SparseIntArray();
   						// Keys are assigned in order 0, 1, 2, so get(i) in the second loop returns
   						// the stored purchase index. Example: with five entries where 1 and 3
   						// fail, the array holds 0→1 and 1→3.
   						verificationFailedIndexes.append(verificationFailedIndexes.size(), i);
   						Log.w(TAG, "Previous purchase verification failed for SKU Id '" + nextPurchase.mSKUId + "'\n" +
   								   "Purchase data '" + nextPurchase.mData + "'\n" +
   								   "Purchase signature '" + nextPurchase.mSignature + "'");
   					}
   					else
   					{	
   						iapHelper.replaceSkuInPurchasesTable(iapWritableDB, nextPurchase.mSKUId, nextPurchase.mData, nextPurchase.mSignature);
   					}
   				}
   				// Runs after all writes, so a failed entry also removes a row written earlier in
   				// the loop by a verified entry with the same SKU id.
   				if (verificationFailedIndexes != null)
   				{
   					int index;
   					for (int i=0; i<verificationFailedIndexes.size(); i++)
   					{
   						index = verificationFailedIndexes.get(i);
   						iapHelper.deleteSkuInPurchasesTable(iapWritableDB, prevPurchaseCont.mPreviousPurchases.get(index).mSKUId);
   					}
   				}
   			}
   			else
   			{
   				Log.d(TAG, "Previous purchase list is empty");
   			}
   			
   			// Committing only here makes the clear and all inserts and deletes take effect
   			// together.
   			iapWritableDB.setTransactionSuccessful();
   			iapWritableDB.endTransaction();
			returnPrevPurchasesResult(callback, true);
		}
	}
	
	/**
	 * A missing code counts as OK. A Long is narrowed to int, and any other type throws a
	 * RuntimeException that is not caught by the callers in this class.
	 */
	private int getResponseCodeFromBundle(Bundle bundle) 
	{
		int code;
		
		Object codeObject = bundle.get(RESPONSE_CODE);
        if (codeObject == null) 
        {
        	code = BILLING_RESPONSE_RESULT_OK;
        }
        else if (codeObject instanceof Integer) 
        {
        	code = (Integer) codeObject;
        } 
        else if (codeObject instanceof Long) 
        {
        	code = (int) ((Long) codeObject).longValue();
        }
        else 
        {
        	throw new RuntimeException("Unexpected type for bundle response code: " + codeObject.getClass().getName());
        }
		
		return code;
	}	
	
	/**
	 * Same rules as the bundle variant, but it needs the intent to carry extras, since getExtras()
	 * is dereferenced directly.
	 */
	int getResponseCodeFromIntent(Intent intent)
	{
		int code;
		Object codeObject = intent.getExtras().get(RESPONSE_CODE);
	    if (codeObject == null) 
	    {
	    	code = BILLING_RESPONSE_RESULT_OK;
	    }
	    else if (codeObject instanceof Integer) 
	    {
	    	code = (Integer) codeObject;
	    } 
	    else if (codeObject instanceof Long) 
	    {
	    	code = (int) ((Long) codeObject).longValue();
	    }
	    else 
	    {
	    	throw new RuntimeException("Unexpected type for intent response code: " + codeObject.getClass().getName());
	    }
		return code;
	}
	
	private void returnPrevPurchasesResult(final IOnGoogleIAPPreviouslyPurchasesListener callback, final boolean result)
	{
		mUIHandler.post(new PreviouslyPurchasesResultRunnable(callback, result));
	}
	
	/**
	 * The query runs on the worker thread; the result arrives through the listener on the main
	 * thread.
	 */
	public void getPreviouslyMadePurchases(final IOnGoogleIAPPreviouslyPurchasesListener callback)
	{
		if (mHandler != null)
			mHandler.sendMessage(Message.obtain(mHandler, MSG_REQUESTPREVIOUSLYMADEPURCHASES, 0, 0, callback));
	}
	
	/**
	 * Gets a buy intent with an empty developer payload and launches it from the caller's
	 * activity. It then blocks the worker thread until the result arrives, so later queued
	 * messages wait too. Finally it parses and verifies the result and stores a verified purchase.
	 */
	private void processPurchase(SubscriptionPurchaseData data)
	{
		Log.d(TAG, "processPurchase('" + data.toString() + "')");
		Bundle bundle = null;
		try
		{
			bundle = mService.getBuyIntent(3, mContext.getPackageName(), data.mSKUID, data.mItemType, ""); 
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "processPurchase(...): Exception on obtain buying intent", e);
			mUIHandler.post(new SubscriptionPurchaseResultRunnable(false, -1, null, data.mCallback));
			return;
		}
		
		// The bundle from getBuyIntent is assumed non-null here.
		int responseCode = getResponseCodeFromBundle(bundle);
		if (responseCode != BILLING_RESPONSE_RESULT_OK)
		{
			Log.e(TAG, "processPurchase(...): Response code in buying intent not OK - " + convertErrorCodeToString(responseCode));
			mUIHandler.post(new SubscriptionPurchaseResultRunnable(false, responseCode, null, data.mCallback));
			return;
		}
		
		// The latch and the result holder are reset before launching, so a result from an earlier
		// flow cannot be read as this one.
		mIAPBuyingResponseLatch = new CountDownLatch(1);
		mIAPBuyingResponseData = null;
		PendingIntent pi = bundle.getParcelable(RESPONSE_BUY_INTENT);
		try
		{
			// The literal equals GOOGLE_INAPP_PURCHASE_FLOW_REQUEST_CODE; the three zeros are the
			// flag mask, flag values and extra flags.
			data.mCallerActivity.startIntentSenderForResult(pi.getIntentSender(), 1391019139, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
		}
		catch (IntentSender.SendIntentException e)
		{
			Log.e(TAG, "processPurchase(...): SendIntentException when trying to sent buying intent", e);
			mUIHandler.post(new SubscriptionPurchaseResultRunnable(false, -1, null, data.mCallback));
			return;
		}
		
		try
		{
			// No timeout: only handlePurchaseResponse or stopService can release this wait.
			mIAPBuyingResponseLatch.await();
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, "processPurchase(...): InterruptedException while wait for Google Play Store response", e);
			mUIHandler.post(new SubscriptionPurchaseResultRunnable(false, -1, null, data.mCallback));
			return;
		}
		
		// Null after stopService released the latch or when the activity passed no data; the
		// method returns without notifying the listener.
		if (mIAPBuyingResponseData == null)
		{
			Log.e(TAG, "processPurchase(...): Google Play Store response is null!");
			return;
		}
		
		int resultCode = getResponseCodeFromIntent(mIAPBuyingResponseData);
		String purchaseDataStr = mIAPBuyingResponseData.getStringExtra(GoogleIAPHandler.RESPONSE_PURCHASE_DATA);
		String purchaseSignatureStr = mIAPBuyingResponseData.getStringExtra(GoogleIAPHandler.RESPONSE_SIGNATURE);
		
		Log.d(TAG, "processPurchase(...): Response from Google Play Store received. Response code '" + convertErrorCodeToString(resultCode) + "'\n" +
				   "Purchase data string '" + purchaseDataStr + "'\n" +
				   "Signature string '" + purchaseSignatureStr + "'");
		
		BuyingSubscriptionResult buyResult = null;
		
		// Parses only an OK result with non-empty data. A JSON error turns the code into
		// BILLING_RESPONSE_RESULT_ERROR, so the next check reports failure with a null buyResult.
		if (resultCode == BILLING_RESPONSE_RESULT_OK && purchaseDataStr != null && !purchaseDataStr.isEmpty())
		{
			try
			{
				buyResult = new BuyingSubscriptionResult(purchaseDataStr);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "processPurchase(...): Malformed purchase response data", e);
				resultCode = BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		
		// Success needs an activity RESULT_OK, a billing OK code, both strings present and a
		// passing signature check; any failure posts false with the billing code.
		if (mIAPBuyingResponseCode != Activity.RESULT_OK || resultCode != BILLING_RESPONSE_RESULT_OK || purchaseDataStr == null || purchaseSignatureStr == null ||
				!Security.verifyPurchase(mBase64EncodedPublicKey, purchaseDataStr, purchaseSignatureStr)) 
		{
			Log.e(TAG, "processPurchase(...): Error while purchasing item");
			mUIHandler.post(new SubscriptionPurchaseResultRunnable(false, resultCode, buyResult, data.mCallback));
		} 
		else
		{
			SQLiteDatabase googleIAPDb = null;
			AuxDB.GoogleIAPDBHelper googleIAPDBHelper = GalteRoApplication.getInstance().getDatabaseHelper().getGoogleIAPHelper();
			googleIAPDb = googleIAPDBHelper.getWritableDatabase();
			googleIAPDb.beginTransaction();
			// Stored under the requested SKU id, not the productId from the response, replacing
			// any existing row for it.
			googleIAPDBHelper.replaceSkuInPurchasesTable(googleIAPDb, data.mSKUID, purchaseDataStr, purchaseSignatureStr);
			googleIAPDb.setTransactionSuccessful();
			googleIAPDb.endTransaction();
			
			mUIHandler.post(new SubscriptionPurchaseResultRunnable(true, resultCode, buyResult, data.mCallback));
		}
	}
	
	public void purchase(Activity activity, String SKUId, String itemType, IOGoogleIAPSubscriptionPurchaseListener callback)
	{
		if (mHandler != null)
			mHandler.sendMessage(Message.obtain(mHandler, MSG_PURCHASE, 0, 0, new SubscriptionPurchaseData(activity, SKUId, itemType, callback)));
	}
	
	/**
	 * Meant to be called from the activity's result callback. It returns true when the request
	 * code is the purchase flow's, so the caller knows it was consumed. It stores both fields
	 * before countDown, and the latch then makes them visible to the waiting worker thread.
	 */
	public boolean handlePurchaseResponse(int requestCode, int responseCode, Intent responseData)
	{
		boolean ret = requestCode == GoogleIAPHandler.GOOGLE_INAPP_PURCHASE_FLOW_REQUEST_CODE;
		
		if (ret)
		{
			mIAPBuyingResponseCode = responseCode;
			mIAPBuyingResponseData = responseData;
			// Requires a latch created by processPurchase; the matching code is expected only
			// while a flow is running.
			mIAPBuyingResponseLatch.countDown();
		}
		
		return ret;
	}
	
	/**
	 * True only for a non-null bundle whose RESPONSE_CODE, if present, is an Integer, a Long or
	 * null, and whose DETAILS_LIST is a non-empty ArrayList. For example, a bundle with
	 * RESPONSE_CODE as a String fails, and so does one lacking DETAILS_LIST, because the
	 * assignment inside the condition sets ret to false.
	 */
	private boolean validSKUDetailsBundle(final Bundle bundle)
	{
		boolean ret = true;
		
		Log.d(TAG, "validSKUDetailsBundle(...)");
		if (ret = ret && bundle != null)
		{
			if (bundle.containsKey(RESPONSE_CODE)) // response code is optional, but must be of a known type
			{
				Object rco = bundle.get(RESPONSE_CODE); // get corresponding  code, it can be Integer object, Long object or null
				
				ret = ret && ((rco != null && (rco instanceof Integer || rco instanceof Long)) || rco == null);
			}
			if (ret)
			{
				// The assignment in the condition records the presence check in ret, so a missing
				// list yields false even though only a warning is logged.
				if (ret = ret && bundle.containsKey("DETAILS_LIST")) // list of item descriptions in JSON
				{
					Object rco = bundle.get("DETAILS_LIST");
					if (rco instanceof ArrayList<?>)
					{
						ArrayList<?> list = (ArrayList<?>)rco;
						ret = ret && list != null && list.size() > 0;
						if (!ret)
							Log.w(TAG, "validSKUDetailsBundle(...): 'DETAILS_LIST' is null or empty");
					}
					else
					{
						Log.w(TAG, "validSKUDetailsBundle(...): 'DETAILS_LIST' not an ArrayList");
						ret = false;
					}
				}
				else
				{
					Log.w(TAG, "validSKUDetailsBundle(...): no 'DETAILS_LIST' field");
				}
			}
			else
			{
				Log.w(TAG, "validSKUDetailsBundle(...): unknown type of RESPONSE_CODE field");
			}
		}
		else
		{
			Log.w(TAG, "validSKUDetailsBundle(...): null argument");
		}
		return ret;
	}
	
	/**
	 * Looks the id up as a subscription first and as an in-app item only when that reply fails
	 * validation; the type that matched is reported in the result. Every failure path posts a null
	 * result to the listener.
	 */
	private void processSKUDetails(final String SKUId, final IOnGoogleIAPGetSKUDetailsListener callback)
	{
		Bundle bundle = null;
		String resultItemType = null;
		String sku;
		ArrayList<String> skuList = new ArrayList<String>(1);
		skuList.add(SKUId);
		
		Bundle bundleQuery = new Bundle();
		bundleQuery.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		
		try 
		{
			// first look for item in subscriptions
			Log.i(TAG, "Calling InAppBillingService.getSkuDetails(3,'" + mContext.getPackageName() + "','" + GoogleIAPHandler.ITEM_TYPE_SUBS + "','" + bundleQuery.toString() + "')");
			// A RemoteException leaves bundle null, which fails validation and falls through to
			// the in-app lookup.
			bundle = mService.getSkuDetails(3, mContext.getPackageName(), GoogleIAPHandler.ITEM_TYPE_SUBS, bundleQuery);
		} 
		catch (RemoteException e)
		{
			Log.e(TAG, "RemoteException when calling InAppBillingService.getSkuDetails(...)", e);
		}
		
		if (validSKUDetailsBundle(bundle))
		{
			resultItemType = ITEM_TYPE_SUBS;
		}
		else
		{
			try 
			{
				Log.i(TAG, "Calling InAppBillingService.getSkuDetails(3,'" + mContext.getPackageName() + "','" + GoogleIAPHandler.ITEM_TYPE_INAPP + "','" + bundleQuery.toString() + "')");
				bundle = mService.getSkuDetails(3, mContext.getPackageName(), GoogleIAPHandler.ITEM_TYPE_INAPP, bundleQuery);
			} 
			catch (RemoteException e)
			{
				Log.e(TAG, "RemoteException when calling InAppBillingService.getSkuDetails(...)", e);
				mUIHandler.post(new GetSKUDetailsResultRunnable(null, callback));
				return;
			}
		
			if (!validSKUDetailsBundle(bundle))
			{
				mUIHandler.post(new GetSKUDetailsResultRunnable(null, callback));
				return;
			}
			else
			{
				resultItemType = ITEM_TYPE_INAPP;
			}
		}
		
		if (bundle == null)
		{
			// item has not been found
			Log.e(TAG, "processSKUDetails(): can't find SKU Id '" + SKUId + "' in both subsriptions and in-app items");
			mUIHandler.post(new GetSKUDetailsResultRunnable(null, callback));
			return;
		}
		
		Log.d(TAG, "Item with SKU id '" + SKUId + "' found, type '" + resultItemType + "'");
		
		// Validation has already limited the code to an Integer, a Long or absent, so this call
		// cannot throw here.
		int responseCode = getResponseCodeFromBundle(bundle);
		ArrayList<String> responseList = bundle.getStringArrayList("DETAILS_LIST");
		if (responseCode == BILLING_RESPONSE_RESULT_OK)
		{
			// Only the first description is read, since the query asked for a single id.
			sku = responseList.get(0);
			if (TextUtils.isEmpty(sku))
			{
				Log.e(TAG, "InAppBillingService.getSkuDetails(...): empty item JSON description string");
				mUIHandler.post(new GetSKUDetailsResultRunnable(null, callback));
				return;
			}
			
			Log.i(TAG, "InAppBillingService.getSkuDetails(...): item description JSON string '" + sku + "'");
			JSONObject jo = null;
			try
			{
				// JSON errors are logged at info level and reported as a null result.
				jo = new JSONObject(sku);
			}
			catch (JSONException e)
			{
				Log.i(TAG, "InAppBillingService.getSkuDetails(...): exception when creating JSON object from item description", e);
				mUIHandler.post(new GetSKUDetailsResultRunnable(null, callback));
				return;
			}
			
			// Fields are filled straight from the JSON; a missing one of the four keys discards
			// the whole result.
			SKUDetails result = new SKUDetails();
			result.mItemType = resultItemType;
			try
			{
				result.mDescription = jo.getString("description");
				result.mPrice = jo.getString("price");
				result.mProductId = jo.getString("productId");
				result.mTitle = jo.getString("title");
			}
			catch (JSONException e)
			{
				Log.i(TAG, "InAppBillingService.getSkuDetails(...): exception when forming result from JSON object", e);
				mUIHandler.post(new GetSKUDetailsResultRunnable(null, callback));
				return;
			}
			
			mUIHandler.post(new GetSKUDetailsResultRunnable(result, callback));
		}
		else
		{
			Log.e(TAG, "InAppBillingService.getSkuDetails(...) error reason: " + convertErrorCodeToString(responseCode));
			mUIHandler.post(new GetSKUDetailsResultRunnable(null, callback));
		}
	}
	
	/**
	 * Runs the lookup on the worker thread; mService must already be connected when the message is
	 * processed.
	 */
	public void getSkuDetails(final String SKUId, final IOnGoogleIAPGetSKUDetailsListener callback)
	{
		if (mHandler != null)
			mHandler.sendMessage(Message.obtain(mHandler, MSG_GETSKUDETAILS, 0, 0, new GetSKUData(SKUId, callback)));
	}
	
	/**
	 * Used only for log text; codes outside 0..8 fall to the default, which includes the number
	 * itself.
	 */
	private String convertErrorCodeToString(final int errorCode)
	{
		String errorString;
		
		switch (errorCode)
		{
		case BILLING_RESPONSE_RESULT_OK:
			errorString = "Ok";
			break;
			
		case BILLING_RESPONSE_RESULT_USER_CANCELED:
			errorString = "Transaction cancelled by user";
			break;
			
		case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
			errorString = "Google in-app purchases service unavailable";
			break;
			
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			errorString = "Billing API version is not supported for the type requested";
			break;
			
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			errorString = "Requested product is not available for purchase";
			break;
		
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
			errorString = "Developer error";
			break;
			
		case BILLING_RESPONSE_RESULT_ERROR:
			errorString = "Fatal error during the API action";
			break;
			
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			errorString = "Item already owned";
			break;
			
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
			errorString = "Item cannot be consumed since is not owned";
			break;
			
		default:
			errorString = "Unknown Google in-app purchases service error code " + errorCode;
			break;
		}
		
		return errorString;
	}
}
