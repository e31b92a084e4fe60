// Stand-in for the publisher's content server (GalteRo reader test tooling, not part of the app).
package com.galtero.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the publisher's content server: reads the sample publication from the data folder
 * (stubs/server/data). The files are read again on every request, so a test may change a copy of the
 * folder while the server runs.
 *
 * Layout of the folder:
 * <ul>
 * <li>publication.properties: the publication (id, name, printer/publisher ids, news, ...).</li>
 * <li>issues.txt: the issues, newest first; users.txt: logins and coupons; subscriptions.txt: offers.</li>
 * <li>issues/&lt;issueId&gt;/pages.txt, contents.txt, advertisers.txt, media.txt, links/&lt;pageId&gt;.xml: per issue.</li>
 * <li>pub/...: static files served under /pub/ (covers, pages, thumbs, PDFs, news page).</li>
 * </ul>
 * A table file is text: '#' lines are comments, the first other line names the columns, each further line
 * is one row, columns separated by '|'.
 */
final class SampleData {

	private final File mDir;

	SampleData(File dir) {
		mDir = dir;
	}

	File getDir() {
		return mDir;
	}

	/** The publication's settings (publication.properties). */
	Properties publication() throws IOException {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(new File(mDir, "publication.properties")), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	int publicationId() throws IOException {
		return Integer.parseInt(publication().getProperty("id", "1").trim());
	}

	/** All issues, newest first: row i has order_index i + 1. */
	List<Map<String, String>> issues() throws IOException {
		return table("issues.txt");
	}

	/** The row of one issue, or null if there is none. */
	Map<String, String> issue(int issueId) throws IOException {
		for (Map<String, String> row : issues()) {
			if (String.valueOf(issueId).equals(row.get("issue_id"))) {
				return row;
			}
		}
		return null;
	}

	/** A per-issue table (e.g. pages.txt); empty when the issue has no such file. */
	List<Map<String, String>> issueTable(int issueId, String name) throws IOException {
		return table("issues/" + issueId + "/" + name);
	}

	/** A per-issue file (e.g. links/100101.xml), or null when it does not exist. */
	File issueFile(int issueId, String relPath) {
		File f = new File(mDir, "issues/" + issueId + "/" + relPath);
		return f.isFile() ? f : null;
	}

	/** A static file under pub/, or null when it does not exist or lies outside pub/. */
	File staticFile(String relPath) throws IOException {
		File root = new File(mDir, "pub").getCanonicalFile();
		File f = new File(root, relPath).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
			return null;
		}
		return f;
	}

	/** Reads a '|'-separated table; a missing file is an empty table. */
	List<Map<String, String>> table(String relPath) throws IOException {
		File f = new File(mDir, relPath);
		if (!f.isFile()) {
			return Collections.emptyList();
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		String[] header = null;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			String[] cells = line.split("\\|", -1);
			if (header == null) {
				header = cells;
				continue;
			}
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < header.length; i++) {
				row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
			}
			rows.add(row);
		}
		return rows;
	}
}
