// Stand-in for the publisher's content server (GalteRo reader test tooling, not part of the app).
package com.galtero.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the publisher's content server: a small HTTP server (the JDK's com.sun.net.httpserver) that
 * serves the sample publication of stubs/server/data the way the app's loaders expect it
 * (see shared/server-protocol.md). Answers that depend on the request (issue list, login, ...) are computed
 * from the data files on every request.
 *
 * Routes are kept in two tables (GET/HEAD and POST), path to endpoint; anything else under /pub/ is a
 * static file of data/pub, and the rest is 404.
 */
public class ContentServer {

	private static final String LOG_TAG = "ContentServer";

	/** Port of the app's server resources (PUBLICATION_URL localhost:8089/pub/ ...). */
	public static final int DEFAULT_PORT = 8089;

	/** Port of the app's additionalDownloadReportURL (https://localhost:8443/report): the E22 report is https. */
	public static final int DEFAULT_TLS_PORT = 8443;

	/** The stand-in's self-signed certificate for localhost (PKCS12) and its password. */
	private static final String TLS_KEYSTORE = "tls/localhost.p12";
	private static final char[] TLS_PASSWORD = "galtero".toCharArray();

	/** System property that overrides the data folder; the default is relative to the working directory. */
	public static final String DATA_DIR_PROPERTY = "galtero.server.data";
	public static final String DEFAULT_DATA_DIR = "stubs/server/data";

	/** Server-owned search paths named in the issue descriptor (E16 online, E15 offline keywords). */
	private static final String ONLINE_SEARCH_PATH = "/pub/search.php";
	private static final String OFFLINE_SEARCH_PATH = "/pub/search_offline.php";

	/** Names accepted for the credentials in the iLogin query (the app's auth string). */
	private static final String[] LOGIN_PARAMS = { "login", "username", "user", "email" };
	private static final String[] PASSWORD_PARAMS = { "password", "pass", "pwd" };
	private static final String[] COUPON_PARAMS = { "coupon", "coupon_id", "couponid", "code" };

	private static final String XML_TYPE = "text/xml; charset=UTF-8";
	private static final String TEXT_TYPE = "text/plain; charset=UTF-8";

	/** One endpoint: computes the answer of a request. */
	interface Endpoint {
		Answer answer(Request rq) throws IOException, HttpError;
	}

	private final SampleData mData;
	private final HttpServer mServer;
	private final HttpsServer mTlsServer;
	private final SSLContext mTlsContext;
	private final ExecutorService mExecutor;
	private final String mBaseUrl;

	private final Map<String, Endpoint> mGetRoutes = new HashMap<String, Endpoint>();
	private final Map<String, Endpoint> mPostRoutes = new HashMap<String, Endpoint>();

