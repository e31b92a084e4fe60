/*
 * Shows a pre-download dialog for one issue. It first fetches the cover through the shared
 * ParallelDownloader, then the issue record, and then runs three loaders (contents, advertisers
 * and media links). Each loader's callbacks decrement loaderCount until checkAllLoadersCompletion
 * fills the page list. The download and view-online buttons stay disabled until the issue record
 * arrives. Download compares free external storage with an estimate from the page size, then
 * either starts a full background download or asks for confirmation in a dialog. View online opens
 * PageActivity at the saved page.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Advertiser;
import com.galtero.structure.Content;
import com.galtero.ui.adapter.ContentAdapter;

import java.util.List;

/**
 * Downoad issue view dialog activity
 */
public class DownloadDlgActivity extends ManagedActivity implements
        ContentsDownloader.IIssueContentListener, AdvertisersDownloader.IAdvertisersListener,
        MediaLinksDownloader.IOnMediaDataLoadFinishListener, IOnDownloadCompleteListener {
    private static final String LOG_TAG = "DownloadDlgActivity";
    public static final String ISSUEID_KEY = "issueId";
    /**
     * Side in pixels of the black placeholder cover, and the width the cover is fitted to.
     */
    private static final int ISSUE_THUMB_WIDTH = 120;

    /** Dialog ID to show "no flash storage" warning */
    private static final int DIALOG_NOFLASHSTORAGE = 1;

    /**
     * Pending issue-record request; the handler nulls it after any message it receives.
     */
    private IssueDownload issueLoader;
    private ContentsDownloader contentLoader;
    private AdvertisersDownloader mAdvLoader;
    private MediaLinksDownloader richMediaDetector;
    /**
     * Page contents chosen for the current orientation; it stays null when the contents load fails
     * or returns nothing, and then the list is hidden.
     */
    private List<Content> mIssueContent;
    private int issueId;
    /**
     * Issue record from IssueDownload; it is set before the buttons are enabled, and both download
     * paths and reportDownload read it.
     */
    private Issue issue;
    /**
     * Starts at LOADERS_COUNT and is decremented once per finished loader;
     * checkAllLoadersCompletion acts only when it is exactly 0, and a failed issue-record request
     * sets it straight to 0.
     */
    private int loaderCount;
    private ImageView thumb;
    private ListView lv;
    private Button dlButton;

    /**
     * For online view
     */
    private Button olButton;
    private CheckBox withMediaCheckbox;
    private TextView issueTextView;
    private ContentAdapter contentAdapter;
    /**
     * Derived once in onCreate from the display width and height, not read from the current
     * configuration.
     */
    private int orientation;
    /**
     * Set once a full download has started, so that further taps on the button or on the dialog's
     * OK do not start it again.
     */
    private boolean dlButtonExternallyBlocked; // external block

    private ParallelDownloader mDL;

    /**
     * Download group id of the cover image, compared with the group id in each callback; it
     * becomes -1 once the cover has been handled.
     */
    private int mCoverLoadGroup;
    /**
     * Cleared only when view online is chosen, so that the statistics collector keeps the issue id
     * for the page viewer.
     */
    private boolean mResetIssueIdOnFinish = true;

    /**
     * Free external storage in megabytes and the size estimate, kept in fields so the low-storage
     * dialog can format them.
     */
    private float currentFreeSize;
    private float estimatedSize;

    /**
     * Constant loaders count
     */
    private static final int LOADERS_COUNT = 3;

    /**
     * Magazine Id, taken from resources
     */
    private int magazineId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl_dlg);

        LLSubsystemInit.initLowLevelClasses(this);

        DisplayHelper dh = DisplayHelper.getInstance();
        dh.init(this);
        // Portrait when the display is taller than wide; used later to choose which contents set
        // to show.
        orientation = dh.getDisplayHeight() > dh.getDisplayWidth() ? Configuration.ORIENTATION_PORTRAIT
                : Configuration.ORIENTATION_LANDSCAPE;

        mDL = GalteRoApplication.getParallelDownloaderInstance();
        // The shared downloader calls back for every download it handles, so the two download
        // callbacks below filter by mCoverLoadGroup; onDestroy unregisters.
        mDL.addListener(this);

        loaderCount = LOADERS_COUNT;
        thumb = (ImageView) findViewById(R.id.dl_dlg_thumb);
        lv = (ListView) findViewById(R.id.dl_dlg_contents);
        dlButton = (Button) findViewById(R.id.dl_dlg_download_btn);
        olButton = (Button) findViewById(R.id.dl_dlg_view_online_btn);

        if (getResources().getInteger(R.integer.allow_view_online) == 0) {
            olButton.setVisibility(View.GONE);
        }

        issueTextView = (TextView) findViewById(R.id.dl_dlg_issue_name);
        withMediaCheckbox = (CheckBox) findViewById(R.id.dl_dlg_media_check);

        Intent params = getIntent();
        // The intent must carry extras; a missing issueId reads as 0.
        int iId = params.getExtras().getInt(DownloadDlgActivity.ISSUEID_KEY);
        this.issueId = iId;
        // Points the statistics collector at this issue and resets its page before anything is
        // loaded.
        GalteRoApplication.getStatsCollectorInstance().setIssueId(iId);
        GalteRoApplication.getStatsCollectorInstance().resetCurrentPageId();

        GalteRoApplication appl = GalteRoApplication.getInstance();
        IssueListPartialDownloader ild = appl.getIssueListPartialDownloader();
        IssueListPartialDownloader.Magazine magazine = ild.getMagazine();
        IssueListPartialDownloader.Magazine.Issue issueInfo = magazine.getIssueByID(iId);
        // The magazine_id string resource must hold a decimal integer, or parseInt throws here.
        magazineId = Integer.parseInt(appl.getResources().getString(R.string.magazine_id));
        issueTextView.setText(issueInfo.getIssueName());

        appl = GalteRoApplication.getInstance();
        ild = appl.getIssueListPartialDownloader();
        magazine = ild.getMagazine();
        issueInfo = magazine.getIssueByID(iId);
        // Starts the cover download and keeps its group id, so the completion and error callbacks
        // can tell it from other downloads.
        mCoverLoadGroup = mDL.downloadPersistently(issueInfo.getImgURL320(), iId, null);

        dlButtonExternallyBlocked = false;

        // download button with issue loading
        dlButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                 * Button may be alive for some time while we deciding UI state,
                 * let is check here
                 */
                if (dlButtonExternallyBlocked) {
                    return;
                }
                /* Check available free space */
                StatFs sfs = new StatFs(GalteRoApplication.getExternalFiles().getAbsolutePath());
                // The block count is widened to long before it is multiplied by the block size, so
                // large volumes do not overflow int; for example, 250000 blocks of 4096 bytes give
                // 1024000000 bytes.
                long nFreeBytes = sfs.getAvailableBlocks();
                nFreeBytes *= sfs.getBlockSize();
                // Converts bytes to megabytes: 1024000000 / 1048576 is about 976.6.
                currentFreeSize = (float) ((float) nFreeBytes / (float) (1024 * 1024));

                // The estimate is the issue's page size times 1.5, compared directly with the free
                // megabytes: a page size of 400 gives 600, which fits in 976.6, while 700 gives
                // 1050 and opens the warning dialog. issue is set here because the button is
                // enabled only after the issue record arrives.
                estimatedSize = (float) ((float) issue.getPagesSize() * 1.5f);

                if (estimatedSize < currentFreeSize) {
                    // Blocked before the download starts, so a second tap cannot queue another
                    // one.
                    dlButtonExternallyBlocked = true;
                    boolean withMedia = withMediaCheckbox.isChecked();
                    FullIssueDownloadProcessor dlProc = FullIssueDownloadProcessor.getInstance();
                    dlProc.fullDownload(magazineId, issueId, withMedia);
                    // After the background download starts, the issue is blocked from entry and
                    // marked downloaded in the main list cache, the download is reported, and this
                    // screen closes.
                    GalteRoApplication.getInstance().blockEntryToIssue(issueId, true);
                    GalteRoApplication.getInstance().getMainActivityIssueCache()
                            .setDownloaded(issueId, true);
                    reportDownload();
                    finish();
                } else {
                    DownloadDlgActivity.this.showDialog(DIALOG_NOFLASHSTORAGE);
                }
            }
        });
        // Stays disabled until contentLoaders runs, after the issue record has arrived.
        dlButton.setEnabled(false);

        // view online button
        olButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LocalPreferences pfs = LocalPreferences.getInstance();
                CurrentPageHelper cph = CurrentPageHelper.getInstance(DownloadDlgActivity.this);
                // Resumes at the page last saved for this magazine and issue.
                int pageNum = cph.getCurrentPage(magazineId, issueId);
                Intent intent = new Intent(DownloadDlgActivity.this, PageActivity.class);
                intent.putExtra("issueId", issueId);
                intent.putExtra("pageNum", pageNum);
                // Keeps the statistics issue id for the page viewer instead of letting onDestroy
                // clear it.
                mResetIssueIdOnFinish = false;
                GalteRoApplication.getInstance().closeInterstitialTable();
                pfs.setGalleryOpenFromIssueList(true);
                startActivity(intent);
                finish();
            }
        });
        olButton.setText(R.string.view_online);
        olButton.setEnabled(false);
    }

    @Override
    public void onNoSDCardListener() {

    }

    @Override
    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
        // Only the cover download is handled; a failure substitutes an opaque black square so that
        // loading still goes on.
        if (mCoverLoadGroup == dsi.groupId) {
            mCoverLoadGroup = -1;
            Bitmap coverImage = Bitmap.createBitmap(ISSUE_THUMB_WIDTH, ISSUE_THUMB_WIDTH,
                    Bitmap.Config.ARGB_8888);
            coverImage.eraseColor(0xFF000000);
            continueLoad(coverImage);
        }
    }

    @Override
    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
        if (mCoverLoadGroup == dsi.groupId) {
            // Reset first, so later callbacks for the same group are ignored and onDestroy does
            // not remove a finished group.
            mCoverLoadGroup = -1;
            Bitmap coverImage = null;
            coverImage = BitmapHelper.loadFromFile(dsi.local, null);
            // A file that cannot be decoded falls back to the same black placeholder as a failed
            // download.
            if (coverImage == null) {
                coverImage = Bitmap.createBitmap(ISSUE_THUMB_WIDTH, ISSUE_THUMB_WIDTH,
                        Bitmap.Config.ARGB_8888);
                coverImage.eraseColor(0xFF000000);
            }
            continueLoad(coverImage);
        }
    }

    /**
     * Load issue structure and content
     *
     * @param thumbBitmap
     *            Cover bitmap
     */
    private void continueLoad(Bitmap thumbBitmap) {
        // The source bitmap is recycled after the fitted result is set, which frees its pixel
        // memory.
        if (thumb != null) {
            thumb.setImageBitmap(BitmapHelper.fitWidth(thumbBitmap, ISSUE_THUMB_WIDTH));
            thumbBitmap.recycle();
        }

        // The issue-record request is made only once the cover is handled, so everything below
        // waits for a cover callback. On success the handler starts the three loaders. On failure
        // it zeroes loaderCount, so the wait indicator disappears and the list is hidden.
        issueLoader = new IssueDownload(issueId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case IssueDownload.MSG_ISSUE_RECEIVED: // issue received
                        issue = (Issue) msg.obj;
                        contentLoaders();
                        break;
                    case IssueDownload.MSG_ISSUE_RECEIVE_FAILED: // issue receive failed
                        Log.v("DonwnloadDLGActivity", "MSG_ISSUERECEIVEFAILED");
                        // Zeroing the count skips the three loaders; the buttons stay disabled
                        // because contentLoaders never runs.
                        loaderCount = 0;
                        issue = null;
                        checkAllLoadersCompletion();
                        break;
                    default:
                        super.handleMessage(msg);
                }
                // Cleared after every message, including unknown ones.
                issueLoader = null;
            }
        });
    }

    /**
     * Load issue's content and checks if it has multimedia
     */
    private void contentLoaders() {
        // Enabling the buttons here ensures issue is set before either button handler can read it.
        dlButton.setEnabled(true);
        olButton.setEnabled(true);
        contentLoader = new ContentsDownloader(issueId, this);
        mAdvLoader = new AdvertisersDownloader(issueId, this);

        richMediaDetector = new MediaLinksDownloader(issueId);
        // A null result starts the detector with this activity as its listener, and its callbacks
        // later decrement the count; a non-null list is used at once and counts as one finished
        // loader.
        List<MediaLinksDownloader.MediaDescription> mediaList = richMediaDetector.checkDB(issueId);

        if (mediaList == null) {
            richMediaDetector.addListener(this);
            richMediaDetector.start();
        } else {
            // An empty stored list leaves the checkbox at its layout visibility.
            if (mediaList.size() > 0) {
                withMediaCheckbox.setVisibility(View.VISIBLE);
            }
            loaderCount--;
            checkAllLoadersCompletion();
        }
    }

    @Override
    protected void onDestroy() {
        GalteRoApplication.getInstance();
        // Only a cover download still pending, which has a positive group id, is removed from the
        // shared downloader.
        if (mCoverLoadGroup > 0) {
            mDL.removeGroup(mCoverLoadGroup);
            mCoverLoadGroup = -1;
        }
        mDL.removeListener(this);
        if (mResetIssueIdOnFinish) {
            GalteRoApplication.getStatsCollectorInstance().resetIssueId();
        }

        // Both advertiser callbacks null mAdvLoader, so only a loader that is still running gets
        // stopped.
        if (mAdvLoader != null) {
            mAdvLoader.stop();
            mAdvLoader = null;
        }
        super.onDestroy();
    }

    @Override
    public void onIssueContentFails(int issId) {
        loaderCount--;
        mIssueContent = null;
        checkAllLoadersCompletion();
    }

    @Override
    public void onIssueContentLoad(int issueId, SparseArray<List<Content>> issueContents) {
        // Key 0 holds the default contents; in landscape, when exactly two sets are present, key 1
        // is used instead. A null or empty result leaves mIssueContent unchanged.
        if (issueContents != null && issueContents.size() > 0) {
            mIssueContent = issueContents.get(0);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && issueContents.size() == 2) {
                mIssueContent = issueContents.get(1);
            }
        }
        loaderCount--;
        checkAllLoadersCompletion();
    }

    @Override
    public void onAdvertisersLoadFail() {
        loaderCount--;
        mAdvLoader = null;
        checkAllLoadersCompletion();
    }

    @Override
    public void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> advs,
            SparseArray<List<Advertiser>> advsList) {
        loaderCount--;
        mAdvLoader = null;
        checkAllLoadersCompletion();
    }

    @Override
    public void onMediaListReceiveFail() {
        loaderCount--;
        withMediaCheckbox.setVisibility(View.INVISIBLE);
        checkAllLoadersCompletion();
    }

    @Override
    public void onMediaListReceived(List<MediaLinksDownloader.MediaDescription> media) {
        // Unlike the stored-list path, an empty received list hides the checkbox explicitly.
        withMediaCheckbox.setVisibility(media.size() == 0 ? View.INVISIBLE : View.VISIBLE);
        loaderCount--;
        checkAllLoadersCompletion();
    }

    private void checkAllLoadersCompletion() {
        // Calls made before every loader has reported do nothing.
        if (loaderCount == 0) {
            ProgressBar wait = (ProgressBar) findViewById(R.id.dl_dlg_wait);
            wait.setVisibility(View.GONE);

            if (mIssueContent != null) {
                contentAdapter = new ContentAdapter(this, issueId, mIssueContent, issue);
                //Limit pages to be displayed
                AuthorizationDB2.AuthorizationSettingsForPreview pvwSets = AuthorizationDB2
                        .getAuthSettingsForPreview(issueId);
                // Preview limits apply only when preview settings exist and there are no auth
                // cookies for the issue. The first preview page is 1-based, so a first page of 3
                // with 5 pages gives start index 2 and count 5.
                if (pvwSets != null
                        && !GalteRoApplication.getInstance().hasIssueAuthCookies(issueId)) {
                    contentAdapter.setLimits(pvwSets.getPreviewFirstPage() - 1,
                            pvwSets.getPreviewNumPages());
                    contentAdapter.notifyDataSetChanged();
                }
                lv.setAdapter(contentAdapter);
            } else {
                // Without contents the list is hidden entirely.
                lv.setAdapter(null);
                lv.setVisibility(ListView.GONE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (DIALOG_NOFLASHSTORAGE == id) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            String messageFormat = getResources().getString(R.string.fullissueloader_warning_lowstorage);
            // Puts the estimate and the free megabytes from the last download tap into the warning
            // text.
            String message = String.format(messageFormat, estimatedSize, currentFreeSize);
            bld.setMessage(message);
            // The dialog cannot be cancelled, so the user must choose OK or Cancel.
            bld.setCancelable(false);
            bld.setPositiveButton(R.string.storageSelectionOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // OK starts the download anyway, with the same steps the button takes when
                    // space is enough, guarded by the same flag.
                    if (dlButtonExternallyBlocked == false) {
                        dlButtonExternallyBlocked = true;
                        boolean withMedia = withMediaCheckbox.isChecked();
                        FullIssueDownloadProcessor dlProc = FullIssueDownloadProcessor.getInstance();
                        dlProc.fullDownload(magazineId, issueId, withMedia);
                        GalteRoApplication.getInstance().blockEntryToIssue(issueId, true);
                        GalteRoApplication.getInstance().getMainActivityIssueCache()
                                .setDownloaded(issueId, true);
                        reportDownload();
                        dismissDialog(DIALOG_NOFLASHSTORAGE);
                        finish();
                    }
                }
            });
            bld.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel only closes the warning; the download button stays usable.
                    dismissDialog(DIALOG_NOFLASHSTORAGE);
                }
            });
            dialog = bld.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void reportDownload() {
        Issue current = this.issue;
        // The page count sent to statistics adds one for each add-on, so 48 pages with both
        // add-ons reports 50.
        int reportIssueId = current.getIssueId();
        int nPages = current.getPagesSize();
        if (current.getLeftAddon() != null) {
            nPages++;
        }
        if (current.getRightAddon() != null) {
            nPages++;
        }
        GalteRoApplication.getStatsCollectorInstance().reportDownloadIssue(
                current.getPrinterId(), current.getPublisherId(), reportIssueId, nPages);
    }
}
