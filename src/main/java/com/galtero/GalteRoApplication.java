/*
 * Holds process-wide state for the app and wires its long-lived services together. onCreate runs
 * first: it publishes the static instance and context, reads feature switches from resources,
 * sizes a byte-budgeted bitmap LruCache, installs a default CookieManager and creates the executor
 * factory. createCacheAndFilesDirectories, createDownloaders, createDatabase and
 * createOnlinePurchasingObservers are separate public steps that build storage folders,
 * downloaders, database objects and store back ends, and shutdownDownloaders and shutdownDatabase
 * tear those down. Activities register in an ordered stack that drives lookups, unwinding to the
 * page gallery and a one-time quit path through a Handler. Per-issue auth cookies parsed from
 * query-style strings are kept in a SparseArray and copied into the default cookie store for a
 * given URL, while the remaining fields hold shared UI and session state behind simple getters and
 * setters.
 */
package com.galtero;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.GalneRen.GalneRen.R;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.DBHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssuesListTimerDownloader;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.CoverSizeHintCache;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.helper.InterstitialTable;
import com.galtero.origin.AsyncTask;
import com.galtero.origin.FileCache;
import com.galtero.origin.Issue;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.pdf.SinglePDFProcessingThread;
import com.galtero.structure.Page;
import com.galtero.ui.IssuePaintParams;
import com.galtero.ui.action.BackgroundAudio;
import com.galtero.ui.layer.VideoEnabledWebView;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The class used for application-global data. */
public class GalteRoApplication extends Application
{
    /** Hands out one single-thread executor per Context class name. */
    public class ExecutorServiceFactory {
        /**
         * Lazily created on the first obtain() and set back to null once release() removes the
         * last entry, so every access checks for null first.
         */
        private Hashtable<String,ExecutorService> mExecutors;

        /**
         * Returns the executor for the context's simple class name, creating a single-thread
         * executor on first request. Because the key is the class name rather than the instance,
         * two live instances of the same class share one queue, and their tasks run one at a time
         * in submission order.
         */
        public Executor obtain(Context ctx) {
            if (ctx == null) {
                throw new IllegalArgumentException("Can't allocate Executor for null Context!");
            }
            String clazzName = ctx.getClass().getSimpleName();
            if (mExecutors == null) {
                mExecutors = new Hashtable<String,ExecutorService>();
            }

            ExecutorService ret;
            if (mExecutors.containsKey(clazzName)==true) {
                ret = mExecutors.get(clazzName);
            } else {
                ret = Executors.newSingleThreadExecutor();
                mExecutors.put(clazzName,ret);
            }

            return ret;
        }

        /**
         * Shuts down the executor for the context's simple class name with shutdownNow, which
         * interrupts running tasks and drops queued ones, then removes the entry. Since instances
         * of one class share the key, releasing one instance stops the executor for every other
         * instance of that class too; a later obtain() creates a new one. Null or unknown contexts
         * are ignored.
         */
        public void release(Context ctx) {
            if (ctx != null) {
                String clazzName = ctx.getClass().getSimpleName();
                if (mExecutors != null && mExecutors.containsKey(clazzName)==true) {
                    ExecutorService removed = mExecutors.get(clazzName);
                    if (removed != null) {
                        removed.shutdownNow();
                    }
                    mExecutors.remove(clazzName);
                    if (mExecutors.size() == 0) {
                        mExecutors = null;
                    }
                }
            }
        }
    }

    /**
     * Only logs; the success flag passed in is not checked.
     */
    private class DefaultGoogleIAPPreviousPurchaseListener implements GoogleIAPHandler.IOnGoogleIAPPreviouslyPurchasesListener {
        public void onGoogleIAPPreviousPurchasesObtained(boolean success) {
            Log.i(LOG_TAG,"Google IAP: Previous purchases retrieved");
        }
    }

    /**
     * Used by createOnlinePurchasingObservers when the Google service starts: on success it asks
     * mGoogleIAPHandler for earlier purchases, and on failure nothing further happens.
     */
    private class DefaultGoogleIAPInitListener implements GoogleIAPHandler.IOnGoogleIAPServiceInitializeListener {
        public void onGoogleIAPServiceInitialized(boolean isInitialized) {
            if (isInitialized==true) {
                Log.i(LOG_TAG,"Google IAP: Initialized");
                mGoogleIAPHandler.getPreviouslyMadePurchases(new DefaultGoogleIAPPreviousPurchaseListener());
            }
        }
    }
	
    public static final boolean DEBUG_STRICTMODE = false;
    /**
     * Gates the dump of Build fields at the start of onCreate.
     */
    private static final boolean DEBUG_DUMPANDROIDOSSTRINGS = true;
    public static final boolean DEBUG_NOOKEMULATORNETWORKSTATEINCORRECTLYREPORTED = false;
    private static final String LOG_TAG = "GalteRoApplication";
    public static final boolean DEBUG_USEPOSITIVEISSUEIDS = false;
	
    /** This is a unique constant number in the application used for sending an appropriate message to the handler. */
    public static final int MSG_QUIT = 31837;
	
    /**
     * Per-issue wishlist switches with three states per id: unset, true or false. The constructor
     * is private, and the only instance in this class is the one onCreate creates and
     * getIssueWishlistFlags returns.
     */
    public class IssueWishlistFlags {
        private SparseBooleanArray mIssueWishlistFlags = new SparseBooleanArray();

