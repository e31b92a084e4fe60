/*
 * Picks a layout by screen width, reads the issue id and the two parallel arrays from its intent,
 * and starts a search from the button or the keyboard's search action. startSearch chooses the
 * online or offline path, clears the list and shows the progress text. Both paths end in
 * showResults, which replaces the adapter. The offline path keeps the mode and words in fields,
 * because the loader's callback receives only the issue's keyword data; each element's text is
 * then filtered by matches. Choosing a row returns RESULT_OK with the issue id and page index,
 * then finishes.
 */
package com.galtero;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.OfflineSearchKeywordsLoader;
import com.galtero.downloader.OnlineSearch;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnOfflineSearchDataLoadCompleted;
import com.galtero.origin.IOnOnlineSearchDataLoadCompleted;
import com.galtero.origin.KeywordsServerPresentation;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.galtero.ui.adapter.SearchResultsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Searches the issues' text: started with the issue id and the search types' names and URL parts,
 * it returns the issue id and page index of the chosen result.
 * <p>
 * Online (connected and the issue has search types) the chosen search type's URL is asked through
 * {@link OnlineSearch}; offline the keywords stored by the full download (tables offline /
 * offline_keywords) of this issue are searched, their thumbnails read from the file cache.
 */
public class SearchActivity extends ManagedActivity implements IOnOnlineSearchDataLoadCompleted, IOnOfflineSearchDataLoadCompleted {

    private static final String LOG_TAG = "SearchActivity";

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

    /** Search modes in the order of R.array.search_mode. */
    private static final String[] SEARCH_MODES = { OnlineSearch.SEARCH_MODE_ALL, OnlineSearch.SEARCH_MODE_PHRASE, OnlineSearch.SEARCH_MODE_ANY };

    private int mIssueId;
    /**
     * Null when the extra is absent, which sends every search down the offline path; it is indexed
     * by the position of the search-in spinner.
     */
    private String[] mSearchUrlParts;

    private EditText mSearchText;
    private Spinner mSearchIn;
    private Spinner mSearchMode;
    private TextView mInProgress;
    private TextView mNoResults;
    private ListView mResultList;
    /**
     * Rebuilt for every search by showResults and shut down whenever it is replaced or the
     * activity is destroyed.
     */
    private SearchResultsAdapter mAdapter;

    /** Mode and words of the offline search that is running. */
    private String mOfflineMode;
    /**
     * Set just before the offline loader starts and read in its completion callback to filter the
     * elements.
     */
    private String mOfflineKeywords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Compares raw pixels, not dp: a phone held in portrait with a 720-pixel-wide screen gets
        // search800, and a 480-pixel-wide one gets search.
        if (dm.widthPixels > 600) {
            setContentView(R.layout.search800);
        } else {
            setContentView(R.layout.search);
        }

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the id extra is missing.
        mIssueId = extras.getInt(BUNDLE_KEY_ISSUEID);
        String[] names = extras.getStringArray(BUNDLE_KEY_SEARCH_NAMES);
        mSearchUrlParts = extras.getStringArray(BUNDLE_KEY_SEARCH_URLPARTS);

        mSearchText = (EditText) findViewById(R.id.search_text);
        mSearchIn = (Spinner) findViewById(R.id.select_search_in);
        mSearchMode = (Spinner) findViewById(R.id.select_mode);
        mInProgress = (TextView) findViewById(R.id.searchInProgress);
        mNoResults = (TextView) findViewById(R.id.searchNoResultsFound);
        mResultList = (ListView) findViewById(R.id.search_result);

        if (names != null && mSearchUrlParts != null) {
            ArrayAdapter<String> namesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
            namesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSearchIn.setAdapter(namesAdapter);
        } else {
            mSearchIn.setVisibility(View.GONE);
        }

