/*
 * Stand-in for the Google Play In-app Billing v3 AIDL interface com.android.vending.billing.IInAppBillingService:
 * only the members the app calls, written by hand in the shape aidl generates (no Parcel marshalling).
 * Stub.asInterface returns the service a local binder carries (a test binds a PlayStoreBillingService for the billing
 * intent); for any other binder, or none, it returns an empty PlayStoreBillingService: billing is supported, there
 * are no purchases and no SKU details.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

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
			// This stub never returns null. The aidl-generated code gives null for a null binder
			// and a proxy for a remote one.
			return new PlayStoreBillingService();
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
