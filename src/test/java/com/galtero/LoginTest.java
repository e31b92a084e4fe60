package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J13-J17: a tap on the cover of an issue not downloaded, the authorization and the login form. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ContentServer mServer;
    private final LoginShelf mShelf = new LoginShelf();

    @Before
    public void setUp() throws Exception {
        // Setting the system property galtero.log sends Android log output to stdout.
        if (System.getProperty("galtero.log") != null) {
            ShadowLog.stream = System.out;
        }
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped even when exit throws, so its port is free for the next test.
        try {
            mShelf.exit();
        } finally {
            mServer.stop();
        }
    }

    /** J13, free access: the free issue goes straight to the download dialog, no form. */
    @Test
    public void freeIssueOpensDownloadDialog() throws Exception {
        LoginActivity login = mShelf.tapCover(1001);

        Intent dialog = LoginShelf.awaitStarted();
        assertEquals(DownloadDlgActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(1001, dialog.getIntExtra(DownloadDlgActivity.ISSUEID_KEY, 0));
        // The free issue needs no form: the login activity finishes itself and the form stays
        // invisible.
        assertTrue(login.isFinishing());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginFormLayout).getVisibility());
    }

    /** J14: login and password of a reader open the paid issue. */
    @Test
    public void loginWithPasswordOpensIssue() throws Exception {
        LoginActivity login = showForm(1002);
        // The paid issue 1002 has no preview, unlike 1003 (see previewOpensReader).
        assertEquals(View.INVISIBLE, login.findViewById(R.id.previewButton).getVisibility());

        enter(login, "reader", "secret");

        Intent dialog = LoginShelf.awaitStarted();
        assertEquals(DownloadDlgActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(1002, dialog.getIntExtra(DownloadDlgActivity.ISSUEID_KEY, 0));
        // A successful login leaves the issue's auth cookies in the application.
        assertTrue(GalteRoApplication.getInstance().hasIssueAuthCookies(1002));
    }

    /** A password with an ampersand reaches the server whole and opens the issue. */
    @Test
    public void passwordWithAnAmpersandOpensIssue() throws Exception {
        // In a form-encoded request, an unescaped & would end the password at "tea" and send
        // "cake" as a separate parameter.
        enter(showForm(1002), "mary", "tea&cake");

        Intent dialog = LoginShelf.awaitStarted();
        assertEquals(DownloadDlgActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(1002, dialog.getIntExtra(DownloadDlgActivity.ISSUEID_KEY, 0));
    }

    /** J13, stored credentials: the login on one issue also opens the other issues of the reader, without form. */
    @Test
    public void storedCredentialsOpenIssueWithoutForm() throws Exception {
        enter(showForm(1002), "reader", "secret");
        // Waits for the first dialog so the credentials are stored before the second tap. tapCover
        // then drains any starts left in the queue.
        LoginShelf.awaitStarted();

        LoginActivity login = mShelf.tapCover(1003);

        Intent dialog = LoginShelf.awaitStarted();
        assertEquals(DownloadDlgActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(1003, dialog.getIntExtra(DownloadDlgActivity.ISSUEID_KEY, 0));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginFormLayout).getVisibility());
    }

    /** A wrong password keeps the form, opens nothing and forgets the credentials. */
    @Test
    public void wrongPasswordKeepsForm() throws Exception {
        LoginActivity login = showForm(1002);

        enter(login, "reader", "wrong");

        // The server must have received the wrong password, and the form must be back with the
        // auth process text hidden.
        assertTrue(TestDevice.idleUntil(() -> mServer.getRequestLog().toString().contains("password=wrong")
                && formShown(login), 10000));
        // Waits one second for a start; none may come.
        assertNull(LoginShelf.awaitStarted(1000));
        assertFalse(login.isFinishing());
        // A rejected login leaves no stored authorization for the issue.
        assertNull(AuthorizationDB2.getIssueAuthorizationString(1002));
    }

    /** Both fields are required: with one of them empty nothing is sent. */
    @Test
    public void emptyFieldDoesNothing() throws Exception {
        LoginActivity login = showForm(1002);
        // The baseline is taken after the form is shown, so the shelf's and the login's own
        // requests are already counted.
        int requests = mServer.getRequestLog().size();

        // A name of spaces counts as empty, just like an empty name. Both taps must send nothing.
        enter(login, "reader", "  ");
        enter(login, "", "secret");

        assertTrue(formShown(login));
        assertNull(LoginShelf.awaitStarted(1000));
        assertEquals(requests, mServer.getRequestLog().size());
        assertNull(AuthorizationDB2.getIssueAuthorizationString(1002));
    }

    /** J15: a coupon opens the issue it was issued for. */
    @Test
    public void couponOpensIssue() throws Exception {
        LoginActivity login = showForm(1003);

        ((EditText) login.findViewById(R.id.cpIdText)).setText("JULY2015");
        login.findViewById(R.id.authButton2).performClick();

        Intent dialog = LoginShelf.awaitStarted();
        assertEquals(DownloadDlgActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(1003, dialog.getIntExtra(DownloadDlgActivity.ISSUEID_KEY, 0));
        assertTrue(GalteRoApplication.getInstance().hasIssueAuthCookies(1003));
    }

    /** J16: the preview of an issue with preview pages opens the reader at the last read page. */
    @Test
    public void previewOpensReader() throws Exception {
        LoginActivity login = showForm(1003);
        View preview = login.findViewById(R.id.previewButton);
        assertEquals(View.VISIBLE, preview.getVisibility());

        preview.performClick();

        Intent reader = LoginShelf.awaitStarted();
        assertEquals(PageActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1003, reader.getIntExtra("issueId", 0));
        // The default of -5 keeps a missing extra from passing as page 0.
        assertEquals(0, reader.getIntExtra("pageNum", -5));
        AuthorizationDB2.AuthorizationSettingsForPreview limit = AuthorizationDB2.getAuthSettingsForPreview(1003);
        // The preview limits come from the server. The preview grants no auth cookies.
        assertEquals(1, limit.getPreviewFirstPage());
        assertEquals(2, limit.getPreviewNumPages());
        assertFalse(GalteRoApplication.getInstance().hasIssueAuthCookies(1003));
    }

    /** J17: Subscribe opens the publisher's subscription page of the issue in the browser. */
    @Test
    public void subscribeOpensBrowser() throws Exception {
        LoginActivity login = showForm(1003);
        View subscribe = login.findViewById(R.id.subscribeOnlineButton);
        assertEquals(View.VISIBLE, subscribe.getVisibility());

        subscribe.performClick();

        Intent browser = LoginShelf.awaitStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The issue id goes to the subscription page as the parameter i.
        assertEquals("http://localhost:8089/pub/login.php?btx_hl=1&i=1003", browser.getDataString());
        assertTrue(login.isFinishing());
    }

    /** Taps the issue's cover and waits for the login form. */
    private LoginActivity showForm(int issueId) throws Exception {
        LoginActivity login = mShelf.tapCover(issueId);
        assertTrue("login form of issue " + issueId, TestDevice.idleUntil(() -> formShown(login), 10000));
        return login;
    }

    private static boolean formShown(LoginActivity login) {
        // The form counts as shown only while the auth process text is hidden, so a request in
        // flight does not count.
        return login.findViewById(R.id.loginFormLayout).getVisibility() == View.VISIBLE
                && login.findViewById(R.id.authProcessText).getVisibility() != View.VISIBLE;
    }

    /**
     * The field texts are set exactly as given, spaces included, before the tap.
     */
    private static void enter(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.loginText)).setText(name);
        ((EditText) login.findViewById(R.id.pwdText)).setText(password);
        login.findViewById(R.id.authButton).performClick();
    }
}
