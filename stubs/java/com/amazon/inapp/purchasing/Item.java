/*
 * Stand-in for the Amazon In-App Purchasing API v1 class com.amazon.inapp.purchasing.Item: only the member the app
 * uses, the item type of a receipt.
 */
package com.amazon.inapp.purchasing;

public class Item
{
	public enum ItemType
	{
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private Item()
	{
	}
}
