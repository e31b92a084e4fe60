package com.galtero.origin;

import android.text.TextUtils;
import android.util.Xml;

import com.galtero.Config;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Preloader is a data element from preload xml
 */
public class Preloader implements Externalizable {
	
	/**
	 * Written first by writeExternal and compared with ">=" in readExternal. To add fields, append
	 * them at the end of the stream, raise this number and add a matching gated block in
	 * readExternal. Existing fields must never be reordered, because the stream has no per-field
	 * markers.
	 */
	private final static int EXTERNAL_VERSION = 3; // Externalizable version
	private String mLogoURL; // Url to the logo.png
	private String mMethod; // Method of access publication
	private String mHost; // Host for in-App loading
	private int mPublicationId; // Publication id (publication_id)
	private int mIssueId; // Issue id
	private String mIssueName; // Issue name (issue_name)
	private String mIssueDescription; // Issue description (issue_description)
	private int mPublisherId; // Pubisher id (publisher_id)
	private String mPublisherName; // Publisher name (publisher_name)
	private boolean mWithGradient; // If toolbar has gradient background (withGradient)
	private int mColor1; // Base color
	private String mUANO; // GGAT code (ua_no)
	private int mGAFormat; // Format for google analytics request (ga_format)
	private int mHTML5ArchiveBGColor; // HTML5 Archive background color in Hex value
	private int mHTML5ArchiveBGOpacity; // HTML5 Archive background opacity, value from 0 to FF
	private int mHTML5ArchiveDarkHighlightColor;
	private int mHTML5ArchiveDividerColor;
	private int mHTML5ArchiveFGColor;
	private int mHTML5ArchiveLightHighlightColor;
	private int mHTML5BGColor;
	private int mHTML5MenuBGColor;
	private int mHTML5MenuBGOpacity;
	private int mHTML5MenuFGColor;
	private String mIPhoneIcon114URL; // URL for the 114
	private String mIPhoneIcon144URL; // URL for the 144
	private String mIPhoneIcon57URL; // URL for the 57
	private String mIPhoneIcon72URL; // URL for the 72
	private String mCoverThumbURL; // Thumbnail for the cover
	private String mThumb320URL;
	private String mThumb960URL;
	private String mFavIconURL; // FavIcon URL
	private int mAccess; // Access level
	private ToolBar mToolbar; // Toolbar object
	private boolean mKeepStretchRatio;
	private int mJpgWidth;
	private int mJpgHeight;
	private String mMasterUANO;
	private String mGTMNo;
	
	/**
	 * Reads the type tag that each element's writeExternal puts first, and creates the matching
	 * element. The elements are inner classes, so they are bound to proloaderRoot. The tag must be
	 * consumed here, before the element's own readExternal, which expects to start at the icon
	 * field. An unknown tag throws IllegalStateException, and the rest of the stream is not read.
	 */
	private static ToolbarItemListElement generateFromObjectInput(ObjectInput input, Preloader proloaderRoot) throws IOException {
		ToolbarItemListElement ret = null;
		long serialUID = input.readLong();
		if(serialUID == Separation.serialVersionUID) {
			ret = proloaderRoot.new Separation();
		} else if(serialUID == Item.serialVersionUID) {
			ret = proloaderRoot.new Item();
		} else if(serialUID == Line.serialVersionUID) {
			ret = proloaderRoot.new Line();
		} else if(serialUID == Navigation.serialVersionUID) {
			ret = proloaderRoot.new Navigation();
		} else {
			throw new IllegalStateException();
		}
		return ret;
	}
	
	/**
	 * Gets the url to the logo
	 * 
	 * @return Url to the logo.png
	 */
	public String getLogoURL() {
		return mLogoURL;
	}
	
	/**
	 * Sets the url to the logo
	 * @param mLogoURL Url to the logo.png
	 */
	public void setLogoURL(String mLogoURL) {
		this.mLogoURL = mLogoURL;
	}
	
	/**
	 * Gets method of access publication
	 * 
	 * @return Method of access publication
	 */
	public String getMethod() {
		return mMethod;
	}
	
	/**
	 * Sets method of access publication
	 * 
	 * @param mMethod Method of access publication
	 */
	public void setMethod(String mMethod) {
		this.mMethod = mMethod;
	}

	/**
	 * Gets host for in-App loading
	 * 
	 * @return Host for in-App loading
	 */
	public String getHost() {
		return mHost;
	}
	
	/**
	 * Sets host for in-App loading
	 * @param mHost Host for in-App loading
	 */
	public void setHost(String mHost) {
		this.mHost = mHost;
	}

	/**
	 * Gets issue name
	 * 
	 * @return Issue name
	 */
	public String getIssueName() {
		return mIssueName;
	}

	/**
	 * Sets issue name
	 * 
	 * @param mIssueName Issue name
	 */
	public void setIssueName(String mIssueName) {
		this.mIssueName = mIssueName;
	}

	/**
	 * Gets issue description
	 * 
	 * @return Issue description
	 */
	public String getIssueDescription() {
		return mIssueDescription;
	}

	/**
	 * Sets issue description
	 * 
	 * @param mIssueDescription Issue description
	 */
	public void setIssueDescription(String mIssueDescription) {
		this.mIssueDescription = mIssueDescription;
	}

	/**
	 * Gets Publisher name
	 * 
	 * @return Publisher name
	 */
	public String getPublisherName() {
		return mPublisherName;
	}

	/**
	 * Sets publisher name
	 * 
	 * @param mPublisherName Publisher name
	 */
	public void setPublisherName(String mPublisherName) {
		this.mPublisherName = mPublisherName;
	}
	
	/**
	 * Gets GGAT code
	 * 
	 * @return GGAT code
	 */
	public String getUANO() {
		return mUANO;
	}

	/**
	 * Sets GGAT code
	 * 
	 * @param mUANO GGAT code
	 */
	public void setUANO(String mUANO) {
		this.mUANO = mUANO;
	}
	
	public String getMasterUANO() {
		return this.mMasterUANO;
	}
	
	public void setMasterUANO(String masterUANO) {
		this.mMasterUANO = masterUANO;
	}
	
	/**
	 * Gets URL for the 114
	 * 
	 * @return URL for the 114
	 */
	public String getIPhoneIcon114URL() {
		return mIPhoneIcon114URL;
	}

	/**
	 * Sets url to the 114
	 * 
	 * @param mIPhoneIcon114URL URL for the 114
	 */
	public void setIPhoneIcon114URL(String mIPhoneIcon114URL) {
		this.mIPhoneIcon114URL = mIPhoneIcon114URL;
	}
	
	public String getIPhoneIcon144URL() {
		return this.mIPhoneIcon144URL;
	}
	
	public void setIPhoneIcon144URL(String iPhoneIcon144URL) {
		this.mIPhoneIcon144URL = iPhoneIcon144URL;
	}
	
	public String getIPhoneIcon57URL() {
		return this.mIPhoneIcon57URL;
	}
	
	public void setIPhoneIcon57URL(String iPhoneIcon57URL) {
		this.mIPhoneIcon57URL = iPhoneIcon57URL;
	}
	
	public String getIPhoneIcon72() {
		return this.mIPhoneIcon72URL;
	}
	
	public void setIPhoneIcon72(String iPhoneIcon72) {
		this.mIPhoneIcon72URL = iPhoneIcon72;
	}
	
	/**
	 * Gets thumbnail for the cover
	 * 
	 * @return Thumbnail for the cover
	 */
	public String getCoverThumbURL() {
		return mCoverThumbURL;
	}
	
	/**
	 * Sets thumbnail for the cover
	 * 
	 * @param mCoverThumbURL Thumbnail for the cover
	 */
	public void setCoverThumbURL(String mCoverThumbURL) {
		this.mCoverThumbURL = mCoverThumbURL;
	}

