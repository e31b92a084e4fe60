/*
 * Stand-in for the Google Play services Tag Manager class com.google.android.gms.tagmanager.TagManager: only the
 * members the app calls. Loads nothing from the network: a container load answers its callback at once with a holder
 * of an empty container.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

public class TagManager
{
	private static final String LOG_TAG = "TagManager";

	private static TagManager mInstance = null;

	private final DataLayer mDataLayer = new DataLayer();
	private boolean mVerboseLogging = false;

	private TagManager()
	{
	}

	/**
	 * The context is ignored here; the real TagManager keeps it for loading containers.
	 */
	public static synchronized TagManager getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new TagManager();
		return mInstance;
	}

	public void setVerboseLoggingEnabled(boolean enabled)
	{
		mVerboseLogging = enabled;
	}

	public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId)
	{
		if (mVerboseLogging)
			Log.v(LOG_TAG, "loadContainerPreferNonDefault " + containerId + " (default resource " + defaultContainerResourceId + ")");
		return new ContainerResult(new Container());
	}

	public DataLayer getDataLayer()
	{
		return mDataLayer;
	}

	/** An already completed container load. */
	private static class ContainerResult implements PendingResult<ContainerHolder>, ContainerHolder
	{
		private final Container mContainer;
		private boolean mIsCanceled = false;

		ContainerResult(Container container)
		{
			mContainer = container;
		}

		@Override
		public Container getContainer()
		{
			return mContainer;
		}

		@Override
		public void setResultCallback(ResultCallback<? super ContainerHolder> callback)
		{
			if (!mIsCanceled)
				callback.onResult(this);
		}

		@Override
		public boolean isCanceled()
		{
			return mIsCanceled;
		}

		@Override
		public void cancel()
		{
			mIsCanceled = true;
		}
	}
}
