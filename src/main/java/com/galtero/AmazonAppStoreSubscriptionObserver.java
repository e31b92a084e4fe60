package com.galtero;

import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingObserver;

/** Observes the Amazon Appstore's purchase answers for subscriptions and keeps them in the Amazon IAP cache tables. */
public class AmazonAppStoreSubscriptionObserver implements PurchasingObserver {

    public AmazonAppStoreSubscriptionObserver(Context ctx) {
        throw new UnsupportedOperationException("gap");
    }

    /** Stops the observer's work. */
    public void interrupt() {
        throw new UnsupportedOperationException("gap");
    }
}
