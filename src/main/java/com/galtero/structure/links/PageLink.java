package com.galtero.structure.links;

import android.content.Context;
import android.os.Parcel;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;

/**
 * Represents a go-to-page link. Its URL holds the sequential page number of the target;
 * {@link Link#adjustPageLinksByIssue} maps it to the page layout of the issue.
 *
 */
public class PageLink extends Link {

	/**
	 * A separate flag is needed because every int, including 0 and -1, is a valid mapped number.
	 */
	private boolean mPageNumberSet;
	private int mPageNumber;

	/**
	  Constructor sets the type to the page link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public PageLink(int issueId, int pageId) {
		super(issueId, pageId, 4);
	}

	public Link copy() {
		PageLink ret = new PageLink(-1, -1);
		copyBaseFields(ret);
		ret.mPageNumberSet = this.mPageNumberSet;
		ret.mPageNumber = this.mPageNumber;
		return ret;
	}

	public void action(Context context) {
		getDefaultAction(context).action();
	}

	/**
	  Get the default action.
	 */
	public Action getDefaultAction(Context activity) {
		GotoPageAction ret = new GotoPageAction(activity, this);
		// The page number is read when the action is built, so a later adjustPageLinksByIssue does
		// not reach an action already made.
		ret.setPageNumber(getPageNumber());
		return ret;
	}

	/**
	  Number of the target page: the 1-based position in the issue's page list (index + 1; 0 for the
	  left add-on page, -1 for the right add-on page) once {@link Link#adjustPageLinksByIssue} ran,
	  otherwise the sequential page number held by the URL (-1 if the URL holds none).
	 */
	public int getPageNumber() {
		if (mPageNumberSet)
			return mPageNumber;
		return parseUrlPageNumber();
	}

	/**
	 * Package-private: within this package only Link.adjustPageLinksByIssue sets it.
	 */
	void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
		mPageNumberSet = true;
	}

	/**
	  Returns the first number in the URL (e.g. "5", "page:5", "page: 5"), or -1 if there is none.
	 */
	int parseUrlPageNumber() {
		if (url == null)
			return -1;
		int start = -1;
		int end = url.length();
		// Takes the first run of digits. "page: 12a" gives 12, and "-3" gives 3 because the sign
		// is dropped.
		for (int i = 0; i < url.length(); i++) {
			boolean digit = Character.isDigit(url.charAt(i));
			if (start < 0 && digit) {
				start = i;
			} else if (start >= 0 && !digit) {
				end = i;
				break;
			}
		}
		if (start < 0)
			return -1;
		// A run too long for an int, such as "99999999999", throws and gives -1.
		try {
			return Integer.parseInt(url.substring(start, end));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	protected void writeTypeFields(Parcel dest) {
		// Both values are written even when unset, so readTypeFields reads a fixed layout.
		dest.writeInt(mPageNumberSet ? 1 : 0);
		dest.writeInt(mPageNumber);
	}

	protected void readTypeFields(Parcel in) {
		mPageNumberSet = in.readInt() != 0;
		mPageNumber = in.readInt();
	}
}
