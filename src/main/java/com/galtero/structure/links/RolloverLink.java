/*
 * Holds the data of a rollover link: display options (colours, sticky, shadow), product details
 * such as price, title, descriptions, brand and category, image URLs, footer and wish-list state,
 * and a list of SKU entries with their own prices, ids and image locations. Image getters turn
 * relative paths into full URLs using Config's base URL. copy and copyRolloverData duplicate every
 * field and rebuild the SKU list from per-entry copies. verifyResourceURLs asks the file cache
 * which images still need fetching, and getDefaultAction wraps the link in a RolloverAction.
 */
package com.galtero.structure.links;

import android.content.Context;
import android.content.res.Resources;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.RolloverAction;

import java.util.ArrayList;
import java.util.List;

public class RolloverLink extends Link {
	
    /**
     * Separate from the page id given to the constructor, which goes only to Link; it is written
     * only by setPageId, copy and copyRolloverData.
     */
    private int mPageId;
	/**
	 * Each ...Set flag pairs with the colour after it. Int colours default to 0, so the flag is
	 * what tells an unset colour from a colour whose value is 0. Only the setters raise a flag,
	 * and nothing here lowers one.
	 */
	private boolean mIsOutlineColorSet;
	private int mOutlineColor;
	private boolean mSticky;
	private boolean mIsBoxfillColorSet;
	private int mBoxfillColor;
	private boolean mIsTitleColorSet;
	private int mTitleColor;
	private boolean mIsDescColorSet;
	private int mDescColor;
	private boolean mIsPriceColorSet;
	private int mPriceColor;
	private boolean mIsLinksColorSet;
	private int mLinksColor;
	private boolean mShadow;
	
	/**
	 * Starts as the app's buy-now string and is replaced only by non-blank text given to
	 * setViewDetailsText.
	 */
	private String mMobileLinkText;
	
	private String mPrice;
	private String mImageURL;
	private String mLargeImageURL;
	private String mTitle;
	private String mDescription, mDescriptionLong;
	private String mWishList;
	private int mLinkId;
	private int mFeatured;
	private String mPurchaseURL;
	private String mSKUCategoryName;
	private String mBrandName;
	private String mFooter;
	private String mFooterURL;
	private int mJPGHeight, mJPGWidth;
	private int mSKUCategoryId;
	private int mBrandId;	
	
	/**
	 * Never null after construction, so the SKU methods below use it without checks; entries keep
	 * insertion order.
	 */
	private ArrayList<SKUElement> mSKUList;
	private boolean mIsAddedToWishList;

	/**
 	  Constructor sets the type to the rollover link type.
 	
 	  @param issueId  Id of issue
 	  @param pageId   Id of page
 	 */
 	public RolloverLink(int issueId, int pageId) {
 		super(issueId, pageId, 12);
 		mSKUList = new ArrayList<SKUElement>();
 		
 		// Default button texts are read through GalteRoApplication.getInstance(), so building any
 		// RolloverLink, including inside copy, depends on the application instance being
 		// available.
 		Resources appRes = GalteRoApplication.getInstance().getResources();
		
 		mWishList = appRes.getString(R.string.rollover_addtowishlist);
 		mMobileLinkText = appRes.getString(R.string.rollover_buy_now);
		
 	}
 	
