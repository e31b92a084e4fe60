package com.galtero;

import android.content.res.Resources;

import com.GalneRen.GalneRen.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/**
 * Test support for purchases: applications started under other settings than the shipped ones (the test-side way to
 * change them; the shipped resources stay as they are), and Play purchase data signed with a key of the test's own.
 */
public final class PurchaseTestSupport {

    /** A key pair of the test's own, which the app does not know: a purchase signed with it is forged. */
    private static final KeyPair TEST_KEY = newKeyPair();

    private PurchaseTestSupport() {
    }

    /** The application with Amazon Appstore purchasing enabled instead of Google Play. */
    public static class AmazonApplication extends GalteRoApplication {
        /**
         * Built on the first call and kept, so every resource lookup in the app goes through the
         * same wrapper around the shipped resources.
         */
        private Resources mResources;

        @Override
        public Resources getResources() {
            if (mResources == null) {
                mResources = new SettingsResources(super.getResources(), true);
            }
            return mResources;
        }
    }

    /** Play purchase data of a subscription in the purchased state. */
    public static String purchaseData(String sku, String token) {
        // sku and token are pasted in as they are, so neither may hold a quote or backslash, or
        // the JSON breaks; purchaseState 0 is the purchased state.
        return "{\"orderId\":\"GPA.1234\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
    }

    /** The signature of data made with the test's own key (Base64, SHA1withRSA as Play signs). */
    public static String sign(String data) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        // Signed with the test's private key, so checking against the app's own public key fails.
        sig.initSign(TEST_KEY.getPrivate());
        sig.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sig.sign());
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            return gen.generateKeyPair();
        } catch (Exception e) {
            // A failure here happens while the class initialises, so every use of the class fails,
            // not just one test.
            throw new IllegalStateException(e);
        }
    }

    /** The shipped resources with the store flags switched. */
    private static class SettingsResources extends Resources {
        private final boolean mIsAmazon;

        @SuppressWarnings("deprecation")
        SettingsResources(Resources base, boolean isAmazon) {
            // Takes over the base's assets, display metrics and configuration, so every id not
            // switched below resolves as shipped.
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            mIsAmazon = isAmazon;
        }

        @Override
        public int getInteger(int id) {
            // The two store flags are always opposite, so exactly one store is enabled.
            if (id == R.integer.enableAmazonInAppPurchasing) {
                return mIsAmazon ? 1 : 0;
            }
            if (id == R.integer.enableGooglePlayStoreInAppPurchasing) {
                return mIsAmazon ? 0 : 1;
            }
            return super.getInteger(id);
        }

        @Override
        public boolean getBoolean(int id) {
            // Only the Amazon flag is switched when read as a boolean; every other id falls
            // through to the shipped value.
            if (id == R.integer.enableAmazonInAppPurchasing) {
                return mIsAmazon;
            }
            return super.getBoolean(id);
        }

    }
}
