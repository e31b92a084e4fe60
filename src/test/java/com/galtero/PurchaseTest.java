package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowLog;

/**
 * J18-J21: buying and restoring subscriptions from the login screen of issue 1002 (needs a login), with the
 * Google Play billing service and the Amazon Appstore stand-ins, and the subscription questionnaire.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static final int ISSUE_ID = 1002;
    private static final String PLAY_SKU = "android_14";

    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        TestDevice.mountSDCard();
        PurchasingManager.reset();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        mServer.stop();
        PurchasingManager.reset();
    }

    @Test
    public void googlePlayPurchaseIsCancelled() throws Exception {
        PlayStoreBillingService store = bindPlayStore();
        store.addProduct(PLAY_SKU, "subs", "One year in the app", "24.99");
        LoginActivity login = openLoginScreen();
        ViewGroup form = waitForQuestionnaire(login);

        fill(form, 0, "reader@example.com");
        select(form, 2, "Canada");
        subscribe(form);

        assertEquals(login.getString(R.string.google_purchase_cancelled), waitForDialogMessage());
        assertTrue(mServer.getSubscriptionImports().isEmpty());
    }

    // ------------------------------------------------------------------------------------------------

    private static PlayStoreBillingService bindPlayStore() {
        PlayStoreBillingService store = new PlayStoreBillingService();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /** The shelf loads the issue list, then the issue's cover opens the login screen with the extras it puts. */
    private static LoginActivity openLoginScreen() throws Exception {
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
        return (ViewGroup) buying.getChildAt(0);
    }

    private static ViewGroup row(ViewGroup form, int index) {
        return (ViewGroup) ((TableLayout) form.getChildAt(1)).getChildAt(index);
    }

    private static void fill(ViewGroup form, int row, String text) {
        ((EditText) row(form, row).findViewById(R.id.fieldInput)).setText(text);
    }

    private static void select(ViewGroup form, int row, String choice) {
        Spinner spinner = (Spinner) row(form, row).findViewById(R.id.selectionValueSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (choice.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    private static void subscribe(ViewGroup form) {
        ((Button) form.getChildAt(2)).performClick();
    }

    private static String waitForDialogMessage() throws Exception {
        assertTrue(TestDevice.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