 	public Link copy() {
 		// The new link is built with ids -1, and copyBaseFields then carries over what Link itself
 		// holds. The lines below copy every rollover field one by one, so a field added to this
 		// class must also be added here and in copyRolloverData.
 		RolloverLink ret = new RolloverLink(-1, -1);
 		copyBaseFields(ret);
 		
 		ret.mPageId = this.mPageId;
 		ret.mIsOutlineColorSet = this.mIsOutlineColorSet;
 		ret.mOutlineColor = this.mOutlineColor;
 		ret.mSticky = this.mSticky;
 		ret.mIsBoxfillColorSet = this.mIsBoxfillColorSet;
 		ret.mBoxfillColor = this.mBoxfillColor;
 		ret.mIsTitleColorSet = this.mIsTitleColorSet;
 		ret.mTitleColor = this.mTitleColor;
 		ret.mIsDescColorSet = this.mIsDescColorSet;
 		ret.mDescColor = this.mDescColor;
 		ret.mIsPriceColorSet = this.mIsPriceColorSet;
 		ret.mPriceColor = this.mPriceColor;
 		ret.mIsLinksColorSet = this.mIsLinksColorSet;
 		ret.mLinksColor = this.mLinksColor;
 		ret.mShadow = this.mShadow;
 		ret.mPrice = this.mPrice;
 		ret.mImageURL = this.mImageURL;
 		ret.mLargeImageURL = this.mLargeImageURL;
 		ret.mTitle = this.mTitle;
 		ret.mDescription = this.mDescription;
 		ret.mDescriptionLong = this.mDescriptionLong;
 		ret.mLinkId = this.mLinkId;
 		ret.mFeatured = this.mFeatured;
 		ret.mPurchaseURL = this.mPurchaseURL;
 		ret.mJPGWidth = this.mJPGWidth;
 		ret.mJPGHeight = this.mJPGHeight;
 		ret.mSKUCategoryName = this.mSKUCategoryName;
 		ret.mBrandName = this.mBrandName;
 		ret.mSKUCategoryId = this.mSKUCategoryId ;
 		ret.mBrandId = this.mBrandId;
 		
 		ret.mFooter = this.mFooter;
 		ret.mFooterURL = this.mFooterURL;
 		
 		// Copied after construction so the copy keeps customised texts instead of the resource
 		// defaults its constructor just set.
 		ret.mWishList = this.mWishList;
 		ret.mMobileLinkText = this.mMobileLinkText;
 		
 		ret.mIsAddedToWishList = this.mIsAddedToWishList;
 		
 		// Strings are shared, but SKU entries are rebuilt through the SKUElement copy constructor,
 		// so editing an entry of the copy leaves the original's entry unchanged.
 		ret.mSKUList = (this.mSKUList == null) ? null : new ArrayList<SKUElement>();
 		if (this.mSKUList != null && this.mSKUList.size() > 0) {
 			for (SKUElement elem : this.mSKUList) {
 				ret.mSKUList.add(new SKUElement(elem));
 			}
 		}
 		
		return ret;
 	}
 	
 	public void copyRolloverData(RolloverLink fakeLink) {
 		/**
 		 * Copies all rollover data from the given link into this one,
 		 * including a deep copy of its SKU list.
 		 */
 		
		mPageId = fakeLink.mPageId;
		// Unlike copy, no copyBaseFields call is made, so whatever Link itself holds stays as it
		// was on this link.
		mIsOutlineColorSet = fakeLink.mIsOutlineColorSet;
		mOutlineColor = fakeLink.mOutlineColor;
		mSticky = fakeLink.mSticky;
		mIsBoxfillColorSet = fakeLink.mIsBoxfillColorSet;
		mBoxfillColor = fakeLink.mBoxfillColor;
		mIsTitleColorSet = fakeLink.mIsTitleColorSet;
		mTitleColor = fakeLink.mTitleColor;
		mIsDescColorSet = fakeLink.mIsDescColorSet;
		mDescColor = fakeLink.mDescColor;
		mIsPriceColorSet = fakeLink.mIsPriceColorSet;
		mPriceColor = fakeLink.mPriceColor;
		mIsLinksColorSet = fakeLink.mIsLinksColorSet;
		mLinksColor = fakeLink.mLinksColor;
		mShadow = fakeLink.mShadow;
		mPrice = fakeLink.mPrice;
		mImageURL = fakeLink.mImageURL;
		mLargeImageURL = fakeLink.mLargeImageURL;
		mTitle = fakeLink.mTitle;
		mDescription = fakeLink.mDescription;
		mDescriptionLong = fakeLink.mDescriptionLong; 
		mLinkId = fakeLink.mLinkId;
		mFeatured = fakeLink.mFeatured;
		mPurchaseURL = fakeLink.mPurchaseURL;
		mJPGWidth = fakeLink.mJPGWidth;
		mJPGHeight = fakeLink.mJPGHeight;
		mSKUCategoryName = fakeLink.mSKUCategoryName;
		mBrandName = fakeLink.mBrandName;
		mSKUCategoryId = fakeLink.mSKUCategoryId;
		mBrandId = fakeLink.mBrandId;
		
		mFooter = fakeLink.mFooter;
		mFooterURL = fakeLink.mFooterURL;
		
		mWishList = fakeLink.mWishList;
		mMobileLinkText = fakeLink.mMobileLinkText;
		
		mIsAddedToWishList = fakeLink.mIsAddedToWishList;
		
		// The current SKU list is replaced, not merged: entries added here before the call are
		// dropped, and the new list holds fresh copies of the given link's entries.
		mSKUList = (fakeLink.mSKUList == null) ? null : new ArrayList<SKUElement>();
 		if (fakeLink.mSKUList != null && fakeLink.mSKUList.size() > 0) {
 			for (SKUElement elem : fakeLink.mSKUList) {
 				mSKUList.add(new SKUElement(elem));
 			}
 		}
	}
 	
