/*
 * Runs the main menu screen: a vertically paged gallery of issue covers, filled from a
 * periodically reloaded issue list, with a search field, a news media deck and per-issue download
 * indicators. onCreate wires the application singletons, registers this activity as a listener and
 * starts a timer whose runs call the list downloader's load(). The downloader reports each cover
 * step to onLoadIssueListCompleted, which drives a progress dialog and, once enough covers are in,
 * fills the issue cache, builds the adapter, opens coverListLatch, shows news and starts the
 * full-issue downloader. Search edits rebuild the adapter, sometimes only after the full issue
 * list arrives, and activity results are handled on a thread that waits on the latch. onDestroy
 * unregisters everything and, only after a back-key exit, also shuts down the application-wide
 * downloaders and database.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.directionalviewpager.DirectionalViewPager;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IOnLoadingFullIssueListener;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssuesListTimerDownloader;
import com.galtero.downloader.OrientationMonitor;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnConnectivityChangedListener;
import com.galtero.structure.News;
import com.galtero.ui.IssueView;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.action.BackgroundAudio;
import com.galtero.ui.action.BackgroundAudioStarter;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.adapter.IssueGalleryPagerAdapter;
import com.galtero.ui.mediadeck.MediaDeck;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Інкапсулює функціональність екрану-головного меню програми
 */
