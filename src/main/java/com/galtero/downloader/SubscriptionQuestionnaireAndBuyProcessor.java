/*
 * Runs one in-app subscription for one issue and reports each stage through ISubscriptionCallback.
 * The first constructor downloads the offer, and onOfferReceived either sends the caller to
 * another kind of access or hands over a questionnaire view. A subscribe click validates the
 * answers, buys through Amazon or Google Play, and only a bought receipt reaches
 * SubscriptionImportThread. The second constructor skips the view and the purchase and goes
 * straight to the import thread. The view fields and mSubscribeButton exist only after
 * createQuestionnaireView, and the click handlers and purchaseFailed depend on them.
 */
package com.galtero.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.galtero.AmazonAppStoreSubscriptionObserver;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.GoogleIAPHandler;
import com.galtero.db.AuxDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * In-app subscription flow (Amazon Appstore or Google Play): loads the subscription offer,
 * builds the questionnaire view, places the purchase and registers the receipt with the
 * server. The constructors start the work; results go to the callback, on the UI thread.
 * <p>
 * The receipt is registered by POSTing to SUBSCRIPTIONIMPORT_URL (SUBSCRIPTIONIMPORT_TEST_URL
 * when usetTestSubscriptionImportURL is set):
 * <pre>
 * &lt;subscription_import user="amazon user id, empty for Google Play" pass="purchase token" method="insert"
 *         subscription_id="11" issue_id="1002" store="amazon|play"&gt;
 *   &lt;fieldName&gt;value&lt;/fieldName&gt;...
 * &lt;/subscription_import&gt;
 * </pre>
 * The server answers {@code <subscription_import result="ok" login="..." password="..."/>} with the
 * reader account that the subscription opens; these become the issue's authorization data.
 */
public class SubscriptionQuestionnaireAndBuyProcessor {
	private static final String LOG_TAG = "SubscriptionQuestionnaireAndBuyProcessor";

	/**
	 * Only the case of the first letter differs from the Amazon prefix; subscription id 11 gives
	 * "android_11" here and "Android_11" for Amazon.
	 */
	private static final String GOOGLE_SKU_PREFIX = "android_";
	private static final String AMAZON_SKU_PREFIX = "Android_";
	/**
	 * Compared ignoring case with the offer's owner type, to choose whether a pending Amazon
	 * request is marked for the whole publication or for this issue only.
	 */
	private static final String OWNER_TYPE_PUBLICATION = "publication";
	/**
	 * Used as both the connect and the read timeout, so one import can wait about 15 s to connect
	 * and up to 15 s on each read.
	 */
	private static final int IMPORT_TIMEOUT_MS = 15000;

	/** Why a purchase did not succeed. */
	public enum UnsuccessfulPurchaseReason {
		/**
		 * Any failure that is not an unknown product: a store error, an Amazon entitlement with no
		 * saved receipt, or no store handler at purchase time.
		 */
		FAILED,
		/**
		 * The store does not know the SKU: Google returned no details or ITEM_UNAVAILABLE, or
		 * Amazon answered INVALID_SKU.
		 */
		INVALID_SKUID
	}

	public interface ISubscriptionCallback {
		void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		/**
		 * Called when there is no offer and access is neither free nor login based, and also when
		 * no in-app store is available.
		 */
		void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		/**
		 * Called when the offer download fails and when a receipt import is not accepted for any
		 * reason.
		 */
		void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		/** @return false to stop the flow */
		boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
				List<SubscriptionsDownloader.Subscription> list);