        ((Button) findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning false for any other action leaves
                // it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });

        mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter that is shown now, which holds the results of the
                // last search.
                OnlineSearchResultsPresentation.Search s = mAdapter.getItem(position);
                Intent result = new Intent();
                result.putExtra(RESULT_KEY_ISSUEID, s.getIssueId());
                result.putExtra(RESULT_KEY_PAGEINDEX, s.getPageIndex());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            mAdapter.shutdown();
        }
        super.onDestroy();
    }

    /** Starts a search for the typed words; an empty query starts nothing. */
    private void startSearch() {
        String keywords = mSearchText.getText().toString().trim();
        // Trimmed first, so input made only of whitespace starts nothing.
        if (keywords.length() == 0) {
            return;
        }
        // No selection (-1) becomes 0, that is SEARCH_MODE_ALL; SEARCH_MODES must keep the order
        // of R.array.search_mode, or the spinner picks the wrong mode.
        String mode = SEARCH_MODES[Math.max(0, mSearchMode.getSelectedItemPosition())];
        int where = Math.max(0, mSearchIn.getSelectedItemPosition());

        // Clears earlier hits and hides the "nothing found" text; it also hides the progress text,
        // which is why that text is shown only after this call.
        showResults(null);
        mInProgress.setVisibility(View.VISIBLE);
        GalteRoApplication.getStatsCollectorInstance().reportSearch(mode, where, keywords);

        // Online needs both connectivity and URL parts; without the parts the issue's offline
        // keywords are searched even when connected.
        if (ConnectivityMon.getInstance().isConnected() && mSearchUrlParts != null) {
            Log.d(LOG_TAG, "Online search in " + mSearchUrlParts[where] + ": " + keywords);
            new OnlineSearch(mIssueId, mSearchUrlParts[where], mode, keywords, this, this);
        } else {
            Log.d(LOG_TAG, "Offline search in issue " + mIssueId + ": " + keywords);
            mOfflineMode = mode;
            mOfflineKeywords = keywords;
            // This activity is passed as the listener, since it implements the offline callbacks.
            new OfflineSearchKeywordsLoader(mIssueId, null, this);
        }
    }

    /** Shows the hits, "nothing found" for an empty list, or clears the list for null. */
    private void showResults(ArrayList<OnlineSearchResultsPresentation.Search> results) {
        // The progress text is hidden for every outcome, including clearing.
        mInProgress.setVisibility(View.GONE);
        if (mAdapter != null) {
            mAdapter.shutdown();
        }
        // A null list becomes an empty one, so the adapter always gets a list.
        mAdapter = new SearchResultsAdapter(this, R.layout.search_result_item,
                results == null ? new ArrayList<OnlineSearchResultsPresentation.Search>() : results);
        mResultList.setAdapter(mAdapter);
        // null shows an empty list without the message, an empty list shows the message, and hits
        // show the list alone.
        mNoResults.setVisibility(results != null && results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void OnlineSearchDataLoadCompleted(OnlineSearchResultsPresentation results) {
        // The results are copied into a new ArrayList, the list type that showResults takes.
        showResults(new ArrayList<OnlineSearchResultsPresentation.Search>(results.getResultArray()));
    }

    @Override
    public void OnlineSearchDataLoadFails() {
        // A failed load looks the same as a search with no hits.
        showResults(new ArrayList<OnlineSearchResultsPresentation.Search>());
    }

    @Override
    public void onOfflineSearchDataLoadCompleted(KeywordsServerPresentation data) {
        OnlineSearchResultsPresentation found = new OnlineSearchResultsPresentation();
        ArrayList<OnlineSearchResultsPresentation.Search> hits = new ArrayList<OnlineSearchResultsPresentation.Search>();
        FileCache cache = GalteRoApplication.getInstance().getFileCacheInstance();
        int j = data.getSearchArraySize();
        for (int i = 0; i < j; i++) {
            KeywordsServerPresentation.Search el = data.getSearchElementAt(i);
            // Filters with the mode and words saved when this offline search was started.
            if (!matches(el.getText(), mOfflineMode, mOfflineKeywords)) {
                continue;
            }
            // A thumbnail is used only when the picture is already in the file cache; a missing
            // URL or an uncached file gives a null file name.
            FileCache.CachedFileInfo thumb = el.getPicUrl() == null ? null : cache.checkFile(el.getPicUrl());
            // Search is an inner class, so an outer OnlineSearchResultsPresentation instance is
            // needed to create one; found serves only that purpose.
            OnlineSearchResultsPresentation.Search hit = found.new Search(data.getIssueId(), el.getPage(), "", el.getTitle(),
                    thumb == null ? null : thumb.getFileName(), data.getIssueName(), data.getPublicationName());
            hit.setText(el.getTitle());
            // Flags the hit as coming from the offline keywords.
            hit.setOfflineResult(true);
            hits.add(hit);
        }
        showResults(hits);
    }

    @Override
    public void onOfflineSearchDataLoadFailed(int issueId) {
        showResults(new ArrayList<OnlineSearchResultsPresentation.Search>());
    }

    /** Whether the page keywords hold all words, the phrase or any word of the query (whole words, case-insensitive). */
    private static boolean matches(String text, String mode, String keywords) {
        // Lowercases the text and splits it on runs of anything other than letters and digits:
        // "Red-wine, 2012!" gives [red, wine, 2012]. Trailing empty pieces are dropped, but a
        // leading separator leaves an empty first word.
        String[] words = (text == null ? "" : text.toLowerCase(Locale.getDefault())).split("[^\\p{L}\\p{N}]+");
        // The query is already trimmed, so splitting on whitespace gives no empty words: "Red
        // Wine" gives [red, wine].
        String[] asked = keywords.toLowerCase(Locale.getDefault()).split("\\s+");
        if (OnlineSearch.SEARCH_MODE_PHRASE.equals(mode)) {
            // Both sides are rejoined with single spaces and padded, so only whole words in
            // sequence match: "red wine" is found in " the red wine list ", while "red win" is
            // not.
            return (" " + TextUtils.join(" ", words) + " ").contains(" " + TextUtils.join(" ", asked) + " ");
        }
        // Any mode other than ANY, including an unknown one, needs every word to be present.
        boolean any = OnlineSearch.SEARCH_MODE_ANY.equals(mode);
        List<String> present = Arrays.asList(words);
        for (String w : asked) {
            boolean has = present.contains(w);
            // ANY succeeds at the first word it finds, and ALL fails at the first missing word.
            if (any && has) {
                return true;
            }
            if (!any && !has) {
                return false;
            }
        }
        // Reached after every word: ALL found them all (true), and ANY found none (false).
        return !any;
    }
}
