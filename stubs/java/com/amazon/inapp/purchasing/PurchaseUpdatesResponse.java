/*
 * Stand-in for the Amazon In-App Purchasing API v1 class com.amazon.inapp.purchasing.PurchaseUpdatesResponse: only the
 * members the app calls. One page of the user's receipts and revoked SKUs since an offset; isMore() tells that another
 * page follows from getOffset().
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus
	{
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final String mUserId;
	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;
	private final Offset mOffset;
	private final boolean mIsMore;

	public PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status,
			Set<Receipt> receipts, Set<String> revokedSkus, Offset offset, boolean isMore)
	{
		mRequestId = requestId;
		mUserId = userId;
		mStatus = status;
		mReceipts = receipts;
		mRevokedSkus = revokedSkus;
		mOffset = offset;
		mIsMore = isMore;
	}

	public String getRequestId()
	{
		return mRequestId;
	}

	public String getUserId()
	{
		return mUserId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return mStatus;
	}

	public Set<Receipt> getReceipts()
	{
		return mReceipts;
	}

	public Set<String> getRevokedSkus()
	{
		return mRevokedSkus;
	}

	public Offset getOffset()
	{
		return mOffset;
	}

	public boolean isMore()
	{
		return mIsMore;
	}
}
