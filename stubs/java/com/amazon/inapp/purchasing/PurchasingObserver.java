/*
 * Stand-in for the Amazon In-App Purchasing API v1 interface com.amazon.inapp.purchasing.PurchasingObserver: the type
 * PurchasingManager.registerObserver takes, with only the callbacks the app's observer handles. They are called on the
 * main thread.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver
{
	public void onSdkAvailable(boolean isSandboxMode);

	public void onPurchaseResponse(PurchaseResponse purchaseResponse);

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
