/*
 * Shows a dialog that does not dim the page, with the details of one RolloverLink: title, price,
 * HTML description and footer, image carousels, and a stack of pseudo buttons for opening details,
 * listing extra items and toggling wishlist membership. Callers set the link with setRolloverLink,
 * and optionally the parent action and right-page flag, before calling renderDialog. On first
 * display, renderDialog reloads the page's rollover links from LinkDB, fills the views, shows the
 * dialog and then posts a resize pass. Wishlist toggles write to the wishlist and
 * wishlist_checkbox tables and mirror the flag into the rollovers table, and checkWishlistPresence
 * decides whether the wishlist shortcut and the activity's wishlist button stay visible. Button
 * backgrounds are recomputed from which children of the buttons layout are visible.
 */
package com.galtero.ui.action;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.ManagedActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.LinkDB;
import com.galtero.helper.DisplayHelper;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.BigImageCarousel;
import com.galtero.ui.ImagesCarousel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the current rollover and every view reference; init wires the views once, and each
 * listener reads the rollover field at click time, so replacing it through setRolloverLink or
 * renderDialog changes what later clicks act on.
 */
public class RolloverDialog extends Dialog {
	
	/**
	 * ARGB color handed to the thumbnail carousel as the margin color around its images on every
	 * render.
	 */
	private final int MARGINS_COLORS_FOR_IMAGES		= 0xFF909296;
	
	/**
	 * ARGB background of the root panel; the image, text and zoom panels take the rollover's box
	 * fill color instead.
	 */
	private int marginsColorForPanels				= 0xFF424242;
	
	private ImageView closeButton;
	private RelativeLayout mBigImageSubPanel;	
	private RelativeLayout imagesPanel;	
	private RelativeLayout textPanel;
	private RelativeLayout main_panel;
	private TextView superTitle;
	private TextView title;
	private TextView footer;
	private TextView price;
	private TextView description;
	private ImageView invokeWishlist;
	private ImageView heart;
	private ImageView im;
	private ImagesCarousel carousel;	
	private BigImageCarousel bigImageCarousel;
	private BigImageCarousel zoomCarousel;
	private ImageView email;
	private ImageView mBackButton;
	private String mBaseUrl;
	
	private Context mContext;
	private RolloverLink rollover;
	private WishlistDialog wdlg;
	
	private ImageView mViewDetailsButton;
	private ImageView mAdditionalItemsButton;
	private ImageView mAddToWishlistButton;
	
	private PseudoButtonDrawable mViewDetailsDrawable;
	private PseudoButtonDrawable mAdditionalItemsDrawable;
	private PseudoButtonDrawable mWishlistDrawable;
	
    /**
     * Prefix placed before the rollover's price text; it is loaded in the constructor just before
     * init runs.
     */
    private String mPriceWOCurrencyString;
    /**
     * Text that marks the wishlist button as being in the add state. renderDialog may replace it
     * with the rollover's own wishlist text, and both wishlistListener and the background logic
     * compare the button text against it to tell the add and remove states apart.
     */
    private String addToWishlistText;
    private String removeFromWishlistText;
    private String mAdditionalItemsText;
    private String mPublicationUrl;
    private LinearLayout buttonsLayout;	

    /**
     * Forwarded to WebAction when the footer opens a URL; it stays false until setOnRightPageFlag
     * changes it.
     */
    private boolean mOnRightPageActionFlag;
    private int middleButtonsBackgroundColor;
    
	private GalteRoApplication mApp;    
	
