/*
 * Opens the issue's text article in ArticleActivity. The Content is loaded lazily through
 * ContentsDownloader on the first action() and cached on the link. copy() shares the same Content
 * object. writeTypeFields and readTypeFields parcel the article id, then a 0/1 presence flag and
 * the Content fields, and both must keep the same order.
 */
package com.galtero.structure.links;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.util.Log;

import com.galtero.ArticleActivity;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.structure.Content;
import com.galtero.ui.action.Action;

/**
 * Represents an article link: a text article (Content) of the issue.
 *
 */
public class ArticleLink extends Link {

	private static final String LOG_TAG = "ArticleLink";

	private int mArticleId;
	private Content mContent;

	/**
	  Constructor sets the type to the article link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public ArticleLink(int issueId, int pageId) {
		// Type code 6 is the code Link.CREATOR maps back to ArticleLink when rebuilding a
		// parcelled link.
		super(issueId, pageId, 6);
	}

	public Link copy() {
		ArticleLink ret = new ArticleLink(-1, -1);
		// copyBaseFields overwrites the -1 issue and page ids with this link's own values.
		copyBaseFields(ret);
		ret.mArticleId = this.mArticleId;
		ret.mContent = this.mContent; // Content is immutable
		return ret;
	}

	public void action(Context context) {
		if (mContent == null)
			mContent = ContentsDownloader.loadContent(getIssueId(), mArticleId);
		// The second check covers a load that returned null: a warning is logged and no activity
		// starts, and since mContent stays null the next call tries the load again.
		if (mContent == null) {
			Log.w(LOG_TAG, "Article " + mArticleId + " of issue " + getIssueId() + " is not loaded");
			return;
		}
		Intent intent = new Intent(context, ArticleActivity.class);
		intent.putExtra(ArticleActivity.ARTICLE_TITLE, mContent.getTitle());
		intent.putExtra(ArticleActivity.ARTICLE_BODY, mContent.getText());
		intent.putExtra(ArticleActivity.ARTICLE_AUTHOR, mContent.getAuthor());
		context.startActivity(intent);
	}

	/**
	  Get the default action.
	 */
	public Action getDefaultAction(Context activity) {
		return new Action(activity, this) {
			@Override
			public void action() {
				// Delegating keeps the tap on the same lazy load and caching path as a direct
				// action() call.
				ArticleLink.this.action(context);
			}
		};
	}

	/**
	  Id of the article (links.article_id).
	 */
	public void setArticleId(int articleId) {
		mArticleId = articleId;
	}

	public int getArticleId() {
		return mArticleId;
	}

	/**
	  Sets the loaded article.
	 */
	public void setContent(Content content) {
		mContent = content;
	}

	protected void writeTypeFields(Parcel dest) {
		dest.writeInt(mArticleId);
		// The flag tells readTypeFields whether Content fields follow; the seven writes below must
		// match its reads in order and type.
		if (mContent == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeInt(mContent.getPageId());
			dest.writeInt(mContent.getArticleId());
			dest.writeString(mContent.getSharedUrl());
			dest.writeString(mContent.getTitle());
			dest.writeString(mContent.getAuthor());
			dest.writeInt(mContent.getPageNumber());
			dest.writeString(mContent.getText());
		}
	}

	protected void readTypeFields(Parcel in) {
		mArticleId = in.readInt();
		if (in.readInt() != 0) {
			int pageId = in.readInt();
			int articleId = in.readInt();
			String sharedUrl = in.readString();
			String title = in.readString();
			String author = in.readString();
			int pageNumber = in.readInt();
			String text = in.readString();
			mContent = new Content(pageId, articleId, sharedUrl, title, author, pageNumber, text);
		} else {
			// A 0 flag leaves no Content, so action() will fetch it on demand.
			mContent = null;
		}
	}
}
