package com.galtero;

import android.os.Bundle;

/**
 * Searches the issues' text: started with the issue id and the search types' names and URL parts,
 * it returns the issue id and page index of the chosen result.
 */
public class SearchActivity extends ManagedActivity {

    /** Integer extra: the issue to search in. */
    public static final String BUNDLE_KEY_ISSUEID = "issueId";

    /** String array extra: the names of the search types. */
    public static final String BUNDLE_KEY_SEARCH_NAMES = "searchNames";

    /** String array extra: the URL parts of the search types, parallel to the names. */
    public static final String BUNDLE_KEY_SEARCH_URLPARTS = "searchUrlParts";

    /** Integer result extra: the issue of the chosen result. */
    public static final String RESULT_KEY_ISSUEID = "resultIssueId";

    /** Integer result extra: the page index of the chosen result. */
    public static final String RESULT_KEY_PAGEINDEX = "resultPageIndex";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("gap");
    }
}