 	public List<String> verifyResourceURLs() {
 		/**
 		 * Returns the image URLs of this rollover that are not yet in the file cache.
 		 * */
 		FileCache fc = GalteRoApplication.getInstance().getFileCacheInstance();
 		// A URL is listed when checkFile returns null for it. Each URL appears at most once, so if
 		// the small and large images share a URL it is returned once.
 		ArrayList<String> ret = new ArrayList<String>();
 		// Both getters return null for missing or blank values, so those images are skipped, and
 		// relative paths arrive already expanded to full URLs.
 		String imageURL = this.getImageUrl(); 
 		String largeImageUrl = this.getLargeImageUrl();
 		if (imageURL != null && fc.checkFile(imageURL) == null)
 			ret.add(imageURL); // not in cache, so return url
 		if (largeImageUrl != null && fc.checkFile(largeImageUrl) == null && !ret.contains(largeImageUrl))
 			ret.add(largeImageUrl);
 		
 		String skuImageUrl;
 		// SKU images are checked the same way. Entries without a local path or image name give
 		// null from getAbsImageURL and are skipped.
 		for (int i = 0, j = mSKUList.size(); i < j; i++) {
 			skuImageUrl = mSKUList.get(i).getAbsImageURL();
 			if (skuImageUrl != null && fc.checkFile(skuImageUrl) == null && !ret.contains(skuImageUrl))
 				ret.add(skuImageUrl);
 		}
 		
 		return ret;
 	}
 	
 	public void action(Context context) {
		
    }

 	/**
 	  Get the default action.
 	 */
 	public Action getDefaultAction(Context activity) {

        // A new action is made on each call and handed this link itself.
        RolloverAction ret = new RolloverAction(activity, this);

 		return ret;
 	}
 	
 	public void setPageId(int pageId) {
 		mPageId = pageId;
 	}
 	
 	public boolean hasOutlineColor() {
 		return mIsOutlineColorSet;
 	}
 	
 	public int getOutlineColor() {
 		return mOutlineColor;
 	}
 	
 	public void setOutlineColor(int outlineColor) {
 		// Any value, 0 included, also marks the colour as set for hasOutlineColor; the other
 		// colour setters follow the same pattern.
 		mOutlineColor = outlineColor;
 		mIsOutlineColorSet = true;
 	}
 	
 	public boolean isSticky() {
 		return mSticky;
 	}
 	
 	public void setSticky(boolean sticky) {
 		this.mSticky = sticky;
 	}
 	
 	public boolean hasBoxfillColor() {
 		return mIsBoxfillColorSet;
 	}
 	
 	public int getBoxfillColor() {
 		return mBoxfillColor;
 	}
 	
 	public void setBoxfillColor(int color) {
 		mBoxfillColor = color;
 		mIsBoxfillColorSet = true;
 	}
 	
 	public boolean hasTitleColor() {
 		return mIsTitleColorSet;
 	}
 	
 	public int getTitleColor() {
 		return mTitleColor;
 	}
 	
 	public void setTitleColor(int titleColor) {
 		mTitleColor = titleColor;
 		mIsTitleColorSet = true;
 	}
 	
 	public boolean hasDescriptionColor() {
 		return mIsDescColorSet;
 	}
 	
 	public int getDescriptionColor() {
 		return mDescColor;
 	}
 	
 	public void setDescriptionColor(int descColor) {
 		mDescColor = descColor;
 		mIsDescColorSet = true;
 	}
 	
 	public boolean hasPriceColor() {
 		return mIsPriceColorSet;
 	}
 	
