/*
 * Builds server URLs and holds one shared settings object. The static URL methods read from the
 * application's resources through GalteRoApplication: the scheme is https when
 * useServerHTTPSConnections is nonzero and http otherwise, followed by a base host string and an
 * optional path. The singleton, created lazily, keeps the currently selected issue and the set of
 * issue ids marked for help.
 */
package com.galtero;

import android.content.Context;
import android.content.res.Resources;

import com.GalneRen.GalneRen.R;
import com.galtero.origin.Issue;

import java.util.HashSet;
import java.util.Set;

public class Config {

	/**
	 * Compared against the orientation values the activities compute from the display size.
	 */
	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_LANDSCAPE = 2;

	public static final int TITLE_HIEGHT = 48;

	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";

	private static Config instance = null;

	private Set<Integer> isShowHelps = new HashSet<Integer>();
	private Issue currentSelectedIssue = null;

	public static String getGlobalUrl(Context c) {
		return generateAbsServerURL(R.string.GLOBAL_URL);
	}

	public static String getContentsUrl(Context c) {
		return generateAbsServerURL(R.string.CONTENTS_URL);
	}

	public static String getAdvertisersUrl(Context c) {
		return generateAbsServerURL(R.string.ADVERTISERS_URL);
	}

	public static String getArchiveUrl(Context c) {
		return generateAbsServerURL(R.string.ARCHIVE_URL);
	}

	/**
	 * Created on the first call and returned unchanged afterwards.
	 */
	public static Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	private Config() {
	}

	public Issue getCurrentSelectedIssue() {
		return currentSelectedIssue;
	}

	public void setCurrentSelectedIssue(Issue currentSelectedIssue) {
		this.currentSelectedIssue = currentSelectedIssue;
	}

	public boolean isShowHelp(int issueId) {
		return isShowHelps.contains(issueId);
	}

	/**
	 * Because this is a set, marking the same issue twice has no further effect.
	 */
	public void setShowHelp(int issueId) {
		if (!isShowHelps.contains(issueId)) {
			isShowHelps.add(issueId);
		}
	}

	public void resetShowHelpTable() {
		isShowHelps.clear();
	}

	/**
	 * Produces the publication base with no relative part, through the string overload.
	 */
	public static String getHardCodedPublicationUrl() {
		return generateAbsServerURL("");
	}

	public static String formAbsoluteUrl(int issueid, String relativeLinkUrl) {
		StringBuilder sb = new StringBuilder();

		GalteRoApplication.getInstance();

		if (!relativeLinkUrl.startsWith(HTTP_PREFIX)
				&& !relativeLinkUrl.startsWith(HTTPS_PREFIX)) {
			if (relativeLinkUrl.startsWith("/")) {
				sb.append(generateBaseURL());
			} else {
				sb.append(getHardCodedPublicationUrl());
			}
		}

		sb.append(relativeLinkUrl);
		return sb.toString();
	}

	public static String getAuthBaseUrl() {
		return GalteRoApplication.getInstance().getResources()
				.getString(R.string.AUTHORIZATIONBASE_URL);
	}

	public static String generateAbsServerURL(int stringRes) {
		Resources resources = GalteRoApplication.getInstance()
				.getResources();

		int useHTTPSRaw = resources
				.getInteger(R.integer.useServerHTTPSConnections);
		String relativeUrl = resources.getString(stringRes);
		String baseServerUrl = resources.getString(R.string.PUBLICATION_URL);

		StringBuilder ret = new StringBuilder();
		ret.append(useHTTPSRaw != 0 ? HTTPS_PREFIX : HTTP_PREFIX);
		ret.append(baseServerUrl);
		ret.append(relativeUrl);

		return ret.toString();
	}

	/**
	 * Same as the resource overload, except that the given text is appended directly.
	 */
	public static String generateAbsServerURL(String stringRes) {
		Resources resources = GalteRoApplication.getInstance().getResources();

		int useHTTPSRaw = resources
				.getInteger(R.integer.useServerHTTPSConnections);
		String baseServerUrl = resources.getString(R.string.PUBLICATION_URL);

		StringBuilder ret = new StringBuilder();
		ret.append(useHTTPSRaw != 0 ? HTTPS_PREFIX : HTTP_PREFIX);
		ret.append(baseServerUrl);
		ret.append(stringRes);

		return ret.toString();
	}

	/**
	 * Returns the scheme plus BASE_URL only, without the publication part or any path.
	 */
	public static String generateBaseURL() {
		Resources resources = GalteRoApplication.getInstance().getResources();

		int useHTTPSRaw = resources
				.getInteger(R.integer.useServerHTTPSConnections);
		String baseServerUrl = resources.getString(R.string.BASE_URL);

		StringBuilder ret = new StringBuilder();
		ret.append(useHTTPSRaw != 0 ? HTTPS_PREFIX : HTTP_PREFIX);
		ret.append(baseServerUrl);

		return ret.toString();
	}

}
