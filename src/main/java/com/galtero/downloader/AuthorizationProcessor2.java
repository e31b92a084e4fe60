/*
 * Runs the login check for the whole publication or for one issue. It builds iLogin.php or
 * iLogin_pub.php request URLs from the base URL resource plus a stored auth string whose values
 * are URL-encoded, then starts them on the shared ParallelDownloader with itself registered as the
 * memory-download listener. The download callbacks match results by group id, collect one or two
 * responses in a per-request DownloadUserObject, and hand the bodies to an AuthDataThread. That
 * thread parses each XML body with a SAX handler into readers, coupons, settings and missing-field
 * names. It then writes the outcome to AuthorizationDB2 and the app's cookie strings, and posts
 * the listener callback to the main thread.
 */
package com.galtero.downloader;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.Xml;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * One instance serves one request: each constructor starts its download immediately, and the
 * instance stays registered on the shared downloader until its downloads are accounted for or
 * shutdown() is called.
 */
public class AuthorizationProcessor2 implements IOnDownloadToMemoryCompleteListener {

    /**
     * Starts issue authorization. With no stored issue auth string, only
     * iLogin.php?id_issue=<issueId> is fetched. With one, the same string is sent to both the
     * issue URL and the publication URL as a two-download group, and the callbacks wait for both
     * before parsing.
     */
    public AuthorizationProcessor2(int issueId, IOnAuthorizationProcessListener l) {
        Resources r = GalteRoApplication.getInstance().getResources();

        DownloadUserObject obj = new DownloadUserObject(issueId, l);

        // init() must run first: it registers the listener and seeds mAuthBaseURL with the base
        // URL that the path is appended to.
        init();
        mAuthBaseURL.append("iLogin.php?id_issue=").append(issueId);

        // A non-zero enableAmazonInAppPurchasing resource switches to the Amazon-flagged download
        // calls and refreshes subscription end dates before the request is sent.
        int enableAmazonInAppPurchasingFlag = r.getInteger(R.integer.enableAmazonInAppPurchasing);
        if (enableAmazonInAppPurchasingFlag != 0)
        	GalteRoApplication.getInstance().getDatabaseHelper().getIAPHelper().checkSubscriptionsEndDate();

        // maskSpecialSymbolsForHttpRequest emits each recognised pair with a leading '&', so its
        // output can follow id_issue=<issueId> directly.
        String authString = AuthorizationDB2.getIssueAuthorizationString(issueId);
        // A null or whitespace-only string counts as absent, which keeps the request single-URL.
        if (authString != null && !authString.trim().equals("")) {
            mAuthBaseURL.append(maskSpecialSymbolsForHttpRequest(authString));
            obj.mIsBothPubAndIssueAuth = true;
            // Kept so AuthDataThread can store it against every issue the server authorizes.
            obj.mIssueAuthorizationString = authString;
        }

        if (!obj.mIsBothPubAndIssueAuth) {
	        if (enableAmazonInAppPurchasingFlag != 0)
	        	mAuthDLGroup = mPD.downloadToMemoryWithSpecialAmazonAuthFlag(mAuthBaseURL.toString(), obj);
	        else
	        	mAuthDLGroup = mPD.downloadToMemory(mAuthBaseURL.toString(), obj);
        } else {
            // The issue URL goes first and the publication URL second, but the callbacks tell them
            // apart only by comparing against mPubAuthURL, not by position.
            ArrayList<String> list = new ArrayList<String>(2);

            // Two outstanding downloads; each completion or error decrements this, and the
            // listener unregisters when it reaches zero.
            obj.mCount = 2;
            list.add(mAuthBaseURL.toString());

            // The builder is reused: clearing it is safe because the issue URL was already copied
            // into the list, and the base URL must be re-appended since init()'s copy is gone.
            mAuthBaseURL.setLength(0);
            mAuthBaseURL.append(r.getString(R.string.AUTHORIZATIONBASE_URL)).append("iLogin_pub.php?id_publication=").append(r.getString(R.string.magazine_id));
            if (authString != null && !authString.trim().equals(""))
                mAuthBaseURL.append(maskSpecialSymbolsForHttpRequest(authString));
            list.add(mAuthBaseURL.toString());
            // Stored so the callbacks can recognise which response belongs to the publication.
            obj.mPubAuthURL = mAuthBaseURL.toString();

	        if (enableAmazonInAppPurchasingFlag != 0)
	        	mAuthDLGroup = mPD.downloadGroupToMemoryWithSpecialAmazonAuthFlag(list, obj);
	        else
	        	mAuthDLGroup = mPD.downloadGroupToMemory(list, obj);
        }
    }

