/*
 * Stand-in for the Google Play In-app Billing v3 AIDL interface com.android.vending.billing.IInAppBillingService:
 * only the members the app calls, written by hand in the shape aidl generates (no Parcel marshalling).
 * Stub.asInterface returns the service a local binder carries (a test may bind its own Stub); for any other binder,
 * or none, it returns a store where nothing is purchased: billing is supported, there are no purchases and no SKU
 * details, and a purchase is cancelled.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface
{
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** Local-side base of a billing service. */
	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj)
		{
			if (obj != null)
			{
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (iin instanceof IInAppBillingService)
					return (IInAppBillingService) iin;
			}
			return new NotPurchasedService();
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		/** The answers of a store where nothing is purchased. */
		private static class NotPurchasedService extends Stub
		{
			private static final int BILLING_RESPONSE_RESULT_OK = 0;
			private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type)
			{
				return BILLING_RESPONSE_RESULT_OK;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				Bundle ret = new Bundle();
				ret.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				ret.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
				return ret;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			{
				Bundle ret = new Bundle();
				ret.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
				return ret;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			{
				Bundle ret = new Bundle();
				ret.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				ret.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				ret.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				ret.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
				return ret;
			}
		}
	}
}