	public String getThumb320URL() {
		return mThumb320URL;
	}

	public void setThumb320URL(String thumb320url) {
		this.mThumb320URL = thumb320url;
	}

	public String getThumb960URL() {
		return mThumb960URL;
	}

	public void setThumb960URL(String thumb960url) {
		this.mThumb960URL = thumb960url;
	}

	public String getFavIconURL() {
		return mFavIconURL;
	}

	public void setFavIconURL(String favIconURL) {
		this.mFavIconURL = favIconURL;
	}
	
	/**
	 * Checks if app keeps stretch ratio
	 * 
	 * @return  True if app keeps stretch ratio and false otherwise
	 */
	public boolean isKeepStretchRatio() {
		return mKeepStretchRatio;
	}

	/**
	 * Sets is app keeps stretch ratio
	 * 
	 * @param mKeepStretchRatio True if app keeps stretch ratio and false otherwise
	 */
	public void setKeepStretchRatio(boolean mKeepStretchRatio) {
		this.mKeepStretchRatio = mKeepStretchRatio;
	}

	/**
	 * Checks if toolbar has gradient background
	 * 
	 * @return  True if toolbar has gradient background and false otherwise
	 */
	public boolean isWithGradient() {
		return mWithGradient;
	}
	
	/**
	 * Sets is toolbar has gradient background
	 * 
	 * @param mWithGradient True if toolbar has gradient background and false otherwise
	 */
	public void setWithGradient(boolean mWithGradient) {
		this.mWithGradient = mWithGradient;
	}
	
	/**
	 * Gets publication id (publication_id)
	 * 
	 * @return Publication id (publication_id)
	 */
	public int getPublicationId() {
		return mPublicationId;
	}

	/**
	 * Sets publication id (publication_id)
	 * 
	 * @param mPublicationId Publication id (publication_id)
	 */
	public void setPublicationId(int mPublicationId) {
		this.mPublicationId = mPublicationId;
	}

	/**
	 * Gets issue id
	 * 
	 * @return Issue id
	 */
	public int getIssueId() {
		return mIssueId;
	}

	/**
	 * Sets issue id
	 * 
	 * @param mIssueId Issue id
	 */
	public void setIssueId(int mIssueId) {
		this.mIssueId = mIssueId;
	}

	/**
	 * Gets publisher id (publisher_id)
	 * 
	 * @return Pubisher id (publisher_id)
	 */
	public int getPublisherId() {
		return mPublisherId;
	}

	/**
	 * Sets publisher id (publisher_id)
	 * 
	 * @param mPublisherId Pubisher id (publisher_id)
	 */
	public void setPublisherId(int mPublisherId) {
		this.mPublisherId = mPublisherId;
	}

	/**
	 * Gets base color
	 * 
	 * @return  Base color
	 */
	public int getColor1() {
		return mColor1;
	}

	/**
	 * Sets base color
	 * 
	 * @param mColor1 base color
	 */
	public void setColor1(int mColor1) {
		this.mColor1 = mColor1;
	}

	/**
	 * Gets format for google analytics request (ga_format)
	 * 
	 * @return Format for google analytics request (ga_format)
	 */
	public int getGAFormat() {
		return mGAFormat;
	}

	/**
	 * Sets format for google analytics request (ga_format)
	 * 
	 * @param mGAFormat Format for google analytics request (ga_format)
	 */
	public void setGAFormat(int mGAFormat) {
		this.mGAFormat = mGAFormat;
	}

	/**
	 * Gets HTML5 Archive background color in Hex value
	 * 
	 * @return  HTML5 Archive background color in Hex value
	 */
	public int getHTML5ArchiveBGColor() {
		return mHTML5ArchiveBGColor;
	}

	/**
	 * Sets HTML5 Archive background color in Hex value
	 * 
	 * @param mHTML5ArchiveBGColor HTML5 Archive background color in Hex value
	 */
	public void setHTML5ArchiveBGColor(int mHTML5ArchiveBGColor) {
		this.mHTML5ArchiveBGColor = mHTML5ArchiveBGColor;
	}

	/**
	 * Gets HTML5 Archive background opacity, value from 0 to FF
	 * 
	 * @return HTML5 Archive background opacity, value from 0 to FF
	 */
	public int getHTML5ArchiveBGOpacity() {
		return mHTML5ArchiveBGOpacity;
	}

	/**
	 * Sets HTML5 Archive background opacity, value from 0 to FF
	 * 
	 * @param mHTML5ArchiveBGOpacity HTML5 Archive background opacity, value from 0 to FF
	 */
	public void setHTML5ArchiveBGOpacity(int mHTML5ArchiveBGOpacity) {
		this.mHTML5ArchiveBGOpacity = mHTML5ArchiveBGOpacity;
	}

	public int getHTML5ArchiveDarkHighlightColor() {
		return mHTML5ArchiveDarkHighlightColor;
	}

	public void setHTML5ArchiveDarkHighlightColor(int mHTML5ArchiveDarkHighlightColor) {
		this.mHTML5ArchiveDarkHighlightColor = mHTML5ArchiveDarkHighlightColor;
	}

	public int getHTML5ArchiveDividerColor() {
		return mHTML5ArchiveDividerColor;
	}

	public void setHTML5ArchiveDividerColor(int mHTML5ArchiveDividerColor) {
		this.mHTML5ArchiveDividerColor = mHTML5ArchiveDividerColor;
	}

	public int getHTML5ArchiveFGColor() {
		return mHTML5ArchiveFGColor;
	}

	public void setHTML5ArchiveFGColor(int mHTML5ArchiveFGColor) {
		this.mHTML5ArchiveFGColor = mHTML5ArchiveFGColor;
	}

	public int getHTML5ArchiveLightHighlightColor() {
		return mHTML5ArchiveLightHighlightColor;
	}

	public void setHTML5ArchiveLightHighlightColor(int mHTML5ArchiveLightHighlightColor) {
		this.mHTML5ArchiveLightHighlightColor = mHTML5ArchiveLightHighlightColor;
	}

	public int getHTML5BGColor() {
		return mHTML5BGColor;
	}

	public void setHTML5BGColor(int mHTML5BGColor) {
		this.mHTML5BGColor = mHTML5BGColor;
	}

	public int getHTML5MenuBGColor() {
		return mHTML5MenuBGColor;
	}

	public void setHTML5MenuBGColor(int mHTML5MenuBGColor) {
		this.mHTML5MenuBGColor = mHTML5MenuBGColor;
	}

	public int getHTML5MenuBGOpacity() {
		return mHTML5MenuBGOpacity;
	}

	public void setHTML5MenuBGOpacity(int mHTML5MenuBGOpacity) {
		this.mHTML5MenuBGOpacity = mHTML5MenuBGOpacity;
	}

	public int getHTML5MenuFGColor() {
		return mHTML5MenuFGColor;
	}

	public void setHTML5MenuFGColor(int mHTML5MenuFGColor) {
		this.mHTML5MenuFGColor = mHTML5MenuFGColor;
	}

	public int getJpgWidth() {
		return mJpgWidth;
	}

	public void setJpgWidth(int mJpgWidth) {
		this.mJpgWidth = mJpgWidth;
	}

	public int getJpgHeight() {
		return mJpgHeight;
	}

	public void setJpgHeight(int mJpgHeight) {
		this.mJpgHeight = mJpgHeight;
	}

	public int getAccess() {
		return mAccess;
	}

	public void setAccess(int mAccess) {
		this.mAccess = mAccess;
	}

	public ToolBar getToolbar() {
		return mToolbar;
	}

	public void setToolbar(ToolBar mToolbar) {
		this.mToolbar = mToolbar;
	}
	
	public String getGoogleTagManagerId() {
		return this.mGTMNo;
	}
	