	/**
	 * Received data is kept in memory only, for the life of this server object; the lists are
	 * synchronized because handlers run on pool threads.
	 */
	private final List<String> mStatsPosts = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mSubscriptionImports = Collections.synchronizedList(new ArrayList<String>());
	/** Readers added by subscription imports (E19), rows like those of users.txt. */
	private final List<Map<String, String>> mImportedReaders = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<String> mDownloadReports = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mRequestLog = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Creates the server on localhost:port, and its https side on DEFAULT_TLS_PORT (any free port when port is 0),
	 * serving dataDir; call {@link #startServer()} to run it.
	 */
	public ContentServer(int port, File dataDir) throws IOException {
		mData = new SampleData(dataDir);
		// Bound to the loopback address only, with a backlog of 16 pending connections.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		mTlsContext = tlsContext(new File(dataDir, TLS_KEYSTORE));
		// With port 0 the https side also takes any free port, so several instances can run at
		// once; with any other port it is fixed at 8443.
		mTlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port == 0 ? 0 : DEFAULT_TLS_PORT), 16);
		mTlsServer.setHttpsConfigurator(new HttpsConfigurator(mTlsContext));
		// Read back after binding, so port 0 yields the port actually chosen.
		mBaseUrl = "http://localhost:" + mServer.getAddress().getPort();
		// Daemon threads never by themselves keep the JVM running; both servers share this pool.
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, LOG_TAG);
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mTlsServer.setExecutor(mExecutor);
		// The https side dispatches to the same handler and routes, so every endpoint answers on
		// both ports.
		mTlsServer.createContext("/", this::handle);

		// Routes match the raw path exactly; the query string never takes part in the choice.
		mGetRoutes.put("/pub/archive.php", this::archive);
		mGetRoutes.put("/pub/orientation.php", this::orientation);
		mGetRoutes.put("/pub/latest.php", this::latestIssue);
		mGetRoutes.put("/pub/issue.php", this::issueDescriptor);
		mGetRoutes.put("/pub/preloader.php", this::preloader);
		mGetRoutes.put("/pub/links.php", this::links);
		mGetRoutes.put("/pub/rollovers.php", this::rollovers);
		mGetRoutes.put("/services/library", this::brightcoveLibrary);
		mGetRoutes.put("/pub/contents.php", this::contents);
		mGetRoutes.put("/pub/advertisers.php", this::advertisers);
		mGetRoutes.put("/pub/media.php", this::media);
		mGetRoutes.put("/pub/help.php", this::help);
		mGetRoutes.put("/pub/subscriptions.php", this::subscriptions);
		mGetRoutes.put(OFFLINE_SEARCH_PATH, this::offlineKeywords);
		mGetRoutes.put(ONLINE_SEARCH_PATH, this::search);
		mGetRoutes.put("/auth/iLogin.php", rq -> login(rq, false));
		mGetRoutes.put("/auth/iLogin_pub.php", rq -> login(rq, true));
		// /stats is in both tables, so GET and POST reach different endpoints.
		mGetRoutes.put("/stats", this::statsList);
		mPostRoutes.put("/stats", this::statsPost);
		mPostRoutes.put("/pub/subscription_import.php", this::subscriptionImport);
		// /report is routed on the http side too, not only over https.
		mGetRoutes.put("/report", this::downloadReport);
	}

	/** The TLS context of the stand-in's certificate: the server's key, and trust in that certificate alone. */
	private static SSLContext tlsContext(File keyStoreFile) throws IOException {
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, TLS_PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, TLS_PASSWORD);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			// A null SecureRandom makes the provider use its default source.
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return ctx;
		} catch (GeneralSecurityException e) {
			throw new IOException("TLS setup of the stand-in failed", e);
		}
	}

	/** Starts a server on the given port with the default data folder. */
	public static ContentServer start(int port) throws IOException {
		return start(port, defaultDataDir());
	}

	/** Starts a server on the given port serving dataDir. */
	public static ContentServer start(int port, File dataDir) throws IOException {
		ContentServer s = new ContentServer(port, dataDir);
		s.startServer();
		return s;
	}

	public static File defaultDataDir() {
		return new File(System.getProperty(DATA_DIR_PROPERTY, DEFAULT_DATA_DIR));
	}

	public static void main(String[] args) throws IOException {
		// A non-numeric first argument ends startup with a NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		ContentServer s = start(port);
		System.out.println(LOG_TAG + ": serving " + s.mData.getDir().getAbsolutePath() + " at " + s.getBaseUrl());
	}

	public void startServer() {
		mServer.start();
		mTlsServer.start();
	}

	public void stop() {
		// Delay 0: exchanges still running are not waited for before the sockets close.
		mServer.stop(0);
		mTlsServer.stop(0);
		mExecutor.shutdownNow();
	}

	/**
	 * The http port; the https port is a different one.
	 */
	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** http://localhost:port, the prefix of every absolute URL the server hands out. */
	public String getBaseUrl() {
		return mBaseUrl;
	}

	/** The bodies of the statistics POSTs received so far, oldest first. */
	public List<String> getStatsPosts() {
		// Iterating a synchronized list must hold its lock; the copy is a snapshot the caller may
		// keep while requests go on.
		synchronized (mStatsPosts) {
			return new ArrayList<String>(mStatsPosts);
		}
	}

	/** The bodies of the subscription imports (E19) received so far, oldest first. */
	public List<String> getSubscriptionImports() {
		synchronized (mSubscriptionImports) {
			return new ArrayList<String>(mSubscriptionImports);
		}
	}

	/** The queries of the additional download reports (GET /report) received so far, oldest first. */
	public List<String> getDownloadReports() {
		synchronized (mDownloadReports) {
			return new ArrayList<String>(mDownloadReports);
		}
	}

	/** Sockets that trust the stand-in's certificate, for a device that is to accept its https side. */
	public SSLSocketFactory getTrustingSocketFactory() {
		return mTlsContext.getSocketFactory();
	}

	/** "METHOD uri" of every request received so far, oldest first. */
	public List<String> getRequestLog() {
		synchronized (mRequestLog) {
			return new ArrayList<String>(mRequestLog);
		}
	}

	// ------------------------------------------------------------------------------------------------
	// Dispatch

	private void handle(HttpExchange ex) throws IOException {
		Answer a;
		Request rq = new Request(ex);
		// Logged before dispatch, so requests that fail or are unknown appear too.
		mRequestLog.add(rq.mMethod + " " + ex.getRequestURI());
		try {
			// HEAD takes the GET route and its full answer; send then drops the body.
			boolean isGet = rq.mMethod.equals("GET") || rq.mMethod.equals("HEAD");
			Endpoint e = isGet ? mGetRoutes.get(rq.mPath) : mPostRoutes.get(rq.mPath);
			if (e != null) {
				a = e.answer(rq);
			} else if (mGetRoutes.containsKey(rq.mPath) || mPostRoutes.containsKey(rq.mPath)) {
				throw new HttpError(405, "method not allowed: " + rq.mMethod);
			} else if (isGet && rq.mPath.startsWith("/pub/")) {
				a = staticFile(rq);
			} else {
				throw new HttpError(404, "not found: " + rq.mPath);
			}
		} catch (HttpError he) {
			// The error message becomes the plain-text body.
			a = Answer.text(he.mStatus, he.getMessage());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			a = Answer.text(500, "server error: " + e);
		}
		send(ex, rq, a);
	}

	/** Sends an answer: always Content-Type and an exact Content-Length, never Accept-Ranges. */
	private static void send(HttpExchange ex, Request rq, Answer a) throws IOException {
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", a.mContentType);
		for (String cookie : a.mCookies) {
			h.add("Set-Cookie", cookie);
		}
		if (rq.mMethod.equals("HEAD")) {
			// Length -1 means no body; the length a GET would have is set by hand.
			h.set("Content-Length", String.valueOf(a.mBody.length));
			ex.sendResponseHeaders(a.mStatus, -1);
		} else if (a.mBody.length == 0) {
			// -1 sends no body at all, where 0 would ask the JDK server for a chunked body of
			// unknown length.
			ex.sendResponseHeaders(a.mStatus, -1);
		} else {
			ex.sendResponseHeaders(a.mStatus, a.mBody.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(a.mBody);
			}
		}
		// Closing ends the exchange also in the branches that wrote no body.
		ex.close();
	}

	// ------------------------------------------------------------------------------------------------
	// E1 issue list: archive.php?id_publication=P&limit=L&index=I[&search_string=S]

	private Answer archive(Request rq) throws IOException, HttpError {
		Properties pub = mData.publication();
		requirePublication(rq, "id_publication");
		List<Map<String, String>> issues = mData.issues();
		// Without index and limit the whole list is returned, starting at the first issue.
		int index = rq.intParam("index", 0);
		int limit = rq.intParam("limit", issues.size());
		// An index past the end is not an error: it gives an archive with no issues.
		if (index < 0 || limit < 0) {
			throw new HttpError(400, "negative index or limit");
		}
		Pattern search = searchPattern(rq.param("search_string"));

		// issue_count and order_index always refer to the whole list (the app keys its cache by them);
		// the search only drops the issues of the requested window whose title does not match (the app
		// filters the titles again itself, Magazine.setSearchString)
		XmlOut x = new XmlOut().open("archive",
				"name", pub.getProperty("name"),
				"issue_count", String.valueOf(issues.size()),
				"rightToLeft", pub.getProperty("right_to_left", "false"),
				"reportGeo", pub.getProperty("report_geo", "false"),
				"printerid", pub.getProperty("printer_id"),
				"publisherid", pub.getProperty("publisher_id"),
				"news", pub.getProperty("news"),
				"news_url", abs(pub.getProperty("news_url")),
				"news_icon", abs(pub.getProperty("news_icon")));
		// Summed as long so a huge limit cannot overflow: index 5 with limit 2147483647 gives
		// 2147483652, cut down to the list size.
		int end = (int) Math.min(issues.size(), (long) index + limit);
		for (int i = index; i < end; i++) {
			Map<String, String> issue = issues.get(i);
			if (search != null && !search.matcher(issue.get("issue_name")).find()) {
				continue;
			}
			String id = issue.get("issue_id");
			// order_index is the 1-based position in the whole list: with index=10 the first issue
			// written has order_index 11.
			x.empty("issue",
					"issue_id", id,
					"order_index", String.valueOf(i + 1),
					"issue_name", issue.get("issue_name"),
					"img_320", coverUrl(id, "cover320.jpg"),
					"img_960", coverUrl(id, "cover960.jpg"),
					"img", coverUrl(id, "cover960.jpg"),
					"pub_url", abs(pub.getProperty("pub_url")),
					"deleted", "0",
					"active", "1",
					"preview_pages", issue.get("preview_pages"),
					"price", issue.get("price"),
					"description", issue.get("description"),
					"issue_code", issue.get("issue_code"),
					"rightToLeft", pub.getProperty("right_to_left", "false"));
		}
		return Answer.xml(x.close("archive"));
	}

	/** The app's own title filter: the words in the given order, case-insensitive (Magazine.setSearchString). */
	private static Pattern searchPattern(String text) {
		// A blank search string gives null, which disables filtering.
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		// "red  car" becomes \Qred\E.+\Qcar\E: it matches "Red sports car" but neither "car red"
		// nor "redcar", since .+ needs at least one character between words.
		String[] parts = text.trim().split("\\s+");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(".+");
			}
			sb.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	}

	// ------------------------------------------------------------------------------------------------
	// E2 orientation: orientation.php?id_issue=N

	private Answer orientation(Request rq) throws IOException, HttpError {
		Map<String, String> issue = requireIssue(rq.issueParam("id_issue"));
		String landscapeId = issue.get("landscape_issue_id");
		// No landscape twin: an empty <orientations/>.
		if (landscapeId == null || landscapeId.isEmpty()) {
			return Answer.xml(new XmlOut().empty("orientations"));
		}
		return Answer.xml(new XmlOut().open("orientations")
				.empty("orientation", "type", "landscape", "issue_id", landscapeId)
				.close("orientations"));
	}

	// ------------------------------------------------------------------------------------------------
	// E3 latest issue: latest.php?publication_id=P (JSON)

	private Answer latestIssue(Request rq) throws IOException, HttpError {
		Properties pub = mData.publication();
		requirePublication(rq, "publication_id");
		List<Map<String, String>> issues = mData.issues();
		// No issues: status 0 and no other field.
		if (issues.isEmpty()) {
			return Answer.json("{\"status\":0}");
		}
		// The first row of the issue list is the latest issue, matching order_index 1 of the
		// archive.
		Map<String, String> issue = issues.get(0);
		String id = issue.get("issue_id");
		StringBuilder sb = new StringBuilder("{\"status\":1");
		// issueid is a JSON number; a non-numeric issue_id ends in a 500.
		sb.append(",\"issueid\":").append(Integer.parseInt(id));
		sb.append(",\"order_index\":1,\"deleted\":0,\"active\":1");
		sb.append(",\"rightToLeft\":").append(Boolean.parseBoolean(pub.getProperty("right_to_left", "false")));
		jsonString(sb, "issue_name", issue.get("issue_name"));
		jsonString(sb, "img", coverUrl(id, "cover960.jpg"));
		jsonString(sb, "img_320", coverUrl(id, "cover320.jpg"));
		jsonString(sb, "url", "");
		jsonString(sb, "pub_url", abs(pub.getProperty("pub_url")));
		jsonString(sb, "email", pub.getProperty("email", ""));
		jsonString(sb, "description", issue.get("description"));
		jsonString(sb, "issue_code", issue.get("issue_code"));
		jsonString(sb, "issue_date", issue.get("issue_date"));
		return Answer.json(sb.append('}').toString());
	}

	// ------------------------------------------------------------------------------------------------
	// E4 issue descriptor: issue.php?id_issue=-N

	private Answer issueDescriptor(Request rq) throws IOException, HttpError {
		// issueParam drops the sign, so -5 and 5 both name issue 5.
		int issueId = rq.issueParam("id_issue");
		Map<String, String> issue = requireIssue(issueId);
		Properties pub = mData.publication();
		List<Map<String, String>> newsRows = mData.issueTable(issueId, "news.txt");
		// Only the first row of news.txt is used; without rows the news attributes are left out.
		Map<String, String> news = newsRows.isEmpty() ? null : newsRows.get(0);
		XmlOut x = new XmlOut().open("issue",
				"id", String.valueOf(issueId),
				"magazine_id", String.valueOf(mData.publicationId()),
				"printer_id", pub.getProperty("printer_id"),
				"publisher_id", pub.getProperty("publisher_id"),
				"publication_name", pub.getProperty("name"),
				"publisher_mail", pub.getProperty("email"),
				"issue_name", issue.get("issue_name"),
				"rightToLeft", pub.getProperty("right_to_left", "false"),
				"wishlist", pub.getProperty("wishlist", "false"),
				"single_mode", pub.getProperty("single_mode", "false"),
				"offline_search", OFFLINE_SEARCH_PATH + "?id_issue=" + issueId,
				"news", news == null ? null : news.get("text"),
				"news_url", news == null ? null : abs(news.get("url")),
				"news_icon", news == null ? null : abs(news.get("icon")));
		// The search URLs stay server-relative, unlike the page URLs below, which carry mBaseUrl.
		x.empty("search", "name", "This issue", "url", ONLINE_SEARCH_PATH + "?scope=issue");
		x.empty("search", "name", "All issues", "url", ONLINE_SEARCH_PATH + "?scope=all");
		// interstitials of a page (data/issues/N/interstitials.txt), image pub/N/interstitials/<id>.jpg
		List<Map<String, String>> interstitials = mData.issueTable(issueId, "interstitials.txt");
		// Pages are written in the order of pages.txt.
		for (Map<String, String> page : mData.issueTable(issueId, "pages.txt")) {
			String seq = page.get("sequential_page");
			String dir = mBaseUrl + "/pub/" + issueId;
			// audioautostart is "1" exactly when audio_url is non-empty; an empty audio_end leaves
			// its attribute out.
			x.open("page",
					"id", page.get("id"),
					"sequential_page", seq,
					"name", page.get("name"),
					"width", page.get("width"),
					"height", page.get("height"),
					"contentType", page.get("contentType"),
					"iphoneImage", dir + "/pages/" + seq + ".jpg",
					"thumb", dir + "/thumbs/" + seq + ".jpg",
					"pdf", dir + "/pdf/" + seq + ".pdf",
					"audioautostart", isEmpty(page.get("audio_url")) ? "0" : "1",
					"audio_url", abs(page.get("audio_url")),
					"audio_sequentialpage_end", isEmpty(page.get("audio_end")) ? null : page.get("audio_end"));
			for (Map<String, String> it : interstitials) {
				// Matched as strings: an interstitial with page "01" is not shown on sequential
				// page "1".
				if (seq.equals(it.get("page"))) {
					x.empty("interstitial",
							"id", it.get("id"),
							"type", it.get("type"),
							"url", dir + "/interstitials/" + it.get("id") + ".jpg",
							"width", it.get("width"),
							"height", it.get("height"));
				}
			}
			x.close("page");
		}
		return Answer.xml(x.close("issue"));
	}

	// ------------------------------------------------------------------------------------------------
	// E5 preloader: preloader.php?id_issue=-N

	private Answer preloader(Request rq) throws IOException, HttpError {
		int issueId = rq.issueParam("id_issue");
		Map<String, String> issue = requireIssue(issueId);
		Properties pub = mData.publication();
		// An issue without an analytics row leaves out the account attributes, and ga_format
		// becomes "0".
		Map<String, String> analytics = analyticsOf(issueId);
		return Answer.xml(new XmlOut().empty("preload",
				"publication_id", String.valueOf(mData.publicationId()),
				"issue_id", String.valueOf(issueId),
				"issue_name", issue.get("issue_name"),
				"issue_description", issue.get("description"),
				"publisher_id", pub.getProperty("publisher_id"),
				"publisher_name", pub.getProperty("publisher_name"),
				"master_ua_no", analytics.get("master_ua_no"),
				"ua_no", analytics.get("ua_no"),
				"ga_format", analytics.getOrDefault("ga_format", "0"),
				"gtm_no", analytics.get("gtm_no")));
	}

	/** The issue's row of analytics.txt without its empty cells (no row: no analytics accounts). */
	private Map<String, String> analyticsOf(int issueId) throws IOException {
		Map<String, String> ret = new HashMap<String, String>();
		for (Map<String, String> row : mData.table("analytics.txt")) {
			// Compared as text: issue 5 matches "5" but not "05"; with several rows the later
			// cells win.
			if (String.valueOf(issueId).equals(row.get("issue_id"))) {
				for (Map.Entry<String, String> cell : row.entrySet()) {
					if (!cell.getValue().isEmpty()) {
						ret.put(cell.getKey(), cell.getValue());
					}
				}
			}
		}
		return ret;
	}

	// ------------------------------------------------------------------------------------------------
	// E6 page links: links.php?id=PAGE&id_issue=-N (data/issues/N/links/PAGE.xml, else none)

	private Answer links(Request rq) throws IOException, HttpError {
		int issueId = rq.issueParam("id_issue");
		requireIssue(issueId);
		// id is required (400 without it), and parsing normalises it, so "007" looks for 7.xml.
		int pageId = rq.intParam("id", null);
		File f = mData.issueFile(issueId, "links/" + pageId + ".xml");
		if (f == null) {
			return Answer.xml(new XmlOut().empty("links"));
		}
		// server paths in the *url attributes ("/pub/...") are made absolute
		String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		return new Answer(200, XML_TYPE, xml.replace("url=\"/", "url=\"" + mBaseUrl + "/").getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------------------------------------
	// E9 rollovers: rollovers.php?page_id=PAGE (data/issues/N/rollovers/PAGE.xml of the page's issue, else none)

	private Answer rollovers(Request rq) throws IOException, HttpError {
		// Parsing and printing again normalises the id, so "007" is looked for as "7".
		String pageId = String.valueOf(rq.intParam("page_id", null));
		// Every issue is searched; the first issue whose pages.txt holds the id wins.
		for (Map<String, String> issue : mData.issues()) {
			int issueId = Integer.parseInt(issue.get("issue_id"));
			for (Map<String, String> page : mData.issueTable(issueId, "pages.txt")) {
				if (pageId.equals(page.get("id"))) {
					File f = mData.issueFile(issueId, "rollovers/" + pageId + ".xml");
					// A known page without its file gets an empty <rollovers/>; only an unknown
					// page is 404.
					if (f == null) {
						return Answer.xml(new XmlOut().empty("rollovers"));
					}
					return new Answer(200, XML_TYPE, Files.readAllBytes(f.toPath()));
				}
			}
		}
		throw new HttpError(404, "unknown page " + pageId);
	}

	// ------------------------------------------------------------------------------------------------
	// E23 Brightcove Media API read service, as the Catalog stand-in asks it:
	// services/library?command=find_video_by_id&video_id=V or command=find_playlist_by_id&playlist_id=P
	// (data/brightcove/videos.txt and playlists.txt; paths starting with "/" are made absolute)

	private Answer brightcoveLibrary(Request rq) throws IOException, HttpError {
		String command = rq.param("command");
		// Unknown ids answer 200 with a JSON error object, not an HTTP error.
		if ("find_video_by_id".equals(command)) {
			Map<String, String> v = brightcoveVideo(rq.param("video_id"));
			return Answer.json(v == null ? "{\"error\":\"unknown video\"}" : brightcoveVideoJson(v));
		}
		if ("find_playlist_by_id".equals(command)) {
			String id = rq.param("playlist_id");
			for (Map<String, String> p : mData.table("brightcove/playlists.txt")) {
				if (p.get("id").equals(id)) {
					StringBuilder sb = new StringBuilder("{\"id\":").append(Long.parseLong(p.get("id")));
					jsonString(sb, "name", p.get("name"));
					sb.append(",\"videos\":[");
					String sep = "";
					// Playlist entries naming no known video are skipped silently.
					for (String videoId : p.get("video_ids").split(",")) {
						Map<String, String> v = brightcoveVideo(videoId.trim());
						if (v != null) {
							sb.append(sep).append(brightcoveVideoJson(v));
							sep = ",";
						}
					}
					return Answer.json(sb.append("]}").toString());
				}
			}
			return Answer.json("{\"error\":\"unknown playlist\"}");
		}
		// A missing command ends here too, as "unknown command null".
		throw new HttpError(400, "unknown command " + command);
	}

	private Map<String, String> brightcoveVideo(String id) throws IOException {
		for (Map<String, String> v : mData.table("brightcove/videos.txt")) {
			if (v.get("id").equals(id)) {
				return v;
			}
		}
		return null;
	}

	private String brightcoveVideoJson(Map<String, String> v) {
		StringBuilder sb = new StringBuilder("{\"id\":").append(Long.parseLong(v.get("id")));
		jsonString(sb, "name", v.get("name"));
		jsonString(sb, "shortDescription", v.get("shortDescription"));
		jsonString(sb, "videoStillURL", abs(v.get("still")));
		jsonString(sb, "thumbnailURL", abs(v.get("thumb")));
		// Exactly one rendition; jsonString supplies the comma before url, so it can sit between
		// the numbers.
		sb.append(",\"renditions\":[{\"frameWidth\":").append(Integer.parseInt(v.get("width")));
		jsonString(sb, "url", abs(v.get("url")));
		sb.append(",\"frameHeight\":").append(Integer.parseInt(v.get("height")));
		sb.append(",\"size\":").append(Long.parseLong(v.get("size")));
		return sb.append("}]}").toString();
	}

	// ------------------------------------------------------------------------------------------------
	// E11 contents: contents.php?id_issue=-N&full=1 or contents.php?id_article=A&full=1

	private Answer contents(Request rq) throws IOException, HttpError {
		XmlOut x = new XmlOut().open("contents");
		// id_article takes precedence: id_issue is not even read when it is present.
		if (rq.param("id_article") != null) {
			String articleId = String.valueOf(rq.intParam("id_article", null));
			Map<String, String> found = null;
			for (Map<String, String> issue : mData.issues()) {
				for (Map<String, String> c : mData.issueTable(Integer.parseInt(issue.get("issue_id")), "contents.txt")) {
					// Every issue is searched without stopping, so with a repeated article id the
					// last match wins.
					if (articleId.equals(c.get("article_id"))) {
						found = c;
					}
				}
			}
			if (found == null) {
				throw new HttpError(404, "unknown article " + articleId);
			}
			content(x, found);
		} else {
			int issueId = rq.issueParam("id_issue");
			requireIssue(issueId);
			for (Map<String, String> c : mData.issueTable(issueId, "contents.txt")) {
				content(x, c);
			}
		}
		return Answer.xml(x.close("contents"));
	}

	private static void content(XmlOut x, Map<String, String> c) {
		// The article url is relative, unlike the other URLs the server hands out.
		x.open("content",
				"article_id", c.get("article_id"),
				"page", c.get("page"),
				"title", c.get("title"),
				"author", c.get("author"),
				"url", "article.php?id_article=" + c.get("article_id"));
		x.text(c.get("text")).close("content");
	}

	// ------------------------------------------------------------------------------------------------
	// E12 advertisers: advertisers.php?id_issue=-N

	private Answer advertisers(Request rq) throws IOException, HttpError {
		int issueId = rq.issueParam("id_issue");
		requireIssue(issueId);
		XmlOut x = new XmlOut().open("advertisers");
		for (Map<String, String> a : mData.issueTable(issueId, "advertisers.txt")) {
			x.empty("advertiser",
					"id", a.get("id"),
					"name", a.get("name"),
					"page", a.get("page"),
					"url", abs(a.get("url")),
					"email", a.get("email"),
					"phone", a.get("phone"));
		}
		return Answer.xml(x.close("advertisers"));
	}

	// ------------------------------------------------------------------------------------------------
	// E13 rich media: media.php?id_issue=-N, as MediaLinksDownloader parses it
	// (type 2 = video with mp4_url, 5 = audio with url; page = sequential page)

	private Answer media(Request rq) throws IOException, HttpError {
		int issueId = rq.issueParam("id_issue");
		requireIssue(issueId);
		XmlOut x = new XmlOut().open("richmedia");
		for (Map<String, String> m : mData.issueTable(issueId, "media.txt")) {
			x.empty("media",
					"link_id", m.get("link_id"),
					"page", m.get("page"),
					"type", m.get("type"),
					"name", m.get("name"),
					"url", abs(m.get("url")),
					"mp4_url", abs(m.get("mp4_url")),
					"popup", m.get("popup"));
		}
		return Answer.xml(x.close("richmedia"));
	}

	// ------------------------------------------------------------------------------------------------
	// E15 offline search keywords: search_offline.php?id_issue=N (the text of every page, data/issues/N/text.txt)

	private Answer offlineKeywords(Request rq) throws IOException, HttpError {
		int issueId = rq.issueParam("id_issue");
		Map<String, String> issue = requireIssue(issueId);
		XmlOut x = new XmlOut().open("searches",
				"issue_name", issue.get("issue_name"),
				"publication_name", mData.publication().getProperty("name"));
		for (Map<String, String> page : mData.issueTable(issueId, "pages.txt")) {
			String seq = page.get("sequential_page");
			// page is 0-based: sequential page 1 is written as page "0".
			x.open("search",
					"page", String.valueOf(Integer.parseInt(seq) - 1),
					"pic_url", mBaseUrl + "/pub/" + issueId + "/thumbs/" + seq + ".jpg",
					"title", page.get("name"));
			x.text(pageText(issueId, seq)).close("search");
		}
		return Answer.xml(x.close("searches"));
	}

	// ------------------------------------------------------------------------------------------------
	// E16 online search: search.php?scope=issue|all&id_issue=N&mode=all|phrase|any&keyword=K
	// (the pages whose text holds all words, the phrase or any word, case-insensitive; page = 0-based index)

	private Answer search(Request rq) throws IOException, HttpError {
		int issueId = rq.issueParam("id_issue");
		requireIssue(issueId);
		// Without mode, all words must match.
		String mode = rq.param("mode") == null ? "all" : rq.param("mode");
		String keyword = rq.param("keyword") == null ? "" : rq.param("keyword").trim().toLowerCase(Locale.ROOT);
		Properties pub = mData.publication();
		XmlOut x = new XmlOut().open("searches");
		for (Map<String, String> issue : mData.issues()) {
			int id = Integer.parseInt(issue.get("issue_id"));
			// An empty keyword gives no results; any scope but "all" (including none) searches
			// only the issue named, which must exist even for scope=all.
			if (keyword.isEmpty() || (!"all".equals(rq.param("scope")) && id != issueId)) {
				continue;
			}
			for (Map<String, String> page : mData.issueTable(id, "pages.txt")) {
				String seq = page.get("sequential_page");
				String text = pageText(id, seq);
				// The mode is only checked when a page is tested, so a bad mode with an empty
				// keyword or no pages still answers 200.
				if (!textMatches(text.toLowerCase(Locale.ROOT), mode, keyword)) {
					continue;
				}
				x.open("search",
						"issueid", String.valueOf(id),
						"page", String.valueOf(Integer.parseInt(seq) - 1),
						"url_mag", "",
						"title", page.get("name"),
						"pic_url", mBaseUrl + "/pub/" + id + "/thumbs/" + seq + ".jpg",
						"issue_name", issue.get("issue_name"),
						"publication_name", pub.getProperty("name"));
				x.text(text).close("search");
			}
		}
		return Answer.xml(x.close("searches"));
	}

	/** The text of one page (data/issues/N/text.txt), empty when there is none. */
	private String pageText(int issueId, String seq) throws IOException {
		for (Map<String, String> row : mData.issueTable(issueId, "text.txt")) {
			// The first row for the page wins.
			if (seq.equals(row.get("sequential_page"))) {
				return row.get("text");
			}
		}
		return "";
	}

	private static boolean textMatches(String text, String mode, String keyword) throws HttpError {
		// Words are runs of letters and digits: "Hello, world!" gives [hello, world], and leading
		// punctuation gives an empty first word.
		List<String> words = Arrays.asList(text.split("[^\\p{L}\\p{N}]+"));
		// The keyword is only split on whitespace, so "new-york" stays one word and never equals a
		// page word in all or any mode.
		String[] asked = keyword.split("\\s+");
		switch (mode) {
		case "phrase":
			// Both sides are padded with spaces so the phrase matches whole words only; page text
			// "New-York" matches the phrase "new york".
			return (" " + String.join(" ", words) + " ").contains(" " + String.join(" ", asked) + " ");
		case "any":
			for (String w : asked) {
				if (words.contains(w)) {
					return true;
				}
			}
			return false;
		case "all":
			for (String w : asked) {
				if (!words.contains(w)) {
					return false;
				}
			}
			return true;
		default:
			throw new HttpError(400, "bad parameter mode=" + mode);
		}
	}

	// ------------------------------------------------------------------------------------------------
	// E14 help: help.php?id_issue=-N (data/issues/N/help.txt)

	private Answer help(Request rq) throws IOException, HttpError {
		int issueId = rq.issueParam("id_issue");
		requireIssue(issueId);
		XmlOut x = new XmlOut().open("help");
		for (Map<String, String> h : mData.issueTable(issueId, "help.txt")) {
			x.empty("helpimage",
					"helpimageurl", abs(h.get("url")),
					"helpimage_width", h.get("width"),
					"helpimage_height", h.get("height"));
		}
		return Answer.xml(x.close("help"));
	}

	// ------------------------------------------------------------------------------------------------
	// E17 login: /auth/iLogin.php?id_issue=N[&creds], /auth/iLogin_pub.php?id_publication=P[&creds]

	private Answer login(Request rq, boolean isPublication) throws IOException, HttpError {
		Map<String, String> issue = null;
		int issueId = -1;
		// A publication login has no issue settings and lists every covered issue.
		if (isPublication) {
			requirePublication(rq, "id_publication");
		} else {
			issueId = rq.issueParam("id_issue");
			issue = requireIssue(issueId);
			// A free issue answers an empty <auth/> without looking at credentials.
			if ("free".equals(issue.get("access"))) {
				return Answer.xml(new XmlOut().empty("auth"));
			}
		}

		XmlOut x = new XmlOut().open("auth");
		if (issue != null) {
			x.empty("settings",
					"issue_id", String.valueOf(issueId),
					"preview_pages", issue.get("preview_pages"),
					"preview_begin", issue.get("preview_begin"),
					"reg_url", "",
					"allowed_payments", mData.publication().getProperty("allowed_payments", "all"));
		}

		List<String> missing = new ArrayList<String>();
		Map<String, String> account = checkCredentials(rq, missing);
		List<String> cookies = new ArrayList<String>();
		// An account that covers none of the asked issues gives no reader element, no cookie and
		// no missing field.
		if (account != null) {
			boolean isCoupon = "coupon".equals(account.get("kind"));
			// For an issue login only the requested issue can be listed.
			for (int covered : coveredIssues(account)) {
				if (!isPublication && covered != issueId) {
					continue;
				}
				if (isCoupon) {
					x.empty("coupon", "id", account.get("id"), "coupon_id", account.get("name"),
							"remaining_views", account.get("remaining_views"), "issue_id", String.valueOf(covered));
				} else {
					x.empty("reader", "id", account.get("id"),
							"remaining_views", account.get("remaining_views"), "issue_id", String.valueOf(covered));
				}
				// One cookie only, even when several issues are listed.
				if (cookies.isEmpty()) {
					cookies.add((isCoupon ? "coupon=" + account.get("name") : "reader_id=" + account.get("id")) + "; Path=/");
				}
			}
		}
		for (String name : missing) {
			x.open("missing").text(name).close("missing");
		}
		Answer a = Answer.xml(x.close("auth"));
		a.mCookies.addAll(cookies);
		return a;
	}

	/** The users.txt row that the request's login/password or coupon names, or null with the missing fields. */
	private Map<String, String> checkCredentials(Request rq, List<String> missing) throws IOException {
		// Each takes the first of its names present in the query, in array order; a present but
		// empty value stops the search.
		String coupon = rq.firstParam(COUPON_PARAMS);
		String login = rq.firstParam(LOGIN_PARAMS);
		String password = rq.firstParam(PASSWORD_PARAMS);
		// users.txt rows first, then imported readers; addAll copies the synchronized list under
		// its lock.
		List<Map<String, String>> accounts = new ArrayList<Map<String, String>>(mData.table("users.txt"));
		accounts.addAll(mImportedReaders);

		// A coupon takes precedence: an unknown coupon reports "coupon" missing even beside a
		// valid login.
		if (coupon != null && !coupon.isEmpty()) {
			for (Map<String, String> a : accounts) {
				if ("coupon".equals(a.get("kind")) && a.get("name").equals(coupon)) {
					return a;
				}
			}
			missing.add("coupon");
			return null;
		}
		// No login: "login" missing, and "password" too when that is absent as well.
		if (login == null || login.isEmpty()) {
			missing.add("login");
			if (password == null || password.isEmpty()) {
				missing.add("password");
			}
			return null;
		}
		for (Map<String, String> a : accounts) {
			if ("user".equals(a.get("kind")) && a.get("name").equals(login)) {
				// A known login with an absent or wrong password reports "password" missing.
				if (a.get("password").equals(password)) {
					return a;
				}
				missing.add("password");
				return null;
			}
		}
		// An unknown login is reported as a missing "login".
		missing.add("login");
		return null;
	}

	/** The issues that need a login and that a users.txt row opens ("*": all of them). */
	private List<Integer> coveredIssues(Map<String, String> account) throws IOException {
		// Commas with any spacing: "3, 5" gives [3, 5]; "*" opens every non-free issue, in the
		// order of the issue list.
		List<String> listed = Arrays.asList(account.get("issues").split("\\s*,\\s*"));
		List<Integer> ret = new ArrayList<Integer>();
		for (Map<String, String> issue : mData.issues()) {
			if ("free".equals(issue.get("access"))) {
				continue;
			}
			if (listed.contains("*") || listed.contains(issue.get("issue_id"))) {
				ret.add(Integer.parseInt(issue.get("issue_id")));
			}
		}
		return ret;
	}

	// ------------------------------------------------------------------------------------------------
	// E18 subscription offers: subscriptions.php?id_issue=N or ?id_publication=P

	private Answer subscriptions(Request rq) throws IOException, HttpError {
		Properties pub = mData.publication();
		String pubId = String.valueOf(mData.publicationId());
		Map<String, String> issue = null;
		// id_issue takes precedence over id_publication.
		if (rq.param("id_issue") != null) {
			issue = requireIssue(rq.issueParam("id_issue"));
		} else {
			requirePublication(rq, "id_publication");
		}

		XmlOut x = new XmlOut().open("subscriptions");
		// A free issue gets no offers.
		if (issue == null || !"free".equals(issue.get("access"))) {
			for (Map<String, String> s : mData.table("subscriptions.txt")) {
				List<String> listed = Arrays.asList(s.get("issues").split("\\s*,\\s*"));
				boolean isPublicationWide = "publication".equals(s.get("owner_type"));
				// A publication request shows only publication-wide offers; an issue request shows
				// every offer listing that issue or "*".
				if (issue == null ? !isPublicationWide : !(listed.contains("*") || listed.contains(issue.get("issue_id")))) {
					continue;
				}
				x.open("subscription",
						"id", s.get("id"),
						"description", s.get("description"),
						"price", s.get("price"),
						"owner_type", s.get("owner_type"),
						"owner_id", isPublicationWide ? pubId : listed.get(0),
						"preview_pages", issue == null ? "0" : issue.get("preview_pages"),
						"preview_begin", issue == null ? "1" : issue.get("preview_begin"),
						"include_archives", s.get("include_archives"),
						"days", s.get("days"),
						"delay_days", s.get("delay_days"),
						"allowed_payments", s.get("allowed_payments"));
				x.open("items");
				if (isPublicationWide) {
					x.empty("item", "publication_name", pub.getProperty("name"), "issue_name", "", "subscription_type", "online");
				} else {
					for (String id : listed) {
						// A listed id that names no issue gives an empty issue_name.
						Map<String, String> covered = mData.issue(Integer.parseInt(id));
						x.empty("item", "publication_name", pub.getProperty("name"),
								"issue_name", covered == null ? "" : covered.get("issue_name"), "subscription_type", "online");
					}
				}
				x.close("items").open("fields");
				for (String field : s.get("fields").split("\\s*,\\s*")) {
					// name:description:required, or name:description:required:values_xml for a state/country list
					String[] f = field.split(":", 4);
					if (f.length == 3) {
						x.empty("field", "name", f[0], "description", f[1], "input_type", "text", "required", f[2]);
					} else if (f.length == 4) {
						x.empty("field", "name", f[0], "description", f[1], "input_type", "select", "required", f[2],
								"values_xml", abs(f[3]));
					}
				}
				x.close("fields").close("subscription");
			}
		}
		return Answer.xml(x.close("subscriptions"));
	}

	// ------------------------------------------------------------------------------------------------
	// E19 subscription registration: POST subscription_import.php, body
	// <subscription_import user pass method="insert" subscription_id issue_id store><field>value</field>...</subscription_import>
	// A known subscription with a purchase token (pass) opens a new reader for the subscription's issues.

	private Answer subscriptionImport(Request rq) throws IOException {
		String body = new String(rq.mBody, StandardCharsets.UTF_8);
		// Kept before parsing, so malformed imports are recorded too.
		mSubscriptionImports.add(body);
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(rq.mBody)).getDocumentElement();
		} catch (SAXException | ParserConfigurationException e) {
			return Answer.xml(new XmlOut().empty("subscription_import", "result", "error"));
		}
		Map<String, String> sub = null;
		// Every row is checked, so with repeated ids the last one wins.
		for (Map<String, String> s : mData.table("subscriptions.txt")) {
			if (s.get("id").equals(root.getAttribute("subscription_id"))) {
				sub = s;
			}
		}
		// getAttribute gives an empty string, never null, for an absent attribute.
		String token = root.getAttribute("pass");
		if (!root.getTagName().equals("subscription_import") || sub == null || token.isEmpty()) {
			return Answer.xml(new XmlOut().empty("subscription_import", "result", "error"));
		}
		Map<String, String> reader = new LinkedHashMap<String, String>();
		// Counting and adding under one lock keeps n unique across concurrent imports: ids 601,
		// 602, and so on.
		synchronized (mImportedReaders) {
			int n = mImportedReaders.size() + 1;
			String user = root.getAttribute("user");
			reader.put("kind", "user");
			// Without user the store attribute names the reader, e.g. "u-7-1" for user "u",
			// subscription 7, first import.
			reader.put("name", (user.isEmpty() ? root.getAttribute("store") : user) + "-" + sub.get("id") + "-" + n);
			// The same token always gives the same password: "a" hashes to 97, giving "61"; a
			// negative hash gives eight hex digits, -1 giving "ffffffff".
			reader.put("password", Integer.toHexString(token.hashCode()));
			reader.put("issues", sub.get("issues"));
			reader.put("id", String.valueOf(600 + n));
			reader.put("remaining_views", "unlimited");
			mImportedReaders.add(reader);
		}
		return Answer.xml(new XmlOut().empty("subscription_import", "result", "ok",
				"login", reader.get("name"), "password", reader.get("password")));
	}

	// ------------------------------------------------------------------------------------------------
	// E21 statistics: POST /stats (kept), GET /stats (the kept bodies, one a line)

	private Answer statsPost(Request rq) {
		mStatsPosts.add(new String(rq.mBody, StandardCharsets.UTF_8));
		return Answer.text(200, "OK");
	}

	private Answer statsList(Request rq) {
		StringBuilder sb = new StringBuilder();
		for (String post : getStatsPosts()) {
			sb.append(post).append('\n');
		}
		return Answer.text(200, sb.toString());
	}

	// ------------------------------------------------------------------------------------------------
	// E22 additional download report: GET /report?issue_id=N&devicetoken=T&ver=V (kept; the app sends it over https)

	private Answer downloadReport(Request rq) throws IOException, HttpError {
		requireIssue(rq.intParam("issue_id", null));
		// Kept in fixed order with the decoded values; an absent parameter appears as "null".
		mDownloadReports.add("issue_id=" + rq.param("issue_id") + "&devicetoken=" + rq.param("devicetoken") + "&ver=" + rq.param("ver"));
		return Answer.text(200, "OK");
	}

	// ------------------------------------------------------------------------------------------------
	// E24 and other static files: /pub/... from data/pub

	private Answer staticFile(Request rq) throws IOException, HttpError {
		// The raw path is passed on, so a percent-encoded file name is not decoded.
		File f = mData.staticFile(rq.mPath.substring("/pub/".length()));
		if (f == null) {
			throw new HttpError(404, "not found: " + rq.mPath);
		}
		return new Answer(200, contentTypeOf(f.getName()), Files.readAllBytes(f.toPath()));
	}

	private static String contentTypeOf(String name) {
		// A name without a dot is taken whole as its extension: "README" becomes octet-stream;
		// case is ignored, so "a.JPG" is a JPEG.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "png":
			return "image/png";
		case "gif":
			return "image/gif";
		case "pdf":
			return "application/pdf";
		case "html":
		case "htm":
			return "text/html; charset=UTF-8";
		case "xml":
			return XML_TYPE;
		case "js":
			return "application/javascript";
		case "css":
			return "text/css";
		case "txt":
			return TEXT_TYPE;
		case "wav":
			return "audio/x-wav";
		case "mp3":
			return "audio/mpeg";
		case "mp4":
			return "video/mp4";
		default:
			return "application/octet-stream";
		}
	}

	// ------------------------------------------------------------------------------------------------
	// Helpers

	private void requirePublication(Request rq, String param) throws IOException, HttpError {
		// The parameter is required: 400 when absent, 404 when it names another publication.
		int id = rq.intParam(param, null);
		if (id != mData.publicationId()) {
			throw new HttpError(404, "unknown publication " + id);
		}
	}

	private Map<String, String> requireIssue(int issueId) throws IOException, HttpError {
		Map<String, String> issue = mData.issue(issueId);
		if (issue == null) {
			throw new HttpError(404, "unknown issue " + issueId);
		}
		return issue;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private String coverUrl(String issueId, String name) {
		return mBaseUrl + "/pub/" + issueId + "/" + name;
	}

	/** A server path ("/...") made absolute; an empty value is null (the attribute is left out); others as they are. */
	private String abs(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (!value.startsWith("/")) {
			return value;
		}
		return mBaseUrl + value;
	}

	private static void jsonString(StringBuilder sb, String name, String value) {
		// Always writes a leading comma, so it can only follow a field already written.
		sb.append(",\"").append(name).append("\":\"");
		String v = value == null ? "" : value;
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}

	/** A request: method, path, decoded query parameters and body. */
	static final class Request {
		final String mMethod;
		final String mPath;
		final Map<String, String> mParams = new LinkedHashMap<String, String>();
		final byte[] mBody;

		Request(HttpExchange ex) throws IOException {
			// Uppercased, so routing and the HEAD check ignore the case the client used.
			mMethod = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			// The raw path: routes and static names must match its encoded form.
			mPath = ex.getRequestURI().getRawPath();
			// the app appends search_string unencoded: the JDK server ends the URI at a raw space, so only
			// the first word of such a value (and no later parameter) arrives; %20 or + encoded values are whole
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					// Empty pairs such as those of "a=1&&b=2" are skipped.
					if (pair.isEmpty()) {
						continue;
					}
					int eq = pair.indexOf('=');
					// A name without "=" gets an empty value.
					String name = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					// A repeated name keeps its last value.
					mParams.put(decode(name), decode(value));
				}
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				byte[] buf = new byte[4096];
				int n;
				// The body is read for every method, GET included.
				while ((n = in.read(buf)) > 0) {
					bo.write(buf, 0, n);
				}
			}
			mBody = bo.toByteArray();
		}

		/** Query values are URL-decoded; a value the app sent raw (not encoded) is kept as it came. */
		private static String decode(String s) {
			try {
				// "+" becomes a space; a malformed escape such as "a%2" keeps the raw text.
				return URLDecoder.decode(s, "UTF-8");
			} catch (IllegalArgumentException | UnsupportedEncodingException e) {
				return s;
			}
		}

		String param(String name) {
			return mParams.get(name);
		}

		String firstParam(String[] names) {
			for (String n : names) {
				if (mParams.get(n) != null) {
					return mParams.get(n);
				}
			}
			return null;
		}

		/** An int parameter; def is used when it is absent (null def: the parameter is required). */
		int intParam(String name, Integer def) throws HttpError {
			String v = mParams.get(name);
			// A blank value counts as absent; " 5 " is read as 5, and a value beyond int range is
			// a 400.
			if (v == null || v.trim().isEmpty()) {
				if (def == null) {
					throw new HttpError(400, "missing parameter " + name);
				}
				return def;
			}
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				throw new HttpError(400, "bad parameter " + name + "=" + v);
			}
		}

		/** An issue id parameter; the app sends it negated on some requests. */
		int issueParam(String name) throws HttpError {
			// "-7" gives 7; -2147483648 stays negative under Math.abs.
			return Math.abs(intParam(name, null));
		}
	}

	/** An answer: status, Content-Type, body and cookies to set. */
	static final class Answer {
		final int mStatus;
		final String mContentType;
		final byte[] mBody;
		/**
		 * Filled after construction by endpoints that set cookies.
		 */
		final List<String> mCookies = new ArrayList<String>();

		Answer(int status, String contentType, byte[] body) {
			mStatus = status;
			mContentType = contentType;
			mBody = body;
		}

		static Answer xml(XmlOut x) {
			return new Answer(200, XML_TYPE, x.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Answer json(String s) {
			return new Answer(200, "application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Answer text(int status, String s) {
			return new Answer(status, TEXT_TYPE, s.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** An HTTP error answer (status and message). */
	static final class HttpError extends Exception {
		private static final long serialVersionUID = 1L;

		final int mStatus;

		HttpError(int status, String message) {
			super(message);
			mStatus = status;
		}
	}

	/** Writes XML without declaration or namespaces; null attributes are left out. */
	static final class XmlOut {
		private final StringBuilder mSb = new StringBuilder();

		XmlOut open(String name, String... attrs) {
			tag(name, attrs);
			mSb.append('>');
			return this;
		}

		XmlOut empty(String name, String... attrs) {
			tag(name, attrs);
			mSb.append("/>");
			return this;
		}

		XmlOut text(String s) {
			mSb.append(escape(s));
			return this;
		}

		/**
		 * Nothing checks nesting: each open needs its close, in order.
		 */
		XmlOut close(String name) {
			mSb.append("</").append(name).append('>');
			return this;
		}

		private void tag(String name, String[] attrs) {
			mSb.append('<').append(name);
			// A trailing name without a value is ignored.
			for (int i = 0; i + 1 < attrs.length; i += 2) {
				// A null value leaves the attribute out; an empty string is still written as
				// name="".
				if (attrs[i + 1] != null) {
					mSb.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
				}
			}
		}

		/**
		 * Values are always written in double quotes, so the apostrophe needs no escape.
		 */
		private static String escape(String s) {
			if (s == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder(s.length());
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				default:
					// Other control characters are dropped; XML 1.0 does not allow them.
					if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
						sb.append(c);
					}
				}
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return mSb.toString();
		}
	}
}