        private IssueWishlistFlags() {}

        /**
         * True when any value, even false, has been stored for the id; use this before getFlag to
         * tell unset apart from false.
         */
        public boolean hasFlag(int issueId) {
            return (mIssueWishlistFlags.indexOfKey(issueId)>=0);
        }

        public void setFlag(int issueId,boolean wishlistEnabled) {
            mIssueWishlistFlags.put(issueId,wishlistEnabled);
        }

        /**
         * Throws IllegalStateException when the id was never set, so callers must check hasFlag
         * first; otherwise returns the stored value.
         */
        public boolean getFlag(int issueId) {
            int index;
            index = mIssueWishlistFlags.indexOfKey(issueId);
            if (index<0) {
                throw new IllegalStateException("Chwcking 'wishlist enable' while currently not set!");
            }

            return mIssueWishlistFlags.valueAt(index);
        }
    }

    /**
     * The static downloader and page-helper fields are filled by createDownloaders and nulled by
     * shutdownDownloaders, so the static getters return null outside that window.
     */
    private static ParallelDownloader mParallelDownloader = null;

    private static CurrentPageHelper mCurrentPageHelper = null;	

    /**
     * Only set by getFileCacheInstance; shutdownDatabase calls shutdown on it without a null
     * check, so the cache must have been obtained at least once before teardown.
     */
    private static FileCache mLocalCache = null;

    /**
     * Set by createDownloaders; shutdownDownloaders does not clear it and calls the static
     * IssuesListTimerDownloader.exit instead.
     */
    private IssuesListTimerDownloader backgroundIssuesListLoader;
    private IssueListPartialDownloader mIssueListPartialDownloader;

    /**
     * Created in createDatabase; onConfigurationChanged reports orientation only while it is
     * non-null.
     */
    private static StatsCollector mStaticticsCollector = null;

    /** The issue currently viewed. */
    private Issue issue;		    
	
    /** The currently opened pages (in case of landscape - two, in portrait - only one). */
    private Page[] currentPages;	
	
    /** The stored position in the issue gallery. */
    private int issueGalleryPosition = 0;	
	
    private DBHelper mDBHelper = null;		

    private IssueCache mMainActivityIssueCache = null;		

    /** The last known orientation, used to report orientation changes. */
    private int previousOrientation;	

    private IssuePaintParams paintParams;
	
    /**
     * Static so the directories chosen by createCacheAndFilesDirectories hold for the whole
     * process; once both are set, that method does nothing.
     */
    private static File cache;
	
    private static File files;
	
    private static String mName; 	

    private BackgroundAudio backgroundAudio; 	
	
    private InterstitialTable interstitialTable;
	
    /**
     * The application context and instance statics are assigned in onCreate and are null before it
     * runs.
     */
    private static Context context;

    private static GalteRoApplication mInstance = null;

    private static GalleryBitmapTable bitmapTable; 
	
    /**
     * Byte-budgeted bitmap cache built in onCreate; its sizeOf returns bytes, so entries count
     * against the heap-derived limit.
     */
    private LruCache<String,BitmapDebugContainer> mBitmapCache;
	
    /** Authentification data used for the web subscription. */
    private List<HttpCookie> mLastPubAuthCookies;
	
    /** Authentication for each specific issue in the list (used when multiple issues are requested) */
    private SparseArray<List<HttpCookie>> mIssueAuthCookies;

    /**
     * These feature switches, like the device flag below, are read once in onCreate and not
     * changed afterwards.
     */
    private boolean mIsAmazonIAPLibraryUsed;

    private boolean mIsPDFRenderingEnabled;

    private boolean mIsGoogleInAppPurchaseLibraryUsed;

    private boolean mTreatPaypalPaymentAsInApp;

    private boolean mRunningOnAmazonKindle;

    /**
     * Only assigned when PDF rendering is enabled; while it is disabled, getPDFRenderer throws
     * instead of returning it.
     */
    private SinglePDFProcessingThread mPDFRenderingThread;

    private boolean mIgnoreInvalidPanelAnimationXMLData;

    /**
     * createOnlinePurchasingObservers creates at most one of these two back ends, and
     * shutdownDatabase clears both.
     */
    private GoogleIAPHandler mGoogleIAPHandler;

    private AmazonAppStoreSubscriptionObserver mAmazonIAPObserver;

    /** Whether the WebView JavaScript timers are currently running. */
    private boolean mIsWebViewTimerEnabled;

    /**
     * Lazily created map from issue id to blocked flag; isEntryToIssueEnabled also writes false
     * for ids it has not seen.
     */
    private HashMap<Integer,Boolean> blockedIssues;

    private boolean mIsOptionsMenuOpen;

    private IssueWishlistFlags mWishlistEnableFlagsCache;

    /**
     * Decoded once in onCreate and shared by every caller of getMainBackgroundBitmap.
     */
    private Bitmap mMainActivityBackgroundBitmap;

    private String mApplicationUUID;

    private CoverSizeHintCache mCoverSizeCache;

    private ViewGroup mPageGalleryNonVideoLayout;

    private ViewGroup mPageGalleryHtmlVideoLayout;

    private VideoEnabledWebView mRegisteredHtmlVideoFullScreenWebView;

    /**
     * Registered overlays without duplicates; getHtmlOverlays hands out this live list, not a
     * copy.
     */
    private ArrayList<WebView> mWebOverlays = new ArrayList<WebView>();