    /**
     * Starts publication-wide authorization: a single download of
     * iLogin_pub.php?id_publication=<magazine_id> plus the stored magazine auth string. The
     * DownloadUserObject gets issue id -1, which AuthDataThread treats as the publication case.
     */
    public AuthorizationProcessor2(IOnAuthorizationProcessListener l) {
        Resources r = GalteRoApplication.getInstance().getResources();

        init();
        mAuthBaseURL.append("iLogin_pub.php?id_publication=").append(r.getString(R.string.magazine_id));

        int enableAmazonInAppPurchasingFlag = r.getInteger(R.integer.enableAmazonInAppPurchasing);
        if (enableAmazonInAppPurchasingFlag != 0)
        	GalteRoApplication.getInstance().getDatabaseHelper().getIAPHelper().checkSubscriptionsEndDate();

        String authString = AuthorizationDB2.getMagazineAuthorizationString();
        if (authString != null && !authString.trim().equals(""))
            mAuthBaseURL.append(maskSpecialSymbolsForHttpRequest(authString));

        if (enableAmazonInAppPurchasingFlag != 0)
        	mAuthDLGroup = mPD.downloadToMemoryWithSpecialAmazonAuthFlag(mAuthBaseURL.toString(), new DownloadUserObject(l));
        else
        	mAuthDLGroup = mPD.downloadToMemory(mAuthBaseURL.toString(), new DownloadUserObject(l));
    }

    /**
     * Matches '&name=value' pairs. The lazy value runs up to the next '&name=' or the end, so a
     * value may itself contain '&' or '=' when they do not start a new pair.
     */
    private static Pattern AUTHSTRING_PATTERN = Pattern.compile("&([^&=]+)=(.*?)(?=&[^&=]+=|$)");
    /**
     * Fallback for trailing text the first pattern did not reach, such as an auth string without a
     * leading '&'; it splits at the first '='.
     */
    private static Pattern AUTHSTRING_END_PATTERN = Pattern.compile("(.+?)=(.+)");

