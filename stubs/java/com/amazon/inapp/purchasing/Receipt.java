/*
 * Stand-in for the Amazon In-App Purchasing API v1 class com.amazon.inapp.purchasing.Receipt: only the members the app
 * calls. The subscription period is null for items that are not subscriptions.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String mSku;
	private final Item.ItemType mItemType;
	private final SubscriptionPeriod mSubscriptionPeriod;
	private final String mPurchaseToken;

	public Receipt(String sku, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod, String purchaseToken)
	{
		mSku = sku;
		mItemType = itemType;
		mSubscriptionPeriod = subscriptionPeriod;
		mPurchaseToken = purchaseToken;
	}

	public String getSku()
	{
		return mSku;
	}

	public Item.ItemType getItemType()
	{
		return mItemType;
	}

	public SubscriptionPeriod getSubscriptionPeriod()
	{
		return mSubscriptionPeriod;
	}

	public String getPurchaseToken()
	{
		return mPurchaseToken;
	}
}
