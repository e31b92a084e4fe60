/*
 * Stand-in for the Amazon In-App Purchasing API v1 interface com.amazon.inapp.purchasing.PurchasingObserver: the app
 * calls none of its members; it is the type PurchasingManager.registerObserver takes.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver
{
}
