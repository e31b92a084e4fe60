package com.galtero.downloader;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * In-app subscription flow (Amazon Appstore or Google Play): loads the subscription offer,
 * builds the questionnaire view, places the purchase and registers the receipt with the
 * server. The constructors start the work; results go to the callback.
 */
public class SubscriptionQuestionnaireAndBuyProcessor {

	/** Why a purchase did not succeed. */
	public enum UnsuccessfulPurchaseReason {
		FAILED,
		INVALID_SKUID
	}

	public interface ISubscriptionCallback {
		void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		/** @return false to stop the flow */
		boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
				List<SubscriptionsDownloader.Subscription> list);

		void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, View qstnView);

		void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
				boolean isMagazineLevelRequest, int subscriptionId);

		void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId,
				UnsuccessfulPurchaseReason code);

		void onOrdinaryLoginRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);
	}

	/** Starts the questionnaire and purchase flow for an issue. */
	public SubscriptionQuestionnaireAndBuyProcessor(int issueId, Activity caller, ISubscriptionCallback cb) {
		throw new UnsupportedOperationException("gap");
	}

	/** Restores a purchase already made in the store (amazonUserId is null for Google Play). */
	public SubscriptionQuestionnaireAndBuyProcessor(int issueId, int subscriptionId, String amazonUserId,
			String purchaseToken, ISubscriptionCallback cb) {
		throw new UnsupportedOperationException("gap");
	}

	/** @return the Google Play SKU of a subscription */
	public static String generateGoogleSKUId(SubscriptionsDownloader.Subscription sub) {
		throw new UnsupportedOperationException("gap");
	}
}
