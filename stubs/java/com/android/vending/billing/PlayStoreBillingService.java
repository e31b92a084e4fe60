/*
 * Stand-in for the Google Play Store's in-app billing service (the one the app binds with the intent
 * "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending), answering through the
 * IInAppBillingService AIDL interface. Nothing is bought here: billing is supported, the store knows only the products
 * a test adds (as the publisher sets them up in the Play console), every purchase of a known product is cancelled
 * by the user, and an unknown product is unavailable. Only a test's own calls make the store report a purchase:
 * addOwnedPurchase (bought earlier) and setBuyIntent (the purchase screen opens; the test gives its answer).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
	private static final String LOG_TAG = "PlayStoreBillingService";

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	/** Product JSON (as getSkuDetails answers it) by SKU. */
	private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases by SKU: item type, purchase data, signature. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	/** Purchase screens by SKU. */
	private final Map<String, PendingIntent> mBuyIntents = new LinkedHashMap<String, PendingIntent>();

	/** Test call: the store offers a product ("subs" or "inapp"). */
	public synchronized void addProduct(String sku, String itemType, String title, String price)
	{
		try
		{
			JSONObject product = new JSONObject();
			product.put("productId", sku);
			product.put("type", itemType);
			product.put("title", title);
			product.put("description", title);
			product.put("price", price);
			mProducts.put(sku, product);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/** Test call: the store's user owns a purchase (signed purchase data), reported by getPurchases. */
	public synchronized void addOwnedPurchase(String sku, String itemType, String purchaseData, String signature)
	{
		mOwned.put(sku, new String[] { itemType, purchaseData, signature });
	}

	/** Test call: buying the SKU opens the purchase screen of buyIntent, which the test answers as the user would. */
	public synchronized void setBuyIntent(String sku, PendingIntent buyIntent)
	{
		mBuyIntents.put(sku, buyIntent);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			JSONObject product = mProducts.get(sku);
			if (product != null && type.equals(product.optString("type")))
				details.add(product.toString());
		}
		Bundle ret = new Bundle();
		ret.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		ret.putStringArrayList("DETAILS_LIST", details);
		return ret;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Log.i(LOG_TAG, "getBuyIntent " + sku + " (" + type + ")");
		Bundle ret = new Bundle();
		if (mProducts.containsKey(sku) && mBuyIntents.containsKey(sku))
		{
			ret.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			ret.putParcelable("BUY_INTENT", mBuyIntents.get(sku));
		}
		else
		{
			// The real Play Store returns a buy intent and reports a cancel in the purchase
			// screen's result; here the cancel comes straight in RESPONSE_CODE.
			ret.putInt("RESPONSE_CODE", mProducts.containsKey(sku) ? BILLING_RESPONSE_RESULT_USER_CANCELED
					: BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
		}
		return ret;
	}

	/**
	 * The continuation token is ignored and none is returned. The real Play Store may split many
	 * purchases across calls with INAPP_CONTINUATION_TOKEN.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> owned : mOwned.entrySet())
		{
			if (owned.getValue()[0].equals(type))
			{
				skus.add(owned.getKey());
				data.add(owned.getValue()[1]);
				signatures.add(owned.getValue()[2]);
			}
		}
		Bundle ret = new Bundle();
		ret.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		ret.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		ret.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		ret.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return ret;
	}
}
