/*
 * Runs the screen that authorizes access to one issue before it is downloaded or previewed.
 * onCreate shows a progress indicator and starts a cover image download. When that download
 * completes or fails, continueAuth shows the cover and loads the issue's subscriptions, and
 * continueAuth2 then starts an AuthorizationProcessor2. That processor's callbacks either open
 * DownloadDlgActivity or fall back to the login form. When the form is shown and an in-app store
 * is enabled, setAuthFormView hands control to a SubscriptionQuestionnaireAndBuyProcessor, whose
 * callbacks show a questionnaire, restore a single stored purchase or report a failed purchase;
 * mAuthProcessor, mCoverLoadGroup and issueLoader hold the pending asynchronous work and are
 * released in onDestroy.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.db.AuxDB;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.AuthorizationProcessor2;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor;
import com.galtero.downloader.SubscriptionsDownloader;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * As a ParallelDownloader listener it receives the cover download result through
 * onDownloadCompleteListener and onErrorDownloadListener. As the authorization listener it
 * receives the outcome of each AuthorizationProcessor2 it creates with LoginActivity.this.
 */
public class LoginActivity extends ManagedActivity
		implements AuthorizationProcessor2.IOnAuthorizationProcessListener, IOnDownloadCompleteListener {
	private static final int DIALOG_QUESTION_VISITPUBLISHERSITE = 811;
	private static final String LOG_TAG = "LoginActivity";
	private static final int DIALOG_ERR_PURCHASEFAILED = 812;
	private static final int DIALOG_ERR_INVALIDSKU = 813;
	static final String ITEM_SKU_TEST = "android_10636";

	/**
	 * Intent extra that onCreate reads with getInt; a Bundle returns 0 for a missing int key, so a
	 * caller that omits it authorizes issue 0.
	 */
	public static final String ISSUEID_KEY = "issueIdKey";
	public static final String MAGAZINEID_KEY = "magazineIdKey";

	/**
	 * Assigned late in onCreate, after the click listeners are installed; those listeners read it
	 * only when clicked, so they see the loaded value.
	 */
	private int issueId;

	private DisplayMetrics mDM;

	private TextView pubTitle;
	private ImageView issueCoverView;
	/**
	 * Group id returned by downloadPersistently for the cover image; set to -1 once the result has
	 * been handled, so later callbacks for that group are ignored.
	 */
	private int mCoverLoadGroup;
	/**
	 * Non-null only while a preview issue download is pending; onDestroy shuts it down.
	 */
	private IssueDownload issueLoader;
	private LinearLayout loginLayout;
	private LinearLayout loginLayout2;
	private TextView authIndicator;
	private EditText loginText;
	private EditText pwdText;
	private EditText couponIdText;
	private Button authButton1;
	private Button authButton2;
	private TextView or;
	private TextView cpIdPrompt;
	private LinearLayout couponLayout;
	private Button previewButton;
	private Button subscribeButton;
	private ParallelDownloader mDL;
	/**
	 * The authorization run in progress; each result callback sets it to null, and onDestroy shuts
	 * down any run still pending.
	 */
	private AuthorizationProcessor2 mAuthProcessor;
	/**
	 * When true, a "paypal" or "all" payment setting counts as in-app, which hides the Subscribe
	 * button whenever an in-app store is enabled.
	 */
	private boolean mIsPaypalSubscriptionTreatAsInApp;
	private GoogleIAPHandler mGoogleIAPHandler;
	private GalteRoApplication mApp;
	/**
	 * Stays null until SubscriptionsDownloader succeeds; setAuthFormView uses its first element as
	 * preview settings when none are stored for the issue.
	 */
	private List<SubscriptionsDownloader.Subscription> mSubscriptionList;

	/**
	 * Attached to the Subscribe button by setAuthFormView; opens the web registration page.
	 */
	private View.OnClickListener mOldSubscribeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showWebSubscription();
		}
	};

	/**
	 * Receives the result of restoring a stored purchase, which the two store callbacks start when
	 * exactly one prior purchase matches. Only completion and error are handled.
	 */
	private SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback mRestoreSubscriptionListener =
			new SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback() {
		public void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
			// With the restore finished, authorization is run again for the issue so the restored
			// subscription is picked up.
			setAuthProcessView();
			mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
		}

		public void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {

		}

		public void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
			// A failed restore falls back to the login form without a Subscribe button.
			setOrdinaryLoginAuthFormView();
		}

		public void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {

		}

		public boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, List<SubscriptionsDownloader.Subscription> list) {
			return true;
		}

		public void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, View qstnView) {

		}

		public void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {

		}

		public void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
												   boolean isMagazineLevelRequest, int subscriptionId) {

		}

		public void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor caller,
										  int issueId,
										  SubscriptionQuestionnaireAndBuyProcessor.UnsuccessfulPurchaseReason code) {

		}

		public void onOrdinaryLoginRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {

		}
	};

	/**
	 * Callback for the store path chosen when isGooglePlayIAPEnabled() is true;
	 * callGoogleSubscriptionProcessor passes it to a new SubscriptionQuestionnaireAndBuyProcessor.
	 */
	private SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback mGoogleIAPSubscriptionCallback =
			new SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback() {

		private LinearLayout mBuyingLayout;

		public void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
			setOrdinaryLoginAuthFormView();
		}

		public void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {

		}

		public void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {

		}

		public void onOrdinaryLoginRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
			// Only the form and progress indicator are toggled here; the preview and Subscribe
			// buttons keep whatever setAuthFormView last set.
			loginLayout2.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.VISIBLE);
			authIndicator.setVisibility(View.INVISIBLE);
		}

		public boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
														List<SubscriptionsDownloader.Subscription> list) {
			// Returns true unless a restore was started. For example, with three offered
			// subscriptions of which one has stored purchase data, that one is restored and false
			// is returned; if two have data, nothing is restored and true is returned.
			boolean ret = true;
			if (list != null) {
				AuxDB.GoogleIAPDBHelper gh = mApp.getDatabaseHelper().getGoogleIAPHelper();
				Iterator<SubscriptionsDownloader.Subscription> iter = list
						.iterator();
				HashMap<Integer, GoogleIAPHandler.BuyingSubscriptionResult> subscriptionsToRestore =
						new HashMap<Integer, GoogleIAPHandler.BuyingSubscriptionResult>();
				while (iter.hasNext()) {
					SubscriptionsDownloader.Subscription sub = iter.next();
					// The store SKU id is derived from the subscription, and that id is the key
					// for the purchase data stored locally.
					String subId = SubscriptionQuestionnaireAndBuyProcessor.generateGoogleSKUId(sub);
					GoogleIAPHandler.BuyingSubscriptionResult purData = gh.getPurchaseDataBySKUId(subId);
					if (purData != null) {
						subscriptionsToRestore.put(sub.getId(), purData);
					}
				}

				// A restore is started only when the match is unambiguous; zero or several matches
				// leave the normal purchase flow alone.
				if (subscriptionsToRestore.size() == 1) {
					Iterator<Integer> resIter = subscriptionsToRestore.keySet().iterator();
					while (resIter.hasNext()) {
						int iSubId = resIter.next().intValue();
						GoogleIAPHandler.BuyingSubscriptionResult purData = subscriptionsToRestore.get(iSubId);
						// The user id argument is null on this store path; only the stored
						// purchase token identifies the purchase.
						new SubscriptionQuestionnaireAndBuyProcessor(issueId, iSubId,
								null, purData.getPurchaseToken(), mRestoreSubscriptionListener);
						ret = false;
					}
				}
			}

			return ret;
		}

		public void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, View qstnView) {
			// The questionnaire view replaces anything already in the buying layout, so a repeated
			// callback never stacks two copies.
			mBuyingLayout = (LinearLayout)findViewById(R.id.login_buyingLayout);
			mBuyingLayout.removeAllViews();
			mBuyingLayout.setVisibility(View.VISIBLE);
			mBuyingLayout.addView(qstnView);
			loginLayout2.setVisibility(LinearLayout.VISIBLE);
			loginLayout.setVisibility(LinearLayout.VISIBLE);
			authIndicator.setVisibility(TextView.INVISIBLE);
		}

		public void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {

		}

		public void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
												   boolean isMagazineLevelRequest, int subscriptionId) {

		}

		public void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor caller,
										  int issueId,
										  SubscriptionQuestionnaireAndBuyProcessor.UnsuccessfulPurchaseReason code) {
			// Only FAILED and INVALID_SKUID show a dialog; any other reason is ignored.
			switch (code) {
			case FAILED:
				showDialog(DIALOG_ERR_PURCHASEFAILED);
				break;
			case INVALID_SKUID:
				showDialog(DIALOG_ERR_INVALIDSKU);
				break;
			}
		}

		public void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
			// After a purchase the issue is authorized again, which leads to DownloadDlgActivity
			// if it succeeds.
			setAuthProcessView();
			mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
		}
			};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs first in onCreate, before any application singleton is fetched.
		LLSubsystemInit.initLowLevelClasses(this);
		mApp = GalteRoApplication.getInstance();

		mDL = GalteRoApplication.getParallelDownloaderInstance();
		// Registered before the cover download starts at the end of onCreate; onDestroy removes
		// it.
		mDL.addListener(this);

		mIsPaypalSubscriptionTreatAsInApp = mApp.isPaypalPaymentSubscriptionTreatAsInApp();

		StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
		// Clears issue and page tracking so that statistics are not attributed to a previously
		// opened issue.
		scr.resetIssueId();
		scr.resetCurrentPageId();

		loadDisplayMetrics();

		// Screens wider than 600 pixels get login800. The same test later tells
		// ImageResizeRunnable which sizing rule to use.
		if (mDM.widthPixels > 600) {
			setContentView(R.layout.login800);
		} else {
			setContentView(R.layout.login);
		}
		
		loginLayout = (LinearLayout) findViewById(R.id.loginFormLayout);
		loginLayout2 = (LinearLayout) findViewById(R.id.loginFormLayout2);

		pubTitle = (TextView) findViewById(R.id.login_pub_title);
		authIndicator = (TextView) findViewById(R.id.authProcessText);

		issueCoverView = (ImageView) findViewById(R.id.issueCover);
		loginText = (EditText) findViewById(R.id.loginText);
		pwdText = (EditText) findViewById(R.id.pwdText);
		authButton1 = (Button) findViewById(R.id.authButton);

		or = (TextView) findViewById(R.id.OR);
		couponLayout = (LinearLayout) findViewById(R.id.couponLayout);
		cpIdPrompt = (TextView) findViewById(R.id.cpIdPrompt);
		couponIdText = (EditText) findViewById(R.id.cpIdText);
		authButton2 = (Button) findViewById(R.id.authButton2);

		Resources res = getResources();
		// A coupon_code resource of 0 hides every coupon control; any other value leaves them as
		// the layout defines them.
		int value = res.getInteger(R.integer.coupon_code);
		if (value == 0) {
			or.setVisibility(View.GONE);
			cpIdPrompt.setVisibility(View.GONE);
			couponIdText.setVisibility(View.GONE);
			authButton2.setVisibility(View.GONE);
			couponLayout.setVisibility(View.GONE);
		}

		previewButton = (Button) findViewById(R.id.previewButton);
		subscribeButton = (Button) findViewById(R.id.subscribeOnlineButton);

		// The progress indicator stays up until an authorization callback switches to the form or
		// leaves the screen.
		setAuthProcessView();

		previewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The preview button downloads the issue; on success it opens the reader, and on
				// failure it does nothing visible.
				issueLoader = new IssueDownload(issueId, new Handler() {
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case IssueDownload.MSG_ISSUE_RECEIVED:
							startPageActivity();
							break;
						case IssueDownload.MSG_ISSUE_RECEIVE_FAILED:
							break;
						default:
							super.handleMessage(msg);
							break;
						}
						// Runs after every message, including unknown ones, so issueLoader is null
						// again once the download reports back.
						issueLoader = null;
					}
				});
			}
		});

		authButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String login = loginText.getText().toString().trim();
				String password = pwdText.getText().toString().trim();
				// Both fields must be non-empty after trimming; otherwise the click does nothing.
				if (login.length() != 0 && password.length() != 0) {
					AuthorizationDB2.setIssueAuthorizationString(issueId, login, password);
					setAuthProcessView();
					mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
				}
			}
		});
		authButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String couponId = couponIdText.getText().toString().trim();
				// The coupon is stored even when it is empty, but authorization starts only for a
				// non-empty coupon.
				AuthorizationDB2.setIssueAuthorizationString(issueId, couponId);
				if (couponId.length() > 0) {
					setAuthProcessView();
					mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
				}
			}
		});

		// getExtras returns null for an intent without extras, so this screen must be started with
		// ISSUEID_KEY set.
		Bundle extras = getIntent().getExtras();
		issueId = extras.getInt(ISSUEID_KEY);

		IssueListPartialDownloader.Magazine arch = mApp.getIssueListPartialDownloader().getMagazine();
		IssueListPartialDownloader.Magazine.Issue issueData = arch.getIssueByID(issueId);

		pubTitle.setText(issueData.getIssueName());

		// Started last so that issueId and the layout are ready when the download result arrives
		// through the listener methods.
		mCoverLoadGroup = mDL.downloadPersistently(issueData.getImgURL320(), issueId, null);
	}

	public void onNoSDCardListener() {

	}

	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// The downloader is shared, so results for other groups are ignored.
		if (mCoverLoadGroup == dsi.groupId) {
			mCoverLoadGroup = -1;
			// A 1x1 black placeholder lets the flow continue without a cover and gives
			// ImageResizeRunnable a non-zero width to divide by.
			Bitmap coverImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			coverImage.eraseColor(Color.BLACK);
			continueAuth(coverImage);
		}
	}

	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (mCoverLoadGroup == dsi.groupId) {
			mCoverLoadGroup = -1;
			// A file that fails to decode is handled like a failed download.
			Bitmap coverImage = BitmapHelper.loadFromFile(dsi.local, null);
			if (coverImage == null) {
				coverImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				coverImage.eraseColor(Color.BLACK);
			}
			
			continueAuth(coverImage);
		}
	}

	private void continueAuth(Bitmap coverImage) {
		issueCoverView.setImageBitmap(coverImage);
		// Posted to the view so that it runs after layout, when the view reports its real width
		// and height.
		issueCoverView.post(new ImageResizeRunnable(coverImage, mDM.widthPixels > 600));
		// Success and failure both continue, so a failed subscription load only leaves
		// mSubscriptionList null.
		new SubscriptionsDownloader(issueId, new SubscriptionsDownloader.IOnSubscriptionsLoadListener() {
			public void onSubscriptionsLoad(List<SubscriptionsDownloader.Subscription> result,
											boolean isFreeSubscription, boolean isOrdinaryLoginRequired) {
				mSubscriptionList = result;
				continueAuth2();
			}

			public void onSubscriptionsFailed() {
				continueAuth2();
			}
		});
	}

	public void continueAuth2() {
		// A stored magazine-level authorization string takes priority over issue-level
		// authorization.
		if (AuthorizationDB2.getMagazineAuthorizationString() != null) {
			mAuthProcessor = new AuthorizationProcessor2(LoginActivity.this);
		} else {
			mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
		}
	}

	@Override
	protected void onDestroy() {
		if (mAuthProcessor != null) {
			mAuthProcessor.shutdown();
			mAuthProcessor = null;
		}
		
		// Only a positive group id is treated as a pending download; -1 means the cover result was
		// already handled.
		if (mCoverLoadGroup > 0) {
			mDL.removeGroup(mCoverLoadGroup);
			mCoverLoadGroup = -1;
		}
		
		mDL.removeListener(this);

		if (issueLoader != null) {
			issueLoader.shutdown();
			issueLoader = null;
		}

		super.onDestroy();
	}

	public void onIssueFreeAccess() {
		mAuthProcessor = null;
		// The issue's cookie string is reset before the download screen opens.
		mApp.resetCookieString(issueId);
		startDownloadDlgActivity();
	}

	public void onAuthorizationSuccess(AuthorizationProcessor2.AuthorizationIDType authDataType, String authData) {
		mAuthProcessor = null;
		startDownloadDlgActivity();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids not handled below return whatever the superclass created.
		Dialog ret = super.onCreateDialog(id);
		switch (id) {
		case DIALOG_QUESTION_VISITPUBLISHERSITE:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you want to visit the publisher's website?").setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							IssueListPartialDownloader.Magazine.Issue issue =
									mApp.getIssueListPartialDownloader().
									getMagazine().getIssueByID(issueId);
							final String url = issue.getPublicationURL();
							try {
								final Intent BrowserAction = new Intent(
										Intent.ACTION_VIEW, Uri.parse(url));
								// startActivityForResult passes this request code to
								// onActivityResult.
								final int BROWSER_REQUEST = 2974;
								BrowserAction
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivityForResult(BrowserAction,
										BROWSER_REQUEST);
							} catch (Exception e) {
								Log.e(this.getClass().getName(),
										"Can't load page: \"" + url + "\"");
							}
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			builder.create();

			break;
		case DIALOG_ERR_PURCHASEFAILED:
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			// The message depends on which store is enabled; if neither is, the dialog has no
			// message.
			if (mApp.isAmazonIAPEnabled()) {
				b.setMessage(R.string.amazon_purchase_cancelled);
			} else if (mApp.isGooglePlayIAPEnabled()) {
				b.setMessage(R.string.google_purchase_cancelled);
			}

			b.setCancelable(true);
			// A back press or outside tap cancels the dialog, which is then dismissed.
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});

			ret = b.create();
			break;
		case DIALOG_ERR_INVALIDSKU:
			b = new AlertDialog.Builder(this);
			if (mApp.isAmazonIAPEnabled()) {
				b.setMessage(R.string.amazon_invalid_sku);
			} else if (mApp.isGooglePlayIAPEnabled()) {
				b.setMessage(R.string.google_invalid_sku);
			}

			b.setCancelable(true);
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});

			ret = b.create();
			break;
		}
		return ret;
	}

	private void setAuthProcessView() {
		// findViewById returns null when the current layout has no buying layout, hence the check.
		LinearLayout buyingLayout = (LinearLayout)findViewById(R.id.login_buyingLayout);
		if (buyingLayout != null) {
			buyingLayout.setVisibility(LinearLayout.INVISIBLE);
		}
		loginLayout.setVisibility(LinearLayout.INVISIBLE);
		loginLayout2.setVisibility(LinearLayout.INVISIBLE);
		authIndicator.setVisibility(View.VISIBLE);
	}

	/**
	 * Shown after a failed or incomplete authorization; it sets the preview and Subscribe buttons
	 * from the payment settings and, when an in-app store is enabled, immediately returns to the
	 * progress view and starts that store's subscription flow.
	 */
	private void setAuthFormView() {
		loginLayout2.setVisibility(LinearLayout.VISIBLE);
		loginLayout.setVisibility(LinearLayout.VISIBLE);
		authIndicator.setVisibility(TextView.INVISIBLE);

		boolean showSubscribeButton = false;

		AuthorizationDB2.AuthorizationSettingsForPreview pvwSet =
				AuthorizationDB2.getAuthSettingsForPreview(issueId);

		// Without stored settings, the first downloaded subscription supplies the preview range
		// and allowed payments; the registration URL is then null.
		if (pvwSet == null && mSubscriptionList != null && mSubscriptionList.size() > 0) {
			SubscriptionsDownloader.Subscription sb = mSubscriptionList.get(0);
			pvwSet = new AuthorizationDB2.AuthorizationSettingsForPreview(
					issueId, sb.getPreviewPagesBegin(), sb.getPreviewPagesCount(), null, sb.getAllowedPayments());
		}

		if (pvwSet != null) {
			// The preview button is shown for a positive page count and hidden for zero.
			if (pvwSet.getPreviewNumPages() > 0 && previewButton.getVisibility() != View.VISIBLE) {
				previewButton.setVisibility(View.VISIBLE);
			} else if (pvwSet.getPreviewNumPages() == 0 && previewButton.getVisibility() == View.VISIBLE) {
				previewButton.setVisibility(View.INVISIBLE);
			}

			String allowedPayments = pvwSet.getAllowedPayments();

			// Hide the Subscribe button when the allowed payment method is an
			// in-app purchase method enabled for this device.
			showSubscribeButton = !allowedPayments.equalsIgnoreCase("itunes");
			// && binds tighter than ||, so this reads "amazon" OR (flag AND ("paypal" OR "all")).
			// With "paypal" and the flag true the button is hidden; with the flag false it is
			// shown.
			if (mApp.isAmazonIAPEnabled()) {
				showSubscribeButton = !(allowedPayments.equalsIgnoreCase("amazon") ||
						mIsPaypalSubscriptionTreatAsInApp && (pvwSet.getAllowedPayments().equalsIgnoreCase("paypal") ||
							pvwSet.getAllowedPayments().equalsIgnoreCase("all")));
			} else if (mApp.isGooglePlayIAPEnabled()) {
				showSubscribeButton = !(allowedPayments.equalsIgnoreCase("play") ||
						mIsPaypalSubscriptionTreatAsInApp && (pvwSet.getAllowedPayments().equalsIgnoreCase("paypal") ||
							pvwSet.getAllowedPayments().equalsIgnoreCase("all")));
			}
			// A "none" setting hides the button under every store setting.
			showSubscribeButton = showSubscribeButton && !allowedPayments.equalsIgnoreCase("none");

			subscribeButton.setVisibility(showSubscribeButton ? View.VISIBLE : View.INVISIBLE);
			subscribeButton.setClickable(showSubscribeButton);
			subscribeButton.setLongClickable(showSubscribeButton);
			// The click listener is attached even when the button is hidden, but
			// setClickable(false) above keeps it from firing.
			subscribeButton.setOnClickListener(mOldSubscribeClickListener);
			if (mApp.isAmazonIAPEnabled()) {
				setAuthProcessView();
				callAmazonSubscriptionProcessor();
			} else if (mApp.isGooglePlayIAPEnabled()) {
				setAuthProcessView();
				callGoogleSubscriptionProcessor();
			}
		} else {
			previewButton.setVisibility(View.INVISIBLE);
			subscribeButton.setVisibility(View.INVISIBLE);
		}
	}

	private void setOrdinaryLoginAuthFormView() {
		loginLayout2.setVisibility(LinearLayout.VISIBLE);
		loginLayout.setVisibility(LinearLayout.VISIBLE);
		authIndicator.setVisibility(TextView.INVISIBLE);

		AuthorizationDB2.AuthorizationSettingsForPreview pvwSet =
			AuthorizationDB2.getAuthSettingsForPreview(issueId);

		// Ordinary login offers no Subscribe button; only the preview button follows the stored
		// settings.
		subscribeButton.setVisibility(View.INVISIBLE);

		if (pvwSet != null) {
			if (pvwSet.getPreviewNumPages() > 0 && previewButton.getVisibility() != View.VISIBLE) {
				previewButton.setVisibility(View.VISIBLE);
			} else if (pvwSet.getPreviewNumPages() == 0 && previewButton.getVisibility() == View.VISIBLE) {
				previewButton.setVisibility(View.INVISIBLE);
			}
		} else {
			previewButton.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Toggles both authorization buttons and the preview button together; the text fields and
	 * Subscribe button are left unchanged.
	 */
	public void setInputFieldsEnabled(boolean isEnabled) {
		authButton1.setEnabled(isEnabled);
		authButton2.setEnabled(isEnabled);
		previewButton.setEnabled(isEnabled);
	}

	private void showWebSubscription() {
		AuthorizationDB2.AuthorizationSettingsForPreview pvwSet =
				AuthorizationDB2.getAuthSettingsForPreview(issueId);
		if (pvwSet != null) {
			String url = pvwSet.getRegistrationUrl();
			// A null or blank registration URL is replaced by the publication login page with this
			// issue's id appended.
			if (url == null || url.trim().equals("")) {
				url = Config.getHardCodedPublicationUrl() + "login.php?btx_hl=1&i=" + issueId;
			}

			try {
				final Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(website);
				// The activity finishes right after the browser starts; if starting fails, the
				// error is logged and the activity stays.
				finish();
			} catch (Exception e) {
				Log.e(this.getClass().getName(), "Can't load page: \"" + url + "\"");
			}
			// Reported after the try block, so the subscription is counted even when the page
			// failed to open.
			StatsCollector stc = StatsCollector.getInstance();
			stc.setIssueId(issueId);
			stc.reportSubscription();
			stc.resetIssueId();
		}
	}

	/**
	 * Starts the subscription flow for the store selected when isAmazonIAPEnabled() is true, with
	 * its own callback held only by the processor.
	 */
	public void callAmazonSubscriptionProcessor() {
		new SubscriptionQuestionnaireAndBuyProcessor(issueId, this,
				new SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback() {

			private LinearLayout mBuyingLayout;

			public void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
				setOrdinaryLoginAuthFormView();
			}

			public void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
				showWebSubscription();
			}

			public void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
				// Free access is not expected on this path and is treated as a programming error.
				throw new IllegalStateException("Subscribe attempt for free issue");
			}

			public void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, View qstnView) {
				mBuyingLayout = (LinearLayout)findViewById(R.id.login_buyingLayout);
				mBuyingLayout.removeAllViews();
				mBuyingLayout.setVisibility(View.VISIBLE);
				mBuyingLayout.addView(qstnView);
				loginLayout2.setVisibility(LinearLayout.VISIBLE);
				loginLayout.setVisibility(LinearLayout.VISIBLE);
				authIndicator.setVisibility(TextView.INVISIBLE);
			}

			public void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {

			}

			public void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor caller,
					int issueId, boolean isMagazineLevelRequest, int subscriptionId) {

			}

			public void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor caller,
											  int issueId, SubscriptionQuestionnaireAndBuyProcessor.UnsuccessfulPurchaseReason code) {

				switch (code) {
				case FAILED:
					showDialog(DIALOG_ERR_PURCHASEFAILED);
					break;
				case INVALID_SKUID:
					showDialog(DIALOG_ERR_INVALIDSKU);
					break;
				}
			}

			public void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
				setAuthProcessView();
				mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
			}

			public boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
					List<SubscriptionsDownloader.Subscription> list) {
				boolean ret = true;
				if (list != null) {
					AuxDB.AmazonIAPDBHelper ah = mApp.getDatabaseHelper().getIAPHelper();
					Iterator<SubscriptionsDownloader.Subscription> iter = list
							.iterator();
					HashMap<Integer, AuxDB.AmazonIAPDBHelper.PurchaseUpdateResponsesData> subscriptionsToRestore =
							new HashMap<Integer, AuxDB.AmazonIAPDBHelper.PurchaseUpdateResponsesData>();
					while (iter.hasNext()) {
						SubscriptionsDownloader.Subscription sub = iter.next();
						int subId = sub.getId();
						// Subscriptions that already have a request id recorded are skipped; only
						// the others are checked for a stored purchase response.
						AuxDB.AmazonIAPDBHelper.CheckRequestIdResult requestid = ah.isRequestIdExists(subId);
						if (requestid == null) {
							AuxDB.AmazonIAPDBHelper.PurchaseUpdateResponsesData
									purData = ah.isSubscriptionInPurchaseUpdateResponses(subId);
							if (purData != null) {
								subscriptionsToRestore.put(new Integer(subId), purData);
							}
						}
					}

					// As with the other store, exactly one match triggers a restore with that
					// purchase's user id and token, and false is returned.
					if (subscriptionsToRestore.size() == 1) {
						Iterator<Integer> resIter = subscriptionsToRestore.keySet().iterator();
						while (resIter.hasNext()) {
							int subId = resIter.next();
							AuxDB.AmazonIAPDBHelper.PurchaseUpdateResponsesData purData = subscriptionsToRestore.get(subId);
							new SubscriptionQuestionnaireAndBuyProcessor(issueId, subId,
									purData.mAmazonUserId, purData.mPurchaseToken, mRestoreSubscriptionListener);
							ret = false;
						}
					}
				}

				return ret;
			}

			public void onOrdinaryLoginRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
				setOrdinaryLoginAuthFormView();
			}
		});
	}

	private void callGoogleSubscriptionProcessor() {
		// The handler is kept because onActivityResult passes purchase results to it.
		mGoogleIAPHandler = mApp.getGoogleInAppPurchaseHandler();
		new SubscriptionQuestionnaireAndBuyProcessor(issueId, this, mGoogleIAPSubscriptionCallback);
	}

	private void startDownloadDlgActivity() {
		Intent intent = new Intent(this, DownloadDlgActivity.class);
		intent.putExtra("issueId", issueId);
		startActivityForResult(intent, 1);
		// finish removes this screen from the back stack, so the download screen's result does not
		// return here.
		finish();
	}

	private void startPageActivity() {
		// magazine_id must be a numeric string; Integer.parseInt throws NumberFormatException
		// otherwise.
		final int magazineId = Integer.parseInt(getResources().getString(R.string.magazine_id));
		LocalPreferences pfs = LocalPreferences.getInstance();
		Intent intent = new Intent(this, PageActivity.class);
		intent.putExtra("issueId", issueId);
		// The reader opens at the page last stored for this magazine and issue.
		intent.putExtra("pageNum", CurrentPageHelper.getInstance(this).getCurrentPage(magazineId, issueId));
		mApp.closeInterstitialTable();
		pfs.setGalleryOpenFromIssueList(true);
		startActivity(intent);
		finish();
	}

	public void onInvalidLoginData(List<String> missingFieldList) {
		// The Subscribe button is hidden first; setAuthFormView may show it again when preview
		// settings exist.
		if (mApp.isAmazonIAPEnabled() || mApp.isGooglePlayIAPEnabled()) {
			subscribeButton.setVisibility(TextView.INVISIBLE);
		}
		mAuthProcessor = null;
		setAuthFormView();
	}

	public void onAuthorizationNetworkError() {
		mAuthProcessor = null;
		setAuthFormView();
	}

	public void onMagazineAuthorizationSuccess() {
		mAuthProcessor = null;
		startDownloadDlgActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A purchase response consumed by the handler is not passed to the superclass.
		if (!mGoogleIAPHandler.handlePurchaseResponse(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void loadDisplayMetrics() {
		mDM = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(mDM);
	}

	private class ImageResizeRunnable implements Runnable {
		private Bitmap mCover;
		private boolean mIsLargeScreen;

		public ImageResizeRunnable(Bitmap coverFN, boolean isLargeScreen) {
			mCover = coverFN;
			mIsLargeScreen = isLargeScreen;
		}

		/**
		 * Does nothing if the view has not been laid out yet and still reports a zero size.
		 */
		public void run() {
			int vWidth = issueCoverView.getWidth();
			int vHeight = issueCoverView.getHeight();
			if (vWidth > 0 && vHeight > 0) {
				int iWidth = mCover.getWidth();
				int iHeight = mCover.getHeight();
				if (!mIsLargeScreen) {
					// Small screens only shrink the view to the image's aspect ratio. For example,
					// a 300x500 view showing a 600x800 cover gets 300*800/600 = 400, which is
					// below 500, so the height becomes 400; integer division truncates.
					if (vHeight > vWidth * iHeight / iWidth) {
						vHeight = vWidth * iHeight / iWidth;
						ViewGroup.LayoutParams vParams = issueCoverView.getLayoutParams();
						vParams.height = vHeight;
						issueCoverView.setLayoutParams(vParams);
					}
				} else {
					LinearLayout loginFieldLayout = (LinearLayout) findViewById(R.id.loginInputFieldLayout);
					int llHeight;

					// Large screens always set the height from the aspect ratio, whether that
					// grows or shrinks the view.
					vHeight = vWidth * iHeight / iWidth;
					ViewGroup.LayoutParams vParams = (RelativeLayout.LayoutParams)issueCoverView.getLayoutParams();
					vParams.height = vHeight;
					issueCoverView.setLayoutParams(vParams);

					// When the login layout is shorter than the cover, it is stretched to the
					// cover height, and the input fields are pushed down by the difference. For
					// example, a 700 cover and a 500 layout give a top padding of 200.
					if (loginLayout.getHeight() < vHeight) {
						llHeight = loginLayout.getHeight();
						LinearLayout.LayoutParams loginLayoutParams = (LinearLayout.LayoutParams)loginLayout.getLayoutParams();
						loginLayoutParams.height = vHeight;
						loginLayout.setLayoutParams(loginLayoutParams);
						loginFieldLayout.setPadding(loginLayout.getPaddingLeft(), vHeight - llHeight,
								loginLayout.getPaddingRight(), 0);
					}
				}
			}
		}
	}
}