 	public int getPriceColor() {
 		return mPriceColor;
 	}
 	
 	public void setPriceColor(int priceColor) {
 		mPriceColor = priceColor;
 		mIsPriceColorSet = true;
 	}
 	
 	public boolean hasLinksColor() {
 		return mIsLinksColorSet;
 	}
 	
 	public int getLinksColor() {
 		return mLinksColor;
 	}
 	
 	public void setLinksColor(int linksColor) {
 		mLinksColor = linksColor;
 		mIsLinksColorSet = true;
 	}
 	
 	public boolean isShadowed() {
 		return mShadow;
 	}
 	
 	public void setShadowed(boolean shadow) {
 		this.mShadow = shadow;
 	}
 	
 	public String getPrice() {
 		return mPrice;
 	}
 	
 	public void setPrice(String price) {
 		mPrice = price;
 	}
 	
 	public String getImageUrl() {
 		String ret = null;
 		// Null or blank gives null. A value starting with '/' is treated as relative and prefixed
 		// with Config.generateBaseURL(), so '/img/a.jpg' becomes that base URL followed by
 		// '/img/a.jpg'. Any other value is returned unchanged.
 		if (mImageURL != null && !mImageURL.trim().equals("")) {
 			if (!mImageURL.startsWith("/")) // absolute URL
 				ret = mImageURL;
 			else { // relative URL
 				StringBuilder rb = new StringBuilder(Config.generateBaseURL());
 				rb.append(mImageURL);
 				ret = rb.toString();
 			}
 		}
 		return ret;
 	}
 	
 	public void setImageUrl(String imageUrl) {
 		mImageURL = imageUrl;
 	}
 	
 	public String getLargeImageUrl() {
 		String ret = null;
 		// Same rule as getImageUrl: null or blank yields null, a leading '/' gets the base URL in
 		// front, and other values are returned as they are.
 		if (this.mLargeImageURL != null && !this.mLargeImageURL.trim().equals("")) {
 			if (!this.mLargeImageURL.startsWith("/")) // absolute URL
 				ret = this.mLargeImageURL;
 			else { // relative URL
 				StringBuilder rb = new StringBuilder(Config.generateBaseURL());
 				rb.append(this.mLargeImageURL);
 				ret = rb.toString();
 			}
 		}
 		return ret;
 	}
 	
 	public void setLargeImageUrl(String largeImageUrl) {
 		mLargeImageURL = largeImageUrl;
 	}
 	
 	public String getTitle() {
 		return mTitle;
 	}
 	
 	public void setTitle(String title) {
 		mTitle = title;
 	}
 	
 	public String getRolloverDescription() {
 		return mDescription;
 	}
 	
 	public void setRolloverDescription(String desc) {
 		mDescription = desc;
 	}
 	
 	public String getDescriptionLong() {
 		return mDescriptionLong;
 	}
 	
 	public void setDescriptionLong(String desc) {
 		mDescriptionLong = desc;
 	}
 	
 	public void setViewDetailsText(String text) {
 		// Null or blank text is ignored, so the resource default or an earlier value stays.
 		if (text != null && !text.trim().equals(""))
 			this.mMobileLinkText = text;
 	}
 	
 	public String getViewDetailsText() {
 		return mMobileLinkText;
 	}
 	
 	public int getLinkId() {
 		return mLinkId;
 	}
 	
 	public void setLinkId(int linkId) {
 		mLinkId = linkId;
 	}
 	
 	public int getFeatured() {
 		return mFeatured;
 	}
 	
 	public void setFeatured(int featured) {
 		mFeatured = featured;
 	}
 	
 	public String getPurchaseUrl() {
 		return mPurchaseURL;
 	}
 	
 	public void setPurchaseUrl(String purchaseUrl) {
 		mPurchaseURL = purchaseUrl;
 	}
 	
 	public int getJpgWidth() {
 		return mJPGWidth;
 	}
 	
 	public void setJpgWidth(int width) {
 		mJPGWidth = width;
 	}
 	
 	public int getJpgHeight() {
 		return mJPGHeight;
 	}
 	
 	public void setJpgHeight(int height) {
 		mJPGHeight = height;
 	}
 	
 	public String getSkuCategoryName() {
 		return mSKUCategoryName;
 	}
 	