    /**
     * Trackers cached by property id, so each id maps to one Tracker for the life of the process.
     */
    private HashMap<String,Tracker> mGATrackers;

    /**
     * Single-thread executor obtained from mExecFactory in onCreate, keyed by the application's
     * own class name.
     */
    private Executor mApplicationExecutor;

    private ExecutorServiceFactory mExecFactory;

    public static GalteRoApplication getInstance() {
        return mInstance;
    }

    public static ParallelDownloader getParallelDownloaderInstance() {
        return mParallelDownloader;
    }

    public IssueListPartialDownloader getIssueListPartialDownloader() {
        return mIssueListPartialDownloader;
    }

    /**
     * Activities in registration order, oldest first; the last element is treated as the top of
     * the stack. addActivity and removeActivity must be called in pairs, or finished activities
     * stay referenced here.
     */
    private ArrayList<Activity> mStack = new ArrayList<Activity>();

    public void addActivity(Activity activity){
        mStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        mStack.remove(activity);
    }

    /**
     * Throws IndexOutOfBoundsException when the stack is empty, since size()-1 is then -1.
     */
    public Activity getLastActivityOnStack() {
        return mStack.get(mStack.size()-1);
    }

    /**
     * Scans from the oldest entry and returns the first PageActivity found, or null when none is
     * registered.
     */
    public PageActivity getGalleryActivity() {
        PageActivity result = null;
        for (Iterator<Activity> it=mStack.iterator();it.hasNext();) {
            Activity nextAct = it.next();
            if (nextAct instanceof PageActivity) {
                result = (PageActivity)nextAct;
                break;
            }		
        }
        return result;
    }

    /**
     * Same scan as getGalleryActivity but for the first MagazineActivity, or null.
     */
    public MagazineActivity getRootActivity() {
        MagazineActivity ret = null;
        for (Iterator<Activity> it=mStack.iterator();it.hasNext();) {
            Activity nextAct = it.next();
            if (nextAct instanceof MagazineActivity) {
                ret = (MagazineActivity)nextAct;
                break;
            }		    
        }

        return ret;
    }

    /**
     * Finishes and removes activities from the top until a PageActivity is on top. A PageActivity
     * must be registered: if none is, the loop removes every entry and getLastActivityOnStack then
     * throws. Example: for the stack [Magazine, Page, X, Y], Y and then X are finished, and the
     * loop stops at Page.
     */
    public void unrollParentActivitiesToPageGallery() {
        boolean stop = false;
        while (stop == false) {
            Activity last = getLastActivityOnStack();
            if (!(last instanceof PageActivity)) {
                last.finish();
                removeActivity(last);
            } else {
                stop = true;
            }
        }	
        return;
    }

    /**
     * Asks every registered activity to rebuild its options menu.
     */
    public void invalidateOptionsMenuForAllActivities() {
        for (Iterator<Activity> it=mStack.iterator();it.hasNext();) {
            Activity nextAct = it.next();
            nextAct.invalidateOptionsMenu();
        }
    }

    /** Finishes all registered activities (only once) and shows the exit screen. */
    private boolean mIsFinishing = false;
    /**
     * Runs at most once per process because mIsFinishing is never reset. The work is posted as
     * MSG_QUIT with the text resource in arg1, so a caller on any thread has the activities
     * finished on the Handler's thread. Pass -1 for no text.
     */
    public void finishAll(int textResId) {
        if (!mIsFinishing) {
            mIsFinishing = true;
            mQuitHandler.obtainMessage(MSG_QUIT,textResId,0).sendToTarget();
        }
    }