	/**
	 * Reads fields in exactly the order writeExternal writes them, so a change to one side must be
	 * mirrored in the other. Blocks are gated by the leading version number. Data written with an
	 * older version still reads, and fields added later keep their defaults.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		// A version below 1 reads nothing further and leaves every field at its default.
		int ver = input.readInt();
		if(ver >= 1) {
			this.mLogoURL = input.readUTF();
			// "" in the stream marks a null field.
			this.mLogoURL = (this.mLogoURL.equals("") ? null : this.mLogoURL);
			this.mKeepStretchRatio = input.readBoolean();
			this.mMethod = input.readUTF();
			this.mMethod = (this.mMethod.equals("") ? null : this.mMethod);
			this.mHost = input.readUTF();
			this.mHost = (this.mHost.equals("") ? null : this.mHost);
			this.mPublicationId = input.readInt();
			this.mIssueId = input.readInt();
			this.mIssueName = input.readUTF();
			this.mIssueName = this.mIssueName.equals("") ? null : this.mIssueName;
			this.mIssueDescription = input.readUTF();
			this.mIssueDescription = this.mIssueDescription.equals("") ? null : this.mIssueDescription;
			this.mPublisherId = input.readInt();
			this.mPublisherName = input.readUTF();
			this.mPublisherName = (this.mPublisherName.equals("") ? null : this.mPublisherName);
			this.mWithGradient = input.readBoolean();
			this.mColor1 = input.readInt();
			this.mUANO = input.readUTF();
			this.mUANO = (this.mUANO.equals("") ? null : this.mUANO);
			this.mGAFormat = input.readInt();
			this.mHTML5ArchiveBGColor = input.readInt();
			this.mHTML5ArchiveBGOpacity = input.readInt();
			this.mHTML5ArchiveDarkHighlightColor = input.readInt();
			this.mHTML5ArchiveDividerColor = input.readInt();
			this.mHTML5ArchiveFGColor = input.readInt();
			this.mHTML5ArchiveLightHighlightColor = input.readInt();
			this.mHTML5BGColor = input.readInt();
			this.mHTML5MenuBGColor = input.readInt();
			this.mHTML5MenuBGOpacity = input.readInt();
			this.mHTML5MenuFGColor = input.readInt();
			this.mIPhoneIcon114URL = input.readUTF();
			this.mIPhoneIcon114URL = (this.mIPhoneIcon114URL.equals("") ? null : this.mIPhoneIcon114URL);
			this.mIPhoneIcon144URL = input.readUTF();
			this.mIPhoneIcon144URL = (this.mIPhoneIcon144URL.equals("") ? null : this.mIPhoneIcon144URL);
			this.mIPhoneIcon57URL = input.readUTF();
			this.mIPhoneIcon57URL = (this.mIPhoneIcon57URL.equals("") ? null : this.mIPhoneIcon57URL);
			this.mIPhoneIcon72URL = input.readUTF();
			this.mIPhoneIcon72URL = (this.mIPhoneIcon72URL.equals("") ? null : this.mIPhoneIcon72URL);
			this.mCoverThumbURL = input.readUTF();
			this.mCoverThumbURL = (this.mCoverThumbURL.equals("") ? null : this.mCoverThumbURL);
			this.mThumb320URL = input.readUTF();
			this.mThumb320URL = (this.mThumb320URL.equals("") ? null : this.mThumb320URL);
			this.mThumb960URL = input.readUTF();
			this.mThumb960URL = (this.mThumb960URL.equals("") ? null : this.mThumb960URL);
			this.mJpgWidth = input.readInt();
			this.mJpgHeight = input.readInt();
			this.mFavIconURL = input.readUTF();
			this.mFavIconURL = (this.mFavIconURL.equals("") ? null : this.mFavIconURL);
			this.mAccess = input.readInt();
			// Mirrors the presence flag written for mToolbar; false means the toolbar stays null.
			boolean toolbarExists = input.readBoolean();
			if(toolbarExists) {
				this.mToolbar = new ToolBar();
				this.mToolbar.mPosition = input.readUTF();
				this.mToolbar.mPosition = this.mToolbar.mPosition.equals("") ? null : this.mToolbar.mPosition;
				this.mToolbar.mToolbarBehaviour = input.readUTF();
				this.mToolbar.mToolbarBehaviour = this.mToolbar.mToolbarBehaviour.equals("") ? null : this.mToolbar.mToolbarBehaviour;
				this.mToolbar.mBypassed = input.readBoolean();
				this.mToolbar.mFonts = input.readBoolean();
				this.mToolbar.mHide = input.readBoolean();
				this.mToolbar.mFirstURL = input.readUTF();
				this.mToolbar.mFirstURL = this.mToolbar.mFirstURL.equals("") ? null : this.mToolbar.mFirstURL;
				this.mToolbar.mPreviousURL = input.readUTF();
				this.mToolbar.mPreviousURL = this.mToolbar.mPreviousURL.equals("") ? null : this.mToolbar.mPreviousURL;
				this.mToolbar.mNextURL = input.readUTF();
				this.mToolbar.mNextURL = this.mToolbar.mNextURL.equals("") ? null : this.mToolbar.mNextURL;
				this.mToolbar.mLastURL = input.readUTF();
				this.mToolbar.mLastURL = this.mToolbar.mLastURL.equals("") ? null : this.mToolbar.mLastURL;
				this.mToolbar.mBackLeftURL = input.readUTF();
				this.mToolbar.mBackLeftURL = this.mToolbar.mBackLeftURL.equals("") ? null : this.mToolbar.mBackLeftURL;
				this.mToolbar.mBackCenterURL = input.readUTF();
				this.mToolbar.mBackCenterURL = this.mToolbar.mBackCenterURL.equals("") ? null : this.mToolbar.mBackCenterURL;
				this.mToolbar.mBackRightURL = input.readUTF();
				this.mToolbar.mBackRightURL = this.mToolbar.mBackRightURL.equals("") ? null : this.mToolbar.mBackRightURL;
				this.mToolbar.mTextColor = input.readInt();
				this.mToolbar.mTextFont = input.readUTF();
				this.mToolbar.mTextFont = this.mToolbar.mTextFont.equals("") ? null : this.mToolbar.mTextFont;
				this.mToolbar.mLineColor = input.readInt();
				this.mToolbar.mTextSize = input.readInt();
				this.mToolbar.mTextHoverColor = input.readInt();
				this.mToolbar.mFirstString = input.readUTF();
				this.mToolbar.mFirstString = this.mToolbar.mFirstString.equals("") ? null : this.mToolbar.mFirstString;
				this.mToolbar.mPreviousString = input.readUTF();
				this.mToolbar.mPreviousString = this.mToolbar.mPreviousString.equals("") ? null : this.mToolbar.mPreviousString;
				this.mToolbar.mNextString = input.readUTF();
				this.mToolbar.mNextString = this.mToolbar.mNextString.equals("") ? null : this.mToolbar.mNextString;
				this.mToolbar.mLastString = input.readUTF();
				this.mToolbar.mLastString = this.mToolbar.mLastString.equals("") ? null : this.mToolbar.mLastString;
				// Written as true only for a non-empty array, so mToolbarItems stays null
				// otherwise.
				boolean toolbarItemsExists = input.readBoolean();
				if(toolbarItemsExists) {
					// The count taken from the stream sizes the array directly.
					int length = input.readInt();
					this.mToolbar.mToolbarItems = new ToolbarItemListElement[length];
					for(int count =0; count < length; count++) {
						// Tag first, then the element's own fields; reversing these two steps
						// misreads the stream.
						this.mToolbar.mToolbarItems[count] = Preloader.generateFromObjectInput(input, this);
						this.mToolbar.mToolbarItems[count].readExternal(input);
					}
				}
			}
		}
		// Data from version 1 ends before this field, so mMasterUANO stays null when reading it.
		if(ver >= 2) {
			this.mMasterUANO = input.readUTF();
			this.mMasterUANO = this.mMasterUANO.equals("") ? null : this.mMasterUANO;
		}
		// Only streams of version 3 or higher carry this field.
		if(ver >= 3) {
			this.mGTMNo = input.readUTF();
		}
	}

	/**
	 * writeUTF cannot take null, so every nullable string is written as "" and read back as null.
	 * A string set to "" therefore also comes back as null. writeUTF fails with
	 * UTFDataFormatException when a string encodes to more than 65535 bytes. Every block up to the
	 * current version is always written.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(Preloader.EXTERNAL_VERSION);
		output.writeUTF(this.mLogoURL == null ? "" : this.mLogoURL);
		output.writeBoolean(this.mKeepStretchRatio);
		output.writeUTF(this.mMethod == null ? "" : this.mMethod);
		output.writeUTF(this.mHost == null ? "" : this.mHost);
		output.writeInt(this.mPublicationId);
		output.writeInt(this.mIssueId);
		output.writeUTF(this.mIssueName == null ? "" : this.mIssueName);
		output.writeUTF(this.mIssueDescription == null ? "" : this.mIssueDescription);
		output.writeInt(this.mPublisherId);
		output.writeUTF(this.mPublisherName == null ? "" : this.mPublisherName);
		output.writeBoolean(this.mWithGradient);
		output.writeInt(this.mColor1);
		output.writeUTF(this.mUANO == null ? "" : this.mUANO);
		output.writeInt(this.mGAFormat);
		output.writeInt(this.mHTML5ArchiveBGColor);
		output.writeInt(this.mHTML5ArchiveBGOpacity);
		output.writeInt(this.mHTML5ArchiveDarkHighlightColor);
		output.writeInt(this.mHTML5ArchiveDividerColor);
		output.writeInt(this.mHTML5ArchiveFGColor);
		output.writeInt(this.mHTML5ArchiveLightHighlightColor);
		output.writeInt(this.mHTML5BGColor);
		output.writeInt(this.mHTML5MenuBGColor);
		output.writeInt(this.mHTML5MenuBGOpacity);
		output.writeInt(this.mHTML5MenuFGColor);
		output.writeUTF(this.mIPhoneIcon114URL == null ? "" : this.mIPhoneIcon114URL);
		output.writeUTF(this.mIPhoneIcon144URL == null ? "" : this.mIPhoneIcon144URL);
		output.writeUTF(this.mIPhoneIcon57URL == null ? "" : this.mIPhoneIcon57URL);
		output.writeUTF(this.mIPhoneIcon72URL == null ? "" : this.mIPhoneIcon72URL);
		output.writeUTF(this.mCoverThumbURL == null ? "" : this.mCoverThumbURL);
		output.writeUTF(this.mThumb320URL == null ? "" : this.mThumb320URL);
		output.writeUTF(this.mThumb960URL == null ? "" : this.mThumb960URL);
		output.writeInt(this.mJpgWidth);
		output.writeInt(this.mJpgHeight);
		output.writeUTF(this.mFavIconURL == null ? "" : this.mFavIconURL);
		output.writeInt(this.mAccess);
		if(this.mToolbar != null) { // toolbar is not null so write "true" and all of values of it
			output.writeBoolean(true);
			output.writeUTF(this.mToolbar.mPosition == null ? "" : this.mToolbar.mPosition);
			output.writeUTF(this.mToolbar.mToolbarBehaviour == null ? "" : this.mToolbar.mToolbarBehaviour);
			output.writeBoolean(this.mToolbar.mBypassed);
			output.writeBoolean(this.mToolbar.mFonts);
			output.writeBoolean(this.mToolbar.mHide);
			output.writeUTF(this.mToolbar.mFirstURL == null ? "" : this.mToolbar.mFirstURL);
			output.writeUTF(this.mToolbar.mPreviousURL == null ? "" : this.mToolbar.mPreviousURL);
			output.writeUTF(this.mToolbar.mNextURL == null ? "" : this.mToolbar.mNextURL);
			output.writeUTF(this.mToolbar.mLastURL == null ? "" : this.mToolbar.mLastURL);
			output.writeUTF(this.mToolbar.mBackLeftURL == null ? "" : this.mToolbar.mBackLeftURL);
			output.writeUTF(this.mToolbar.mBackCenterURL == null ? "" : this.mToolbar.mBackCenterURL);
			output.writeUTF(this.mToolbar.mBackRightURL == null ? "" : mToolbar.mBackRightURL);
			output.writeInt(this.mToolbar.mTextColor);
			output.writeUTF(this.mToolbar.mTextFont == null ? "" : this.mToolbar.mTextFont);
			output.writeInt(this.mToolbar.mLineColor);
			output.writeInt(this.mToolbar.mTextSize);
			output.writeInt(this.mToolbar.mTextHoverColor);
			output.writeUTF(this.mToolbar.mFirstString == null ? "" : this.mToolbar.mFirstString);
			output.writeUTF(this.mToolbar.mPreviousString == null ? "" : this.mToolbar.mPreviousString);
			output.writeUTF(this.mToolbar.mNextString == null ? "" : this.mToolbar.mNextString);
			output.writeUTF(this.mToolbar.mLastString == null ? "" : this.mToolbar.mLastString);
			// The flag is true only for a non-empty array. An empty array is written as false and
			// reads back as null.
			if(this.mToolbar.mToolbarItems != null && this.mToolbar.mToolbarItems.length > 0) {
				output.writeBoolean(true);
				output.writeInt(this.mToolbar.mToolbarItems.length);
				for(int count = 0; count < this.mToolbar.mToolbarItems.length; count++) {
					// Each element writes its own type tag first, then the shared fields, then its
					// own fields. The reader restores it with generateFromObjectInput followed by
					// the element's readExternal.
					this.mToolbar.mToolbarItems[count].writeExternal(output);
				}
			} else {
				output.writeBoolean(false);
			}
		} else {
			output.writeBoolean(false); // write "false" in case toolbar is null
		}
		// Version 2 field. It stays after the toolbar block because readExternal reads it only
		// once the version 1 block is done.
		output.writeUTF(this.mMasterUANO == null ? "" : this.mMasterUANO);
		// TextUtils.isEmpty treats null and "" alike, so both are written as "".
		output.writeUTF(TextUtils.isEmpty(this.mGTMNo) ? "" : this.mGTMNo); // since version 3
	}
	
	/**
	 * Returns null when the document has no "preload" element.
	 */
	public static Preloader parseFromXml(String xml) throws SAXException {
		PreloaderXMLHandler handler = new PreloaderXMLHandler();
		Xml.parse(xml, handler);
		return handler.getResult();
	}
	