 	public void setSkuCategoryName(String skuCategoryName) {
 		this.mSKUCategoryName = skuCategoryName;
 	}
 	
 	public String getBrandName() {
 		return mBrandName;
 	}
 	
 	public void setBrandName(String brandName) {
 		this.mBrandName = brandName;
 	}
 	
 	public int getBrandId() {
 		return mBrandId;
 	}
 	
 	public void setBrandId(int id) {
 		this.mBrandId = id;
 	}
 	
 	public int getSkuCategoryId() {
 		return mSKUCategoryId ;
 	}
 	
 	public void setSkuCategoryId(int id) {
 		this.mSKUCategoryId = id;
 	}
 	
 	public String getFooter() {
 		return mFooter;
 	}
 	
 	public void setFooter(String footer) {
 		this.mFooter = footer;
 	}
 	
 	public String getWishList() {
 		return mWishList; 
 	}
 	
 	public void setWishlist(String text) {
 		// As with setViewDetailsText, blank text keeps the current label.
 		if(text != null && !text.trim().equals(""))
 			this.mWishList = text;
 	}
 	
 	public void setFooterUrl(String url) {
 		mFooterURL  = url;
 	}
 	
 	public String getFooterUrl() {
 		return mFooterURL;
 	}

 	public void setAddedToWishlist(boolean isAdded) {
 		this.mIsAddedToWishList = isAdded;
 	}
 	
 	public boolean isAddedToWishlist() {
 		return this.mIsAddedToWishList;
 	}
 	
 	public void addSkuElement(SKUElement element) {
 		// Appends at the end, with no check for duplicates.
 		mSKUList.add(element);
 	}
 	
 	public SKUElement getSkuElement(int i) {
 		// The index must be within 0..getSkuListSize()-1; otherwise ArrayList throws
 		// IndexOutOfBoundsException.
 		return mSKUList.get(i);
 	}
 	
 	public int getSkuListSize() {
 		return mSKUList.size();
 	}
 	
 	public ArrayList<SKUElement> getSkuAsList() {
 		// Returns the internal list itself, so changes made through it change this link's SKU
 		// entries.
 		return mSKUList;
 	}
 	
 	/**
 	 * This is an inner (non-static) class, so each instance is created from a RolloverLink
 	 * instance, as copy and copyRolloverData do with new SKUElement(elem).
 	 */
 	public class SKUElement implements Cloneable {
 		private int mFeatured;
 		private int mSkuCategoryId;
 		private int mBrandId;
 		private int mUnitType;
 		private int mOldId;
 		private int mId;
 		private String mCurrency;
 		private String mPriceDesc;
 		private String mBrandName;
 		private String mSKUCategoryName;
 		private String mUrl;
 		private String mSku;
 		private String mName;
 		private String mDesc;
 		private String mPrice;  
 		private String mImageURL;
 		private int mParentPageId;
 		private String mLocalPath;
 		private String mFilename;
 		
 		public SKUElement () {
 			// These five fields start at -1 rather than Java's default 0, while mId and
 			// mParentPageId start at 0.
 			mFeatured = -1;
 			mSkuCategoryId = -1;
 			mBrandId = -1;
 			mUnitType = -1;
 			mOldId = -1;
 		}
 		
 		/**
 		 * Copy constructor
 		 * */
 		protected SKUElement(SKUElement prev) {
 			// A null source is rejected before any field is read. All nineteen fields are then
 			// copied, with strings shared.
 			if (prev == null)
 				throw new IllegalArgumentException("Can't clone null rollover SKU object");
 			
 			this.mId = prev.mId;
 	 		this.mOldId = prev.mOldId;
 	 		this.mSku = prev.mSku; 
 	 		this.mName = prev.mName;
 	 		this.mDesc = prev.mDesc; 
 	 		this.mUnitType = prev.mUnitType;
 	 		this.mPrice = prev.mPrice; 
 	 		this.mParentPageId = prev.mParentPageId;
 	 		this.mBrandId = prev.mBrandId; 
 	 		this.mSkuCategoryId = prev.mSkuCategoryId;
 	 		this.mLocalPath = prev.mLocalPath;
 	 		this.mFilename = prev.mFilename;
 	 		this.mUrl = prev.mUrl;
 	 		this.mCurrency = prev.mCurrency;
 	 		this.mPriceDesc = prev.mPriceDesc;
 	 		this.mFeatured = prev.mFeatured;
 	 		this.mBrandName = prev.mBrandName;
 	 		this.mSKUCategoryName = prev.mSKUCategoryName;
 	 		this.mImageURL = prev.mImageURL;
 		}
 		