		/**
		 * qstnView is not attached to any parent; the caller decides where and how to show it.
		 */
		void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, View qstnView);

		/**
		 * Called only after every required field has an answer, right before the store request.
		 */
		void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		/**
		 * isMagazineLevelRequest is true when the pending Amazon request was marked for the
		 * publication, false when it was marked for this issue; subscriptionId is the pending
		 * offer.
		 */
		void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
				boolean isMagazineLevelRequest, int subscriptionId);

		void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
				UnsuccessfulPurchaseReason code);

		/**
		 * Takes precedence over free access when both flags come with an empty offer.
		 */
		void onOrdinaryLoginRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);
	}

	private final int mIssueId;
	private final ISubscriptionCallback mCallback;
	private final GalteRoApplication mApp;
	/**
	 * Bound to the main looper, so the import thread's outcome reaches the callback on the UI
	 * thread.
	 */
	private final Handler mUIHandler;
	/**
	 * Null on the restore path, which builds no view and shows no dialog.
	 */
	private final Activity mActivity;
	/**
	 * These three are set only by createQuestionnaireView.
	 */
	private RadioGroup mOffersGroup;
	private TableLayout mFieldsLayout;
	private Button mSubscribeButton;

	/** Starts the questionnaire and purchase flow for an issue. */
	public SubscriptionQuestionnaireAndBuyProcessor(int issueId, Activity caller, ISubscriptionCallback cb) {
		mIssueId = issueId;
		mCallback = cb;
		mApp = GalteRoApplication.getInstance();
		mUIHandler = new Handler(Looper.getMainLooper());
		mActivity = caller;

		// The download starts at once; its listener routes either to onOfferReceived or to
		// onReceiveError.
		new SubscriptionsDownloader(issueId, new SubscriptionsDownloader.IOnSubscriptionsLoadListener() {
			public void onSubscriptionsLoad(List<SubscriptionsDownloader.Subscription> subs,
					boolean isFreeSubscription, boolean isOrdinaryLoginRequired) {
				onOfferReceived(subs, isFreeSubscription, isOrdinaryLoginRequired);
			}

			public void onSubscriptionsFailed() {
				mCallback.onReceiveError(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
			}
		});
	}

	/** Restores a purchase already made in the store (amazonUserId is null for Google Play). */
	public SubscriptionQuestionnaireAndBuyProcessor(int issueId, int subscriptionId, String amazonUserId,
			String purchaseToken, ISubscriptionCallback cb) {
		mIssueId = issueId;
		mCallback = cb;
		mApp = GalteRoApplication.getInstance();
		mUIHandler = new Handler(Looper.getMainLooper());
		mActivity = null;

		String importXML = null;
		// Reuses the document saved by markRequestIdAsCompletedPurchase in buyFromAmazon, so a
		// restore sends the original questionnaire answers again.
		if (mApp.isAmazonIAPEnabled()) {
			// the questionnaire answers of the original purchase, when this device made it
			AuxDB.AmazonIAPDBHelper.CheckCompletedPurchaseResult completed =
					mApp.getDatabaseHelper().getIAPHelper().getCompletedPurchaseRequestDataForSKU(subscriptionId);
			if (completed != null) {
				importXML = completed.xmlToPost;
			}
		}
		// With an empty answer list the document has only its attributes and no field elements.
		if (importXML == null) {
			importXML = buildImportXML(subscriptionId, amazonUserId, purchaseToken, new ArrayList<String[]>());
		}
		new SubscriptionImportThread(importXML).start();
	}

	/** @return the Google Play SKU of a subscription */
	public static String generateGoogleSKUId(SubscriptionsDownloader.Subscription sub) {
		// Also used elsewhere, so callers and the Play console must share this naming.
		return GOOGLE_SKU_PREFIX + sub.getId();
	}

	/** @return the Amazon Appstore SKU of a subscription (as AuxDB.AmazonIAPDBHelper expects it) */
	private static String generateAmazonSKUId(SubscriptionsDownloader.Subscription sub) {
		return AMAZON_SKU_PREFIX + sub.getId();
	}

	private void onOfferReceived(List<SubscriptionsDownloader.Subscription> subs, boolean isFree,
			boolean isOrdinaryLoginRequired) {
		// The flags matter only when there is no offer; login required wins over free, and free
		// wins over web subscription.
		if (subs == null || subs.isEmpty()) {
			if (isOrdinaryLoginRequired) {
				mCallback.onOrdinaryLoginRequired(this, mIssueId);
			} else if (isFree) {
				mCallback.onFreeAccess(this, mIssueId);
			} else {
				mCallback.onWebSubscriptionRequired(this, mIssueId);
			}
			return;
		}

		// The caller can stop here, for example after showing the offers itself.
		if (!mCallback.onSubscriptionParametersReceived(this, mIssueId, subs)) {
			return;
		}

		// Amazon is checked first; when it is enabled, Google Play is not considered even if it is
		// enabled too.
		boolean isStoreAvailable = mApp.isAmazonIAPEnabled() ? mApp.getAmazonPurchasesObserver() != null
				: mApp.isGooglePlayIAPEnabled() && mApp.getGoogleInAppPurchaseHandler() != null;
		if (!isStoreAvailable) {
			mCallback.onWebSubscriptionRequired(this, mIssueId);
			return;
		}

		if (mApp.isAmazonIAPEnabled()) {
			// an Amazon purchase still waiting for its answer, for this issue or for the publication
			AuxDB.AmazonIAPDBHelper ah = mApp.getDatabaseHelper().getIAPHelper();
			// Returns the subscription id of a pending request, or -1 when there is none; the
			// issue-level request is looked for before the publication-level one.
			int subId = ah.isRequestExists(mIssueId);
			if (subId != -1) {
				mCallback.onPurchaseRequestAlreadyPlaced(this, mIssueId, false, subId);
				return;
			}
			subId = ah.isRequestExists();
			if (subId != -1) {
				mCallback.onPurchaseRequestAlreadyPlaced(this, mIssueId, true, subId);
				return;
			}
		}

		mCallback.onQuestionnaireReceived(this, mIssueId, createQuestionnaireView(subs));
	}

	/** The questionnaire layout with the offers as radio buttons (the cheapest checked) and the chosen offer's fields. */
	private View createQuestionnaireView(List<SubscriptionsDownloader.Subscription> subs) {
		// Inflated without a parent; the caller attaches the returned view.
		LinearLayout root = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.subscription_questionnaire, null);

		mOffersGroup = new RadioGroup(mActivity);
		for (SubscriptionsDownloader.Subscription sub : subs) {
			RadioButton offer = new RadioButton(mActivity);
			// Each button needs a unique id, because check() and getCheckedRadioButtonId work on
			// ids.
			offer.setId(View.generateViewId());
			// The tag carries the offer itself, which getChosenSubscription reads back.
			offer.setTag(sub);
			String price = sub.getPrice();
			// An offer "Yearly" priced "9.99" shows "Yearly - 9.99"; without a price only the
			// description shows.
			offer.setText(price == null || price.length() == 0 ? sub.getDescription() : sub.getDescription() + " - " + price);
			mOffersGroup.addView(offer);
		}
		// Each change of choice rebuilds the field rows for the newly chosen offer.
		mOffersGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				fillFields(getChosenSubscription());
			}
		});
		// below the header, above the fields
		root.addView(mOffersGroup, 1);

		mFieldsLayout = (TableLayout) root.findViewById(R.id.questionnaire_variablefields);

		mSubscribeButton = (Button) root.findViewById(R.id.questionnaire_subscribebutton);
		mSubscribeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSubscribeClick();
			}
		});

		// Checks the first offer in list order, which fires the listener above and fills its
		// fields before the view is returned.
		mOffersGroup.check(mOffersGroup.getChildAt(0).getId());
		return root;
	}

	private SubscriptionsDownloader.Subscription getChosenSubscription() {
		// No checked button gives id -1, so the lookup finds nothing and null comes back.
		View offer = mOffersGroup.findViewById(mOffersGroup.getCheckedRadioButtonId());
		return offer == null ? null : (SubscriptionsDownloader.Subscription) offer.getTag();
	}

	/** One row per field of the subscription, as SubscriptionActivity lays them out. */
	private void fillFields(SubscriptionsDownloader.Subscription sub) {
		// Clearing first keeps rows of a previously chosen offer from staying; a null offer leaves
		// the table empty.
		mFieldsLayout.removeAllViews();
		if (sub == null) {
			return;
		}
		LayoutInflater li = LayoutInflater.from(mActivity);
		// Row i holds field i; onSubscribeClick reads answers back by that same index.
		for (int i = 0; i < sub.getFieldListSize(); i++) {
			SubscriptionsDownloader.Field field = sub.getFieldAt(i);
			boolean isSelect = field.getInputType().equals("select");
			// Inflating against the table without attaching gives the row its layout parameters;
			// it is added at the end of the loop.
			TableRow row = (TableRow) li.inflate(isSelect ? R.layout.subselfield : R.layout.subfield, mFieldsLayout, false);
			((TextView) row.findViewById(R.id.fieldDescription)).setText(field.getDescription());
			// INVISIBLE rather than GONE keeps the marker's space so the columns stay aligned.
			row.findViewById(R.id.fieldRequired).setVisibility(field.isRequiredField() ? View.VISIBLE : View.INVISIBLE);
			if (isSelect) {
				// position 0 is the field description, the choices start at 1
				ArrayList<String> choices = new ArrayList<String>();
				// A field "State" with states A and B gives choices [State, A, B]; position 0
				// later counts as no answer.
				choices.add(field.getDescription());
				choices.addAll(getChoices(field));
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
						android.R.layout.simple_spinner_item, choices);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				((Spinner) row.findViewById(R.id.selectionValueSpinner)).setAdapter(adapter);
			}
			mFieldsLayout.addView(row);
		}
	}

	/**
	 * Only state and country fields supply choices; any other select field gets an empty list, so
	 * its spinner offers just its description.
	 */
	private static List<String> getChoices(SubscriptionsDownloader.Field field) {
		ArrayList<String> ret = new ArrayList<String>();
		if (field instanceof SubscriptionsDownloader.StateSelField) {
			SubscriptionsDownloader.StateSelField f = (SubscriptionsDownloader.StateSelField) field;
			for (int i = 0; i < f.getStateListSize(); i++) {
				ret.add(f.getStateAt(i).getPrintableName());
			}
		} else if (field instanceof SubscriptionsDownloader.CountrySelField) {
			SubscriptionsDownloader.CountrySelField f = (SubscriptionsDownloader.CountrySelField) field;
			for (int i = 0; i < f.getCountryListSize(); i++) {
				ret.add(f.getCountryAt(i).getPrintableName());
			}
		}
		return ret;
	}

	private void onSubscribeClick() {
		SubscriptionsDownloader.Subscription sub = getChosenSubscription();
		// Nothing happens when no offer is checked.
		if (sub == null) {
			return;
		}

		// field name and value pairs; a required field left empty stops here
		ArrayList<String[]> answers = new ArrayList<String[]>();
		for (int i = 0; i < sub.getFieldListSize(); i++) {
			SubscriptionsDownloader.Field field = sub.getFieldAt(i);
			// Relies on fillFields having built one row per field in the same order.
			TableRow row = (TableRow) mFieldsLayout.getChildAt(i);
			String value;
			if (field.getInputType().equals("select")) {
				Spinner spinner = (Spinner) row.findViewById(R.id.selectionValueSpinner);
				int pos = spinner.getSelectedItemPosition();
				// Position 0 is the description entry, so it becomes an empty answer.
				value = pos > 0 ? (String) spinner.getItemAtPosition(pos) : "";
			} else {
				value = ((EditText) row.findViewById(R.id.fieldInput)).getText().toString().trim();
			}
			// Optional fields left empty are still sent, with an empty value; the check stops at
			// the first missing required field.
			if (value.length() == 0 && field.isRequiredField()) {
				new AlertDialog.Builder(mActivity).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(String.format(mActivity.getString(R.string.subscriptionRequiredFieldMissingMessage),
								field.getDescription()))
						.show();
				// Nothing is bought, and the button stays enabled so the user can correct and
				// retry.
				return;
			}
			answers.add(new String[] { field.getName(), value });
		}

		// Prevents a second purchase while one is running; purchaseFailed and the Google details
		// callback enable it again.
		mSubscribeButton.setEnabled(false);
		mCallback.onBeforeBuyRequest(this, mIssueId);
		// Same store choice as in onOfferReceived: Amazon wins when both are enabled.
		if (mApp.isAmazonIAPEnabled()) {
			buyFromAmazon(sub, answers);
		} else {
			buyFromGooglePlay(sub, answers);
		}
	}

	private void buyFromGooglePlay(final SubscriptionsDownloader.Subscription sub, final List<String[]> answers) {
		final GoogleIAPHandler iap = mApp.getGoogleInAppPurchaseHandler();
		// The handler can be gone between showing the offer and the click.
		if (iap == null) {
			purchaseFailed(UnsuccessfulPurchaseReason.FAILED);
			return;
		}
		final String sku = generateGoogleSKUId(sub);
		iap.getSkuDetails(sku, new GoogleIAPHandler.IOnGoogleIAPGetSKUDetailsListener() {
			public void onGoogleIAPSKUDetailsReceived(GoogleIAPHandler.SKUDetails details) {
				// No details means the store does not know this SKU.
				if (details == null) {
					purchaseFailed(UnsuccessfulPurchaseReason.INVALID_SKUID);
					return;
				}
				// the store's purchase screen covers the questionnaire now; left with Back it answers nothing
				// (GoogleIAPHandler), so the button is free again when the user is back
				mSubscribeButton.setEnabled(true);
				iap.purchase(mActivity, sku, details.getItemType(), new GoogleIAPHandler.IOGoogleIAPSubscriptionPurchaseListener() {
					public void onGoogleIAPSubscriptionPurchased(boolean success, int purchaseResponseCode,
							GoogleIAPHandler.BuyingSubscriptionResult buyingSubResult) {
						// Only a successful call whose result is in the PURCHASED state leads to
						// an import; the Amazon user is null, so the document's user is empty.
						if (success && buyingSubResult != null
								&& buyingSubResult.getState() == GoogleIAPHandler.PurchaseState.PURCHASED) {
							new SubscriptionImportThread(buildImportXML(sub.getId(), null,
									buyingSubResult.getPurchaseToken(), answers)).start();
						} else if (purchaseResponseCode == GoogleIAPHandler.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE) {
							purchaseFailed(UnsuccessfulPurchaseReason.INVALID_SKUID);
						} else {
							purchaseFailed(UnsuccessfulPurchaseReason.FAILED);
						}
					}
				});
			}
		});
	}

	private void buyFromAmazon(final SubscriptionsDownloader.Subscription sub, final List<String[]> answers) {
		AmazonAppStoreSubscriptionObserver observer = mApp.getAmazonPurchasesObserver();
		if (observer == null) {
			purchaseFailed(UnsuccessfulPurchaseReason.FAILED);
			return;
		}
		final AuxDB.AmazonIAPDBHelper ah = mApp.getDatabaseHelper().getIAPHelper();
		// Marked before the request goes out, so a later onOfferReceived sees the purchase as
		// already placed until its answer arrives.
		if (OWNER_TYPE_PUBLICATION.equalsIgnoreCase(sub.getOwnerType())) {
			ah.markRequest(sub.getId());
		} else {
			ah.markRequest(mIssueId, sub.getId());
		}

		// The returned request id keys the listener, so the observer hands this response only to
		// this purchase.
		String requestId = PurchasingManager.initiatePurchaseRequest(generateAmazonSKUId(sub));
		observer.setPurchaseResponseListener(requestId, new AmazonAppStoreSubscriptionObserver.IOnPurchaseResponseListener() {
			public void onPurchaseResponse(PurchaseResponse response) {
				final int subId = sub.getId();
				switch (response.getPurchaseRequestStatus()) {
				case SUCCESSFUL:
					// A receipt with no subscription period gives a null end date.
					Date endDate = response.getReceipt().getSubscriptionPeriod() == null ? null
							: response.getReceipt().getSubscriptionPeriod().getEndDate();
					String xml = buildImportXML(subId, response.getUserId(), response.getReceipt().getPurchaseToken(), answers);
					// Saved before the import starts, so the restore constructor can resend the
					// same document if the import does not finish.
					ah.markRequestIdAsCompletedPurchase(subId, mIssueId, xml, endDate);
					new SubscriptionImportThread(xml).start();
					break;
				case ALREADY_ENTITLED:
					// The pending mark is cleared first; the import then uses the credentials of a
					// saved purchase update for this offer, if any.
					ah.deleteRequestId(subId);
					AuxDB.AmazonIAPDBHelper.PurchaseUpdateResponsesData owned = ah.isSubscriptionInPurchaseUpdateResponses(subId);
					if (owned != null) {
						new SubscriptionImportThread(buildImportXML(subId, owned.mAmazonUserId, owned.mPurchaseToken, answers)).start();
					} else {
						purchaseFailed(UnsuccessfulPurchaseReason.FAILED);
					}
					break;
				case INVALID_SKU:
					// Each failing status clears the pending mark, so the next attempt is not
					// reported as already placed.
					ah.deleteRequestId(subId);
					purchaseFailed(UnsuccessfulPurchaseReason.INVALID_SKUID);
					break;
				default:
					ah.deleteRequestId(subId);
					purchaseFailed(UnsuccessfulPurchaseReason.FAILED);
					break;
				}
			}
		});
	}

	/** Reports an unsuccessful purchase and lets the user try again (UI thread). */
	private void purchaseFailed(UnsuccessfulPurchaseReason reason) {
		// Enables the button first, so the user can try again after the callback.
		mSubscribeButton.setEnabled(true);
		mCallback.onPurchaseUnsuccesful(this, mIssueId, reason);
	}

	/** @return the subscription_import document that registers a purchase with the server */
	private String buildImportXML(int subscriptionId, String amazonUserId, String purchaseToken, List<String[]> answers) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "subscription_import");
			// Null user or token becomes an empty attribute, never a missing one.
			serializer.attribute("", "user", amazonUserId == null ? "" : amazonUserId);
			serializer.attribute("", "pass", purchaseToken == null ? "" : purchaseToken);
			serializer.attribute("", "method", "insert");
			serializer.attribute("", "subscription_id", String.valueOf(subscriptionId));
			serializer.attribute("", "issue_id", String.valueOf(mIssueId));
			// The store is read when the document is built, from the current application setting.
			serializer.attribute("", "store", mApp.isAmazonIAPEnabled() ? "amazon" : "play");
			// Each answer becomes an element named by the field name; the pair {"zip", "12345"}
			// gives <zip>12345</zip>.
			for (String[] answer : answers) {
				serializer.startTag("", answer[0]);
				serializer.text(answer[1]);
				serializer.endTag("", answer[0]);
			}
			serializer.endTag("", "subscription_import");
			serializer.endDocument();
		} catch (IOException e) {
			// a StringWriter does not fail
			Log.e(LOG_TAG, "buildImportXML()", e);
		}
		// After an IOException this returns whatever had been written up to then.
		return writer.toString();
	}

	/** Answer of the subscription import: the reader account the subscription opens. */
	private static class ImportResponseHandler extends DefaultHandler {
		private String mLogin;
		private String mPassword;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Credentials are taken only from an element whose result is "ok"; any other answer
			// leaves both null.
			if (localName.equals("subscription_import") && "ok".equals(attributes.getValue("result"))) {
				mLogin = attributes.getValue("login");
				mPassword = attributes.getValue("password");
			}
		}

		/**
		 * Both login and password must be present and non-empty.
		 */
		public boolean isAccepted() {
			return mLogin != null && mLogin.length() > 0 && mPassword != null && mPassword.length() > 0;
		}
	}

	/**
	 * POSTs a subscription_import document; on acceptance stores the reader account as the
	 * issue's authorization data and reports onSubscriptionComplete, else onReceiveError.
	 */
	private class SubscriptionImportThread extends Thread {
		private final String mImportXML;

		public SubscriptionImportThread(String importXML) {
			// The issue id in the thread name tells concurrent imports apart.
			super("SubscriptionImport(" + mIssueId + ")");
			mImportXML = importXML;
		}

		@Override
		public void run() {
			boolean isAccepted = false;
			try {
				ImportResponseHandler answer = new ImportResponseHandler();
				// The whole answer body is read before it is parsed.
				Xml.parse(post(mImportXML), answer);
				if (answer.isAccepted()) {
					// Stored before the UI callback is posted, so onSubscriptionComplete can rely
					// on the authorization data.
					AuthorizationDB2.setIssueAuthorizationString(mIssueId, answer.mLogin, answer.mPassword);
					isAccepted = true;
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Subscription import failed", e);
			} catch (SAXException e) {
				Log.e(LOG_TAG, "Invalid subscription import answer", e);
			} finally {
				// the callback learns the outcome whatever happened here
				final boolean isComplete = isAccepted;
				mUIHandler.post(new Runnable() {
					public void run() {
						if (isComplete) {
							mCallback.onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
						} else {
							mCallback.onReceiveError(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
						}
					}
				});
			}
		}

		/** @return the answer body; IOException unless the server answers 200 */
		private String post(String body) throws IOException {
			// Any non-zero value of this integer resource selects the test URL.
			boolean useTestUrl = mApp.getResources().getInteger(R.integer.usetTestSubscriptionImportURL) != 0;
			URL url = new URL(Config.generateAbsServerURL(
					useTestUrl ? R.string.SUBSCRIPTIONIMPORT_TEST_URL : R.string.SUBSCRIPTIONIMPORT_URL));
			HttpURLConnection cn = (HttpURLConnection) url.openConnection();
			try {
				cn.setRequestMethod("POST");
				cn.setDoOutput(true);
				cn.setConnectTimeout(IMPORT_TIMEOUT_MS);
				cn.setReadTimeout(IMPORT_TIMEOUT_MS);
				cn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				OutputStream os = cn.getOutputStream();
				// Sent as UTF-8 bytes, matching the charset in the Content-Type header.
				os.write(body.getBytes("UTF-8"));
				os.close();

				int httpCode = cn.getResponseCode();
				// Any status other than 200 becomes an IOException, which the caller turns into
				// onReceiveError.
				if (httpCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + httpCode + " from " + url);
				}
				InputStream is = cn.getInputStream();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				// Reading stops at end of stream, when read returns -1.
				while ((n = is.read(buf)) > 0) {
					data.write(buf, 0, n);
				}
				is.close();
				return data.toString("UTF-8");
			} finally {
				// Runs on success and on any exception, so the connection is always released.
				cn.disconnect();
			}
		}
	}
}