	/**
	 * True when there are no toolbar elements and the access level is 0. Both must hold.
	 */
	public boolean isEmpty() {
		return (this.mToolbar == null || this.mToolbar.mToolbarItems == null || this.mToolbar.mToolbarItems.length == 0) && this.mAccess == 0;
	}
	
	private void alignAndAddURL(HashSet<String> urllist, String bastUrlPath, String url) {
		if(url != null && !url.trim().equals("")) {
			if(!url.startsWith("http://") && !url.startsWith("https://")){
				if(bastUrlPath.endsWith("/") && url.startsWith("/")) {
					url = bastUrlPath.substring(0, bastUrlPath.length()-1).concat(url);
				} else if(!bastUrlPath.endsWith("/") && !url.startsWith("/")) {
					url = bastUrlPath + "/" + url;
				} else {
					url = bastUrlPath.concat(url);
				}
			}
			urllist.add(url);
		}
	}
	
	/**
	 * Collects every URL the preload refers to for download. The HashSet drops duplicates, so the
	 * list has no repeats and no defined order. Element URLs come from each element's
	 * getDownloadableResourceURLs, and null or empty results are skipped.
	 */
	public List<String> generateResourceURList() {
		HashSet<String> ret = new HashSet<String>();
		String basePath = Config.generateBaseURL();
		// Added as-is, without resolving against the base URL.
		if(mLogoURL != null && !mLogoURL.trim().equals("")) { // logo is alwasy with the absolute path
			ret.add(mLogoURL);
		}
		alignAndAddURL(ret, basePath, mIPhoneIcon114URL);
		alignAndAddURL(ret, basePath, mIPhoneIcon144URL);
		alignAndAddURL(ret, basePath, mIPhoneIcon57URL);
		alignAndAddURL(ret, basePath, mIPhoneIcon72URL);
		alignAndAddURL(ret, basePath, mCoverThumbURL);
		alignAndAddURL(ret, basePath, mThumb320URL);
		alignAndAddURL(ret, basePath, mThumb960URL);
		alignAndAddURL(ret, basePath, mFavIconURL);
		if(mToolbar != null) {
			alignAndAddURL(ret, basePath, mToolbar.mFirstURL);
			alignAndAddURL(ret, basePath, mToolbar.mPreviousURL);
			alignAndAddURL(ret, basePath, mToolbar.mNextURL);
			alignAndAddURL(ret, basePath, mToolbar.mLastURL);
			alignAndAddURL(ret, basePath, mToolbar.mBackLeftURL);
			alignAndAddURL(ret, basePath, mToolbar.mBackCenterURL);
			alignAndAddURL(ret, basePath, mToolbar.mBackRightURL);
			if(mToolbar.mToolbarItems != null && mToolbar.mToolbarItems.length > 0) {
				for(int n = 0; n < mToolbar.mToolbarItems.length; n++) {
					ToolbarItemListElement em = mToolbar.mToolbarItems[n];
					HashSet<String> ress = em.getDownloadableResourceURLs();
					if(ress != null && ress.size() > 0) {
						ret.addAll(ress);
					}
				}
			}
		}
		
		return new ArrayList<String>(ret);
	}
	