public class MagazineActivity extends ManagedActivity implements
        IssuesListTimerDownloader.IOnIssuesListDownloadCompleteListener,
        IOnLoadingFullIssueListener, IOnConnectivityChangedListener, IMediaDeckContainer {
    public static final boolean DEBUG_DISABLESEARCH = true;
    public static final boolean DEBUG_DONT_LOAD_LARGE_COVERS = false;
    public static final boolean DEBUG_SHOW_PRINTTODIGDIALOG = false;

    /**
     * Dialog id for the cancelable "search wait" progress dialog, shown while the full issue list
     * is fetched before a search is applied.
     */
    private static final int DIALOG_PREPARESEARCH = 5;

    /**
     * Compared against the step number in onLoadIssueListCompleted; zero means no progress dialog
     * is shown and the gallery is built on the first callback.
     */
    private int mNumCoversToPreload; // кількість "перших" видань, для яких обкладинки завантажуються наперед
    /**
     * Awaited by OnActivityResultProcessor and opened by createViews; onStart's new-issue probe
     * replaces it with a fresh closed latch before reloading the list.
     */
    private CountDownLatch coverListLatch; // замок - відкривається після створення списку обкладинок

    private static final String LOG_TAG = "MagazineActivity";
    private ProgressDialog progressDialog; // діалогове вікно "зачекайте" (для оновлення списку видань)
    /**
     * While true, onLoadIssueListCompleted also accepts lists that did not come from the server;
     * it is cleared once the cover list is formed, and only that transition restarts the
     * full-issue downloader.
     */
    private boolean progressDialogShown;
    
    private PageNavigator pageNavigator;
    private EditText searchTitlesText; // рядок для пошуку видань
    /**
     * Hint text placed in the search field; field text equal to it (ignoring case) is treated as
     * "no search", i.e. a null filter.
     */
    private String emptyFieldString;
    private FileCache fileCache;
    private Timer timer; // періодичний таймер
    private IssuesListTimerDownloader downloader; // отримувач списків видань (запускається за таймером)
    private ImageView bgImage; // картинка "фону"
    /**
     * True while an issue-list load is running; cleared when the cover list is formed or the
     * archive fails to load, and onStart only probes for new issues when it is false.
     */
    private boolean mIssueListTimerDownloaderAlreadyActive;
    
    /**
     * Looked up in onPrepareOptionsMenu and may stay null when the menu has no wishlist item.
     */
    private MenuItem wishlistItem;
    
    private static final int MSG_SHOWNEWS_IN_MEDIADECK = 1;
    /**
     * For this id onCreateDialog returns whatever mPrint2DigDialog currently holds.
     */
    private static final int DIALOG_VARIABLEDATA_ID = 38763;

    /**
     * Set on the first processed list callback; onStart rebuilds the adapter only when this is
     * non-null.
     */
    private IssueListPartialDownloader.Magazine mArchive; // опис усіх видань, архів, що завантажується за частинками
    /**
     * Read once in onCreate and written back to OrientationMonitor in onDestroy; also decides deck
     * placement and right-to-left start position.
     */
    private int orientation; // орієнтація екрана програми
    private OnActivityResultProcessor asyncActivityResultThread; // потоковий обробник результатів інших активностей
    /**
     * Null until a search has been applied, so the first search request always rebuilds the
     * adapter; the focus listener also overwrites it with the field's raw text.
     */
    private String currentSearchTitlesString; // поточне значення рядка пошуку

    /**
     * Only the first progress callback posts showDialog(DIALOG_WAIT) and sets the dialog maximum.
     */
    private boolean firstProgressUpdate = true; // ознака першого оновлення відображення прогресу завантаження

    private static final int DIALOG_WAIT = 1; // ідентифікатор діалогового вікна "зачекайте"

    private static final int DIALOG_ARCHIVELOADERROR = 38764; // ідентифікатор вікна помилки завантаження списку видань
    private static final int DIALOG_COVERLOADERROR = 38765;   // ідентифікатор вікна помилки завантаження обкладинки
    private Bundle mDlgBundle; // дані для вікна помилки завантаження обкладинки - назва видання та посилання на зображення

    private IssueGalleryPagerAdapter adapter;
    private DirectionalViewPager issueListView;
    private View mUERView;

    /**
     * False when the archive holds at most one issue; then the search field is hidden.
     */
    private boolean showSearchTextFielad = true;

    private FullIssueDownloadProcessor mFullIssueLoadProcessor = null; // об'єкт, що відповідає за повне завантаження ще не скачаних видань

    ConnectivityMon mCMon = null;

    private MediaDeck deck = null;

    /**
     * Set only by onBackPressed; onDestroy then also resets news and shuts down the application
     * downloaders and database, which otherwise survive, for example across an orientation change.
     */
    private boolean isBackKeyExit = false; // ознака користувацького закриття програми

    private ProgressDialog mSearchWaitDialog;

    private Dialog mPrint2DigDialog = null;
    
    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, the main
     * thread, so news opened from the result-processing thread still runs WebAction on the UI
     * thread.
     */
    private Handler newsOpenHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Opens the magazine news URL through a WebAction and reports the click to the
            // statistics collector.
            if(msg.what == MSG_SHOWNEWS_IN_MEDIADECK ) {
                News news = News.getInstance();
                String newsUrl = news.getMagazineNewsUrl();
                WebAction action = new WebAction(MagazineActivity.this, null);
                action.setUrl(newsUrl);
                action.action();

                GalteRoApplication.getStatsCollectorInstance().reportNewsClick(newsUrl);
            }
            else super.handleMessage(msg);
        }
    };

    /**
     * Wires singletons and listeners, prepares views and starts the issue-list loading that later
     * drives onLoadIssueListCompleted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        GalteRoApplication app = GalteRoApplication.getInstance();
        mNumCoversToPreload = app.getResources().getInteger(R.integer.numberOfPreloadedCoverImages);

        setContentView(R.layout.main);  // підключаємо основний макет екрану головного меню

        // ініціалізація низькорівневих класів
        LLSubsystemInit.initLowLevelClasses(this);
        
        orientation = OrientationMonitor.getInstance().getCurrentOrientation();

        app.closeInterstitialTable();

        mFullIssueLoadProcessor = FullIssueDownloadProcessor.getInstance();
        mCMon = ConnectivityMon.getInstance();
        // Registered so onConnectivityChanged keeps the adapter's connectivity flag current;
        // removed in onDestroy.
        mCMon.addListener(this);

        pageNavigator = (PageNavigator)findViewById(R.id.main_buttons);
        
        searchTitlesText = (EditText) findViewById(R.id.search_titles); // рядок пошуку видань
        // Hidden until the cover list has been formed in onLoadIssueListCompleted.
        searchTitlesText.setVisibility(View.GONE);
        
        emptyFieldString = getResources().getString(R.string.search_titles);
        
        issueListView = (DirectionalViewPager) findViewById(R.id.main_issues); // список обкладинок видань
        issueListView.setOrientation(DirectionalViewPager.VERTICAL);

        // The navigator may not be laid out yet and report height 0; onLoadIssueListCompleted
        // repeats the DisplayHelper setup when the stored height is 0.
        setLayout();
        // Must follow setLayout, because the deck size is computed from DisplayHelper's display
        // dimensions.
        initDeck();

        bgImage = (ImageView) findViewById(R.id.main_bg);
        bgImage.setImageBitmap(app.getMainBackgroundBitmap());  // показуємо зображення фону
        // Makes the first list callback get processed even if the list came from the cache, and
        // enables the progress dialog.
        progressDialogShown = true;

        fileCache = app.getFileCacheInstance();
        fileCache.clearTemporaries(); // видаляємо тимчасові файли, що могли залишитись у кеші

        // One count; createViews counts it down once the adapter exists.
        coverListLatch = new CountDownLatch(1);  // поки що замок зачинений
        downloader = app.getIssuesListLoader();  // завантажувач списку видань
        // Registers for the per-step completion callbacks and for onArchiveLoadingError.
        downloader.addListener(this);

        // The resource is in hours; for example 6 gives 6 × 3,600,000 = 21,600,000 ms between list
        // reloads.
        long period = getResources().getInteger(R.integer.issues_list_update_interval) * 3600000;  //milliseconds in hour
        // Any positive hour count passes this test; zero or a negative value gives a single
        // immediate load with no timer.
        if (period > 100) {
            try {
                // A daemon timer, so its thread does not keep the process alive; it is cancelled
                // in onDestroy.
                timer = new Timer(true);
                mIssueListTimerDownloaderAlreadyActive = true;
                // First run after 100 ms, then every period; the body runs on the timer thread,
                // hence postInvalidate rather than invalidate.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mIssueListTimerDownloaderAlreadyActive = true;
                        issueListView.postInvalidate();
                        downloader.load();
                    }
                }, 100, period);
            } catch (Resources.NotFoundException e) {
                // Falls back to one direct load on the calling thread, without periodic reloads.
                Log.e(LOG_TAG, "Resource was not found, it is absent or have duplicate value");

                mIssueListTimerDownloaderAlreadyActive = true;
                issueListView.postInvalidate();
                downloader.load();
            }
        } else {
            mIssueListTimerDownloaderAlreadyActive = true;
            downloader.load();
        }

        Config.getInstance().resetShowHelpTable();
    }

    /**
     * Applies the search field text to the gallery; returns true when the adapter was rebuilt or a
     * rebuild is pending, which the editor-action listener reports as "handled".
     */
    private boolean requestUpdateIssueListView() {
        boolean changeAdapterFlag;
        String text = searchTitlesText.getText().toString();
    
        IssueListPartialDownloader ipl = GalteRoApplication.getInstance().getIssueListPartialDownloader();
        IssueListPartialDownloader.Magazine archive = ipl.getMagazine();

        // The hint text means "no search", so it is turned into a null filter.
        if (text != null && text.equalsIgnoreCase(emptyFieldString))
            text = null;

        if (currentSearchTitlesString == null) {
            changeAdapterFlag = true;
        } else {
            // equals also covers a null text, which differs from any non-null previous search.
            changeAdapterFlag = !currentSearchTitlesString.equals(text);
        }

        if (changeAdapterFlag) {
            // The filter is cleared first, so while a deferred search waits for the full list the
            // archive stays unfiltered.
            archive.setSearchString(null);
            // Check if there are no downloaded issues and pull it
            if(mCMon.isConnected() && archive.getNumCachedIssues()!=archive.getIssueCount()) { 
                showDialog( DIALOG_PREPARESEARCH );
                ipl.setFullIssueListLoadCallback(new OnFullIssueListLoadListener(text));
                // The callback is always replaced so the latest text wins, but a new download is
                // requested only when none is already running.
                if (!ipl.isFullIssueLoaderInProcess())
                    ipl.requestFullIssueListDownload();
            } else {
                archive.setSearchString(text);
                doChangeAdapter(text);
                changeAdapterFlag = true;
            }
        }

        return changeAdapterFlag;
    }

    /**
     * Clears the pager's children and item list before attaching a fresh filtered adapter, so no
     * old cover views remain, then returns to the first page and records the text so identical
     * requests are skipped.
     */
    private void doChangeAdapter(String text) {
        adapter = new IssueGalleryPagerAdapter(
                MagazineActivity.this, text, issueListView);
        adapter.setConnectivity(mCMon.isConnected());
        issueListView.removeAllViews();
        issueListView.resetItemList();
        issueListView.setAdapter(adapter);
        issueListView.setCurrentItem(0);
        
        currentSearchTitlesString = text;
    }

    @Override
    protected void onStop() {
        // Hidden while the screen is stopped; onStart or the next list completion makes it visible
        // again.
        searchTitlesText.setVisibility(View.INVISIBLE);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // The field is reset to the hint on each start, so any earlier search text is dropped from
        // it.
        searchTitlesText.setText(R.string.search_titles);
        searchTitlesText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    // Clears the hint on focus gain and restores it on focus loss when only blanks
                    // were typed; in both cases the raw field text is stored as the current
                    // search.
                    public void onFocusChange(View v, boolean hasFocus) {
                        currentSearchTitlesString = ((EditText) v).getText()
                                .toString();
                        if (hasFocus
                                && currentSearchTitlesString
                                        .equals(emptyFieldString)) {
                            currentSearchTitlesString = "";
                            searchTitlesText.setText("");

                        } else if (!hasFocus
                                && currentSearchTitlesString.trim().length() == 0) {
                            searchTitlesText.setText(emptyFieldString);
                        }
                    }
                });

        searchTitlesText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // Masking with 0xff keeps only the action code and drops the IME flag
                        // bits; enter (IME_NULL), Next and Done trigger a search.
                        int key_code = actionId & 0xff;
                        if(key_code == EditorInfo.IME_NULL ||
                           key_code == EditorInfo.IME_ACTION_NEXT ||
                           key_code == EditorInfo.IME_ACTION_DONE) {
                            return requestUpdateIssueListView();
                        } else {
                            return false;
                        }
                    }
                });

        searchTitlesText
                .setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Every key release re-evaluates the search; it only rebuilds when the
                        // text changed, and returning false lets the key still reach the EditText.
                        if (event.getAction() == KeyEvent.ACTION_UP)
                            requestUpdateIssueListView();
                        return false;
                    }
                });

        // Only after the first archive load; since the field was just reset to the hint, text
        // resolves to null here and the gallery is rebuilt unfiltered.
        if(searchTitlesText != null && mArchive != null) {
            String text = searchTitlesText.getText().toString();
            if (text != null && text.equalsIgnoreCase(emptyFieldString))
                text = null;
            adapter = new IssueGalleryPagerAdapter(
                    MagazineActivity.this, text, issueListView);
            adapter.setConnectivity(mCMon.isConnected());
            issueListView.setAdapter(adapter);
            searchTitlesText.setVisibility(View.VISIBLE);
            if(showSearchTextFielad)
                searchTitlesText.setVisibility(View.VISIBLE);
            else
                searchTitlesText.setVisibility(View.GONE);
            issueListView.requestFocus();
        }
        
        GalteRoApplication.getInstance().resetPublicationAuthCookies();

        //if the downloader was not already active run probe for new issues
        if(!mIssueListTimerDownloaderAlreadyActive)
            GalteRoApplication.getInstance().getIssueListPartialDownloader()
                    .probeForNewIssue(new IssueListPartialDownloader.IOnFirstIssueProbeListener(){
                        public void onFirstIssueChanged(boolean isChanged) {
                            if (isChanged) {
                                progressDialogShown = true;
                                progressDialog = null;
                                coverListLatch = new CountDownLatch(1);

                                issueListView.postInvalidate();
                                downloader.load();
                            }
                        }
                    });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Lets the navigator refresh its buttons each time the window regains focus.
            pageNavigator.reInitButton();
        }
        super.onWindowFocusChanged(hasFocus);
    }
    

    @Override
    public void onDestroy() {
        // Teardown: saves orientation, stops the result thread, unregisters listeners, removes
        // managed dialogs and stops the timer and full downloader before releasing shared caches.
        OrientationMonitor.getInstance().setLastOrientation(orientation);
        if (asyncActivityResultThread != null) {
            try {
                // Interrupting makes coverListLatch.await throw, so the thread returns without
                // touching the adapter.
                asyncActivityResultThread.interrupt();
            } catch (Throwable th) {
            }
        }
        if (downloader != null)
            downloader.removeListener(this);
        downloader = null;
        // Removing rather than dismissing keeps the managed dialogs from being restored for a
        // later activity instance.
        removeDialog(DIALOG_WAIT);
        removeDialog(DIALOG_PREPARESEARCH);
        progressDialog = null;
        mSearchWaitDialog = null;

        if (mCMon != null) {
            mCMon.removeListener(this);
            mCMon.shutdown();
            mCMon = null;
        }

        if( null != timer ) {
            timer.cancel();
        }

        if( null != mFullIssueLoadProcessor ) {
            mFullIssueLoadProcessor.removeFullDownloadListener(this);
            mFullIssueLoadProcessor.stopFullDownloader();
        }
        
        GalteRoApplication appInst = GalteRoApplication.getInstance();
        // Application-wide shutdown only on a user exit through the back key; other destroys keep
        // downloaders and the database alive.
        if(isBackKeyExit) {
            News.resetNews();

            appInst.shutdownDownloaders();
            
            appInst.shutdownDatabase();
        }
        // The bitmap cache and paint parameters are cleared on every destroy, back key or not.
        appInst.clearBitmapCache();
        // Reset paint params data on finishing application
        GalteRoApplication.getInstance().getIssuePaintParams().reset();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Flagged before super finishes the activity, so onDestroy sees it; background audio is
        // released first.
        isBackKeyExit = true;

        BackgroundAudio bga = GalteRoApplication.getInstance().getBackgroundAudio();
        if( null != bga ) {
            bga.release();
        }
        BackgroundAudioStarter.release();
        
        super.onBackPressed();
    }
    
    /**
     * Stores the navigator height in DisplayHelper; a zero height is handled later in
     * onLoadIssueListCompleted.
     */
    private void setLayout() {
        DisplayHelper.getInstance().init(this);
        DisplayHelper.getInstance().setPageNavigatorHeight(pageNavigator.getHeight());
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Work moves to a thread that waits until the cover list exists; returning from
        // RemoveIssuesActivity (request code 2), for example, refreshes the adapter once covers
        // are built.
        super.onActivityResult(requestCode, resultCode, data);
        asyncActivityResultThread = new OnActivityResultProcessor(requestCode,
                resultCode, data);
        asyncActivityResultThread.start();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Factory for managed dialogs; an unknown id yields null.
        Dialog dialog = null;
        Resources res = getResources();

        switch (id) {
        case DIALOG_WAIT:
            // Kept in a field so onLoadIssueListCompleted can set its maximum and progress.
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(res
                    .getText(R.string.msg_wait));
            progressDialog.setCancelable(false);
            dialog = progressDialog;

            progressDialogShown = true;
            break;
        case DIALOG_PREPARESEARCH:
            mSearchWaitDialog = new ProgressDialog(this);
            mSearchWaitDialog
                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mSearchWaitDialog.setMessage(res
                    .getText(R.string.msg_search_wait));
            mSearchWaitDialog.setCancelable(true);
            // Dismissing or cancelling drops the full-list callback, so a later completion applies
            // no search.
            mSearchWaitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    GalteRoApplication.getInstance().getIssueListPartialDownloader()
                            .setFullIssueListLoadCallback(null);
                }
            });
            dialog = mSearchWaitDialog;
            break;
        case DIALOG_VARIABLEDATA_ID:
            dialog = mPrint2DigDialog;
            break;
        case DIALOG_ARCHIVELOADERROR: {
            AlertDialog.Builder archiveErrBuilder = new AlertDialog.Builder(this);
            
            // Cancelling the list-error dialog removes it and closes the screen, since there is no
            // list to show.
            archiveErrBuilder.setCancelable(true);
            archiveErrBuilder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(DIALOG_ARCHIVELOADERROR);
                        finish();
                    }}
            );
            
            archiveErrBuilder.setMessage(R.string.issueListErrorString);
            archiveErrBuilder.setTitle(R.string.networkError);
            
            dialog = archiveErrBuilder.create();
            break;
        }
        case DIALOG_COVERLOADERROR: {
            String ctxt;
            AlertDialog.Builder covErrBuilder = new AlertDialog.Builder(this);
            
            // Reads the issue name and cover URL from mDlgBundle, which must be filled before this
            // dialog is requested.
            String issueName = mDlgBundle.getString("issueName");
            String coverUrl = mDlgBundle.getString("coverURL");
            covErrBuilder.setCancelable(true);
            covErrBuilder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(DIALOG_COVERLOADERROR);
                        finish();
                    }}
            );
            
            
            covErrBuilder.setTitle(R.string.networkError);
            ctxt = "Cannot load cover for issue '" + issueName + "'. Image URL is '" + coverUrl + "'";
            covErrBuilder.setMessage(ctxt);
            
            dialog = covErrBuilder.create();
            break;
        }
        }
        return dialog;
    }
    
    /**
     * Builds the adapter with the current filter, chooses the start page, and opens coverListLatch
     * so OnActivityResultProcessor may proceed.
     */
    private void createViews() {
        String text = searchTitlesText.getText().toString();
        if (text.equalsIgnoreCase(emptyFieldString))
            text = null;
        adapter = new IssueGalleryPagerAdapter(
                MagazineActivity.this, text, issueListView);
        adapter.setConnectivity(mCMon.isConnected());
        issueListView.setAdapter(adapter);

        // A right-to-left archive in landscape starts at the last page; with 5 pages the current
        // item becomes 4.
        if (mArchive.isRightToLeft() && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            issueListView.setCurrentItem(adapter.getCount() - 1);
        }
        adapter.notifyDataSetChanged();
        coverListLatch.countDown();
    }

    /**
     * Обробник кроку завантаження списку видань та їх обкладинок
     * @param isIssuesListFromServer - ознака того, що список отримано з сервера
     * @param currentStep - номер поточного кроку (обкладинки), що завантажена
     */
    public void onLoadIssueListCompleted(
    			boolean isIssuesListFromServer, 
    			int currentStep) {
        // Called once per cover step; server lists are always processed, cached lists only while
        // progressDialogShown is set.
        if (isIssuesListFromServer || progressDialogShown) {
            mArchive = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
            if(mArchive != null) {
                // Search is shown only when there is more than one issue.
                showSearchTextFielad = (mArchive.getIssueCount() <= 1) ? false : true;

                /*
                 * Показуємо та оновлюємо індикатор прогресу завантаження обкладинок
                 */
                if(mNumCoversToPreload > 0) {
                    if ( progressDialogShown ) {
                        final int step = currentStep;
                        // Only the first step shows the dialog, posted to the UI thread; its
                        // maximum is the total issue count.
                        if (firstProgressUpdate) {
                            final int issueCount = mArchive.getIssueCount();
                            issueListView.post(new Runnable() {

                                public void run() {
                                    firstProgressUpdate = false;
                                    // Skipped when the first callback is already the last index,
                                    // unless that index is 0; with 3 issues a first step of 2
                                    // shows nothing, with 1 issue step 0 shows the dialog.
                                    if(step != mArchive.getIssueCount()-1 || step == 0) {  // на останньому кроці вікно не показуємо
                                        showDialog( DIALOG_WAIT );
                                        progressDialog.setMax(issueCount);
                                    }
                                }
                            });
                        }
                        
                        // No update on step min(count, preload) − 1; with 20 issues and preload 6,
                        // step 5 is skipped and steps 0–4 update.
                        if(step != Math.min(mArchive.getIssueCount(), mNumCoversToPreload)-1 ) {
                            issueListView.post(new Runnable() {
                                public void run() {
                                    // The field may be null after onStart's probe clears it, so a
                                    // new dialog object is created before setting progress.
                                    if ( null == progressDialog ) {
                                        progressDialog = new ProgressDialog(MagazineActivity.this);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.setMessage(MagazineActivity.this.getResources().getText(R.string.msg_wait));
                                        progressDialog.setCancelable(false);
                                        progressDialogShown = true;
                                    }

                                    progressDialog.setProgress(step);
                                }
                            });
                        }
                    }

                    Log.d(LOG_TAG, "Covers load step: " + currentStep);
                }
                
                // усі потрібні обкладинки завантажено
                if (currentStep == Math.min(mArchive.getIssueCount(), mNumCoversToPreload) || mNumCoversToPreload == 0) {
                    Log.d(LOG_TAG, "Covers load completed: " + currentStep);
                   
                    IssueCache mainActivityIssueCache = GalteRoApplication.getInstance()
                                .getMainActivityIssueCache();
                    // Every issue is first marked not downloaded, then the queued-issue helper
                    // sets the flags; the cover views read this cache.
                    mainActivityIssueCache.clear();
                    
                    for (int i = 0; i < mArchive.getIssueCount(); i++) {
                        IssueListPartialDownloader.Magazine.Issue item = mArchive.getIssue(i);
                        if (item != null) {
                            mainActivityIssueCache.setDownloaded( item.getIssueId(), false );
                        }
                    }
                    /*
                     * Заповнюємо таблицю 
                     */
                    QueuedIssueInfo.setDownloadedFlagsInMainActivityIssueCache();

                    /*
                     * Створюємо елементи списку видань
                     */
                    createViews();

                    // The splash background is released once covers are shown, and a collection is
                    // requested.
                    bgImage.setImageBitmap(null);
                    bgImage.setVisibility(View.GONE);
                    System.gc();

                    setupNews();
                    
                    searchTitlesText.setVisibility(View.VISIBLE);

                    if(showSearchTextFielad)
                        searchTitlesText.setVisibility(View.VISIBLE);
                    else
                        searchTitlesText.setVisibility(View.GONE);
                    issueListView.requestFocus();

                    // Repeats the DisplayHelper setup if the navigator had no height yet when
                    // onCreate ran.
                    if (DisplayHelper.getInstance().getPageNavigatorHeight()==0) {
                        DisplayHelper.getInstance().init(this);
                        DisplayHelper.getInstance().setPageNavigatorHeight(pageNavigator.getHeight());
                    }

                    // The full-issue downloader is registered and restarted once per progress
                    // cycle; this starts the onIssueLoading* callbacks.
                    if ( progressDialogShown ) {
                        progressDialogShown = false;
                        mFullIssueLoadProcessor.addFullDownloadListener(this);
                        mFullIssueLoadProcessor.restart(); // запускаємо процесор для скачування всіх видань
                    }
                    
                    // Lets onStart's next new-issue probe run.
                    mIssueListTimerDownloaderAlreadyActive = false;

                    Log.d(LOG_TAG, "Covers list forming completed");
                    
                    // Posted dismiss; the exception is swallowed because dismissDialog throws when
                    // DIALOG_WAIT was never shown, e.g. when the first step was the last one.
                    issueListView.post(new Runnable() {
                            public void run() {
                                try {
                                    dismissDialog( DIALOG_WAIT );
                                } catch( Throwable t ) {
                                }
                            }
                    });
                }
            }
        }
    }

    /** Викликається при завершенні завантаження великої обкладинки видання у форматі JPG
     * @param jpegFilePath - шлях до файлу
     * @param jpegWidth - ширина отриманого растра
     * @param jpegHeight - висота отриманого растра
     * @param issueId - ідентифікатор видання
     */
    public void onLoadLargeCoverJPEGCompleted(String jpegFilePath,
            int jpegWidth, int jpegHeight, int issueId) {
    }

    /** Викликається у випадку невдалого завантаження великої обкладинки видання у форматі JPG
     * @param issueId - ідентифікатор видання
     */
    public void onLoadLargeCoverJPEGFailed(int issueId) {
        // Only logged; no view changes on a failed large cover.
        Log.v(LOG_TAG, "Issue id " + issueId + ": large cover JPEG failed");
    }

    /** Викликається при завершенні завантаження великої обкладинки видання у форматі PDF
     * @param issueId - ідентифікатор видання
     */
    public void onLoadLargeCoverPDFCompleted(int width, int height,
            String filePath, int issueId) {
        Log.v(LOG_TAG, "Issue id " + issueId + ": large cover PDF loaded ("
                + width + "x" + height + ")");
    }

    /** Викликається у випадку невдалого завантаження великої обкладинки видання у форматі PDF
     * @param issueId - ідентифікатор видання
     */
    public void onLoadLargeCoverPDFFailed(int issueId) {
        Log.v(LOG_TAG, "Issue id " + issueId + ": large cover PDF failed");
    }

    /**
     * Шукає серед дочірніх елементів списку подання обкладинки видання із заданим ідентифікатором
     * @param id - ідентифікатор видання
     * @return - знайдене подання або null
     */
    private IssueView checkIsView(int id) {
        int childCnt = issueListView.getChildCount(), i;
        IssueView iv;
        View v;
        IssueGalleryPagerAdapter.IssuePagerElementStructure elementStructure;
        IssueView found = null;

        // The labelled break leaves both loops at the first match.
        found_label: for (i = 0; i < childCnt; i++) {
            v = issueListView.getChildAt(i);
            elementStructure = (IssueGalleryPagerAdapter.IssuePagerElementStructure) v
                    .getTag();
                    
            if(elementStructure != null) {
                for(int coverIndex = 0; coverIndex < elementStructure.getCoverNum(); coverIndex++) {
                    iv = elementStructure.getCoverViewAt(coverIndex);
                    if ( iv != null ) {
                        if ( iv.getTag() != null ) {
                            int viewIssueId = ((IssueListPartialDownloader.Magazine.Issue) iv
                                    .getTag()).getIssueId();
                            if (viewIssueId == id) {
                                found = iv;
                                break found_label;
                            }
                        }
                    }
                }
            }
        }
        
        return found;
    }
    
    /**
     * Marks the issue downloaded in the cache and sets the indicator range 0..numPages, but only
     * if its cover view is currently present.
     */
    public void onIssueLoadingStart(int id, int numPages) {
        IssueView iv = checkIsView(id);
        if(iv == null)
            return;
        
        IssueListPartialDownloader.Magazine.Issue issue = (IssueListPartialDownloader.Magazine.Issue) iv.getTag();

        GalteRoApplication.getInstance().getMainActivityIssueCache()
                .setDownloaded(issue.getIssueId(), true);
        
        iv.setIndicatorView(0, numPages);
    }

    public void onIssuePageLoad(int id, int pageNum) {
        IssueView iv = checkIsView(id);
        if(iv == null)
            return;
        
        // Advances the cover's indicator to the loaded page number, laid out for the saved
        // orientation.
        iv.updateIndicator(pageNum,orientation);
    }

    /**
     * Marks the issue downloaded and switches its cover to the text view for the saved
     * orientation.
     */
    public void onIssueLoadingComplete(int id) {
        IssueView iv = checkIsView(id);

        if(iv == null)
            return;
        
        IssueListPartialDownloader.Magazine.Issue issue = (IssueListPartialDownloader.Magazine.Issue) iv.getTag();
        
        GalteRoApplication.getInstance().getMainActivityIssueCache()
                .setDownloaded(issue.getIssueId(), true);
        iv.setTextView(orientation);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtero.origin.IOnConnectivityChangedListener#onConnectivityChanged(boolean)
     * сповіщення про зміну стану підключення до мережі
     */
    public void onConnectivityChanged(boolean connected) {
        // Pushes the new state into the adapter and redraws.
        if(null != adapter) {
            adapter.setConnectivity(connected);
            adapter.notifyDataSetChanged();
        }
        // On disconnect any pending search wait is removed and its callback dropped, so a deferred
        // search is abandoned.
        if(connected == false) {
            IssueListPartialDownloader ipl = GalteRoApplication.getInstance().getIssueListPartialDownloader();

            removeDialog(DIALOG_PREPARESEARCH);
            ipl.setFullIssueListLoadCallback(null);
        }
        issueListView.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = super.onCreateOptionsMenu(menu);
        // Item id 0 is "manage downloaded issues", handled in onOptionsItemSelected.
        menu.add(0,0,0, getString(R.string.managedownloadedissues));
    	return result;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        MenuItem editItem = menu.getItem(0);
        
        // The manage item is shown and enabled only when some issue is fully downloaded.
        if(!mFullIssueLoadProcessor.hasFullIssues()) { // немає повністю скачаних видань
            editItem.setVisible(false);
            editItem.setEnabled(false);
        } else {
            editItem.setVisible(true);
            editItem.setEnabled(true);
        }

        wishlistItem = menu.findItem(R.id.global_wishlist);
        // The wishlist item is hidden when checkWishlistPresence reports 0 and shown otherwise.
        if( checkWishlistPresence() == 0) { // кнопку "вибране" показуємо лише за наявності вибраного
            if ( wishlistItem != null ) {
                wishlistItem.setVisible(false);
            }
        } else {
            if (wishlistItem != null) {
                wishlistItem.setVisible(true);
            }
        }

        return ret;
    }
    
    @Override
    public void setWishListVisibility (boolean isVisible) {
    	// Stores the flag and updates the item only when one was found by onPrepareOptionsMenu.
    	wishlistVisible = isVisible;
        if (wishlistItem != null) {
            wishlistItem.setVisible(isVisible);
            callInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
    	switch (item.getItemId()) {
                // Opens RemoveIssuesActivity with request code 2; its result reaches
                // onActivityResult, which refreshes the adapter.
                case 0:
                    Intent intent = new Intent(MagazineActivity.this, RemoveIssuesActivity.class);
                    startActivityForResult(intent, 2);
                    break;
            }  
    	return result;
    }

    @Override
    protected void onResume() {
        // Restores the gallery page saved in the application; 0 is skipped, and a failure falls
        // back to the first page.
        int currentPosition = GalteRoApplication.getInstance().getIssueGalleryPosition();

        /*
         * Restore the saved position of the internal ViewPager.
         */
        if (currentPosition != 0) {
            try {
                issueListView.setCurrentItem(currentPosition);
            } catch (Exception e) {
                issueListView.setCurrentItem(0);
            }
        }
        pageNavigator.invalidateChildren();
        
        // The navigator is enabled only when its state holds an issueId.
        pageNavigator.setEnabled(pageNavigator.getState().get("issueId") != null ? true : false);
        issueListView.invalidate();
    	super.onResume();
    }

    /**
     * Sends the news message only for a non-empty URL; it may run on the result thread, so the
     * handler moves the WebAction onto the UI thread.
     */
    private void setupNews() {
        News news = News.getInstance();

        String newsUrl = news.getMagazineNewsUrl();

        if (null != newsUrl && !newsUrl.equals("")) {
            newsOpenHandler.sendEmptyMessage(MSG_SHOWNEWS_IN_MEDIADECK);
        }
    }

    private void initDeck() {
        deck = (MediaDeck) findViewById(R.id.maindeck);
        RelativeLayout.LayoutParams deckLayoutParams;
        // The deck takes half the display: right half in landscape (1280 px wide gives 640 px),
        // bottom half in portrait.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deckLayoutParams = new RelativeLayout.LayoutParams(DisplayHelper.getInstance().getDisplayWidth()/2, RelativeLayout.LayoutParams.FILL_PARENT);
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DisplayHelper.getInstance().getDisplayHeight()/2);
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        deck.setLayoutParams(deckLayoutParams);
        deck.setBrotherView(findViewById(R.id.main_frame));
    }
    
    @Override
    public MediaDeck getDeck() {
        return deck;
    }
    
    @Override
    public void showMediaDeck() {
        deck.setVisibility(View.VISIBLE);
    }
    
    /**
     * Same placement as initDeck but with a chosen fraction; in portrait 0.3 on an 800 px high
     * display gives a 240 px deck.
     */
    @Override
    public void showMediaDeck(float screenSize) {
        RelativeLayout.LayoutParams deckLayoutParams;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deckLayoutParams = new RelativeLayout.LayoutParams((int)(DisplayHelper.getInstance().getDisplayWidth()*screenSize), RelativeLayout.LayoutParams.FILL_PARENT);
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(DisplayHelper.getInstance().getDisplayHeight()*screenSize));
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        deck.setLayoutParams(deckLayoutParams);
        deck.setVisibility(View.VISIBLE);
    }

    @Override
    public void onArchiveLoadingError() {
        // Clears the active flag so a later probe can reload, then shows the error dialog whose
        // cancel closes the screen.
        mIssueListTimerDownloaderAlreadyActive = false;
        showDialog(DIALOG_ARCHIVELOADERROR);
    }

    /**
     * Keeps only the request code; the result code and data are not used.
     */
    private class OnActivityResultProcessor extends Thread {
        private int requestCode;
        private Handler postHandler;

        public OnActivityResultProcessor(int requestCode, int resultCode,
                Intent data) {
            this.requestCode = requestCode;
            // Created in the constructor, which runs on the UI thread in onActivityResult, so
            // posts from run() return there.
            this.postHandler = new Handler();
        }

        public void run() {
            try {
                // wait until the cover list is created
                coverListLatch.await();
            } catch (InterruptedException e) {
                return;
            }
            postHandler.post(new Runnable() {

                public void run() {
                    adapter.notifyDataSetChanged();
                    // Clears the field after refreshing, on the UI thread.
                    asyncActivityResultThread = null;
                }
            });

            // Returning from the browser request does not reopen the news; any other result shows
            // it again if a URL exists.
            if (requestCode != WebAction.BROWSER_REQUESTCODE) {
                
                setupNews();
            }
        }
    }

    /**
     * Carries the search text captured when the full list was requested and applies it once that
     * list has loaded.
     */
    private class OnFullIssueListLoadListener implements IssueListPartialDownloader.IOnFullIssueLoadListener
    {
        private String mText;
        private Handler mUIHandler;
        
        public OnFullIssueListLoadListener(String text)
        {
            mText = text;
            // Bound to the main looper, so the completion may arrive on any thread while the
            // adapter work runs on the UI thread.
            mUIHandler = new Handler(Looper.getMainLooper());
        }
                    
        public void onFullIssueLoadCompleted() {
            mUIHandler.post(new UIRunnable());
        }
        
        private class UIRunnable implements Runnable
        {
            public void run() {
                IssueListPartialDownloader ipl = GalteRoApplication.getInstance().getIssueListPartialDownloader();
                IssueListPartialDownloader.Magazine archive = ipl.getMagazine();
                
                // Detaches the callback and removes the wait dialog before applying the filter and
                // rebuilding the adapter.
                GalteRoApplication.getInstance().getIssueListPartialDownloader().setFullIssueListLoadCallback(null);
                removeDialog(DIALOG_PREPARESEARCH);
                
                archive.setSearchString(mText);
                doChangeAdapter(mText);
            }
        }
    }
}
