package com.galtero.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.ArticleActivity;
import com.galtero.ContentsActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.origin.Issue;
import com.galtero.structure.Content;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.toolbar.ToolBarState;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of an issue's table of contents (R.layout.content_item): title, page number, note and an
 * "article" icon that opens the article's text. In the contents screen a tap on a row opens the
 * article's page; in the download dialog the list is only shown. {@link #setLimits(int, int)}
 * narrows the rows to the preview pages of a reader without access to the issue.
 */
public class ContentAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final LayoutInflater mInflater;
	private final int mIssueId;
	private final List<Content> mAllContents;
	/**
	 * mAllContents always keeps every row. mContents is the visible subset that setLimits
	 * rebuilds.
	 */
	private final List<Content> mContents;
	private final Issue mIssue;

	/**
	 * @param activity the hosting activity (ContentsActivity or DownloadDlgActivity)
	 * @param issueId  the issue the contents belong to
	 * @param contents the contents rows
	 * @param issue    the issue's page list, used to find an article's page (may be null)
	 */
	public ContentAdapter(Activity activity, int issueId, List<Content> contents, Issue issue) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mIssueId = issueId;
		// A null list gives an empty table. The given list is kept, and a copy of it starts out as
		// the visible rows.
		mAllContents = contents != null ? contents : new ArrayList<Content>();
		mContents = new ArrayList<Content>(mAllContents);
		mIssue = issue;
	}

	/**
	 * Keeps only the rows whose page lies in [firstPage, firstPage + numPages) (page indexes of
	 * the whole issue, 0-based). Call {@link #notifyDataSetChanged()} afterwards.
	 */
	public void setLimits(int firstPage, int numPages) {
		mContents.clear();
		for (Content c : mAllContents) {
			// With firstPage 0 and numPages 3, pages 1 to 3 (indexes 0 to 2) are kept. A numPages
			// of 0 or less keeps nothing.
			int index = c.getPageNumber() - 1;
			if (index >= firstPage && index < firstPage + numPages) {
				mContents.add(c);
			}
		}
	}

	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public Object getItem(int position) {
		return mContents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.content_item, parent, false);
		}
		final Content content = mContents.get(position);

		TextView title = (TextView) convertView.findViewById(R.id.content_title);
		TextView page = (TextView) convertView.findViewById(R.id.content_page);
		TextView note = (TextView) convertView.findViewById(R.id.content_note);
		LinearLayout icons = (LinearLayout) convertView.findViewById(R.id.content_icons_layout);

		title.setText(content.getTitle());
		page.setText(String.valueOf(content.getPageNumber()));
		String text = content.getText();
		// Text that is null, empty or only whitespace hides the note. Otherwise the note is shown
		// trimmed.
		if (TextUtils.isEmpty(text) || text.trim().length() == 0) {
			note.setText("");
			note.setVisibility(View.GONE);
		} else {
			note.setText(text.trim());
			note.setVisibility(View.VISIBLE);
		}

		// Cleared first, because a recycled row still holds the previous row's icon.
		icons.removeAllViews();
		// Any non-empty text, even whitespace only, gets the article icon.
		if (!TextUtils.isEmpty(text)) {
			ImageView article = new ImageView(mActivity);
			article.setImageResource(R.drawable.article);
			article.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openArticle(content);
				}
			});
			icons.addView(article, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// setOnClickListener makes a view clickable even when given null, so setClickable(false)
		// must come after it in the else branch.
		if (mActivity instanceof ContentsActivity) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPage(content);
				}
			});
		} else {
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		}
		return convertView;
	}

	/** Shows the article's text in ArticleActivity. */
	private void openArticle(Content content) {
		Intent intent = new Intent(mActivity, ArticleActivity.class);
		intent.putExtra(ArticleActivity.ARTICLE_TITLE, content.getTitle());
		intent.putExtra(ArticleActivity.ARTICLE_BODY, content.getText());
		intent.putExtra(ArticleActivity.ARTICLE_AUTHOR, content.getAuthor());
		mActivity.startActivity(intent);
	}

	/** Opens the reader at the article's page, in the open reader if there is one. */
	private void openPage(Content content) {
		int index = -1;
		if (mIssue != null) {
			// The issue's own index for the page id takes precedence. Without an issue, or for an
			// unknown id (a negative result), the 1-based page number minus 1 is used.
			index = mIssue.getIndexByPageId(content.getPageId());
		}
		if (index < 0) {
			index = content.getPageNumber() - 1;
		}
		openReaderAt(mActivity, mIssueId, index);
	}

	/** Opens the reader at the issue's page index: goes back to the open reader if there is one, else starts it. */
	static void openReaderAt(Activity activity, int issueId, int index) {
		GalteRoApplication app = GalteRoApplication.getInstance();
		PageActivity galleryActivity = app.getGalleryActivity();
		// An open reader is reused rather than started a second time. The activities above it are
		// unwound, and the reader jumps in place.
		if (galleryActivity != null) {
			// the index was opened from the reader: go back to it
			app.unrollParentActivitiesToPageGallery();
			PageActivity.jumpToPage(galleryActivity, index, "menu");
		} else {
			ToolBarState state = ToolBarState.getInstance();
			// An issue id already in the toolbar state is kept. The page is always overwritten.
			if (state.get("issueId") == null) {
				state.set("issueId", issueId);
			}
			state.set("pageNum", index);
			PageNavigator.backToPages(activity, state, true, "menu");
		}
	}
}