 		public void setLocalPath(String localPath) {
 			mLocalPath = localPath;
 		}
 		
 		public String getLocalPath() {
 			return mLocalPath;
 		}
 		
 		public void setFilename(String filename) {
 			mFilename = filename;
 		}
 		
 		public String getFilename() {
 			return mFilename;
 		}
 		
 		public void setImageURL(String imageURL) {
 			mImageURL = imageURL;
 		}
 		
 		public String getImageURL() {
 			return mImageURL;
 		}
 		
 		// base URL + local path + image URL, or null if either part is missing
 		public String getAbsImageURL() {
 			String ret = null;
 			// The parts are joined with no separator added. For example, local path 'sku/' and
 			// image 'p.jpg' give the base URL followed by 'sku/p.jpg', so any slash must already
 			// be in the stored values.
 			StringBuilder rb = new StringBuilder(Config.generateBaseURL());
 			if (mLocalPath != null && mImageURL != null) {
	 			rb.append(mLocalPath);
	 			rb.append(mImageURL);
	 			ret = rb.toString();
	 				
 			} 
 			return ret;  
 		}
 		
 		public void setParentPageId(int pageId) {
 			mParentPageId = pageId;
 		}
 		
 		public int getParentPageId() {
 			return mParentPageId;
 		}
 		
 		public void setSkuId(int skuId) {
 			mId = skuId;
 		}
 		
 		public int getSkuId() {
 			return mId;
 		}
 		
 		public void setOldId(int oldId) {
 			mOldId = oldId;
 		}
 		
 		public int getOldId() {
 			return mOldId;
 		}
 		
 		public void setSku(String sku) {
 			mSku = sku;
 		}
 		
 		public String getSku() {
 			return mSku;
 		}
 		
 		public void setName(String name) {
 			mName = name;
 		}
 		
 		public String getName() {
 			return mName;
 		}
 		
 		public void setDesc(String desc) {
 			mDesc = desc;
 		}
 		
 		public String getDesc() {
 			return mDesc;
 		}
 		
 		public void setUnitType(int unitType) {
 			mUnitType = unitType;
 		}
 		
 		public int getUnitType() {
 			return mUnitType;
 		}
 		
 		public void setPrice(String price) {
 			mPrice = price;
 		}
 		
 		public String getPrice() {
 			return mPrice;
 		}
 		
 		public void setBrandId(int brandId) {
 			mBrandId = brandId;
 		}
 		
 		public int getBrandId() {
 			return mBrandId;
 		}
 		
 		/**
 		 * The category id reads -1 until set, as does the brand id, because of the no-argument
 		 * constructor.
 		 */
 		public void setSKUCategoryId(int skuCategoryId) {
 			mSkuCategoryId = skuCategoryId;
 		}
 		
 		public int getSKUCategoryId() {
 			return mSkuCategoryId;
 		}
 		
 		public void setSKUUrl(String url) {
 			mUrl = url;
 		}
 		
 		public String getSKUUrl() {
 			return mUrl;
 		}
 		
 		public void setCurrency(String currency) {
 			mCurrency = currency;
 		}
 		
 		public String getCurrency() {
 			return mCurrency;
 		}
 		
 		public void setPriceDesc(String desc) {
 			mPriceDesc = desc;
 		}
 		
 		public String getPriceDesc() {
 			return mPriceDesc;
 		}

		/**
		 * Returns -1 unless set, from the no-argument constructor's default.
		 */
		public int getFeatured() {
			return mFeatured;
		}

		public void setFeatured(int mFeatured) {
			this.mFeatured = mFeatured;
		}

		public String getBrandName() {
			return mBrandName;
		}

		public void setBrandName(String mBrandName) {
			this.mBrandName = mBrandName;
		}

		public String getSKUCategoryName() {
			return mSKUCategoryName;
		}

		public void setSKUCategoryName(String mSKUCategoryName) {
			this.mSKUCategoryName = mSKUCategoryName;
		}
 	}
}