	private View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}		
	};    
	private View.OnClickListener footerListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Falls back to the generated product helper URL when the footer URL is null or blank;
			// the dialog is dismissed before the web action runs.
			String url = rollover.getFooterUrl();
			if (url == null || url.trim().equals("")) {
				url = generateRolloverDetailsLink(rollover.getRolloverId(), rollover.getIssueId());
			}							
			if (url != null) {				
				dismiss();
				WebAction action = new WebAction(mContext, null);
				action.setUrl(url);
				action.setRightPageActionFlag(mOnRightPageActionFlag);
				action.action();
			}			
		}
	};	

	private View.OnClickListener additionalButtonListener = new View.OnClickListener() {
		public void onClick(View v) { 
			SkuDialog skuDlg = new SkuDialog(mContext, rollover, RolloverDialog.this);
			skuDlg.show();			
		}
	};
	
	// not used now
	private View.OnClickListener findNearbyListener = new View.OnClickListener() {	
		public void onClick(View v) {
			wdlg = new WishlistDialog(mContext, rollover.getIssueId(), rollover.getPageId(), null);
			hide();
			wdlg.show();	
		
			wdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {		 
					show();
				};
			});
		}
	};

	private View.OnClickListener wishlistListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The button row is raised above sibling views before its look changes. The drawable's
			// current text picks the branch: text matching addToWishlistText means the item is not
			// yet in the wishlist.
			buttonsLayout.bringToFront();
			if (mWishlistDrawable.getText().equals(addToWishlistText)) {
				invokeWishlist.setVisibility(ImageView.VISIBLE);
				heart.setVisibility(ImageView.VISIBLE);
				
				// When no other button is visible, the single-button background is used; otherwise
				// the wishlist button is drawn as the lower button of the stack, in the dark
				// variant that marks the remove state.
				if (!isAddToWishListButtonSingleInLayout())
					mWishlistDrawable.setBackgroundDrawableId(R.drawable.lower_rollover_button_dark);  	
				else
					mWishlistDrawable.setBackgroundDrawableId(R.drawable.single_rollover_button_dark);  
				
				// The in-memory flag is set first. Both inserts below share one transaction, and
				// an insert failure is only printed, so the transaction is still marked successful
				// and committed.
				rollover.setAddedToWishlist(true);
				SQLiteDatabase db = mApp.getDatabaseHelper().getWritableDB();
				db.beginTransaction();
				ContentValues cv = new ContentValues();
				cv.clear();
				// One wishlist row per issue id, page id and rollover id.
				cv.put("wiid", new Integer(rollover.getIssueId()));
				cv.put("wpid", new Integer(rollover.getPageId()));
				cv.put("wrolloverid", new Integer(rollover.getRolloverId()));

				try {
					db.insertOrThrow("wishlist", null, cv);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// updating status for WishlistAction
				cv.clear();
				cv.put("w_checkbox_rid", new Integer(rollover.getRolloverId()));
				cv.put("w_checkbox_presence", "true");

				// The rollovers table flag is written through getRolloverWritableDB rather than
				// through the db handle that holds the open transaction.
				updateWishListFlagInRolloverDB(rollover.getRolloverId(), true);
				float result = 0;
				try {
					// insertOrThrow returns the new row id, which is kept in result and compared
					// with -1 before the activity's wishlist button is shown.
					result = db.insertOrThrow("wishlist_checkbox", null, cv);
				} catch (Exception e) {
					// if error occurred, val remains 0.0f
					e.printStackTrace();
				}				
				
				if (result != -1.0f) {
					// item stored, so we show wishlist button in IssuesActions
					if (mContext instanceof ManagedActivity) {
						((ManagedActivity)mContext).setWishListVisibility(true);
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();

				// Switching the text last makes the next click take the remove branch.
				mWishlistDrawable.setText(removeFromWishlistText);
								
			} else {
				heart.setVisibility(View.GONE);	
				rollover.setAddedToWishlist(false);
				
				if (!isAddToWishListButtonSingleInLayout())
					mWishlistDrawable.setBackgroundDrawableId(R.drawable.lower_rollover_button);  	
				else
					mWishlistDrawable.setBackgroundDrawableId(R.drawable.single_rollover_button);
				
				// Removal deletes every wishlist and wishlist_checkbox row for this rollover id
				// and counts the remaining wishlist rows inside one transaction, so the count
				// reflects the table after the delete.
				int rolloverId = rollover.getRolloverId();
				SQLiteDatabase db = mApp.getDatabaseHelper().getWritableDB();
				db.beginTransaction();
				db.delete("wishlist", "wrolloverid=" + rolloverId, null);
				String sql = "SELECT COUNT(*) FROM wishlist";
				
				long count = 0;				
				SQLiteStatement statement = db.compileStatement(sql);								
				count = statement.simpleQueryForLong();
				
				db.delete("wishlist_checkbox", "w_checkbox_rid=" + rolloverId, null);
				db.setTransactionSuccessful();
				db.endTransaction();

				updateWishListFlagInRolloverDB(rolloverId, false);				
				if (count == 0) {
					// if our item last in DB, we remove wishlist button in IssuesActions
					if (mContext instanceof ManagedActivity) {
						((ManagedActivity)mContext).setWishListVisibility(false);
					}
				}
				// if the wishlist is empty now, we remove the button
				if (!checkWishlistPresence())
					invokeWishlist.setVisibility(ImageView.GONE);		
				
				// Restoring the add text makes the next click take the add branch again.
				mWishlistDrawable.setText(addToWishlistText);
			}					
		}
	};
	
	private View.OnClickListener viewDetailsListener = new View.OnClickListener() {	
		public void onClick(View v) {			
			// Builds a RegularLink for the same issue and page and lets it pick the default action
			// for the final URL. renderDialog only shows this button when the URL is non-null and
			// non-empty, so endUrl is expected to be set here.
			RegularLink link = new RegularLink(rollover.getIssueId(), rollover.getPageId());
			String endUrl = rollover.getUrl();
			
			// relative URL: drop the first dash and prepend the publication URL
			if (!endUrl.startsWith("http://") && !endUrl.startsWith("https://") && endUrl.contains("-")) {
				// Only the first dash is removed, and a trailing slash on the publication URL is
				// dropped. For example, publication URL P/ and rollover URL -/item/5 give
				// P/item/5, while URLs with an http or https scheme, or without a dash, pass
				// through unchanged.
				int index = endUrl.indexOf('-');
				StringBuilder sb = new StringBuilder(endUrl);
				sb.deleteCharAt(index);
				
				endUrl = (new StringBuilder(mPublicationUrl.endsWith("/") ? mPublicationUrl
						.substring(0, mPublicationUrl.length() - 1) : mPublicationUrl)).append(sb.toString()).toString();
			}
			
			link.setUrl(endUrl);
        	Action action = link.getDefaultAction(mContext);
        	dismiss();
        	action.action();			
		}
	};	

	private View.OnClickListener imageListener = new View.OnClickListener() {
		
		public void onClick(View v) {		
			// Zoom mode hides the super title, text panel and thumbnail panel and shows the
			// large-image panel and the back button. Nothing happens when the small carousel
			// reports that it cannot zoom, and backListener restores exactly these views.
			if (bigImageCarousel.canZoom()) {
				superTitle.setVisibility(TextView.INVISIBLE);
				zoomCarousel.setParentRollover(rollover);	
				textPanel.setVisibility(View.GONE);
				imagesPanel.setVisibility(View.GONE);
				mBigImageSubPanel.setVisibility(View.VISIBLE);
				mBackButton.setVisibility(ImageView.VISIBLE);
			}
		}		
	};	
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		public void onClick(View v) {		
			superTitle.setVisibility(TextView.VISIBLE);
			mBigImageSubPanel.setVisibility(View.GONE);		
			textPanel.setVisibility(View.VISIBLE);
			imagesPanel.setVisibility(View.VISIBLE);
			mBackButton.setVisibility(ImageView.GONE);
		}		
	};
	
	private View.OnClickListener invokeWishlistListener = new View.OnClickListener() {	
		public void onClick(View v) {
			// The context must be a PageActivity, since it is cast here. The callback fires when
			// an item is deleted inside WishlistDialog: it always clears the rollovers-table flag
			// for the deleted id, but resets this dialog's heart, button text and background only
			// when the deleted id is the one on display.
			WishlistDialog dlg = new WishlistDialog((PageActivity)mContext, rollover.getIssueId(), 10,  new RolloverDialog.OnWishlistItemDeletedListener() {
				
				// if user deleted item from wishlist_checkbox table, and this item is the current
				// item selected in RolloverDialog, we must update the buttons and texts here
				public void onWishlistItemDeleted(int rolloverId) {
					updateWishListFlagInRolloverDB(rolloverId, false);
					if (rolloverId == rollover.getRolloverId()) {
						if (!checkWishlistPresence())
							invokeWishlist.setVisibility(ImageView.GONE);		
						
						heart.setVisibility(View.GONE);
						rollover.setAddedToWishlist(false);							
						
						if (!isAddToWishListButtonSingleInLayout())
							mWishlistDrawable.setBackgroundDrawableId(R.drawable.lower_rollover_button);  	
						else
							mWishlistDrawable.setBackgroundDrawableId(R.drawable.single_rollover_button);					
						
						if (!checkWishlistPresence()) {
							// if our item last in DB, we remove wishlist button in IssuesActions
							if (mContext instanceof ManagedActivity)
								((ManagedActivity)mContext).setWishListVisibility(false);
						}
						
						mWishlistDrawable.setText(addToWishlistText);						
					}
				}
			});
			
			// Once the wishlist dialog closes, the shortcut icon and the activity's wishlist
			// button are hidden if the wishlist table has become empty.
			dlg.setOnDismissListener(new OnDismissListener() {			
				public void onDismiss(DialogInterface dialog) {
					if (!checkWishlistPresence()) {
						invokeWishlist.setVisibility(ImageView.GONE);
						if (mContext instanceof ManagedActivity) {
							((ManagedActivity)mContext).setWishListVisibility(false);
						}
					}
				}
			});
			
			dlg.show();
		}
	};
	
	public RolloverDialog(Context context) {
		super(context);		
		
		// The background is not dimmed and the window is not touch-modal, so touches outside the
		// dialog reach the windows behind it instead of being consumed.
		Window dialogWindow = getWindow();                
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
 
        mContext = context;
        mPriceWOCurrencyString = context.getResources().getString(R.string.priceWithoutCurrency);
		init();
	}

	private void init() {
		mApp = GalteRoApplication.getInstance();
		// requestWindowFeature has to run before setContentView below, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Resources rc = mContext.getResources();
		middleButtonsBackgroundColor = rc.getColor(R.color.rollover_middlebuttons_bkgnd);
		addToWishlistText = rc.getString(R.string.rollover_addtowishlist);
		removeFromWishlistText = rc.getString(R.string.rollover_removefromwishlist);
		mAdditionalItemsText = rc.getString(R.string.rollover_additioanl_items);
		
		mBaseUrl = Config.generateBaseURL();
		// Computed once per dialog; it is the base for relative detail URLs and for generated
		// product helper links.
		mPublicationUrl = Config.generateAbsServerURL("");
		
        setContentView(R.layout.rollover_dialog);
        
        // Each of the three stacked buttons is an ImageView whose image is a PseudoButtonDrawable.
        // Text and background live in the drawable, which setPseudoImageButtonVisibility and the
        // wishlist code rely on when they cast getDrawable().
        mViewDetailsButton = (ImageView) findViewById(R.id.rolloverViewDetails);
        mViewDetailsButton.setOnClickListener(viewDetailsListener);
        mViewDetailsDrawable = new PseudoButtonDrawable(mContext);
        mViewDetailsButton.setImageDrawable(mViewDetailsDrawable);
        
        mAdditionalItemsButton = (ImageView) findViewById(R.id.rolloverAdditionalItems);
        mAdditionalItemsButton.setOnClickListener(additionalButtonListener);
        mAdditionalItemsDrawable = new PseudoButtonDrawable(mContext);
        mAdditionalItemsButton.setImageDrawable(mAdditionalItemsDrawable);
        
        mAddToWishlistButton = (ImageView) findViewById(R.id.rolloverAddRemoveToWishlist);
        mAddToWishlistButton.setOnClickListener(wishlistListener);
        mWishlistDrawable = new PseudoButtonDrawable(mContext);
        mAddToWishlistButton.setImageDrawable(mWishlistDrawable);
        
        main_panel = (RelativeLayout)findViewById(R.id.rollover_dialog_root);
		title = (TextView) findViewById(R.id.rollover_title);
		superTitle = (TextView) findViewById(R.id.rollover_super_title);
		
		price = (TextView)findViewById(R.id.rollover_price);
		description = (TextView)findViewById(R.id.rollover_description);
		footer = (TextView)findViewById(R.id.rollover_footer);
		footer.setOnClickListener(footerListener);
        
        carousel = (ImagesCarousel) findViewById(R.id.rollovercarousel);        
        imagesPanel = (RelativeLayout) findViewById(R.id.rollover_dialog_image_galleries_panel);
        textPanel = (RelativeLayout) findViewById(R.id.rollover_text_panel);         
        mBigImageSubPanel = (RelativeLayout) findViewById(R.id.rollover_dialog_big_image);
        // The zoom carousel uses large images at scale 2 with its own zoom disabled, and its image
        // gets an empty click listener so taps on it are consumed without effect.
        zoomCarousel = (BigImageCarousel) findViewById(R.id.rollover_big_image);
        zoomCarousel.setScale(2.0f);
        zoomCarousel.useLargeImages(true); 
        zoomCarousel.getImage().setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// clicks on the zoomed image are ignored
			}
		});
        zoomCarousel.setZoomEnabled(false);
        
        heart = (ImageView) findViewById(R.id.wishlist_heart);
        invokeWishlist = (ImageView) findViewById(R.id.invoke_wishlist);   
        invokeWishlist.setOnClickListener(invokeWishlistListener);
        
        buttonsLayout = (LinearLayout)findViewById(R.id.rollover_buttons_layout);        
        
        mBackButton = (ImageView) findViewById(R.id.rollover_dialog_back_button);
        mBackButton.setOnClickListener(backListener);
        // The small product image uses regular-size images and opens zoom mode when clicked.
        bigImageCarousel = (BigImageCarousel) findViewById(R.id.rollover_dialog_goods_image);
        bigImageCarousel.useLargeImages(false);
        im = bigImageCarousel.getImage();
        im.setOnClickListener(imageListener);
        closeButton = (ImageView) findViewById(R.id.rollover_close_image);
        closeButton.setOnClickListener(closeListener);
        email = (ImageView) findViewById(R.id.rollover_popup_email_image);
        email.setOnClickListener(new OnShareImageClickListener());    
        mOnRightPageActionFlag = false;
	}
	
	public void setOnRightPageFlag(boolean flag) {
		mOnRightPageActionFlag = flag;
	}
	
	/**
	 * Requires setRolloverLink to have been called first. Colors are applied on every call, but
	 * the LinkDB reload, carousel fill, show and resize happen only while the dialog is not
	 * showing, so calling it again on a visible dialog refreshes only the texts and buttons.
	 */
	public void renderDialog() {
		final GalteRoApplication.IssueWishlistFlags IWFlags = mApp.getIssueWishlistFlags();
		int boxFillColor = rollover.getBoxfillColor();
		
		main_panel.setBackgroundColor(marginsColorForPanels);
		imagesPanel.setBackgroundColor(boxFillColor);
		textPanel.setBackgroundColor(boxFillColor);
		mBigImageSubPanel.setBackgroundColor(boxFillColor);		
		carousel.setImagesMarginsColor(MARGINS_COLORS_FOR_IMAGES);
		
		if (!isShowing()) {
			// dst collects every rollover-type link on the page for the carousel. After the loop,
			// rollover may point to the DB instance with the same rollover id and page id, so the
			// fields read below come from that instance.
			List<Link> all_links = LinkDB.checkLinkDB(rollover.getPageId());		
	        Iterator<Link> allIt = all_links.iterator();
	        ArrayList<RolloverLink> dst = new ArrayList<RolloverLink>();	        
	        while(allIt.hasNext()) {
	            Link nextLink = allIt.next();
	            // 12 is the rollover link type
	            if (nextLink.getType() == 12) {
	            	dst.add((RolloverLink)nextLink);
	            	// replace the current rollover with the matching instance from the DB
	            	if (rollover.getRolloverId() == nextLink.getRolloverId() && 
	            		rollover.getPageId() == nextLink.getPageId()) {
	            		rollover = (RolloverLink)nextLink;
	            	}
	            }
	        }	        	        
	        carousel.setLinks(dst);      
		}
		
        // Showing or hiding a button through setPseudoImageButtonVisibility also recomputes the
        // backgrounds of the whole button stack.
        String url = rollover.getUrl();
        // no details button for empty, helper or javascript URLs
        if (url == null || url.equals("") || url.startsWith("/html_helpers") || url.startsWith("javascript:void()")) {
        	setPseudoImageButtonVisibility(mViewDetailsButton, false);	        	
        } else {
        	setPseudoImageButtonVisibility(mViewDetailsButton, true);
        }
        
        // A null or empty title makes both title views INVISIBLE, so they keep their space in the
        // layout, whereas an empty price uses GONE and collapses its view.
        String titleText = rollover.getTitle();
        if (titleText != null && !titleText.equals("")) {
        	title.setText(titleText);
        	title.setTextColor(rollover.getTitleColor());
	        title.setVisibility(TextView.VISIBLE);	
	        superTitle.setText(titleText);
	        superTitle.setVisibility(TextView.VISIBLE);
        } else {
        	title.setVisibility(TextView.INVISIBLE);
        	superTitle.setVisibility(TextView.INVISIBLE);
        }
        
        String priceText = rollover.getPrice();
        if (priceText != null && !priceText.equals("")) {
        	// The price string is appended to the prefix as it is, with no separator added between
        	// them.
        	price.setText(mPriceWOCurrencyString +  rollover.getPrice());
        	price.setTextColor(rollover.getPriceColor());
        	price.setVisibility(TextView.VISIBLE);
        } else {
        	price.setVisibility(TextView.GONE);
        }
        
        String rolloverDescription = rollover.getRolloverDescription();
        String footerDescription = rollover.getFooter();
        // Description and footer are parsed as HTML. Only null hides them, so an empty string
        // leaves an empty but visible view.
        if (rolloverDescription != null) {
        	description.setText(Html.fromHtml(rolloverDescription));
        	description.setTextColor(rollover.getDescriptionColor());
        	description.setVisibility(TextView.VISIBLE);
        } else {
        	description.setVisibility(TextView.GONE);
        }

        if (footerDescription != null) {
        	footer.setText(Html.fromHtml(footerDescription));
        	footer.setVisibility(TextView.VISIBLE);
        } else {
        	footer.setVisibility(TextView.GONE);
        }        
        		
		// Wishlist UI depends on a per-issue flag. When the flag is set, the add text becomes the
		// rollover's own wishlist text, which changes what the wishlist code treats as the add
		// state; when it is not set, the wishlist button, heart and shortcut are all hidden.
		if (IWFlags.getFlag(rollover.getIssueId())) {
			addToWishlistText = rollover.getWishList();
			if (rollover.isAddedToWishlist()) {
				mWishlistDrawable.setText(removeFromWishlistText);
				heart.setVisibility(View.VISIBLE);
			} else {
				mWishlistDrawable.setText(addToWishlistText);
				heart.setVisibility(View.GONE);
			}
			if (!checkWishlistPresence()) {
				invokeWishlist.setVisibility(ImageView.GONE);
			} else {
				invokeWishlist.setVisibility(ImageView.VISIBLE);
			}
		} else {
			heart.setVisibility(View.GONE);
			invokeWishlist.setVisibility(ImageView.GONE);			
        	setPseudoImageButtonVisibility(mAddToWishlistButton, false);	        	
		}
		
		// The details text is set even when that button is hidden.
		mViewDetailsDrawable.setText(rollover.getViewDetailsText());
		
		// The additional items button appears only when the rollover has SKU entries.
		if (rollover.getSkuListSize() == 0) {
			setPseudoImageButtonVisibility(mAdditionalItemsButton, false);			  	
        } else {
        	setPseudoImageButtonVisibility(mAdditionalItemsButton, true);
        	mAdditionalItemsDrawable.setText(mAdditionalItemsText);
        }
		
		// The resize is posted to the root view so it runs after the first layout pass, when
		// getWidth and getHeight return measured sizes.
		if (!isShowing()) {
	        show();
	        
	        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rollover_dialog_root);
	        mainLayout.post(new RolloverDialogResize());
		}
	}
	
	/**
	 * Shrinks the root layout to fit its parent and, on small displays, stretches it toward
	 * display height. With divisor 10, a parent width of 1000 and a root width of 1200 give a
	 * width of 900, and a root of height 800 inside a taller parent on a 5-inch display of height
	 * 1920 becomes 1728. Layout params are reassigned only when something changed.
	 */
	private class RolloverDialogResize implements Runnable {	
		public void run() {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rollover_dialog_root);
			int mainWidth = mainLayout.getWidth();
			int mainHeight = mainLayout.getHeight();
			boolean isLayoutParamsChanged = false;
			int divisor = 10;
			ViewParent parentView = mainLayout.getParent();
			ViewGroup.LayoutParams mainParams = mainLayout.getLayoutParams();	
			
			DisplayHelper dh = DisplayHelper.getInstance();
	    	dh.init(null);		
	    	
			int displayHeight = dh.getDisplayHeight();
			
			if (parentView instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) parentView;				
				if (mainWidth > parent.getWidth()) {					
					mainParams.width = parent.getWidth() * (divisor - 1) / divisor;					
					isLayoutParamsChanged = true;
				}
				int parentHeight = parent.getHeight();				
				if (mainHeight > parentHeight) {					
					// A root taller than its parent is clamped to exactly the parent height,
					// without the nine-tenths factor used in the other two cases.
					mainParams.height = parentHeight;					
					isLayoutParamsChanged = true;
				} else {					
					if (dh.getDisplaySizeInches() <= 6.0f && mainHeight < displayHeight) {
						mainParams.height = displayHeight * (divisor - 1) / divisor;							
						isLayoutParamsChanged = true;
					}
				}				
			}
			
			if (isLayoutParamsChanged)
				mainLayout.setLayoutParams(mainParams);
		}
	}
	
	@Override
	protected void onStop() {		
		// Clears RolloverAction's on-screen flag when the dialog stops, which happens as it is
		// dismissed.
		RolloverAction.setRolloverDialogOnScreen(false);		
		super.onStop();		
	}
	
	// Sets the button visibility and picks background images for the visible buttons
	private void setPseudoImageButtonVisibility(ImageView view, boolean isVisible) {
		// Every child of buttonsLayout must be an ImageView holding a PseudoButtonDrawable, since
		// both are cast, and a button counts as visible when it is not GONE. Example: with three
		// children and the middle one GONE, firstVisible is 0, lastVisible is 2 and visibleNumber
		// is 2, so child 0 gets the upper background and child 2, being last in the layout, gets
		// the lower one.
		int firstVisible = -1;
		int lastVisible = -1;
		int visibleNumber = 0;
		
		int childCount = buttonsLayout.getChildCount();
		view.setVisibility(isVisible ? ImageView.VISIBLE : ImageView.GONE);
		for (int i = 0; i < childCount; ++i) {
			ImageView button = (ImageView)buttonsLayout.getChildAt(i);
			if (button.getVisibility() != ImageView.GONE) {
				if (firstVisible < 0) firstVisible = i;
				++visibleNumber;
				lastVisible = i;				
			}
		}
		
		if (visibleNumber == 1) {
			ImageView button = (ImageView)buttonsLayout.getChildAt(firstVisible);
			PseudoButtonDrawable buttonDrawable = (PseudoButtonDrawable)button.getDrawable();
			// Only the last child can get a dark background, and only when its text is non-blank
			// and differs from addToWishlistText, which is the same state in which
			// wishlistListener darkens the wishlist button.
			if (firstVisible == childCount - 1) { // last button in layout
				String text = buttonDrawable.getText();				
				buttonDrawable.setBackgroundDrawableId((text != null && !text.trim().equals("") && !text.equals(addToWishlistText)) ? R.drawable.single_rollover_button_dark : R.drawable.single_rollover_button);
			} else {
				buttonDrawable.setBackgroundDrawableId(R.drawable.single_rollover_button);			
			}
		} else if (visibleNumber > 1) {
			ImageView button = (ImageView)buttonsLayout.getChildAt(firstVisible);
			((PseudoButtonDrawable)button.getDrawable()).setBackgroundDrawableId(R.drawable.upper_rollover_button);
			
			for (int i = firstVisible + 1; i < childCount; ++i) {
				ImageView currentButton = (ImageView)buttonsLayout.getChildAt(i);
				PseudoButtonDrawable buttonDrawable = (PseudoButtonDrawable)currentButton.getDrawable();
				if (currentButton.getVisibility() != ImageView.GONE) {
					if (i != lastVisible) {
						buttonDrawable.setBackgroundDrawableId(R.drawable.middle_rollover_button);
					} else {
						if (i == childCount - 1) { // last button in layout
							String correctText = buttonDrawable.getText();
							if (correctText != null && !correctText.trim().equals(""))
								buttonDrawable.setBackgroundDrawableId(correctText.equals(addToWishlistText) ? R.drawable.lower_rollover_button : R.drawable.lower_rollover_button_dark);
							else 
								buttonDrawable.setBackgroundDrawableId(R.drawable.lower_rollover_button);
						} else {
							buttonDrawable.setBackgroundDrawableId(R.drawable.lower_rollover_button);
						}
					}
				} 
			}
		}
	}
	
	// if Add\RemoveToWishList button is single in AddItemPanel
	private boolean isAddToWishListButtonSingleInLayout() {
		// ret becomes true at the first other child that is not GONE and then stays true. The
		// method therefore returns true only when every child other than the wishlist button is
		// GONE, and it also returns true when there are no other children.
		boolean ret = false;
		int childCount = buttonsLayout.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View v = buttonsLayout.getChildAt(i);
			if (v != mAddToWishlistButton) {
				if (!ret && v.getVisibility() == View.GONE)
					ret = false;
				else
					ret = true;
			}
		}
		
		return !ret;
	}
	
	/*
	 * @param: action -- parent RolloverAction passed to the carousels
	 */
	public void setPatentAction(RolloverAction action) {
		// The thumbnail carousel and the small image carousel receive the same parent action; the
		// zoom carousel is not given one here.
		carousel.setParentAction(action);
		bigImageCarousel.setParentAction(action);
	}
	
	public void setRolloverLink(RolloverLink rl) {
		// Must be called before renderDialog, which dereferences rollover. The small image
		// carousel is bound to the rollover here; the additional items button is only ever hidden
		// here, and renderDialog decides its visibility again.
		rollover = rl;	
		bigImageCarousel.setParentRollover(rollover);
		
		if (rollover.getSkuListSize() == 0) {
			setPseudoImageButtonVisibility(mAdditionalItemsButton, false);			  	
        }
	}
	
	private String generateRolloverDetailsLink(int rolloverId, int issueId) {
        // Example: rolloverId 7 and issueId -3 append
        // html_helpers/product.php?rid=7&i=3&ver=flex&p=1 after the publication URL, with a slash
        // inserted only if the URL does not already end in one. charAt requires mPublicationUrl to
        // be non-empty.
        StringBuilder ret = new StringBuilder(mPublicationUrl);
        if (ret.charAt(ret.length() - 1) != '/') {
        	ret.append('/');
        }
        ret.append("html_helpers/product.php?rid="); 
        ret.append(rolloverId);
        ret.append("&i=");
        ret.append(Math.abs(issueId));
        ret.append("&ver=flex&p=1");
        return ret.toString();
	}
	
    /**
     * Each tap toggles a small popup anchored under the email icon. A new popup is inflated every
     * time it opens, and a daemon Timer closes it after 3000 ms.
     */
    private class OnShareImageClickListener implements View.OnClickListener {
    	
    	private PopupWindow window;
    	
    	public void onClick(View v) {
    		if (window != null && window.isShowing()) {
    			window.dismiss();
    		} else {    	    
	    	    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	    View popupView = inflater.inflate(R.layout.rollover_popup, null , false);
	    	    
	    	    final Timer timer = new Timer(true);
	    		// The timer thread is not the UI thread, so the dismissal is posted through
	    		// closeButton. window is read when the task runs, after it has been assigned
	    		// below, and the timer cancels itself after its single run.
	    		TimerTask task = new TimerTask() {    			
	    			public void run() {
	    				// stop window
	    				closeButton.post(new Runnable() {
							public void run() {								
	    						window.dismiss();
							}
						});    				
	    				// stop timer
	    				timer.cancel();    				   				
	    			}
	    		};    
	    		timer.schedule(task, 3000); 
	    		
	    	    window = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	    	    window.setFocusable(false);
	    	    window.setOutsideTouchable(true);
	    	    
	    	    window.showAsDropDown(email);
	    	    View email_popup = popupView.findViewById(R.id.rollover_popup_email);
	    	    // The email action is bound as a touch listener rather than a click listener.
	    	    email_popup.setOnTouchListener(new OnEmailPopupTouchListener());
    		}
    	}
    	
        private class OnEmailPopupTouchListener implements View.OnTouchListener {
        	
        	public boolean onTouch(View v, MotionEvent event) {
    			// Builds a mailto URI whose subject joins the publication name, issue name and
    			// rollover title with ' :: ', and whose body is the rollover URL; a blank title
    			// leaves the subject ending in the separator. getIssueByID must find the issue,
    			// since its result is dereferenced, and returning false leaves the touch event
    			// unconsumed.
    			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
    			IssueListPartialDownloader.Magazine mg = mApp.getIssueListPartialDownloader().getMagazine();
    			IssueListPartialDownloader.Magazine.Issue currentIssue = mg.getIssueByID(rollover.getIssueId());
    			String rolloverTitle = rollover.getTitle();
    			StringBuilder builder = new StringBuilder("mailto:?subject=")
    					.append(mg.getPublicationName())
    					.append(" :: ")
    					.append(currentIssue.getIssueName())
    					.append(" :: ");
    			if (rolloverTitle != null && !rolloverTitle.trim().equals(""))
    				builder.append(rolloverTitle);
    			else
    				builder.append("");
    			builder.append("&body=").append(rollover.getUrl());
    			
    			String data = builder.toString();
    			emailIntent.setType("text/html");
    			emailIntent.setData(Uri.parse(data));
    	        mContext.startActivity(Intent.createChooser(emailIntent, "Send email"));
    			return false;
    		}
        }
    }
    
    private void updateWishListFlagInRolloverDB(int rolloverId, boolean isInWishList) {
    	// Writes 1 or 0 into roll_addedtowishlist for the row whose roll_id matches; if no row
    	// matches, nothing changes.
    	SQLiteDatabase db = mApp.getDatabaseHelper().getRolloverWritableDB();
    	ContentValues cv = new ContentValues();
    	cv.put("roll_addedtowishlist", isInWishList ? 1 : 0);
    	
    	db.update("rollovers", cv, "roll_id=" + rolloverId, null);
    }
    
    public void changeImageDataForSku(int skuListPosition) {
    	// Forwards a SKU list position to the small image carousel.
    	bigImageCarousel.changeImageDada(skuListPosition);
    }
    
    // true if the wishlist table has any rows
    private boolean checkWishlistPresence() {
		boolean hasWishlist = false;
		SQLiteDatabase db = mApp.getDatabaseHelper().getReadableDB();
		// count() yields exactly one row, so moveToFirst lands on it and getInt(0) is the number
		// of rows in the wishlist table.
		Cursor cr = db.query("wishlist", new String [] {"count()"}, null, null, null, null, null);
		cr.moveToFirst();
		
		hasWishlist = (cr.getInt(0) > 0);
		cr.close();
		
		return hasWishlist;		
	}
    
    /**
     * Implemented inline by invokeWishlistListener and handed to WishlistDialog; it receives the
     * rollover id of a wishlist item that was deleted.
     */
    public interface OnWishlistItemDeletedListener {
    	public void onWishlistItemDeleted(int rolloverId);
    }
}
