package com.galtero.structure.links;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtero.origin.Issue;
import com.galtero.structure.PanelAnimation;
import com.galtero.ui.action.Action;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link ("hotspot") of a page: a rectangle in page coordinates with a type code,
 * a target URL, a colour/icon and the advertiser and rollover ids used by the statistics.
 *
 * Type codes: 1 regular, 2 MP4 video, 3 e-mail, 4 go-to-page, 5 audio, 6 article,
 * 7 SWF, 10 BRC, 11 callback, 12 rollover, 17 carousel (slideshow), 19 HTML.
 *
 * Links are Parcelable so that a {@link com.galtero.structure.Page} can be parcelled
 * together with its links; {@link #CREATOR} rebuilds the subclass from the type code.
 */
public abstract class Link implements Parcelable {

	private int mType;
	private int mId;
	private int mIssueId;
	private int mPageId;

	/** Target URL of the link (the video file for MP4 links). */
	protected String url;

	private String mSmallIconUrl;
	private String mName;
	private String mDescription;
	private String mAdvertiserOmnitureString;

	private float mX1;
	private float mY1;
	private float mX2;
	private float mY2;
	private boolean mRectangleAdjusted;

	/**
	 * -1 until the loader sets it; copied and parcelled unchanged.
	 */
	private int mAdvertiserId = -1;
	private int mRolloverId = -1;
	private int mColor;
	private int mAlpha;
	private boolean mPopup;

	/**
	  Constructor.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	  @param type     link type code
	 */
	protected Link(int issueId, int pageId, int type) {
		mIssueId = issueId;
		mPageId = pageId;
		mType = type;
	}

	/**
	  Returns a deep copy of this link.
	 */
	public abstract Link copy();

	/**
	  Runs the link's behaviour directly.
	 */
	public abstract void action(Context context);

	/**
	  Returns the action run when the link is tapped, or null when the link has none.
	 */
	public abstract Action getDefaultAction(Context activity);

	/**
	  Copies the base fields of this link into dst (the type of dst is kept).
	 */
	protected void copyBaseFields(Link dst) {
		// mType is not copied: dst keeps the type code set by its own constructor.
		dst.mId = mId;
		dst.mIssueId = mIssueId;
		dst.mPageId = mPageId;
		dst.url = url;
		dst.mSmallIconUrl = mSmallIconUrl;
		dst.mName = mName;
		dst.mDescription = mDescription;
		dst.mAdvertiserOmnitureString = mAdvertiserOmnitureString;
		dst.mX1 = mX1;
		dst.mY1 = mY1;
		dst.mX2 = mX2;
		dst.mY2 = mY2;
		dst.mRectangleAdjusted = mRectangleAdjusted;
		dst.mAdvertiserId = mAdvertiserId;
		dst.mRolloverId = mRolloverId;
		dst.mColor = mColor;
		dst.mAlpha = mAlpha;
		dst.mPopup = mPopup;
	}

	/**
	  Maps the page references of the go-to-page links of a page to the page layout of the issue.

	  The URL of a {@link PageLink} holds the sequential page number of its target. After this call
	  {@link PageLink#getPageNumber()} returns the 1-based position of the target in the issue's
	  page list (index + 1; 0 for the left add-on page, -1 for the right add-on page), the same
	  numbering as the <code>page:</code> URLs of HTML overlays after their +1.
	  Targets the issue does not hold keep their sequential page number.

	  @param links  links of one page (may be null)
	  @param issue  the issue the page belongs to (may be null)
	 */
	public static void adjustPageLinksByIssue(List<Link> links, Issue issue) {
		// A null list or issue leaves every link unchanged.
		if (links == null || issue == null)
			return;
		for (Link link : links) {
			// Both the code and the class are checked, because the cast below needs a PageLink.
			if (link == null || link.getType() != 4 || !(link instanceof PageLink))
				continue;
			PageLink pageLink = (PageLink) link;
			int seqPage = pageLink.parseUrlPageNumber();
			// A URL without a number stays unmapped, so getPageNumber keeps parsing the URL.
			if (seqPage < 0)
				continue;
			int number = seqPage;
			boolean found = false;
			// Example: URL "page:12" with the page at index 4 holding sequential page 12 gives 5.
			// Pages of the list win over the add-on pages, and the first match is taken.
			for (int i = 0, n = issue.getPagesSize(); i < n; i++) {
				Issue.Page p = issue.getPageAt(i);
				if (p != null && p.getSequentialPage() == seqPage) {
					number = i + 1;
					found = true;
					break;
				}
			}
			// The add-on pages are tried only when no page of the list matched, left before right.
			if (!found) {
				Issue.Page addon = issue.getLeftAddon();
				if (addon != null && addon.getSequentialPage() == seqPage) {
					number = 0;
				} else {
					addon = issue.getRightAddon();
					if (addon != null && addon.getSequentialPage() == seqPage)
						number = -1;
				}
			}
			// The number is marked as set even when it equals the sequential one, so getPageNumber
			// stops parsing the URL.
			pageLink.setPageNumber(number);
		}
	}

	public int getType() {
		return mType;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public int getPageId() {
		return mPageId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	  Icon / preview image URL (links.jpeg_url, relative to the issue).
	 */
	public String getSmallIconUrl() {
		return mSmallIconUrl;
	}

	public void setSmallIconUrl(String url) {
		mSmallIconUrl = url;
	}

	public float getX1() {
		return mX1;
	}

	public void setX1(float x1) {
		mX1 = x1;
	}

	public float getY1() {
		return mY1;
	}

	public void setY1(float y1) {
		mY1 = y1;
	}

	public float getX2() {
		return mX2;
	}

	public void setX2(float x2) {
		mX2 = x2;
	}

	public float getY2() {
		return mY2;
	}

	public void setY2(float y2) {
		mY2 = y2;
	}

	/**
	  True once the rectangle has been mapped to the screen page size.
	 */
	public boolean isRectangleAdjusted() {
		return mRectangleAdjusted;
	}

	public void setRectangleAdjustment(boolean adjusted) {
		mRectangleAdjusted = adjusted;
	}

	public int getAdvertiserId() {
		return mAdvertiserId;
	}

	public void setAdvertiserId(int advertiserId) {
		mAdvertiserId = advertiserId;
	}

	public int getRolloverId() {
		return mRolloverId;
	}

	public void setRolloverId(int rolloverId) {
		mRolloverId = rolloverId;
	}

	/**
	  RGB colour of the link highlight.
	 */
	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setAdvertiserOmnitureString(String advertiser) {
		mAdvertiserOmnitureString = advertiser;
	}

	public boolean isPopup() {
		return mPopup;
	}

	public void setPopup(boolean popup) {
		mPopup = popup;
	}

	/**
	  Writes the fields of the subclass; the base fields are written by {@link #writeToParcel}.
	 */
	protected void writeTypeFields(Parcel dest) {
	}

	/**
	  Reads the fields written by {@link #writeTypeFields}.
	 */
	protected void readTypeFields(Parcel in) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Type, issue id and page id go first because CREATOR reads them before anything else to
		// pick the subclass. Every later value must be read back in exactly this order.
		dest.writeInt(mType);
		dest.writeInt(mIssueId);
		dest.writeInt(mPageId);
		dest.writeInt(mId);
		dest.writeString(url);
		dest.writeString(mSmallIconUrl);
		dest.writeString(mName);
		dest.writeString(mDescription);
		dest.writeString(mAdvertiserOmnitureString);
		dest.writeFloat(mX1);
		dest.writeFloat(mY1);
		dest.writeFloat(mX2);
		dest.writeFloat(mY2);
		dest.writeInt(mRectangleAdjusted ? 1 : 0);
		dest.writeInt(mAdvertiserId);
		dest.writeInt(mRolloverId);
		dest.writeInt(mColor);
		dest.writeInt(mAlpha);
		dest.writeInt(mPopup ? 1 : 0);
		// HTML and carousel fields sit between the base and subclass fields. An SWFLink, being an
		// HTMLLink, writes them too. CREATOR reads them at the same place.
		if (this instanceof HTMLLink)
			writeHTMLLinkFields((HTMLLink) this, dest);
		else if (this instanceof CarouselLink)
			writeCarouselLinkFields((CarouselLink) this, dest);
		writeTypeFields(dest);
	}

	private void readBaseFields(Parcel in) {
		// Starts at the id, because CREATOR has already read the type, issue id and page id.
		mId = in.readInt();
		url = in.readString();
		mSmallIconUrl = in.readString();
		mName = in.readString();
		mDescription = in.readString();
		mAdvertiserOmnitureString = in.readString();
		mX1 = in.readFloat();
		mY1 = in.readFloat();
		mX2 = in.readFloat();
		mY2 = in.readFloat();
		mRectangleAdjusted = in.readInt() != 0;
		mAdvertiserId = in.readInt();
		mRolloverId = in.readInt();
		mColor = in.readInt();
		mAlpha = in.readInt();
		mPopup = in.readInt() != 0;
	}

	private static void writeHTMLLinkFields(HTMLLink link, Parcel dest) {
		dest.writeString(link.mMainHtmlURL);
		dest.writeStringArray(link.mResourceUrls);
		dest.writeInt(link.mRevision);
		// A null string stands for no PanelAnimation, and is also written when the JSON conversion
		// fails.
		String pa = null;
		if (link.mPanelAnimation != null) {
			try {
				pa = link.mPanelAnimation.asJSON().toString();
			} catch (JSONException e) {
				// the parcelled link is left without a PanelAnimation
			}
		}
		dest.writeString(pa);
	}

	private static void readHTMLLinkFields(HTMLLink link, Parcel in) {
		link.mMainHtmlURL = in.readString();
		// createStringArray pairs with writeStringArray, so a null array comes back as null.
		link.mResourceUrls = in.createStringArray();
		link.mRevision = in.readInt();
		String pa = in.readString();
		if (pa != null) {
			try {
				link.mPanelAnimation = new PanelAnimation(new JSONObject(pa));
			} catch (JSONException e) {
				// the parcelled link is left without a PanelAnimation
			}
		}
	}

	private static void writeCarouselLinkFields(CarouselLink link, Parcel dest) {
		dest.writeInt(link.getAutoSlide() ? 1 : 0);
		dest.writeInt(link.getDelay());
		dest.writeString(link.getLastPageOption());
		dest.writeString(link.getLeftIcon());
		dest.writeString(link.getRightIcon());
		dest.writeString(link.getFullScreeenIcon());
		dest.writeInt(link.getJpgWidth());
		dest.writeInt(link.getJpgHeight());
		ArrayList<CarouselLink.Slide> slides = link.getSlideList();
		if (slides == null) {
			// -1 marks a null slide list. The reader's loop then runs zero times and adds no
			// slides.
			dest.writeInt(-1);
		} else {
			dest.writeInt(slides.size());
			for (CarouselLink.Slide slide : slides) {
				dest.writeInt(slide.getSlideId());
				dest.writeString(slide.getSlideImage());
				dest.writeString(slide.getSlideUrl());
				dest.writeString(slide.getSlideText());
				dest.writeString(slide.getReportUrl());
			}
		}
	}

	private static void readCarouselLinkFields(CarouselLink link, Parcel in) {
		link.setAutoSlide(in.readInt() != 0);
		link.setDelay(in.readInt());
		link.setLastPageOption(in.readString());
		link.setLeftIcon(in.readString());
		link.setRightIcon(in.readString());
		link.setFullScreenIcon(in.readString());
		link.setJpgWidth(in.readInt());
		link.setJpgHeight(in.readInt());
		// A count of -1 or 0 adds no slides.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CarouselLink.Slide slide = new CarouselLink.Slide();
			slide.setSlideId(in.readInt());
			slide.setSlideImage(in.readString());
			slide.setSlideUrl(in.readString());
			slide.setSlideText(in.readString());
			slide.setReportUrl(in.readString());
			link.addSlide(slide);
		}
	}

	/**
	  Creates an empty link of the class that belongs to the type code, or null for an unknown code.
	 */
	private static Link createByType(int type, int issueId, int pageId) {
		// Each case must match the code its class passes to the Link constructor. Codes not
		// listed, such as 8 or 9, give null.
		switch (type) {
		case 1:
			return new RegularLink(issueId, pageId);
		case 2:
			return new VideoMP4Link(issueId, pageId);
		case 3:
			return new EmailLink(issueId, pageId);
		case 4:
			return new PageLink(issueId, pageId);
		case 5:
			return new AudioLink(issueId, pageId);
		case 6:
			return new ArticleLink(issueId, pageId);
		case 7:
			return new SWFLink(issueId, pageId);
		case 10:
			return new BRCLink(issueId, pageId);
		case 11:
			return new CallbackLink(issueId, pageId);
		case 12:
			RolloverLink rolloverLink = new RolloverLink(issueId, pageId);
			rolloverLink.setPageId(pageId);
			return rolloverLink;
		case 17:
			return new CarouselLink(issueId, pageId);
		case 19:
			return new HTMLLink(issueId, pageId);
		default:
			return null;
		}
	}

	/**
	  Rebuilds a link of the right subclass from its type code.
	 */
	public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
		@Override
		public Link createFromParcel(Parcel in) {
			int type = in.readInt();
			int issueId = in.readInt();
			int pageId = in.readInt();
			Link link = createByType(type, issueId, pageId);
			// An unknown code throws, because the rest of the parcel's layout depends on the
			// subclass and cannot be skipped.
			if (link == null)
				throw new IllegalArgumentException("Unknown link type " + type);
			link.readBaseFields(in);
			if (link instanceof HTMLLink)
				readHTMLLinkFields((HTMLLink) link, in);
			else if (link instanceof CarouselLink)
				readCarouselLinkFields((CarouselLink) link, in);
			link.readTypeFields(in);
			return link;
		}

		@Override
		public Link[] newArray(int size) {
			return new Link[size];
		}
	};
}