	/**
	 * Inner class, so instances are created from a Preloader. readExternal and the XML handler set
	 * its fields directly.
	 */
	public class ToolBar {
		private String mPosition;
		private String mToolbarBehaviour;
		private String mFirstURL;
		private String mPreviousURL;
		private String mNextURL;
		private String mLastURL;
		private String mBackLeftURL;
		private String mBackCenterURL;
		private String mBackRightURL;
		private int mTextColor;
		private String mTextFont;
		private int mLineColor;
		private int mTextSize;
		private int mTextHoverColor;
		private String mFirstString;
		private String mPreviousString;
		private String mNextString;
		private String mLastString;
		private boolean mBypassed;
		private boolean mFonts;
		private boolean mHide;
		private ToolbarItemListElement[] mToolbarItems;

		public void setPosition(String pos) {
			this.mPosition = pos;
		}

		public String getPosition() {
			return this.mPosition;
		}
		
		/**
		 * Gets toolbar behaviour
		 * 
		 * @return Toolbar behaviour
		 */
		public String getToolbarBehaviour() {
			return mToolbarBehaviour;
		}

		/**
		 * Sets toolbar behaviour
		 * 
		 * @param mToolbarBehaviour Toolbar behaviour
		 */
		public void setToolbarBehaviour(String mToolbarBehaviour) {
			this.mToolbarBehaviour = mToolbarBehaviour;
		}
		
		/**
		 * Gets Url to the first page
		 * 
		 * @return Url to the first page
		 */
		public String getFirstURL() {
			return mFirstURL;
		}

		/**
		 * Sets Url to the first page
		 * @param mFirstURL Url to the first page
		 */
		public void setFirstURL(String mFirstURL) {
			this.mFirstURL = mFirstURL;
		}

		/**
		 * Gets url to the previous page
		 * 
		 * @return Url to the previous page
		 */
		public String getPreviousURL() {
			return mPreviousURL;
		}

		/**
		 * Sets url to the previous page
		 * 
		 * @param mPreviousURL Url to the previous page
		 */
		public void setPreviousURL(String mPreviousURL) {
			this.mPreviousURL = mPreviousURL;
		}

		/**
		 * Gets url to the next page
		 * 
		 * @return Url to the next page
		 */
		public String getNextURL() {
			return mNextURL;
		}

		/**
		 * Sets url to the next page
		 * 
		 * @param mNextURL Url to the next page
		 */
		public void setNextURL(String mNextURL) {
			this.mNextURL = mNextURL;
		}

		/**
		 * Gets url to the last page
		 * 
		 * @return Url to the last page
		 */
		public String getLastURL() {
			return mLastURL;
		}

		/**
		 * Sets url to the last page
		 * 
		 * @param mLastURL Url to the last page
		 */
		public void setLastURL(String mLastURL) {
			this.mLastURL = mLastURL;
		}

		/**
		 * Gets part of background image to the left
		 * 
		 * @return Part of background image to the left
		 */
		public String getBackLeftURL() {
			return mBackLeftURL;
		}

		/**
		 * Sets part of background image to the left
		 * @param mBackLeftURL  Part of background image to the left
		 */
		public void setBackLeftURL(String mBackLeftURL) {
			this.mBackLeftURL = mBackLeftURL;
		}

		/**
		 * Gets part of background image to the center
		 *
		 * @return Part of background image to the center 
		 */
		public String getBackCenterURL() {
			return mBackCenterURL;
		}

		/**
		 * Sets part of background image to the center
		 * 
		 * @param mBackCenterURL Part of background image to the center 
		 */
		public void setBackCenterURL(String mBackCenterURL) {
			this.mBackCenterURL = mBackCenterURL;
		}

		/**
		 * Gets part of background image to the right
		 * 
		 * @return Part of background image to the right
		 */
		public String getBackRightURL() {
			return mBackRightURL;
		}

		/**
		 * Sets part of background image to the right
		 * 
		 * @param mBackRightURL Part of background image to the right
		 */
		public void setBackRightURL(String mBackRightURL) {
			this.mBackRightURL = mBackRightURL;
		}

		/**
		 * Gets font of text in the toolbar
		 * 
		 * @return Font of text in the toolbar
		 */
		public String getTextFont() {
			return mTextFont;
		}

		/**
		 * Sets font of text in the toolbar
		 * 
		 * @param mTextFont  Font of text in the toolbar
		 */
		public void setTextFont(String mTextFont) {
			this.mTextFont = mTextFont;
		}

		/**
		 * Gets color of border line of the toolbar
		 * 
		 * @return Color of border line of the toolbar
		 */
		public int getLineColor() {
			return mLineColor;
		}

		/**
		 * Sets color of border line of the toolbar
		 * 
		 * @param mLineColor Color of border line of the toolbar
		 */
		public void setLineColor(int mLineColor) {
			this.mLineColor = mLineColor;
		}

		/**
		 * Gets hint (tool tip) for the button to the first page
		 * 
		 * @return Hint (tool tip) for the button to the first page
		 */
		public String getFirstString() {
			return mFirstString;
		}

		/**
		 * Sets hint (tool tip) for the button to the first page
		 * 
		 * @param mFirstString Hint (tool tip) for the button to the first page
		 */
		public void setFirstString(String mFirstString) {
			this.mFirstString = mFirstString;
		}

		/**
		 * Gets hint (tool tip) for the button to the previous page
		 * 
		 * @return Hint (tool tip) for the button to the previous page
		 */
		public String getPreviousString() {
			return mPreviousString;
		}

