/*
 * Robolectric tests that buy or restore a subscription from the login screen's questionnaire,
 * against a stub Play billing service bound through the shadow application, the stub Amazon
 * PurchasingManager and a local ContentServer whose recorded subscription imports show whether a
 * purchase reached the server. Each test sets up a store if it needs one, opens the shelf and then
 * the login screen, waits for the questionnaire, fills its rows by index and presses Subscribe. It
 * then waits for an alert message, for the switch to the download dialog, or for the login form to
 * return. setUp and tearDown reset the static state these tests share: the PurchasingManager stub,
 * the server, the downloaders and the database.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.android.vending.billing.PlayStoreBillingService;
import com.galtero.stubserver.ContentServer;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J18-J21: buying and restoring subscriptions from the login screen of issue 1002 (needs a login), with the
 * Google Play billing service and the Amazon Appstore stand-ins, and the subscription questionnaire.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Passed to the login screen as its issue extra and checked again on the intent that starts
     * the download dialog in assertReauthorized.
     */
    private static final int ISSUE_ID = 1002;
    /**
     * Product id the Play stub is loaded with; the unknown-SKU test loads no product at all.
     */
    private static final String PLAY_SKU = "android_14";

    /**
     * Started in each setUp and stopped in tearDown; getSubscriptionImports lists the bodies
     * posted to it, and an empty list means nothing was bought.
     */
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        // The card is mounted first, and each storage folder is created and then given free space
        // (1000000 blocks, 500000 free and available) so that storage checks see room.
        TestDevice.mountSDCard();
        // the app keeps its cache and files folders in statics: after an earlier test they name that test's card
        for (File folder : new File[] { GalteRoApplication.getExternalCache(), GalteRoApplication.getExternalFiles() }) {
            // A folder the app has not set yet is null and is skipped.
            if (folder != null) {
                folder.mkdirs();
                ShadowStatFs.registerStats(folder, 1000000, 500000, 500000);
            }
        }
        // Cleared before the server starts so that no answer or purchase update queued by an
        // earlier test reaches this one.
        PurchasingManager.reset();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    /** The app's subsystems are static: shut them down as the app does on exit, so that the next test starts afresh. */
    @After
    public void tearDown() {
        GalteRoApplication app = GalteRoApplication.getInstance();
        // Only what the test got as far as starting is shut down, e.g. no downloaders when it
        // failed before the shelf loaded.
        if (GalteRoApplication.getParallelDownloaderInstance() != null) {
            app.shutdownDownloaders();
        }
        if (app.getDatabaseHelper() != null) {
            app.shutdownDatabase();
        }
        mServer.stop();
        // Reset again so that answers queued by this test stay out of the next one.
        PurchasingManager.reset();
    }

    @Test
    public void googlePlayPurchaseIsCancelled() throws Exception {
        // Registered before the login screen opens, so that the screen's bind request resolves to
        // this stub.
        PlayStoreBillingService store = bindPlayStore();
        store.addProduct(PLAY_SKU, "subs", "One year in the app", "24.99");
        LoginActivity login = openLoginScreen();
        ViewGroup form = waitForQuestionnaire(login);

        fill(form, 0, "reader@example.com");
        select(form, 2, "Canada");
        // No buy intent is set for the SKU here, and the test expects the cancelled message.
        subscribe(form);

        assertEquals(login.getString(R.string.google_purchase_cancelled), waitForDialogMessage());
        assertTrue(mServer.getSubscriptionImports().isEmpty());
    }

    /** The Play purchase screen left with Back (no answer): Subscribe can be pressed again, nothing is bought. */
    @Test
    public void googlePlayPurchaseScreenLeftWithBack() throws Exception {
        PlayStoreBillingService store = bindPlayStore();
        store.addProduct(PLAY_SKU, "subs", "One year in the app", "24.99");
        // A PendingIntent over an empty Intent: the shadow only records the launch, so the
        // purchase screen gives no answer until the test delivers one below.
        store.setBuyIntent(PLAY_SKU, PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE));
        LoginActivity login = openLoginScreen();
        ViewGroup form = waitForQuestionnaire(login);
        fill(form, 0, "reader@example.com");
        select(form, 2, "Canada");
        subscribe(form);
        // Waits until the login screen has sent the purchase intent, so the result below answers a
        // flow that is actually open.
        assertTrue(TestDevice.idleUntil(() -> shadowOf(login).getLastIntentSenderRequest() != null, 10000));

        // RESULT_CANCELED with null data is what Back on the purchase screen returns.
        shadowOf(login).callOnActivityResult(GoogleIAPHandler.GOOGLE_INAPP_PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_CANCELED, null);

        // Subscribe becoming enabled again shows that the screen ended its purchase attempt.
        assertTrue(TestDevice.idleUntil(() -> form.findViewById(R.id.questionnaire_subscribebutton).isEnabled(), 3000));
        assertTrue(mServer.getSubscriptionImports().isEmpty());
    }

    @Test
    public void unknownGooglePlaySkuIsReported() throws Exception {
        // the store knows no product of the app
        LoginActivity login = openLoginScreen();
        ViewGroup form = waitForQuestionnaire(login);

        fill(form, 0, "reader@example.com");
        select(form, 2, "Canada");
        subscribe(form);

        assertEquals(login.getString(R.string.google_invalid_sku), waitForDialogMessage());
    }

    @Test
    public void questionnaireOffersStateAndCountryListsAndRequiresFields() throws Exception {
        bindPlayStore();
        LoginActivity login = openLoginScreen();
        ViewGroup form = waitForQuestionnaire(login);

        // Row 0 is the required e-mail field; row 1 (State) has its required marker invisible.
        assertEquals("E-mail", ((TextView) row(form, 0).findViewById(R.id.fieldDescription)).getText().toString());
        assertEquals(View.VISIBLE, row(form, 0).findViewById(R.id.fieldRequired).getVisibility());
        assertEquals(View.INVISIBLE, row(form, 1).findViewById(R.id.fieldRequired).getVisibility());
        assertChoices(form, 1, "State", "California", "New York", "Texas");
        assertChoices(form, 2, "Country", "Canada", "United Kingdom", "United States");

        // With nothing filled, E-mail is the missing field the message names.
        subscribe(form);
        assertEquals(String.format(login.getString(R.string.subscriptionRequiredFieldMissingMessage), "E-mail"),
                waitForDialogMessage());
        // Dismissed so that waitForDialogMessage waits for the next dialog instead of returning
        // this one, which is still showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        fill(form, 0, "reader@example.com");
        // State is chosen but Country in row 2 stays empty, so the message names Country.
        select(form, 1, "Texas");
        subscribe(form);
        assertEquals(String.format(login.getString(R.string.subscriptionRequiredFieldMissingMessage), "Country"),
                waitForDialogMessage());
        // A failed field check leaves Subscribe usable.
        assertTrue(form.findViewById(R.id.questionnaire_subscribebutton).isEnabled());
    }

    @Test
    public void earlierGooglePlayPurchaseWithoutValidSignatureIsNotKept() throws Exception {
        // signed with a key of the test's own, which the shipped key does not verify
        String data = PurchaseTestSupport.purchaseData(PLAY_SKU, "play-token-2");
        // An owned purchase the stub reports when the app queries it, with a signature the shipped
        // key does not verify.
        bindPlayStore().addOwnedPurchase(PLAY_SKU, "subs", data, PurchaseTestSupport.sign(data));
        LoginActivity login = openLoginScreen();

        waitForQuestionnaire(login);
        // A null result means the app did not store the purchase data.
        assertEquals(null, GalteRoApplication.getInstance().getDatabaseHelper().getGoogleIAPHelper()
                .getPurchaseDataBySKUId(PLAY_SKU));
        assertTrue(mServer.getSubscriptionImports().isEmpty());
    }

    @Test
    @Config(application = PurchaseTestSupport.AmazonApplication.class)
    public void amazonPurchaseFailsThenSucceeds() throws Exception {
        LoginActivity login = openLoginScreen();
        ViewGroup form = waitForQuestionnaire(login);
        fill(form, 0, "reader@example.com");
        // No purchase answer is set yet, so the first attempt ends with the cancelled message.
        subscribe(form);
        assertEquals(login.getString(R.string.amazon_purchase_cancelled), waitForDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(mServer.getSubscriptionImports().isEmpty());

        // The answer for the next purchase: the Amazon user and a receipt with a token.
        PurchasingManager.setPurchaseAnswer("amazon-user", amazonReceipt("amazon-token-1"));
        subscribe(form);

        assertReauthorized(login);
        // Index 0 is this purchase, since the failed attempt imported nothing.
        String posted = mServer.getSubscriptionImports().get(0);
        assertTrue(posted, posted.contains("user=\"amazon-user\""));
        assertTrue(posted, posted.contains("<email>reader@example.com</email>"));
    }

    @Test
    @Config(application = PurchaseTestSupport.AmazonApplication.class)
    public void earlierAmazonPurchaseIsRestored() throws Exception {
        // Queued before the login screen opens, so it arrives as an earlier purchase to restore.
        PurchasingManager.addPurchaseUpdate("amazon-user", amazonReceipt("amazon-token-2"));
        LoginActivity login = openLoginScreen();

        assertReauthorized(login);
        String posted = mServer.getSubscriptionImports().get(0);
        assertTrue(posted, posted.contains("pass=\"amazon-token-2\""));
        assertTrue(posted, posted.contains("store=\"amazon\""));
    }

    @Test
    @Config(application = PurchaseTestSupport.AmazonApplication.class)
    public void earlierAmazonPurchaseTheServerRefusesLeavesTheLoginForm() throws Exception {
        // a purchase without a token: the server does not import it
        PurchasingManager.addPurchaseUpdate("amazon-user", amazonReceipt(""));
        // No Subscribe is pressed: the queued update alone leads to the import.
        LoginActivity login = openLoginScreen();

        // Both conditions are polled together: the import is recorded, and the form may not be
        // visible yet at that moment.
        assertTrue(TestDevice.idleUntil(() -> mServer.getSubscriptionImports().size() == 1
                && login.findViewById(R.id.loginFormLayout).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.authProcessText).getVisibility());
        assertFalse(login.isFinishing());
    }

    // ------------------------------------------------------------------------------------------------

    private static PlayStoreBillingService bindPlayStore() {
        // A new stub per call, returned so the test can load products, owned purchases or buy
        // intents into it.
        PlayStoreBillingService store = new PlayStoreBillingService();
        // The action and package of the bind intent are mapped to the billing component and to
        // this stub as its binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /** The shelf loads the issue list, then the issue's cover opens the login screen with the extras it puts. */
    private static LoginActivity openLoginScreen() throws Exception {
        // setup() runs the shelf through create, start and resume; the login screen opens only
        // after the issue list has loaded.
        MagazineActivity shelf = Robolectric.buildActivity(MagazineActivity.class).setup().get();
        assertTrue(TestDevice.idleUntil(() -> StartApp.shelfLoaded(shelf.findViewById(R.id.main_issues)), 10000));
        Intent intent = new Intent(shelf, LoginActivity.class);
        intent.putExtra(LoginActivity.ISSUEID_KEY, ISSUE_ID);
        intent.putExtra(LoginActivity.MAGAZINEID_KEY, 1);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** The questionnaire the login screen shows in its buying area: offers, field rows, Subscribe. */
    private static ViewGroup waitForQuestionnaire(LoginActivity login) throws Exception {
        ViewGroup buying = (ViewGroup) login.findViewById(R.id.login_buyingLayout);
        assertTrue(TestDevice.idleUntil(() -> buying.getVisibility() == View.VISIBLE && buying.getChildCount() > 0, 10000));
        // The first child of the buying area is the questionnaire layout that the other helpers
        // search.
        return (ViewGroup) buying.getChildAt(0);
    }

    private static ViewGroup row(ViewGroup form, int index) {
        // Rows are the children of the field table, counted from 0 in the order the questionnaire
        // lists them.
        return (ViewGroup) ((TableLayout) form.findViewById(R.id.questionnaire_variablefields)).getChildAt(index);
    }

    private static void fill(ViewGroup form, int row, String text) {
        ((EditText) row(form, row).findViewById(R.id.fieldInput)).setText(text);
    }

    /**
     * Items are matched with equals against the String, so an item of another type never matches.
     */
    private static void select(ViewGroup form, int row, String choice) {
        Spinner spinner = (Spinner) row(form, row).findViewById(R.id.selectionValueSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (choice.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        // A missing choice fails the test here instead of leaving the spinner's selection
        // unchanged.
        throw new AssertionError("no choice " + choice);
    }

    private static void subscribe(ViewGroup form) {
        ((Button) form.findViewById(R.id.questionnaire_subscribebutton)).performClick();
    }

    private static Receipt amazonReceipt(String token) {
        // A subscription starting now with a null end date; an empty token gives the purchase the
        // server refuses.
        return new Receipt("Android_15", Item.ItemType.SUBSCRIPTION, new SubscriptionPeriod(new Date(), null), token);
    }

    /** The reader account the server opened for the subscription passes the login: the download dialog follows. */
    private static void assertReauthorized(LoginActivity login) throws Exception {
        // The login screen finishing shows the login passed; the next started activity tells where
        // it went.
        assertTrue(TestDevice.idleUntil(() -> login.isFinishing(), 10000));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DownloadDlgActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes the check fail when the issue extra is missing.
        assertEquals(ISSUE_ID, next.getIntExtra("issueId", -1));
    }

    private static void assertChoices(ViewGroup form, int row, String... choices) {
        Spinner spinner = (Spinner) row(form, row).findViewById(R.id.selectionValueSpinner);
        // Counts are compared first, so an extra or a missing item fails even when the listed ones
        // match.
        assertEquals(choices.length, spinner.getCount());
        for (int i = 0; i < choices.length; i++) {
            assertEquals(choices[i], spinner.getItemAtPosition(i));
        }
    }

    private static String waitForDialogMessage() throws Exception {
        // Waits for a dialog that is both present and showing.
        assertTrue(TestDevice.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
