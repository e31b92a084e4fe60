/*
 * Stand-in for the Amazon In-App Purchasing API v1 class com.amazon.inapp.purchasing.SubscriptionPeriod: only the
 * members the app calls. The end date is null while the subscription runs.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod
{
	private final Date mStartDate;
	private final Date mEndDate;

	public SubscriptionPeriod(Date startDate, Date endDate)
	{
		mStartDate = startDate;
		mEndDate = endDate;
	}

	public Date getStartDate()
	{
		return mStartDate;
	}

	public Date getEndDate()
	{
		return mEndDate;
	}
}