		/**
		 * Sets hint (tool tip) for the button to the previous page
		 * 
		 * @param mPreviousString Hint (tool tip) for the button to the previous page
		 */
		public void setPreviousString(String mPreviousString) {
			this.mPreviousString = mPreviousString;
		}

		/**
		 * Gets hint (tool tip) for the button to the next page
		 * 
		 * @return Hint (tool tip) for the button to the next page
		 */
		public String getNextString() {
			return mNextString;
		}

		/**
		 * Sets hint (tool tip) for the button to the next page
		 * 
		 * @param mNextString Hint (tool tip) for the button to the next page
		 */
		public void setNextString(String mNextString) {
			this.mNextString = mNextString;
		}

		/**
		 * Gets hint (tool tip) for the button to the last page
		 * 
		 * @return Hint (tool tip) for the button to the last page
		 */
		public String getLastString() {
			return mLastString;
		}

		/**
		 * Sets hint (tool tip) for the button to the last page
		 * 
		 * @param mLastString Hint (tool tip) for the button to the last page
		 */
		public void setLastString(String mLastString) {
			this.mLastString = mLastString;
		}

		/**
		 * Checks if toolbar is bypass in the web view
		 * 
		 * @return true if toolbar is bypass in the web view; false - otherwise 
		 */
		public boolean isBypassed() {
			return mBypassed;
		}

		/**
		 * Sets is toolbar must bypass in the web view
		 * 
		 * @param mBypassed True if toolbar must bypass in the web view; false - otherwise
		 */
		public void setBypassed(boolean mBypassed) {
			this.mBypassed = mBypassed;
		}

		/**
		 * Checks if toolbar override text in the web view
		 * 
		 * @return  true if toolbar override text in the web view; false - otherwise
		 */
		public boolean isFonts() {
			return mFonts;
		}

		/**
		 * Sets is toolbar must overrite text in the web view
		 * 
		 * @param mFonts True if toolbar must overrite text in the web view; false - otherwise
		 */
		public void setFonts(boolean mFonts) {
			this.mFonts = mFonts;
		}

		/**
		 * Checks if toolbar is hidden be default
		 * 
		 * @return true if toolbar is hidden be default; false - otherwise
		 */
		public boolean isHide() {
			return mHide;
		}

		/**
		 * Sets is toolbar is hidden be default
		 * 
		 * @param mHide true if toolbar is hidden be default; false - otherwise
		 */
		public void setHide(boolean mHide) {
			this.mHide = mHide;
		}

		/**
		 * Gets color of the text in the toolbar
		 * 
		 * @return Rolor of the text in the toolbar
		 */
		public int getTextColor() {
			return mTextColor;
		}

		/**
		 * Sets color of the text in the toolbar
		 * 
		 * @param mTextColor Rolor of the text in the toolbar
		 */
		public void setTextColor(int mTextColor) {
			this.mTextColor = mTextColor;
		}

		/**
		 * Gets text size in the toolbar
		 * 
		 * @return Text size in the toolbar
		 */
		public int getTextSize() {
			return mTextSize;
		}

		/**
		 * Sets text size in the toolbar
		 * 
		 * @param mTextSize Text size in the toolbar
		 */
		public void setTextSize(int mTextSize) {
			this.mTextSize = mTextSize;
		}

		/**
		 * Gets color of the text in the toolbar when mouse has over it
		 * 
		 * @return Color of the text in the toolbar when mouse has over it
		 */
		public int getTextHoverColor() {
			return mTextHoverColor;
		}

		/**
		 * Sets color of the text in the toolbar when mouse has over it
		 * @param mTextHoverColor Color of the text in the toolbar when mouse has over it
		 */
		public void setTextHoverColor(int mTextHoverColor) {
			this.mTextHoverColor = mTextHoverColor;
		}
		
		/**
		 * Gets count of toolbar icons
		 * 
		 * @return Count of toolbar icons
		 */
		public int getItemsCount() {
			// Returns 0 when mToolbarItems is null, which is the case after parsing or reading a
			// toolbar with no elements.
			return mToolbarItems != null ? mToolbarItems.length : 0;
		}
		
		/**
		 * Gets toolbar icon by index
		 * 
		 * @param position Index of the toolbar icon
		 * @return Toolbar icon
		 */
		public ToolbarItemListElement getItem(int position) {
			// Valid positions run from 0 to getItemsCount() - 1; no bounds check is done here.
			return mToolbarItems[position]; 
		}
		
	}
	
	/**
	 * SAX handler that builds one Preloader, with its toolbar and elements, from the preload XML.
	 */
	private static class PreloaderXMLHandler extends DefaultHandler {
		
		private Preloader mResult;
		/**
		 * Buffers text for the "access" element only; it is cleared when that element opens.
		 */
		private StringBuilder mChars = new StringBuilder();
		private boolean mRecordChars = false;

        /**
         * Null until a "preload" start tag has been seen.
         */
        private Preloader getResult() {
            return this.mResult;
        }

