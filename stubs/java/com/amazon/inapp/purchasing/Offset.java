/*
 * Stand-in for the Amazon In-App Purchasing API v1 class com.amazon.inapp.purchasing.Offset: only the members the app
 * calls; the purchase-updates cursor, persisted as its string form.
 */
package com.amazon.inapp.purchasing;

public class Offset
{
	/** The offset of a user's first purchase update. */
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mOffset;

	private Offset(String offset)
	{
		mOffset = offset;
	}

	public static Offset fromString(String offset)
	{
		if (offset == null)
			throw new IllegalArgumentException("offset must not be null");
		return new Offset(offset);
	}

	@Override
	public String toString()
	{
		return mOffset;
	}
}