    /** Used in the finishAll() method. */
    private Handler mQuitHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            // Finishes a snapshot of the stack newest first, then starts the exit screen from the
            // application context.
            if (msg.what == MSG_QUIT) {
                int stackSize = mStack.size();

                int exitTextId = msg.arg1;

                if (stackSize>0) {
                    // Copying into an array keeps the loop independent of any changes to mStack
                    // while activities finish.
                    Activity[] acts = new Activity[stackSize];
                    mStack.toArray(acts);
                    // finish in a reverse order:
                    for (int i=stackSize-1;i>=0;i--) {
                        acts[i].finish();
                    }
                }

                // Show the exit screen.
                Intent exitInt = new Intent(GalteRoApplication.this,NoSDCardActivity.class);

                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                exitInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // An optional text resource to show on the exit screen.
                if (exitTextId != -1) {
                    exitInt.putExtra("textResourceId", exitTextId); 
                }

                GalteRoApplication.this.startActivity(exitInt);
            }
        }
    };

    public static File getExternalFiles() {
        return files;
    }
    public static File getExternalCache() {
        return cache;
    }
	
    /** The method creates the cache folder and the files folder and if needed generates them. */
    public void createCacheAndFilesDirectories() {
        // LocalPreferences must already be initialised, which onCreate does.
        LocalPreferences prefs = LocalPreferences.getInstance();
		
        if ((cache==null)||(files==null)) {
            File cacheDirectory;
            File fileDirectory;
			
            // With SD card storage, both folders sit under
            // <external>/Android/data/<package>/<magazine_id>/, as .../cache and .../files;
            // otherwise the app's internal cache and files directories are used.
            if (prefs.isSDCardUsed()==true) {
                File sdCard = Environment.getExternalStorageDirectory();
                cacheDirectory = new File(sdCard,"Android/data/" + getPackageName() + "/" + getResources().getString(R.string.magazine_id) + "/cache");
                fileDirectory = new File(sdCard,"Android/data/" + getPackageName() + "/" + getResources().getString(R.string.magazine_id) + "/files");
            } else {
                cacheDirectory = getCacheDir();
                fileDirectory = getFilesDir();
            }
			
            if (!cacheDirectory.exists()) {
                // mkdirs also creates any missing parent folders.
                cacheDirectory.mkdirs();
            }
					
            if (!fileDirectory.exists()) {
                fileDirectory.mkdirs();
            }

            // Both fields are assigned together, so later calls skip the whole block.
            cache = cacheDirectory;
            files = fileDirectory;
        }
    }
	
    public static Context getContext() { 
        return context;
    } 

    /**
     * Reports only real orientation changes, and only once the stats collector exists. While the
     * collector is null, previousOrientation is not updated, so the first check after
     * createDatabase compares against the orientation stored in onCreate.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        if (mStaticticsCollector != null) {
            if(previousOrientation != newConfig.orientation){
                mStaticticsCollector.setSinglePageOrSpread(newConfig.orientation);
                mStaticticsCollector.reportOrientationChanged(newConfig.orientation);
                previousOrientation = newConfig.orientation;
            }
        }
    }

    /**
     * Logs one Build field, skipping null and blank values.
     */
    private void dumpAndroidOsString(String desc,String value) {
        if (value != null && !value.trim().equals("")) {
            Log.i(LOG_TAG, "android.os.Build." + desc + ": '"+value+"'");
        }
    }
	
    @Override
    public void onCreate() {
		
        if (DEBUG_DUMPANDROIDOSSTRINGS) {
            dumpAndroidOsString("BOARD",Build.BOARD);
            dumpAndroidOsString("BOOTLOADER",Build.BOOTLOADER);
            dumpAndroidOsString("BRAND",Build.BRAND);
            dumpAndroidOsString("CPU_ABI",Build.CPU_ABI);
            dumpAndroidOsString("CPU_ABI2",Build.CPU_ABI2);
            dumpAndroidOsString("DEVICE",Build.DEVICE);
            dumpAndroidOsString("DISPLAY",Build.DISPLAY);
            dumpAndroidOsString("FINGERPRINT",Build.FINGERPRINT);
            dumpAndroidOsString("HARDWARE",Build.HARDWARE);
            dumpAndroidOsString("HOST",Build.HOST);
            dumpAndroidOsString("ID",Build.ID);
            dumpAndroidOsString("MANUFACTURER",Build.MANUFACTURER);
            dumpAndroidOsString("MODEL",Build.MODEL);
            dumpAndroidOsString("PRODUCT",Build.PRODUCT);
            dumpAndroidOsString("SERIAL",Build.SERIAL);
            dumpAndroidOsString("TAGS",Build.TAGS);
            dumpAndroidOsString("TIME",Long.toString(Build.TIME));
            dumpAndroidOsString("TYPE",Build.TYPE);
            dumpAndroidOsString("USER",Build.USER);
            dumpAndroidOsString("VERSION.CODENAME",Build.VERSION.CODENAME);
            dumpAndroidOsString("VERSION.INCREMENTAL",Build.VERSION.INCREMENTAL);
            dumpAndroidOsString("VERSION.RELEASE",Build.VERSION.RELEASE);
            dumpAndroidOsString("VERSION.SDK_INT",Integer.toString(Build.VERSION.SDK_INT));
        }

        // Substring match on build strings: a brand or manufacturer containing "Amazon", or a
        // product containing "Kindle", sets the flag.
        mRunningOnAmazonKindle = (
            (Build.BRAND.indexOf("Amazon")>=0) ||	    
            (Build.MANUFACTURER.indexOf("Amazon")>=0) ||	    
            (Build.PRODUCT.indexOf("Kindle")>=0) 	    
            );
	
        // The statics are set early so getInstance and getContext return non-null for the rest of
        // onCreate.
        context = getApplicationContext();
		
        mInstance = this;
        mName = this.getClass().getName();

        PersistentUUIDStorage uuidStorage = new PersistentUUIDStorage(mInstance);
        mApplicationUUID = uuidStorage.getApplicationUUID();

        mMainActivityBackgroundBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.background);

        LocalPreferences.getInstance().init(this);

        bitmapTable = GalleryBitmapTable.getInstance();

        mWishlistEnableFlagsCache = new IssueWishlistFlags();

        // Fallback budget of 12 MiB, used only if no Runtime is available. Otherwise the cache may
        // hold two thirds of the VM's maximum heap, capped at Integer.MAX_VALUE so the int cast
        // cannot overflow. For example, a maxMemory of 96 MiB gives 64 MiB (67,108,864 bytes).
        int heapSize = 12 * 1024 * 1024;
		
        Runtime runtime = Runtime.getRuntime();
        if (runtime != null) {
            heapSize = (int)Math.min(runtime.maxMemory() * 2/3, Integer.MAX_VALUE);
        }

        mBitmapCache = new LruCache<String,BitmapDebugContainer>(heapSize) {
            @Override
            protected int sizeOf(String key, BitmapDebugContainer value) {
                // Returns bytes per entry to match the byte-sized budget: width times height times
                // bytes per pixel for the config. Example: a 1024x768 RGB_565 bitmap is 786,432
                // pixels x 2 = 1,572,864 bytes; ARGB_8888 and unlisted configs count 4 bytes per
                // pixel.
                int TotalPixel = value.getBitmap().getWidth()*value.getBitmap().getHeight();  
                Bitmap.Config conf = value.getBitmap().getConfig();  
                int bytesPerPixel = 1;  
                if(conf.equals(Bitmap.Config.ALPHA_8)){ bytesPerPixel = 1; }
                else if(conf.equals(Bitmap.Config.ARGB_4444)){ bytesPerPixel = 2; }
                else if(conf.equals(Bitmap.Config.RGB_565)){ bytesPerPixel = 2; }
                else { bytesPerPixel = 4; } // ARGB_8888 and unknown formats 
                return bytesPerPixel * TotalPixel;
            }
        };    

        interstitialTable = null;
			
        // Seeds the orientation that onConfigurationChanged compares against.
        previousOrientation = getResources().getConfiguration().orientation;

        paintParams = IssuePaintParams.getInstance();
		
        // Resource integers act as switches: any non-zero value enables the feature.
        mIsPDFRenderingEnabled = (getResources().getInteger(R.integer.enablePdfRendering) != 0);
        if (mIsPDFRenderingEnabled==true) {
            mPDFRenderingThread = SinglePDFProcessingThread.getInstance();
        }
			
        Resources res = getResources();

        mIsAmazonIAPLibraryUsed = res.getBoolean(R.integer.enableAmazonInAppPurchasing);
        mIsGoogleInAppPurchaseLibraryUsed = (res.getInteger(R.integer.enableGooglePlayStoreInAppPurchasing) != 0);
	
        mTreatPaypalPaymentAsInApp = (res.getInteger(R.integer.treatPaypalSubcriptionAsInApp) != 0);
	
        mIgnoreInvalidPanelAnimationXMLData = (res.getInteger(R.integer.ignoreInvalidPanelAnimationXMLData) != 0);

        // Starts true because WebView timers run by default; stopWebViewTimers and
        // resumeWebViewTimers flip it.
        mIsWebViewTimerEnabled = true;
    
        // Installs a process-wide CookieManager; addCookieStringToURL casts
        // CookieHandler.getDefault() to CookieManager and relies on this being the default.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        AsyncTask.init();

        // The factory must exist before the application executor is taken from it.
        mExecFactory = new ExecutorServiceFactory();

        mApplicationExecutor = mExecFactory.obtain(this);
    }

    /**
     * Builds or fetches the download singletons; it must run before shutdownDownloaders, which
     * dereferences them without null checks.
     */
    public void createDownloaders() {
        //create the threads that will download issues from the server
        mParallelDownloader = ParallelDownloader.getInstance();

        //create the class that connects to the background current page service to determine previous and next page from server
        mCurrentPageHelper = CurrentPageHelper.getInstance(this);	    

        // create the background thread that performs background download of the
        // issue list.
        backgroundIssuesListLoader = IssuesListTimerDownloader.getInstance();		

        mIssueListPartialDownloader = new IssueListPartialDownloader();
    }
	
    /**
     * Calling this twice, or before createDownloaders, throws NullPointerException because the
     * fields are nulled here.
     */
    public void shutdownDownloaders() {
        IssuesListTimerDownloader.exit();

        mCurrentPageHelper.shutdown();
        mCurrentPageHelper = null;

        mParallelDownloader.shutdown();
        mParallelDownloader = null;

        mIssueListPartialDownloader.shutdown(true);
        mIssueListPartialDownloader = null;
    }
	
    /**
     * Creates the stats collector, database helper and issue cache; once the collector exists,
     * onConfigurationChanged starts reporting orientation.
     */
    public void createDatabase() {
        //open the database
        mStaticticsCollector = StatsCollector.getInstance();
        mDBHelper = DBHelper.getDBInstance();		

        mMainActivityIssueCache = IssueCache.getInstance();
    }

    /**
     * Only one store back end is set up, and Amazon takes precedence when both switches are on
     * because of the else-if. The null checks make repeated calls do nothing. The Google path
     * continues asynchronously through DefaultGoogleIAPInitListener.
     */
    public void createOnlinePurchasingObservers() {
        if (mIsAmazonIAPLibraryUsed==true && mAmazonIAPObserver == null) {
            mAmazonIAPObserver = new AmazonAppStoreSubscriptionObserver(this);
            PurchasingManager.registerObserver(mAmazonIAPObserver);
        } else if (mIsGoogleInAppPurchaseLibraryUsed==true && mGoogleIAPHandler == null) {
            mGoogleIAPHandler = new GoogleIAPHandler(this);
            mGoogleIAPHandler.startService(new DefaultGoogleIAPInitListener());
        }	
    }

    /**
     * Tears down data objects, store back ends and pending PDF tasks. createDatabase and
     * getFileCacheInstance must have run first, as mLocalCache, mDBHelper and mStaticticsCollector
     * are used without null checks. It also clears the process default uncaught exception handler.
     */
    public void shutdownDatabase() {
        IssueCache.shutdown();
        mLocalCache.shutdown();
        mLocalCache = null;

        mDBHelper.shutdown();
        mDBHelper = null;
	
        mStaticticsCollector.shutdown();
        mStaticticsCollector = null;

        if (mIsAmazonIAPLibraryUsed==true && mAmazonIAPObserver != null) {
            mAmazonIAPObserver.interrupt();
            mAmazonIAPObserver = null;
        }
        if (mIsGoogleInAppPurchaseLibraryUsed==true && mGoogleIAPHandler != null) {
            mGoogleIAPHandler.stopService();
            mGoogleIAPHandler = null;
        }
	
        if (mIsPDFRenderingEnabled==true) {
            mPDFRenderingThread.cancelAllTasks();
        }

        // Nulling lets getCoverSizeCache build a fresh cache on its next call.
        mCoverSizeCache = null;

        Thread.setDefaultUncaughtExceptionHandler(null);
    }
	
    public IssuePaintParams getIssuePaintParams() {
        return paintParams;
    }
    /** Returns the reference to the database helper class. */
    public DBHelper getDatabaseHelper() {
        return mDBHelper;
    }
	
    /**
     * Lazily fetches the FileCache singleton and keeps it for shutdownDatabase.
     */
    public FileCache getFileCacheInstance() {
        if (mLocalCache == null) {
            mLocalCache = FileCache.getInstance();
        }
        return mLocalCache;
    }
	
    public IssueCache getMainActivityIssueCache() {
        return mMainActivityIssueCache;
    }

    @Override
    public void onLowMemory() {
        Log.w(mName,"onLowMemory!");
    }

    @Override
    public void onTerminate() {
        Log.v(mName,"OnTerminate");
    }
	
    public static StatsCollector getStatsCollectorInstance() {
        return mStaticticsCollector;
    }
	
    /**
     * Drops all cookies stored for the issue; unknown ids and a missing map are ignored.
     */
    public void resetCookieString(int issueId) {
        if (mIssueAuthCookies != null) {
            if (mIssueAuthCookies.indexOfKey(issueId)>=0) {
                mIssueAuthCookies.delete(issueId);
            }
        }
    }

    /**
     * Parses an ampersand-separated list of name=value pairs into cookies appended to the issue's
     * list. Example: "sid=42&tok=ab" adds the cookies sid=42 and tok=ab, with the BASE_URL string
     * as domain, path "/" and version 0. Empty or null input is ignored. Repeated calls append, so
     * the same name can appear more than once.
     */
    public void setCookieString(int issueId, String cookieString) {
        if (TextUtils.isEmpty(cookieString)==false) {
            Scanner parameters = new Scanner(cookieString);
			
            String baseUrl = getResources().getString(R.string.BASE_URL);
			
            parameters.useDelimiter("&");
            while(parameters.hasNext()){
                String singleParm = parameters.next();
				
                Scanner pair = new Scanner(singleParm);
                pair.useDelimiter("=");
                String name = null;
                String value = null;
				
                int i=0;
				
                // Token 0 becomes the name and token 1 the value; a third token, as in "a=b=c",
                // throws.
                while (pair.hasNext()) {
                    String nextStr = pair.next();
                    switch (i) {
                    case 0:
                        name = nextStr;
                        break;
                    case 1:
                        value = nextStr;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid auth parameter string '" + cookieString + "'");
                    }
                    ++i;
                }
				
                // A pair such as "a=" yields only one token and leaves the value null, which
                // throws here. Pairs earlier in the string have already been added by then.
                if ((TextUtils.isEmpty(name)==true) || (TextUtils.isEmpty(value)==true)) {
                    throw new IllegalArgumentException("Invalid auth parameter string '" + cookieString + "'");
                }
				
                // The map and the per-issue list are created on first use.
                if (mIssueAuthCookies == null) {
                    mIssueAuthCookies = new SparseArray<List<HttpCookie>>();
                } 
				
                List<HttpCookie>issueCookieList = mIssueAuthCookies.get(issueId);
                if (issueCookieList == null) {
                    issueCookieList = new ArrayList<HttpCookie>();
                    mIssueAuthCookies.put(issueId,issueCookieList);
                } 
				
                HttpCookie newCookie = new HttpCookie(name,value);
                // Set the cookie's domain, path and version so the cookie
                // manager can put the cookie into the request header.
                newCookie.setDomain(baseUrl);
                newCookie.setPath("/");
                newCookie.setVersion(0);
				
                issueCookieList.add(newCookie);
            }
        }
    }
	
    /**
     * True once any cookie has been stored for the issue and not reset since.
     */
    public boolean hasIssueAuthCookies(int issueId) {
        return ((this.mIssueAuthCookies!=null)&&(mIssueAuthCookies.indexOfKey(issueId)>=0));
    }
    /**
     * Returns the live cookie list for the issue, or null when none is stored.
     */
    public List<HttpCookie> getCookieString(int issueId) {

        if (mIssueAuthCookies != null) {
            return this.mIssueAuthCookies.get(issueId);
        }
		
        return null;
    }
	
    /**
     * Copies the issue's cookies into the default cookie store under the URL's URI, so later
     * connections through the default handler can send them. Does nothing for a null URL, when no
     * cookies are stored, or for a URL that cannot become a URI.
     */
    public void addCookieStringToURL(int issueId, URL url) {
        if (url != null) {
            if (mIssueAuthCookies != null) {
                URI uriToAdd;
				
                CookieManager cm = (CookieManager)CookieHandler.getDefault();
                CookieStore cookieStore = cm.getCookieStore();
				
                try {
                    uriToAdd = url.toURI();
                } catch (URISyntaxException ex) {
                    return;
                }
				
                if (mIssueAuthCookies.indexOfKey(issueId)>=0) {
                    Iterator<HttpCookie> cookIt = mIssueAuthCookies.get(issueId).iterator();
				
                    while(cookIt.hasNext()) {
                        HttpCookie nextCookie = cookIt.next();
                        cookieStore.add(uriToAdd,nextCookie);
                    }
                }
            }
        }
    }
	
    public static GalleryBitmapTable getGalleryBitmapTable() {
        return bitmapTable;
    }

    /** Creates the interstitial table for the issue, unless one is already open. */
    public InterstitialTable openInterstitialTable(Issue issue) {
        // An already open table is returned as is, even if it was built for a different issue;
        // call closeInterstitialTable first to switch issues.
        if (interstitialTable == null) {
            interstitialTable = new InterstitialTable(issue);
        }
        return interstitialTable;
		
    }

    /** Returns the currently open interstitial table, or null if none is open. */
    public InterstitialTable openInterstitialTable() {
        return interstitialTable;
    }

    /** The method releases the interstitial object after it's not used. */
    public void closeInterstitialTable() {
		
        interstitialTable = null;
    }

    public LruCache<String,BitmapDebugContainer> getBitmapCache() {
        return mBitmapCache;
    }

    /**
     * Evicts every entry; the size budget stays the same.
     */
    public void clearBitmapCache() {
        mBitmapCache.evictAll();
    }
	
    /**
     * Returns the background issues list loader, which is 
     * created in createDownloaders().
     * */
    public IssuesListTimerDownloader getIssuesListLoader() {
        return backgroundIssuesListLoader;
    }


    /**
     * Sets the current issue gallery position
     * */
    public void setIssueGalleryPosition(int position) {
        issueGalleryPosition = position;
    }

    public int getIssueGalleryPosition() {
        return issueGalleryPosition;
    }	
	
    /**
     * Sets the issue currently viewed
     */
    public void setCurrentIssue(Issue issue) {
        this.issue = issue;
    }

    public Issue getCurrentIssue() {
        return issue;
    }

    /**
     * Sets the left (or only) page currently viewed.
     */
    public void setCurrentPageLeft(Page left) {
        // The two-slot array is created when the first left page is set; until then
        // getCurrentPages returns null.
        if (currentPages == null) {
            currentPages = new Page[2];
        }
        currentPages[0] = left;
    }	

    /**
     * Sets the right page currently viewed.
     * The right page is only stored when the left page is already set.
     */
    public void setCurrentPageRight(Page right) {
        // Ignored until a left page is set, so slot 1 never holds a page while slot 0 is empty.
        if (currentPages != null) {
            if (currentPages[0] !=  null) {
                currentPages[1] = right;
            }
        }
    }

    /**
     * Returns an array with the pages currently shown.
     * If there's only one page, then the first page in the array is the one that is not null 
     */
    public Page[] getCurrentPages() {
        return currentPages;
    }

    /** Sets the audio played in the background, unless one is already set. */
    public void setBackgroundAudio(String url,int sequentialPageEnd,int startPageNumber,int issueId) {
        // A second call is ignored while audio is held; releaseBackgroundAudio must run first to
        // replace it.
        if (backgroundAudio == null) {
            backgroundAudio = new BackgroundAudio(url,sequentialPageEnd,startPageNumber,issueId);		
        }
    }
	
    public BackgroundAudio getBackgroundAudio() {
        return backgroundAudio;
    }

    /** Releases the audio object after it's not used. */
    public void releaseBackgroundAudio() {
		
        backgroundAudio = null;
    }
	
    /** Sets the authorized cookie associated with this application and user */
    public void setPublicationAuthCookies(List<HttpCookie> cookies) {
        mLastPubAuthCookies = cookies;
    }
	
    public void resetPublicationAuthCookies() {
        mLastPubAuthCookies = null;
    }
	
    public List<HttpCookie> getPublicationAuthCookies() {
        return mLastPubAuthCookies;
    }

    /**
     * WebView.pauseTimers acts on all WebViews in the process, so the flag is kept here rather
     * than per view. Repeat calls do nothing until resumeWebViewTimers runs.
     */
    public void stopWebViewTimers(WebView view) {
        if (mIsWebViewTimerEnabled==true) {
            mIsWebViewTimerEnabled = false;
            view.pauseTimers();
        }
    }

    /**
     * Resumes only if the timers were stopped through stopWebViewTimers.
     */
    public void resumeWebViewTimers(WebView view) {
        if (mIsWebViewTimerEnabled==false) {
            mIsWebViewTimerEnabled = true;
            view.resumeTimers();
        }
    }

    /**
     * The map is created lazily, and a later call for the same id overwrites the flag.
     */
    public void blockEntryToIssue(int issueId,boolean isBlocked) {
        if (blockedIssues == null) {
            blockedIssues = new HashMap<Integer,Boolean>();
        }
        blockedIssues.put(issueId,isBlocked);
    }

    /**
     * Returns false only when the issue was explicitly blocked. For an id not yet in the map, it
     * returns true and also records false, so once blockEntryToIssue has created the map, this
     * read has a side effect; with no map, nothing is stored.
     */
    public boolean isEntryToIssueEnabled(int issueId) {
        boolean ret = true;
        if (blockedIssues != null) 
            {
                Boolean retObj = blockedIssues.get(issueId);
                if (retObj != null) 
                    {
                        if (retObj.booleanValue() == true)
                            ret = false;
                        else
                            ret = true;
                    } 
                else 
                    {
                        blockedIssues.put(issueId,false);
                    }
            }
        return ret;
    }
	
	
    public void setOptionMenuOpens(boolean isOpen) {
        mIsOptionsMenuOpen = isOpen;
    }
	
    public boolean isOptionsMenuOpens() {
        return mIsOptionsMenuOpen;
    }
	
    public IssueWishlistFlags getIssueWishlistFlags() {
        return mWishlistEnableFlagsCache;
    }
	
    public Bitmap getMainBackgroundBitmap() {
        return mMainActivityBackgroundBitmap;
    }
	
    public boolean isAmazonIAPEnabled() {
        return mIsAmazonIAPLibraryUsed;
    }
	
    public boolean isGooglePlayIAPEnabled() {
        return mIsGoogleInAppPurchaseLibraryUsed;
    }
	
    public boolean isPaypalPaymentSubscriptionTreatAsInApp() {
        return mTreatPaypalPaymentAsInApp;
    }
	
    public AmazonAppStoreSubscriptionObserver getAmazonPurchasesObserver() {
        // Returns null when the Amazon switch is off, even if an observer exists.
        return (mIsAmazonIAPLibraryUsed == true) ? mAmazonIAPObserver:null;
    }
	
    public GoogleIAPHandler getGoogleInAppPurchaseHandler() {
        return mGoogleIAPHandler;
    }
    public boolean isInvalidPanelAnimationXMLDataIgnored() {
        return mIgnoreInvalidPanelAnimationXMLData;
    }
	
    public String getApplicationUUID() {
        return mApplicationUUID;
    }
	
    public boolean isPDFRenderingEnabled() {
        return mIsPDFRenderingEnabled;
    }
	
    /**
     * Throws IllegalStateException when PDF rendering is disabled, so check isPDFRenderingEnabled
     * first.
     */
    public SinglePDFProcessingThread getPDFRenderer() {
        if (mIsPDFRenderingEnabled==false) {
            throw new IllegalStateException("PDF renderer accessed while rendering disabled!");
        }
		
        return mPDFRenderingThread;
    }
	
    /**
     * Lazily created; shutdownDatabase nulls it, so a later call starts a fresh cache.
     */
    public CoverSizeHintCache getCoverSizeCache() {
        if (mCoverSizeCache==null) {
            mCoverSizeCache = new CoverSizeHintCache();
        }
		
        return mCoverSizeCache;
    }
	
    public boolean isAmazonKindleDevice() {
        return mRunningOnAmazonKindle;
    }
	
    /**
     * Stores both layouts for the page gallery's video switching;
     * unregisterHtmlVideoSwitchingLayouts clears both.
     */
    public void registerHtmlVideoSwitchingLayouts(ViewGroup nonVideoLayout,ViewGroup htmlVideoLayout) {
        mPageGalleryNonVideoLayout = nonVideoLayout;
        mPageGalleryHtmlVideoLayout = htmlVideoLayout;
    }
	
    public void unregisterHtmlVideoSwitchingLayouts() {
        mPageGalleryHtmlVideoLayout = null;
        mPageGalleryNonVideoLayout = null;
    }
	
    public ViewGroup getHtmlVideoSwitchingNonVideoLayout() {
        return mPageGalleryNonVideoLayout;
    }
	
    public ViewGroup getHtmlVideoSwitchingVideoLayout() {
        return mPageGalleryHtmlVideoLayout;
    }
	
    /**
     * Passing null clears the registration, which makes hasHtmlVideoFullScreen return false.
     */
    public void registerHtmlVideoFullScreenWebView(VideoEnabledWebView view) {
        mRegisteredHtmlVideoFullScreenWebView = view;
    }
	
    public boolean hasHtmlVideoFullScreen() {
        return (mRegisteredHtmlVideoFullScreenWebView != null);
    }
	
    public VideoEnabledWebView getHtmlVideoFullScreen() {
        return mRegisteredHtmlVideoFullScreenWebView;
    }

    public void registerHtmlOverlay(WebView view) {
	// Adds the view only if it is not already present, which keeps the list free of duplicates.
	if (!mWebOverlays.contains(view)) {
	    mWebOverlays.add(view);
	}
    }

    public void unregisterHtmlOverlay(WebView view) {
	mWebOverlays.remove(view);
    }

    public void clearRegisteredHtmlOverlays() {
	mWebOverlays.clear();
    }

    public List<WebView> getHtmlOverlays() {
	// Returns the live list, so changes made by callers affect the registry.
	return mWebOverlays;
    }

    public boolean hasHtmlOverlays() {
	return (mWebOverlays.size()>0);
    }

    /**
     * Creates a Tracker through GoogleAnalytics on the first request for a property id and returns
     * that same Tracker on later calls.
     */
    public Tracker getGoogleAnalyticsTracker(String uaNo) {
        Tracker ret;
        if (mGATrackers==null) {
            mGATrackers = new HashMap<String,Tracker>();
        }
		
        if (mGATrackers.containsKey(uaNo) == true) {
            ret = mGATrackers.get(uaNo);
        } else {	    
            ret = GoogleAnalytics.getInstance(this).newTracker(uaNo);
            mGATrackers.put(uaNo,ret);
        }
        return ret;
    }

    /**
     * Shared single-thread executor, so tasks submitted here run one at a time in submission
     * order.
     */
    public Executor getGlobalSingleTaskExecutor() {
        return mApplicationExecutor;
    }

    public ExecutorServiceFactory getSingleTaskExecutorFactory() {
        return mExecFactory;
    }
}