		private ArrayList<ToolbarItemListElement> mItems = new ArrayList<ToolbarItemListElement>();
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			// "preload" must open before "items" and any toolbar element, because those
			// dereference mResult and create elements from it; otherwise a NullPointerException
			// follows. Each "preload" element starts a new Preloader.
			if(localName.equals("preload")) {
				int j = attributes.getLength();
				this.mResult = new Preloader();
				for(int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					// Attribute values are trimmed; unknown attribute names are ignored.
					String attrValue = attributes.getValue(i).trim();
					if(attrName.equals("logo")) {
						this.mResult.mLogoURL = attrValue;
					} else if(attrName.equals("keepStretchRatio")) {
						// Boolean.valueOf is true only for "true" in any case; anything else,
						// including "1" or "yes", gives false.
						this.mResult.mKeepStretchRatio = Boolean.valueOf(attrValue);
					} else if(attrName.equals("method")) {
						this.mResult.mMethod = attrValue;
					} else if(attrName.equals("host")) {
						this.mResult.mHost = attrValue;
					} else if(attrName.equals("publication_id")) {
						// Decimal; a missing or non-numeric value throws NumberFormatException.
						this.mResult.mPublicationId = Integer.valueOf(attrValue);
					} else if(attrName.equals("issue_id")) {
						this.mResult.mIssueId = Integer.valueOf(attrValue);
					} else if(attrName.equals("issue_name")) {
						this.mResult.mIssueName = attrValue;
					} else if(attrName.equals("issue_description")) {
						this.mResult.mIssueDescription = attrValue;
					} else if(attrName.equals("publisher_id")) {
						this.mResult.mPublisherId = Integer.valueOf(attrValue);
					} else if(attrName.equals("publisher_name")) {
						this.mResult.mPublisherName = attrValue;
					} else if(attrName.equals("withGradient")) {
						this.mResult.mWithGradient = Boolean.valueOf(attrValue);
					} else if(attrName.equals("color1")) {
						// Parsed through Long so that hex values with the top bit set fit.
						// "FF336699" is 4281558681 as a long, and intValue gives -13408615.
						// Integer.valueOf with radix 16 would throw NumberFormatException for it.
						// A malformed value throws NumberFormatException out of the parser, which
						// is unchecked and not a SAXException.
						this.mResult.mColor1 = Long.valueOf(attrValue, 16).intValue(); // this parameter is specified as hex in preloader.xml
					} else if(attrName.equals("master_ua_no")) {
						this.mResult.mMasterUANO = attrValue;
					} else if(attrName.equals("ua_no")) {
						this.mResult.mUANO = attrValue;
					} else if(attrName.equals("ga_format")) {
						this.mResult.mGAFormat = Integer.valueOf(attrValue);
					} else if(attrName.equals("html5_archive_bg_hex")) {
						this.mResult.mHTML5ArchiveBGColor = Long.valueOf(attrValue, 16).intValue(); // this parameter is specified as hex in preloader.xml
					} else if(attrName.equals("html5_archive_bg_opacity")) {
						// Parsed as hex into an int, so "FF" gives 255 and "80" gives 128.
						this.mResult.mHTML5ArchiveBGOpacity = Integer.valueOf(attrValue, 16);
					} else if(attrName.equals("html5_archive_dark_highlight_hex")) {
						this.mResult.mHTML5ArchiveDarkHighlightColor = Long.valueOf(attrValue, 16).intValue();
					} else if(attrName.equals("html5_archive_divider_hex")) {
						this.mResult.mHTML5ArchiveDividerColor = Long.valueOf(attrValue, 16).intValue();
					} else if(attrName.equals("html5_archive_fg_hex")) {
						this.mResult.mHTML5ArchiveFGColor = Long.valueOf(attrValue, 16).intValue();
					} else if(attrName.equals("html5_archive_light_highlight_hex")) {
						this.mResult.mHTML5ArchiveLightHighlightColor = Long.valueOf(attrValue, 16).intValue();
					} else if(attrName.equals("html5_bgcolor")) {
						this.mResult.mHTML5BGColor = Long.valueOf(attrValue, 16).intValue();
					} else if(attrName.equals("html5_menu_bg_hex")) {
						this.mResult.mHTML5MenuBGColor = Long.valueOf(attrValue, 16).intValue();
					} else if(attrName.equals("html5_menu_bg_opacity")) {
						// Parsed as hex into an int, so "FF" gives 255.
						this.mResult.mHTML5MenuBGOpacity = Integer.valueOf(attrValue, 16);
					} else if(attrName.equals("html5_menu_fg_hex")) {
						this.mResult.mHTML5MenuFGColor = Long.valueOf(attrValue, 16).intValue();
					} else if(attrName.equals("iphone_icon_114")) {
						this.mResult.mIPhoneIcon114URL = attrValue;
					} else if(attrName.equals("iphone_icon_144")) {
						this.mResult.mIPhoneIcon144URL = attrValue;
					} else if(attrName.equals("iphone_icon_57")) {
						this.mResult.mIPhoneIcon57URL = attrValue;
					} else if(attrName.equals("iphone_icon_72")) {
						this.mResult.mIPhoneIcon72URL = attrValue;
					} else if(attrName.equals("coverthumb")) {
						this.mResult.mCoverThumbURL = attrValue;
					} else if(attrName.equals("thumb320")) {
						this.mResult.mThumb320URL = attrValue;
					} else if(attrName.equals("thumb960")) {
						this.mResult.mThumb960URL = attrValue;
					} else if(attrName.equals("jpg_width")) {
						this.mResult.mJpgWidth = Integer.valueOf(attrValue);
					} else if(attrName.equals("jpg_height")) {
						this.mResult.mJpgHeight = Integer.valueOf(attrValue);
					} else if(attrName.equals("favicon")) {
						this.mResult.mFavIconURL = attrValue;
					} else if (attrName.equals("gtm_no")) {
						this.mResult.mGTMNo = attrValue;
					}
				}
				return;
			} 
			if(localName.equals("items")) {
				int j = attributes.getLength();
				// A new toolbar is created each time "items" opens, replacing any earlier one.
				this.mResult.mToolbar = mResult.new ToolBar();
				for(int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i).trim();
					if(attrName.equals("position")) {
						this.mResult.mToolbar.mPosition = attrValue;
					} else if(attrName.equals("toolbar_behavior")) {
						this.mResult.mToolbar.mToolbarBehaviour = attrValue;
					} else if(attrName.equals("bypassed")) {
						this.mResult.mToolbar.mBypassed = Boolean.valueOf(attrValue);
					} else if(attrName.equals("fonts")) {
						this.mResult.mToolbar.mFonts = Boolean.valueOf(attrValue);
					} else if(attrName.equals("hide")) {
						this.mResult.mToolbar.mHide = Boolean.valueOf(attrValue);
					} else if(attrName.equals("first")) {
						this.mResult.mToolbar.mFirstURL = attrValue;
					} else if(attrName.equals("previous")) {
						mResult.mToolbar.mPreviousURL = attrValue;
					} else if(attrName.equals("next")) {
						mResult.mToolbar.mNextURL = attrValue;
					} else if(attrName.equals("last")) {
						mResult.mToolbar.mLastURL = attrValue;
					} else if(attrName.equals("back_left")) {
						mResult.mToolbar.mBackLeftURL = attrValue;
					} else if(attrName.equals("back_center")) {
						mResult.mToolbar.mBackCenterURL = attrValue;
					} else if(attrName.equals("back_right")) {
						mResult.mToolbar.mBackRightURL = attrValue;
					} else if(attrName.equals("text_color")) {
						mResult.mToolbar.mTextColor = Long.valueOf(attrValue, 16).intValue();
					} else if(attrName.equals("text_font")) {
						mResult.mToolbar.mTextFont = attrValue;
					} else if(attrName.equals("line_color")) {
						mResult.mToolbar.mLineColor = Long.valueOf(attrValue, 16).intValue();
					} else if(attrName.equals("text_size")) {
						mResult.mToolbar.mTextSize = Integer.parseInt(attrValue);
					} else if(attrName.equals("text_hover")) {
						mResult.mToolbar.mTextHoverColor = Long.valueOf(attrValue, 16).intValue();
					} else if(attrName.equals("firstString")) {
						mResult.mToolbar.mFirstString = attrValue;
					} else if(attrName.equals("previousString")) {
						mResult.mToolbar.mPreviousString = attrValue;
					} else if(attrName.equals("nextString")) {
						mResult.mToolbar.mNextString = attrValue;
					} else if(attrName.equals("lastString")) {
						mResult.mToolbar.mLastString = attrValue;
					}
				}
				return;
			}
			if(localName.equals("item")) {
				int j = attributes.getLength();
				Item item = mResult.new Item();
				for(int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i).trim();
					// Item-specific attributes are checked only when the shared ones did not
					// match.
					if(!parseToolbarElementAttributes(item, attrName, attrValue)) {
						if(attrName.equals("title")) {
							item.mTitle = attrValue;
						} else if(attrName.equals("jpeg")) {
							item.mJpegURL = attrValue;
						} else if(attrName.equals("description")) {
							item.mDescription = attrValue;
						} else if(attrName.equals("link")) {
							item.mLink = attrValue;
						}
					}
				}
				// mItems collects every toolbar element in document order. It is copied into the
				// toolbar when "items" closes.
				mItems.add(item);
				return;
			}
			if(localName.equals("line")) {
				int j = attributes.getLength();
				Line line = mResult.new Line();
				for(int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i).trim();
					parseToolbarElementAttributes(line, attrName, attrValue);
				}
				mItems.add(line);
				return;
			}
			if(localName.equals("navigation")) {
				int j = attributes.getLength();
				Navigation nav = mResult.new Navigation();
				for(int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i).trim();
					parseToolbarElementAttributes(nav, attrName, attrValue);
				}
				mItems.add(nav);
				return;
			}
			if(localName.equals("separation")) {
				int j = attributes.getLength();
				Separation sep = mResult.new Separation();
				for(int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i).trim();
					parseToolbarElementAttributes(sep, attrName, attrValue);
				}
				mItems.add(sep);
				return;
			}
			// Text inside "access" may arrive in several characters callbacks, so it is buffered
			// until the end tag.
			if (localName.equals("access")) {
				this.mRecordChars = true;
				this.mChars.setLength(0);
			}
		}
		
		/**
		 * Applies the attributes shared by all toolbar elements. Returns false when attrName is
		 * not one of them, so the caller can try its own attributes.
		 */
		private boolean parseToolbarElementAttributes(ToolbarItemListElement toolbarElem, String attrName, String attrValue) {
			boolean ret = true;
			if(attrName.equals("icon")) {
				toolbarElem.mIcon = Integer.valueOf(attrValue);
			} else if(attrName.equals("enabled")) {
				toolbarElem.mEnabled = Boolean.valueOf(attrValue);
			} else if(attrName.equals("position")) {
				toolbarElem.mPosition = attrValue;
			} else if(attrName.equals("id")) {
				toolbarElem.mId = Integer.valueOf(attrValue);
			} else {
				ret = false;
			}
			return ret;
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("access")) {
				this.mRecordChars = false;
				// Trimmed and parsed as decimal; empty or non-numeric content throws
				// NumberFormatException.
				this.mResult.mAccess = Integer.valueOf(this.mChars.toString().trim());
			} else if(localName.equals("items")) {
				// With no elements, mToolbarItems stays null rather than becoming an empty array.
				// This branch needs mToolbar set by the "items" start tag.
				if(mItems.size()>0) {

					this.mResult.mToolbar.mToolbarItems = new ToolbarItemListElement[mItems.size()];
					mItems.toArray(this.mResult.mToolbar.mToolbarItems);
				}
			}
			super.endElement(uri, localName, qName);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (this.mRecordChars) {
				this.mChars.append(ch, start, length);
			}
			super.characters(ch, start, length);
		}
	}
	
	/**
	 * Shared fields of every toolbar element. This writeExternal writes no type tag; each subclass
	 * writes its tag before calling it, and generateFromObjectInput reads the tag before
	 * readExternal.
	 */
	public abstract class ToolbarItemListElement implements Externalizable {
		/**
		 * Stays -1 when the "icon" attribute is absent.
		 */
		protected int mIcon = -1;
		protected boolean mEnabled;
		protected String mPosition;
		/**
		 * Stays -1 when the "id" attribute is absent.
		 */
		protected int mId = -1;
		
		public int getIcon() {
			return mIcon;
		}
		public void setIcon(int mIcon) {
			this.mIcon = mIcon;
		}
		public int getId() {
			return mId;
		}
		public void setId(int mId) {
			this.mId = mId;
		}
		public boolean isEnabled() {
			return mEnabled;
		}
		public void setEnabled(boolean mEnabled) {
			this.mEnabled = mEnabled;
		}
		public String getPosition() {
			return mPosition;
		}
		public void setPosition(String mPosition) {
			this.mPosition = mPosition;
		}
		
		/**
		 * The default has no downloadable resources and returns null, so callers must check for
		 * null.
		 */
		public HashSet<String> getDownloadableResourceURLs() {
			return null;
		}
		
		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			output.writeInt(this.mIcon);
			output.writeBoolean(this.mEnabled);
			output.writeUTF(this.mPosition == null ? "" : this.mPosition);
			output.writeInt(this.mId);
		}
		
		
		@Override
		public void readExternal(ObjectInput input) throws IOException,
				ClassNotFoundException {
			this.mIcon = input.readInt();
			this.mEnabled = input.readBoolean();
			this.mPosition = input.readUTF();
			this.mPosition = (this.mPosition.equals("") ? null : this.mPosition);
			this.mId = input.readInt();
		}
		
	}
	
	public class Item extends ToolbarItemListElement {
		/**
		 * Also serves as the type tag written ahead of the element's fields and matched in
		 * generateFromObjectInput. Changing it, or giving two element classes the same value,
		 * makes stored data unreadable or read back as the wrong type.
		 */
		private static final long serialVersionUID = 1059686944L;
		private String mTitle;
		private String mDescription;
		private String mLink;
		private String mJpegURL;
		
		public Item() {
			super();
		}
		
		public String getTitle() {
			return mTitle;
		}
		public void setTitle(String mTitle) {
			this.mTitle = mTitle;
		}
		public String getDescription() {
			return mDescription;
		}
		public void setDescription(String mDescription) {
			this.mDescription = mDescription;
		}
		public String getLink() {
			return mLink;
		}
		public void setLink(String mLink) {
			this.mLink = mLink;
		}
		public String getJpegURL() {
			return mJpegURL;
		}
		public void setJpegURL(String mJpegURL) {
			this.mJpegURL = mJpegURL;
		}
		
		@Override
		public HashSet<String> getDownloadableResourceURLs() {
			HashSet<String> rt = new HashSet<String>();
			String basePath = Config.generateBaseURL();
			String publicationPath = Config.generateAbsServerURL("");
			if(mJpegURL != null && !mJpegURL.trim().equals("")) {
				if(!mJpegURL.contains(",")) { // single image
					if(mJpegURL.startsWith("/")) { // relative URL to the server
						alignAndAddURL(rt, basePath, mJpegURL);
					} else { // relative URL to the publication folder
						alignAndAddURL(rt, publicationPath, mJpegURL);
					}
				} else {
					String[] urls = mJpegURL.split(",");
					for(int n = 0; n < urls.length; n++) { // comma separated list of images
						if(urls[n].startsWith("/")) { // relative URL to the server
							alignAndAddURL(rt, basePath, urls[n]);
						} else { // relative URL to the publication folder
							alignAndAddURL(rt, publicationPath, urls[n]);
						}
					}
				}
			}
			return rt;
		}
		
		/**
		 * Tag, then shared fields, then the four strings; readExternal expects the same order once
		 * the tag is consumed.
		 */
		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			output.writeLong(Item.serialVersionUID);
			super.writeExternal(output);
			output.writeUTF(mTitle == null ? "" : mTitle);
			output.writeUTF(mDescription == null ? "" : mDescription);
			output.writeUTF(mLink == null ? "" : mLink);
			output.writeUTF(mJpegURL == null ? "" : mJpegURL);
		}

		/**
		 * The type tag has already been read by generateFromObjectInput.
		 */
		@Override
		public void readExternal(ObjectInput input) throws IOException,
				ClassNotFoundException {
			super.readExternal(input);
			mTitle = input.readUTF();
			mTitle = mTitle.equals("") ? null : mTitle;
			mDescription = input.readUTF();
			mDescription = mDescription.equals("") ? null : mDescription;
			mLink = input.readUTF();
			mLink = mLink.equals("") ? null : mLink;
			mJpegURL = input.readUTF();
			mJpegURL = mJpegURL.equals("") ? null : mJpegURL;
		}
	}
	
	public class Navigation extends ToolbarItemListElement {
		/**
		 * Type tag matched in generateFromObjectInput; it must stay distinct from the other
		 * element tags.
		 */
		private static final long serialVersionUID = 107464431L;
		
		public Navigation() {
			super();
		}
		
		/**
		 * Writes the tag and shared fields only; the inherited readExternal reads the shared
		 * fields back.
		 */
		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			output.writeLong(Navigation.serialVersionUID);
			super.writeExternal(output);
		}
		
	}
	
	public class Line extends ToolbarItemListElement {
		/**
		 * Type tag matched in generateFromObjectInput; it must stay distinct from the other
		 * element tags.
		 */
		private static final long serialVersionUID = 1898322888L;
		
		public Line() {
			super();
		}

		/**
		 * Writes the tag and shared fields only; the inherited readExternal reads the shared
		 * fields back.
		 */
		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			output.writeLong(Line.serialVersionUID);
			super.writeExternal(output);
		}
		
	}
	
	public class Separation extends ToolbarItemListElement {
		/**
		 * Type tag matched in generateFromObjectInput; it must stay distinct from the other
		 * element tags.
		 */
		private static final long serialVersionUID = 792742259L;
		
		public Separation() {
			super();
		}

		/**
		 * Writes the tag and shared fields only; the inherited readExternal reads the shared
		 * fields back.
		 */
		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			output.writeLong(Separation.serialVersionUID);
			super.writeExternal(output);
		}
		
	}

}