    /**
     * Rebuilds the auth string with every value URL-encoded as UTF-8, while names are copied as
     * they are. Example: "&user=a b&pass=x&y" matches user -> "a b" and pass -> "x&y" ("&y" has no
     * '=', so it stays in the value), giving "&user=a+b&pass=x%26y". "a=1" has no '&' pair, so the
     * fallback yields "&a=1". A string with no '=' at all is returned unchanged.
     */
    public static String maskSpecialSymbolsForHttpRequest(String authString) {
        StringBuilder ret = new StringBuilder();

        String name, s, encodedString = null;

        Matcher m = AUTHSTRING_PATTERN.matcher(authString);
        // n counts the emitted pairs, and endIndex is where the last match stopped, which decides
        // whether the fallback runs.
        int n = 0, endIndex = 0;
        while (m.find()) {
            name = m.group(1);
            s = m.group(2);
            try {
                encodedString = URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            ret.append('&').append(name).append('=').append(encodedString);
            endIndex = m.end();
            n++;
        }

        // Text after the last match, or the whole string when nothing matched, gets one more try
        // as a bare name=value pair.
        if (endIndex < authString.length()) {
            String lastParam = authString.substring(endIndex);
            Matcher m2 = AUTHSTRING_END_PATTERN.matcher(lastParam);
            if (m2.find()) {
                name = m2.group(1);
                s = m2.group(2);
                try {
                    encodedString = URLEncoder.encode(s, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                ret.append('&').append(name).append('=').append(encodedString);
                n++;
            }
        }
        // Nothing was recognised, so the original is passed through and the request still carries
        // it.
        if (n == 0) ret.append(authString);
        m.reset();
        return ret.toString();
    }

    /**
     * Unregisters first and resets the group id, so callbacks already in flight from the
     * downloader fail the group check. Interrupting the AuthDataThread also nulls its listener, so
     * posted runnables that read that listener when they run do nothing.
     */
    public void shutdown() {
        mPD.removeMemoryDownloadListener(this);
        mAuthDLGroup = -1;
        if (mAuthDataThread != null && mAuthDataThread.isAlive()) {
            mAuthDataThread.interrupt();
            mAuthDataThread = null;
        }
    }

    private void init() {
        mAuthDLGroup = -1;
        mPD = GalteRoApplication.getParallelDownloaderInstance();
        // Registered before any download is queued, so no completion is missed. The listener
        // receives every memory download from the shared downloader, hence the group filter in
        // both callbacks.
        mPD.addMemoryDownloadListener(this);
        mAuthBaseURL = new StringBuilder(GalteRoApplication.getInstance().getResources().getString(R.string.AUTHORIZATIONBASE_URL));
    }

    /**
     * Ignores downloads of other groups. In the single-URL case a failure ends the request with
     * onAuthorizationNetworkError. In the two-URL case each failure counts down mCount, and only a
     * failed issue URL is reported; a failed publication URL is not.
     */
    @Override
    public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        if (mAuthDLGroup == dmi.groupId) {
            DownloadUserObject obj = (DownloadUserObject) dmi.user;

            if (!obj.mIsBothPubAndIssueAuth) {
                mAuthDLGroup = -1;
                mPD.removeMemoryDownloadListener(this);

                if (obj != null && obj.mCallback != null)
                    obj.mCallback.onAuthorizationNetworkError();
            } else {
                obj.mCount--;
                // Unregisters only once both downloads are accounted for, because the other one
                // may still report.
                if (obj.mCount == 0) {
                    mAuthDLGroup = -1;
                    mPD.removeMemoryDownloadListener(this);
                }

                if (obj != null && obj.mCallback != null && !dmi.url.equals(obj.mPubAuthURL))
                    obj.mCallback.onAuthorizationNetworkError();
            }
        }
    }

    /**
     * In the single-URL case, an empty body is a network error; otherwise the body goes to a new
     * AuthDataThread, as issue XML when mIssueId > 0 and as publication XML otherwise. In the
     * two-URL case, each body is kept by URL, and the thread starts when the completion that
     * brings mCount to zero has data. Any side still unset is passed as null.
     */
    @Override
    public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        if (mAuthDLGroup == dmi.groupId) {
            DownloadUserObject obj = (DownloadUserObject) dmi.user;

            if (!obj.mIsBothPubAndIssueAuth) {
                mAuthDLGroup = -1;
                mPD.removeMemoryDownloadListener(this);

                if (dmi.data == null || dmi.data.length == 0) {
                    if (obj.mCallback != null)
                        obj.mCallback.onAuthorizationNetworkError();
                } else {
                    if (obj.mIssueId > 0)
                        mAuthDataThread = new AuthDataThread(obj.mIssueId, obj.mCallback, null, new String(dmi.data), obj.mIssueAuthorizationString);
                    else
                        mAuthDataThread = new AuthDataThread(obj.mIssueId, obj.mCallback, new String(dmi.data), null, obj.mIssueAuthorizationString);
                    mAuthDataThread.start();
                }
            } else {
                obj.mCount--;
                if (obj.mCount == 0) {
                    mAuthDLGroup = -1;
                    mPD.removeMemoryDownloadListener(this);
                }

                // An empty body is reported as a network error only for the issue URL.
                if (dmi.data == null || dmi.data.length <= 0) {
                    if (!dmi.url.equals(obj.mPubAuthURL)) {
                        if (obj.mCallback != null)
                            obj.mCallback.onAuthorizationNetworkError();
                    }
                } else {
                    if (dmi.url.equals(obj.mPubAuthURL)) {
                        obj.mRespXMLPub = new String(dmi.data);

                        // Cookies returned with the publication response are kept app-wide.
                        if (dmi.cookies != null && dmi.cookies.size() > 0) {
                            GalteRoApplication.getInstance().setPublicationAuthCookies(dmi.cookies);
                        }
                    } else {
                        obj.mRespXMLIssue = new String(dmi.data);
                    }

                    // Both downloads are done. For example, if the issue XML arrived first, mCount
                    // went from 2 to 1, and this second (publication) completion brings it to 0.
                    if (obj.mCount == 0) {
                        mAuthDataThread = new AuthDataThread(obj.mIssueId, obj.mCallback, obj.mRespXMLPub, obj.mRespXMLIssue, obj.mIssueAuthorizationString);
                        mAuthDataThread.start();
                    }
                }
            }
        }
    }

    /**
     * Per-request state handed to the downloader as the user object and returned in each
     * DownloadMemoryInfo. It carries the callback, the outstanding download count and, in the
     * two-URL case, the buffered XML of each side.
     */
    private class DownloadUserObject {
        public int mIssueId;
        public IOnAuthorizationProcessListener mCallback;
        public boolean mIsBothPubAndIssueAuth;
        /**
         * Number of downloads not yet completed or failed: 1 or 2.
         */
        public int mCount;
        private String mRespXMLPub = null, mRespXMLIssue;
        private String mPubAuthURL;
        private String mIssueAuthorizationString;

        public DownloadUserObject(int iIssueId, IOnAuthorizationProcessListener iCallback) {
            mIssueId = iIssueId;
            mCallback = iCallback;
            mIsBothPubAndIssueAuth = false;
            mCount = 1;
        }

        public DownloadUserObject(IOnAuthorizationProcessListener l) {
            // -1 marks the publication request, and AuthDataThread branches on it.
            mIssueId = -1;
            mCallback = l;
            mIsBothPubAndIssueAuth = false;
            mCount = 1;
        }
    }

    /**
     * Results from AuthDataThread are posted to the main looper, while onAuthorizationNetworkError
     * may also be called directly from the download callbacks.
     */
    public interface IOnAuthorizationProcessListener {
        public void onAuthorizationNetworkError();

        public void onInvalidLoginData(List<String> missingFields);

        public void onAuthorizationSuccess(AuthorizationIDType idt, String data);

        public void onIssueFreeAccess();

        public void onMagazineAuthorizationSuccess();
    }

    /**
     * toString yields the cookie prefix, which AuthDataThread concatenates with the id; for
     * example, AUTH_READERID and "R7" give "reader_id=R7".
     */
    public enum AuthorizationIDType {
        AUTH_READERID, AUTH_COUPONID;
        public String toString() {
            if (this.equals(AUTH_COUPONID)) return "coupon=";
            else if (this.equals(AUTH_READERID)) return "reader_id=";
            else return super.toString();
        }
    }

    /**
     * Parsed result of one response; the sparse arrays are keyed by issue id.
     */
    private class AuthorizationResponse {
        public SparseArray<Reader> mReaders = new SparseArray<Reader>();
        public SparseArray<Coupon> mCoupons = new SparseArray<Coupon>();
        public SparseArray<Settings> mSettings = new SparseArray<Settings>();
        /**
         * Trimmed text of each <missing> element, in document order.
         */
        public ArrayList<String> mMissingFieldNames = new ArrayList<String>();

        public AuthorizationResponse() {
        }
    }

    private class Reader {
        public String mReaderID;
        /**
         * -1 stands for "unlimited".
         */
        public int mRemainingViews;
    }

    private class Coupon {
        public String mCouponID;
        public String mId;
        /**
         * -1 stands for "unlimited".
         */
        public int mRemainingViews;
    }

    private class Settings {
        public int mPreviewBegin;
        public int mPreviewNumPages;
        public String mRegistrationUrl;
        public String mAllowedPayments;
    }

    /**
     * SAX handler building an AuthorizationResponse from an <auth> document. The attributes of
     * <settings>, <reader> and <coupon> each fill one object, which is filed under its issue id
     * when the element closes; the text of each <missing> element becomes a missing-field name.
     */
    private class AuthorizationResponseHandler extends AbstractInterruptibleXMLHandler {

        /**
         * One exception instance is created per handler and thrown when a closing tag has no
         * matching opened object.
         */
        private IllegalArgumentException mIllegalXMLException = new IllegalArgumentException("Invalid iLogin.php or iLogin_pub.php response");

        private AuthorizationResponse mResult;
        private Reader mReader;
        private Coupon mCoupon;
        /**
         * Issue id of the element being parsed. It starts at 0, is overwritten by any issue_id
         * attribute, and is reset to -1 after each settings, reader or coupon element closes.
         */
        private int mIssueId;
        private Settings mSettings;
        /**
         * Used in place of -1 for readers and coupons: the publication parse passes -1 and the
         * issue parse passes the requested issue id.
         */
        private int mDefaultIssueId;

        /**
         * True only between <missing> and </missing>, so characters() collects just that text.
         */
        private boolean mIsMissingFieldNameProcessed = false;
        private StringBuilder mMissingFieldName = new StringBuilder();

        public AuthorizationResponseHandler(int defaultIssueId) {
            mDefaultIssueId = defaultIssueId;
        }

        public AuthorizationResponse getAuthorizationPreferences() {
            return mResult;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            // Each <auth> starts a fresh result, so getAuthorizationPreferences returns the last
            // one opened.
            if (localName.equals("auth")) {
                mResult = new AuthorizationResponse();
            } else if (localName.equals("settings")) {
                mSettings = new Settings();
                int j = attributes.getLength();
                String attrName, attrValue;
                for (int i = 0; i < j; i++) {
                    attrName = attributes.getLocalName(i);
                    attrValue = attributes.getValue(i);
                    if (attrName.equals("preview_pages")) {
                        // parseInt throws NumberFormatException on a non-numeric value.
                        mSettings.mPreviewNumPages = Integer.parseInt(attrValue);
                    } else if (attrName.equals("preview_begin")) {
                        mSettings.mPreviewBegin = Integer.parseInt(attrValue);
                    } else if (attrName.equals("reg_url")) {
                        mSettings.mRegistrationUrl = attrValue.trim();
                    } else if (attrName.equals("allowed_payments")) {
                        mSettings.mAllowedPayments = attrValue.trim();
                    } else if (attrName.equals("issue_id")) {
                        mIssueId = Integer.parseInt(attrValue);
                    }
                }
            } else if (localName.equals("reader")) {
                mReader = new Reader();
                int j = attributes.getLength();
                String attrName, attrValue;
                for (int i = 0; i < j; i++) {
                    attrName = attributes.getLocalName(i);
                    attrValue = attributes.getValue(i);
                    if (attrName.equals("id")) {
                        mReader.mReaderID = attrValue.trim();
                    } else if (attrName.equals("remaining_views")) {
                        String s = attrValue.trim();
                        // "unlimited" is stored as -1; for example, remaining_views=" 5 " trims to
                        // 5.
                        mReader.mRemainingViews = s.equals("unlimited") ? -1 : Integer.parseInt(s);
                    } else if (attrName.equals("issue_id")) {
                        mIssueId = Integer.parseInt(attrValue);
                    }
                }
            } else if (localName.equals("coupon")) {
                mCoupon = new Coupon();
                int j = attributes.getLength();
                String attrName, attrValue;
                for (int i = 0; i < j; i++) {
                    attrName = attributes.getLocalName(i);
                    attrValue = attributes.getValue(i);
                    if (attrName.equals("id")) {
                        mCoupon.mId = attrValue.trim();
                    } else if (attrName.equals("coupon_id")) {
                        mCoupon.mCouponID = attrValue.trim();
                    } else if (attrName.equals("remaining_views")) {
                        String s = attrValue.trim();
                        mCoupon.mRemainingViews = s.equals("unlimited") ? -1 : Integer.parseInt(s);
                    } else if (attrName.equals("issue_id")) {
                        mIssueId = Integer.parseInt(attrValue);
                    }
                }
            } else if (localName.equals("missing")) {
                mIsMissingFieldNameProcessed = true;
                // Cleared at each opening so consecutive names do not run together.
                mMissingFieldName.setLength(0);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals("coupon")) {
                if (mCoupon == null) throw mIllegalXMLException;
                // Example: in the issue parse for issue 42, a <coupon> without issue_id that
                // follows another element (which reset mIssueId to -1) is filed under 42.
                if (mIssueId == -1) mIssueId = mDefaultIssueId;
                mResult.mCoupons.put(mIssueId, mCoupon);
                mCoupon = null;
                mIssueId = -1;
            } else if (localName.equals("reader")) {
                if (mReader == null) throw mIllegalXMLException;
                if (mIssueId == -1) mIssueId = mDefaultIssueId;
                mResult.mReaders.put(mIssueId, mReader);
                mReader = null;
                mIssueId = -1;
            } else if (localName.equals("settings")) {
                if (mSettings == null) throw mIllegalXMLException;
                // Settings get no default: they are filed under whatever mIssueId holds, which is
                // -1 after an earlier element and 0 for a first element without issue_id.
                mResult.mSettings.put(mIssueId, mSettings);
                mSettings = null;
                mIssueId = -1;
            } else if (localName.equals("missing")) {
                mIsMissingFieldNameProcessed = false;
                mResult.mMissingFieldNames.add(mMissingFieldName.toString().trim());
            }

            super.endElement(uri, localName, qName);
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            if (mIsMissingFieldNameProcessed) {
                mMissingFieldName.append(ch, start, length);
            }
            super.characters(ch, start, length);
        }
    }

    /**
     * Parses the publication and/or issue XML away from the caller's thread, updates
     * AuthorizationDB2 and the app's cookie strings, then posts the outcome through mUIHandler.
     * mListener is set to null by interrupt() and by the runnables after delivery, so runnables
     * that read it at run time then do nothing.
     */
    private class AuthDataThread extends Thread {
        private Handler mUIHandler;
        private IOnAuthorizationProcessListener mListener;
        private String mIssueXML;
        private String mPubXML;
        private String mIssueAuthString;

        private int mIssueId;

        /**
         * Reads mListener when it runs on the main thread, so it is skipped if interrupt() cleared
         * the listener first.
         */
        public class AuthSuccessRunnable implements Runnable {
            private AuthorizationIDType mAuthIDType;
            private String mAuthString;

            public AuthSuccessRunnable(AuthorizationIDType idt, String s) {
                mAuthIDType = idt;
                mAuthString = s;
            }

            @Override
            public void run() {
                if (mListener != null)
                    mListener.onAuthorizationSuccess(mAuthIDType, mAuthString);
            }
        }

        /**
         * Captures the listener when it is posted, so unlike AuthSuccessRunnable it still fires
         * after interrupt() has cleared mListener.
         */
        private class InvalidLoginDataRunnable implements Runnable {
            private List<String> mMissingFields;
            private IOnAuthorizationProcessListener mCallback;

            public InvalidLoginDataRunnable(IOnAuthorizationProcessListener l, List<String> fields) {
                mMissingFields = fields;
                mCallback = l;
            }

            @Override
            public void run() {
                if (mCallback != null) mCallback.onInvalidLoginData(mMissingFields);
            }
        }

        /**
         * Posted right after a result runnable. The main looper runs posts in order, so the
         * listener is dropped only after the result was delivered.
         */
        private class ClearCallbackRunnable implements Runnable {
            @Override
            public void run() {
                mListener = null;
            }
        }

        public AuthDataThread(int issueId, IOnAuthorizationProcessListener l, String pubXML, String issueXML, String issueAuthString) {
            // Bound to the main looper, so posting works no matter which thread constructs this
            // thread.
            mUIHandler = new Handler(Looper.getMainLooper());
            mIssueId = issueId;
            mListener = l;
            mIssueXML = issueXML;
            mPubXML = pubXML;
            mIssueAuthString = issueAuthString;
        }

        public void interrupt() {
            mListener = null;
            super.interrupt();
        }

        /**
         * Saves the preview settings of every issue id in the response; a null response is
         * ignored.
         */
        private void storePreviewSettings(AuthorizationResponse authResp) {
            if (authResp != null) {
                int j = authResp.mSettings.size();
                Settings pvwSettings;
                for (int i = 0; i < j; i++) {
                    pvwSettings = authResp.mSettings.valueAt(i);
                    AuthorizationDB2.putAuthSettingsForPreview(authResp.mSettings.keyAt(i), pvwSettings.mPreviewBegin, pvwSettings.mPreviewNumPages, pvwSettings.mRegistrationUrl, pvwSettings.mAllowedPayments);
                }
            }
        }

        /**
         * Stores mIssueAuthString, the string that was sent, as the raw auth string of each issue
         * id that came back with a reader or coupon; a null response is ignored.
         */
        private void storeIssueAuthStrings(AuthorizationResponse authResp, String authString) {
            if (authResp == null) return;

            int n = authResp.mReaders.size(), curIssueId;

            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    curIssueId = authResp.mReaders.keyAt(i);
                    AuthorizationDB2.setIssueAuthorizationStringRaw(curIssueId, mIssueAuthString);
                }
            }

            n = authResp.mCoupons.size();

            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    curIssueId = authResp.mCoupons.keyAt(i);
                    AuthorizationDB2.setIssueAuthorizationStringRaw(curIssueId, mIssueAuthString);
                }
            }
        }

        @Override
        public void run() {
            AuthorizationResponse authRespPub = null, authRespIssue = null;

            AuthorizationResponseHandler xmlHandler = null;

            // A parse failure leaves that response null instead of aborting, so the other side can
            // still decide.
            if (mPubXML != null) {
                xmlHandler = new AuthorizationResponseHandler(-1);
                try {
                    Xml.parse(mPubXML, xmlHandler);
                    authRespPub = xmlHandler.getAuthorizationPreferences();
                } catch (SAXException e) {
                    //we can continue to issue auth...
                }
            }

            if (mIssueXML != null) {
                xmlHandler = new AuthorizationResponseHandler(mIssueId);
                try {
                    Xml.parse(mIssueXML, xmlHandler);
                    authRespIssue = xmlHandler.getAuthorizationPreferences();
                } catch (SAXException e) {
                }
            }

            // Neither side parsed, which is treated as a network error.
            if (authRespPub == null && authRespIssue == null) {
                //failure case
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null)
                            mListener.onAuthorizationNetworkError();
                        mListener = null;
                    }
                });
            } else {
                AuthorizationResponse checkAuthResp;

                if (mIssueId > 0) checkAuthResp = authRespIssue;
                else checkAuthResp = authRespPub;

                // A response with no missing fields, settings, readers or coupons means no login
                // is needed. The stored credentials for the publication or the issue are cleared
                // and free access is reported.
                if (checkAuthResp != null && checkAuthResp.mMissingFieldNames.size() == 0 &&
                        checkAuthResp.mSettings.size() == 0 && checkAuthResp.mReaders.size() == 0 &&
                        checkAuthResp.mCoupons.size() == 0) {

                    if (mIssueId == -1) {
                        //issue id set to -1 in case it was publication authorization
                        AuthorizationDB2.clearMagazine();
                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null)
                                    mListener.onMagazineAuthorizationSuccess();
                                mListener = null;
                            }
                        });
                    } else {
                        AuthorizationDB2.clearIssue(mIssueId);
                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null)
                                    mListener.onIssueFreeAccess();
                                mListener = null;
                            }
                        });
                    }
                } else {
                    //ok, now check. See if we had invalid login with missing data, or no response at all
                    storePreviewSettings(authRespPub);
                    // Preview settings from both responses are saved even when the login turns out
                    // to be invalid.
                    storePreviewSettings(authRespIssue);

                    // Invalid login means no reader and no coupon, or the server listed missing
                    // fields. Stored credentials for the target are cleared, and the missing names
                    // (possibly an empty list) are passed to onInvalidLoginData.
                    if (((checkAuthResp.mReaders.size() == 0 && checkAuthResp.mCoupons.size() == 0)) || checkAuthResp.mMissingFieldNames.size() > 0) {
                        if (mIssueId == -1) {
                            AuthorizationDB2.clearMagazine();
                        } else {
                            AuthorizationDB2.clearIssue(mIssueId);
                        }

                        mUIHandler.post(new InvalidLoginDataRunnable(mListener, checkAuthResp.mMissingFieldNames));
                        mUIHandler.post(new ClearCallbackRunnable());
                    } else {
                        // Every issue id that has a reader or coupon in the publication response
                        // is recorded as an authorized issue group, with readers and coupons in
                        // separate calls.
                        if (authRespPub != null) {
                            if (authRespPub.mReaders.size() > 0)
                                AuthorizationDB2.setAuthorizedIssueGroup(getSparseArrayKeys(authRespPub.mReaders));
                            if (authRespPub.mCoupons.size() > 0)
                                AuthorizationDB2.setAuthorizedIssueGroup(getSparseArrayKeys(authRespPub.mCoupons));
                        }

                        storeIssueAuthStrings(authRespPub, mIssueAuthString);

                        // For an issue request, the requested id must appear among the readers or
                        // coupons of the publication response or of the issue response. Otherwise
                        // the issue response's missing fields are reported as invalid login data.
                        if (mIssueId > 0) {
                            storeIssueAuthStrings(authRespIssue, mIssueAuthString);

                            boolean isIssueCookieExists = false;

                            if (authRespPub != null) {
                                if (authRespPub.mReaders.indexOfKey(mIssueId) < 0 && authRespPub.mCoupons.indexOfKey(mIssueId) < 0)
                                    isIssueCookieExists = false;
                                else
                                    isIssueCookieExists = true;
                            }

                            if (!isIssueCookieExists) {
                                if (authRespIssue.mReaders.indexOfKey(mIssueId) < 0 && authRespIssue.mCoupons.indexOfKey(mIssueId) < 0)
                                    isIssueCookieExists = false;
                                else
                                    isIssueCookieExists = true;
                            }

                            if (!isIssueCookieExists) {
                                mUIHandler.post(new InvalidLoginDataRunnable(mListener, authRespIssue.mMissingFieldNames));
                                mUIHandler.post(new ClearCallbackRunnable());
                            } else {

                                // The publication response wins over the issue response, and
                                // within one response a reader wins over a coupon. Example: for
                                // issue 42 with a coupon keyed 42 only in the publication response
                                // and coupon_id "C9", the cookie for issue 42 becomes "coupon=C9"
                                // and success reports AUTH_COUPONID with "C9".
                                AuthorizationIDType retAuthType = null;
                                String retAuthDataString = null;

                                if (authRespPub != null) {
                                    if (authRespPub.mReaders.indexOfKey(mIssueId) >= 0) {
                                        retAuthType = AuthorizationIDType.AUTH_READERID;
                                        retAuthDataString = authRespPub.mReaders.get(mIssueId).mReaderID;
                                    } else if (authRespPub.mCoupons.indexOfKey(mIssueId) >= 0) {
                                        retAuthType = AuthorizationIDType.AUTH_COUPONID;
                                        retAuthDataString = authRespPub.mCoupons.get(mIssueId).mCouponID;
                                    } else {
                                        retAuthType = null;
                                        retAuthDataString = null;
                                    }
                                }

                                if (retAuthType == null && authRespIssue != null) {
                                    if (authRespIssue.mReaders.indexOfKey(mIssueId) >= 0) {
                                        retAuthType = AuthorizationIDType.AUTH_READERID;
                                        retAuthDataString = authRespIssue.mReaders.get(mIssueId).mReaderID;
                                    } else if (authRespIssue.mCoupons.indexOfKey(mIssueId) >= 0) {
                                        retAuthType = AuthorizationIDType.AUTH_COUPONID;
                                        retAuthDataString = authRespIssue.mCoupons.get(mIssueId).mCouponID;
                                    } else {
                                        retAuthType = null;
                                        retAuthDataString = null;
                                    }
                                }

                                // A found type with a null id string resets the issue's cookie
                                // instead of storing it.
                                if (retAuthType != null && retAuthDataString != null) {
                                    GalteRoApplication.getInstance().setCookieString(mIssueId, retAuthType.toString() + retAuthDataString);
                                } else {
                                    GalteRoApplication.getInstance().resetCookieString(mIssueId);
                                }

                                mUIHandler.post(new AuthSuccessRunnable(retAuthType, retAuthDataString));
                                mUIHandler.post(new ClearCallbackRunnable());
                            }
                        } else {
                            // Publication request with at least one reader or coupon and no
                            // missing fields.
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null)
                                        mListener.onMagazineAuthorizationSuccess();
                                    mListener = null;
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Keys come back in SparseArray index order, which is ascending issue id.
         */
        private int[] getSparseArrayKeys(SparseArray<?> sparseArray) {
            int s = sparseArray.size();
            int[] rt = new int[s];

            for (int i = 0; i < s; i++) {
                rt[i] = sparseArray.keyAt(i);
            }
            return rt;
        }
    }

    /**
     * Shared downloader instance; this object registers on it in init() and unregisters when its
     * downloads finish or on shutdown().
     */
    private ParallelDownloader mPD;
    /**
     * Group id of the pending download or download group, or -1 when none; callbacks for any other
     * group are ignored.
     */
    private int mAuthDLGroup;
    /**
     * Scratch builder for request URLs; its contents are copied with toString() before it is
     * cleared or reused.
     */
    private StringBuilder mAuthBaseURL;
    /**
     * Declared as Thread, but interrupt() dispatches to AuthDataThread's override, which also
     * clears the listener.
     */
    private Thread mAuthDataThread;
}
