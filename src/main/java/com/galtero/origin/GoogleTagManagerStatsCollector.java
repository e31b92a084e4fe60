/*
 * Loads a Google Tag Manager container in the background and pushes an "openPage" data-layer event
 * for each reported page. Every step runs on one private HandlerThread. The first message posted,
 * InitContainerEvent, blocks that thread until the load callback releases its latch, then stores
 * the container and data layer. Page reports are posted afterwards on the same looper, so they run
 * only after initialisation finishes. shutdown clears the data layer, interrupts the worker and
 * stops its looper.
 */
package com.galtero.origin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.galtero.structure.Page;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class GoogleTagManagerStatsCollector {
	
	private static final String TAG = "GoogleTagManagerStatsCollector";
	
	/**
	 * Receives the container load result; the latch count of one means the first result releases
	 * the waiting thread.
	 */
	private class ContainerHolderCallback implements ResultCallback<ContainerHolder> {

		private ContainerHolder mContainerHolder;
		private CountDownLatch mLatch;

		public ContainerHolderCallback() {
			mLatch = new CountDownLatch(1);
		}

		public CountDownLatch getLatch() {
			return mLatch;
		}

		public ContainerHolder getContainerHolder() {
			return mContainerHolder;
		}

		@Override
		public void onResult(ContainerHolder containerHolder) {
			// The holder is stored before countDown, so the thread woken from await sees it.
			mContainerHolder = containerHolder;
			mLatch.countDown();
		}
	};
	
	private class InitContainerEvent implements Runnable {
		
		private ContainerHolderCallback mResultCallback;
		
		public InitContainerEvent( ContainerHolderCallback callback ) {
			mResultCallback = callback;
		}

		@Override
		public void run() {
			try {
				// Blocks the worker until the load result arrives; any queued page reports wait
				// behind this message.
				mResultCallback.getLatch().await();
			} catch ( InterruptedException exc ) {
				// interrupted while waiting: cancel the pending container load
				
				if (mGtmContainerResult != null) {
					// On interrupt the pending load is cancelled if still running, and mContainer
					// and mLayer are left unset.
					if (!mGtmContainerResult.isCanceled()) {
						mGtmContainerResult.cancel();
						mGtmContainerResult = null;
					}
				}
				
				return;
			}
			
			ContainerHolder holder = mResultCallback.getContainerHolder();
			// A null holder leaves mContainer null, but the data layer is still taken from
			// TagManager.
			mContainer = ( holder != null ) ? holder.getContainer() : null;
			
			mLayer = mGtmInstance.getDataLayer();
		}
	};
	
	private class PushPageReportEvent implements Runnable {
		
		private Page mPage;
		
		public PushPageReportEvent( Page page ) {
			mPage = page;
		}
		
		@Override
		public void run() {
			Map< String, Object > pageNameMap = DataLayer.mapOf( "pageName", mPage.getName() );
			mLayer.pushEvent( "openPage", pageNameMap );
		}
		
	};
	
	private HandlerThread mWorker;
	private Handler mWorkerHandler;
	private TagManager mGtmInstance;
	private PendingResult<ContainerHolder> mGtmContainerResult;
	private Container mContainer;
	private DataLayer mLayer;
	
	public GoogleTagManagerStatsCollector( Context ctx, final String gtmId ) throws Exception {
		Resources rc = ctx.getResources();
		
		mGtmInstance = TagManager.getInstance( ctx );
		mGtmInstance.setVerboseLoggingEnabled( true );
		
		mWorker = new HandlerThread( TAG );
		mWorker.start();
		mWorkerHandler = new Handler( mWorker.getLooper() );
		
		int containerResourceIdentifier;
		// Example: an ID "GTM-AB12" becomes the raw resource name "gtm_ab12" in the app's package.
		String resourceName = gtmId.replace( "-", "_" ).toLowerCase();
		containerResourceIdentifier = rc.getIdentifier( resourceName, "raw", ctx.getPackageName() );
		// getIdentifier returns 0 when no resource matches, and that case is passed on as -1.
		if ( containerResourceIdentifier <= 0 ) {
			containerResourceIdentifier = -1;
		}
		
		// Schedule default init event
		ContainerHolderCallback callback = new ContainerHolderCallback();
		mGtmContainerResult = mGtmInstance.loadContainerPreferNonDefault( gtmId, containerResourceIdentifier );
		mGtmContainerResult.setResultCallback( callback );
		// The callback is registered before the wait is posted, so the latch it counts down is the
		// same one InitContainerEvent awaits.
		mWorkerHandler.post( new InitContainerEvent( callback ) );
	}
	
	public void shutdown() {
		
		mLayer = null;
		
		// The interrupt wakes a worker still blocked in await and sends it down the cancel path;
		// quit then stops the looper.
		mWorker.interrupt();
		mWorker.quit();
	}
	
	public void pushPageReport( Page page ) {
		// Null pages are dropped instead of being queued.
		if ( page != null ) {
			mWorkerHandler.post( new PushPageReportEvent( page ) );
		}
	}
}
