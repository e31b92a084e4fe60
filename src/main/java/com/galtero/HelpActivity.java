/*
 * Shows the help image for one issue, fetched by a HelpDownloader started in onCreate, and closes
 * when the close image is tapped. The downloader reports through two callbacks that post their UI
 * work to locHandler. A failed download simply finishes the activity. The don't-show-again
 * checkbox reads and writes a local preference. The help view is reported to statistics only when
 * the caller asks for it.
 */
package com.galtero;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.GalneRen.GalneRen.R;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.HelpDownloader;
import com.galtero.origin.StatsCollector;

public class HelpActivity extends ManagedActivity implements HelpDownloader.IOnHelpDownloadCompleteListener {

    private static final int LOADHELP_DIALOG_ID = 0x3801;

    /**
     * Integer parameter, which contains ID of currently viewed issue
     */
    public static final String EXTRA_ISSUE_ID = "issue_id";

    /**
     * Boolean parameter, pass true to report help view to statistics server
     */
    public static final String EXTRA_REPORT = "thermostats_report";

    /**
     * Built during construction, so it is bound to the looper of the thread that creates the
     * activity, and posted runnables run there.
     */
    private Handler locHandler = new Handler();
    private Bitmap helpBm;
    private ImageView helpImage;
    private ImageView closeImage;
    private CheckBox isDontShow;
    private HelpDownloader loader;
    private boolean reportEventFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        // The result is OK however the activity closes, including after a failed download.
        setResult(RESULT_OK);

        Intent params = getIntent();
        Bundle b = params.getExtras();
        // A missing issue id reads as 0.
        int issueId = b.getInt(EXTRA_ISSUE_ID);

        reportEventFlag = b.getBoolean(EXTRA_REPORT, false);
        helpImage = (ImageView) findViewById(R.id.help_image);
        closeImage = (ImageView) findViewById(R.id.help_close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Records the help as shown for this issue the first time it opens.
        if (!Config.getInstance().isShowHelp(issueId)) {
            Config.getInstance().setShowHelp(issueId);
        }
        isDontShow = (CheckBox) findViewById(R.id.help_show_check);
        isDontShow.setChecked(LocalPreferences.getInstance().getHelpDontNextShow());
        isDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once.
                LocalPreferences.getInstance().putHelpDontNextShow(isChecked);
            }
        });

        loader = new HelpDownloader();
        loader.setIssueId(issueId);
        loader.addListener(this);
        loader.start();
    }

    @Override
    protected void onDestroy() {
        // Stops callbacks to this activity before the downloader is shut down.
        loader.removeListener(this);
        loader.shutdown();
        super.onDestroy();
    }

    /**
     * Only the bitmap for the current orientation is shown; the two file names are not used here.
     * The bitmap is stored in a field before posting, so the runnable can read it.
     */
    public void onHelpDownloadComplete(String portraitFN, String lanscapeFN, Bitmap currentModeHelpBitmap) {
        final ProgressBar wait = (ProgressBar) findViewById(R.id.help_wait);
        helpBm = currentModeHelpBitmap;
        locHandler.post(new Runnable() {
            public void run() {
                wait.setVisibility(View.GONE);
                helpImage.setVisibility(View.VISIBLE);
                helpImage.setImageBitmap(helpBm);
                // Reported after the image is shown, and only if EXTRA_REPORT was true.
                if (reportEventFlag) {
                    StatsCollector.getInstance().reportHelpView();
                }
            }
        });
    }

    public void onHelpDownloadFail() {
        locHandler.post(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The superclass result is kept for other ids; LOADHELP_DIALOG_ID gets a spinner that
        // cannot be cancelled and shows the waiting text.
        Dialog ret = super.onCreateDialog(id);
        if (id == LOADHELP_DIALOG_ID) {
            Resources res = getResources();
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(res.getText(R.string.msg_wait_help));
            progressDialog.setCancelable(false);
            ret = progressDialog;
        }
        return ret;
    }

}
