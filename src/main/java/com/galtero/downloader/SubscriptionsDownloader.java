/*
 * Fetches the subscriptions for one issue, or for the whole publication, and filters and sorts
 * them. It then downloads any extra state or country option lists and hands the result to a
 * listener on the main thread. The constructor starts this HandlerThread and requests the
 * subscriptions document from the shared ParallelDownloader. On completion, parsing is posted to
 * this thread, where SubscriptionsXMLHandler builds Subscription, Item and Field objects, which
 * ParseSubscriptionsXMLEvent filters and sorts. If select fields remain, their values_xml URLs are
 * downloaded as a group and parsed by ParseSelectionEvent. mLoadGroup holds the awaited group id,
 * or -1, and only the first result posted reaches the listener.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Xml;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SubscriptionsDownloader extends HandlerThread {
	/**
	 * Both methods run on the main looper through mCallbackHandler, and at most one of them is
	 * called per downloader, because the callback is cleared after the first delivery.
	 */
	public interface IOnSubscriptionsLoadListener {
		/**
		 * subs is null when no subscription survives filtering; isOrdinaryLoginRequired is true
		 * only when that empty result occurs while an Amazon or Google Play in-app store is
		 * enabled.
		 */
		void onSubscriptionsLoad(List<Subscription> subs,
				boolean isFreeSubscription,
				boolean isOrdinaryLoginRequired);

		void onSubscriptionsFailed();
	}

	/**
	 * The country options stay null until ParseSelectionEvent parses the document at mValueXML, so
	 * the size getter reports 0 before that.
	 */
	public static class CountrySelField extends Field {
		private String mValueXML;
		private ArrayList<CountryXMLHandler.Country> mCountries;

		public int getCountryListSize() {
			return mCountries == null ? 0 : mCountries.size();
		}

		/**
		 * Out-of-range or negative indexes return null instead of throwing.
		 */
		public CountryXMLHandler.Country getCountryAt(int index) {
			return mCountries != null && index >= 0 && index < mCountries.size() ? mCountries
					.get(index) : null;
		}
	}

	/**
	 * Describes one input from a <field> element; mRequired is true when the required attribute
	 * parses to an integer above zero.
	 */
	public static class Field {
		private String mName;
		private String mDescription;
		private String mInputType;
		private boolean mRequired;

		public String getName() {
			return mName;
		}

		public String getDescription() {
			return mDescription;
		}

		public String getInputType() {
			return mInputType;
		}

		public boolean isRequiredField() {
			return mRequired;
		}
	}

	public static class Item {
		private String mPublicationName;
		private String mIssueName;
		private String mSubscriptionType;

		public String getPublicationName() {
			return mPublicationName;
		}

		public String getIssueName() {
			return mIssueName;
		}

		public String getSubscriptionType() {
			return mSubscriptionType;
		}
		
		/**
		 * Null, empty and whitespace-only strings count as the same empty value, so null equals "
		 * ". Non-empty values must match exactly, case included.
		 */
		private boolean isStringsEqual(String s1, String s2) {
			boolean e1 = s1 == null || s1.trim().equals("");
			boolean e2 = s2 == null || s2.trim().equals("");
			if (e1 && e2) return true;
			if (e1 || e2) return false;
			return s1.equals(s2);
		}

		/**
		 * ArrayList.contains relies on this during de-duplication; two items are equal only when
		 * all three strings match under isStringsEqual.
		 */
		@Override
		public boolean equals(Object o) {
			boolean ret = o != null && o instanceof Item;
			if (ret) {
				Item item2 = (Item) o;
				if (ret) {
					ret = isStringsEqual(mPublicationName, item2.mPublicationName);
				}
				if (ret) {
					ret = isStringsEqual(mIssueName, item2.mIssueName);
				}
				if (ret) {
					ret = isStringsEqual(mSubscriptionType, item2.mSubscriptionType);
				}
			}
			return ret;
		}
	}

	/**
	 * Runs on the parse thread once every selection XML has arrived. It fills each registered
	 * state or country field with its parsed options, then reports the subscriptions.
	 */
	private class ParseSelectionEvent implements Runnable {
		private SelectionXMLoaderStructure mLoadStructure;

		public ParseSelectionEvent(SelectionXMLoaderStructure loaderStructure) {
			super();
			this.mLoadStructure = loaderStructure;
		}

		@Override
		public void run() {
			// Keys are values_xml URLs, so only one field per URL is held in mResultFields and
			// filled here.
			Set<String> urls = mLoadStructure.mResultFields.keySet();
			for (Iterator<String> urlIter = urls.iterator(); urlIter.hasNext();) {
				String url = urlIter.next();
				Field field = mLoadStructure.mResultFields.get(url);
				String xml = mLoadStructure.mXMLs.get(url);
				if (field instanceof StateSelField) {
					StateSelField stateField = (StateSelField) field;
					StateXMLHanlder sh = new StateXMLHanlder();
					try {
						// Any SAX error ends the whole load as a failure, even if other fields
						// were already filled.
						Xml.parse(xml, sh);
					} catch (SAXException e) {
						callOnSubscriptionsFailed();
						return;
					}
					stateField.mStates = sh.getElements();
					continue;
				}
				
				if (field instanceof CountrySelField) {
					CountrySelField countryField = (CountrySelField) field;
					CountryXMLHandler ch = new CountryXMLHandler();
					try {
						Xml.parse(xml, ch);
					} catch (SAXException e) {
						callOnSubscriptionsFailed();
						return;
					}
					countryField.mCountries = ch.getResult();
					continue;
					
				}		
				
				// Only state and country fields are ever registered, so any other type is treated
				// as a failure.
				callOnSubscriptionsFailed();
				return;
			}
			// The fields filled above belong to these same subscription objects, so the options
			// are reachable through Subscription.getFieldAt.
			callOnSubscriptionsLoad(mLoadStructure.mSubscriptions,
					mLoadStructure.mIsFreeIssue, false);
		}
	}

	/**
	 * Parses the subscriptions document on the parse thread, then either reports at once or starts
	 * the selection XML downloads.
	 */
	private class ParseSubscriptionsXMLEvent implements Runnable {
		private String mXMLStr;

		public ParseSubscriptionsXMLEvent(String XMLStr) {
			super();
			this.mXMLStr = XMLStr;
		}

		@Override
		public void run() {
			SubscriptionsXMLHandler h = new SubscriptionsXMLHandler();
			boolean succ = true;
			ArrayList<String> xmlUrl = null;
			ArrayList<Subscription> sub;
			boolean isFreeAccess;
			int nonAmazonSubs = 0;
			// Although named for Amazon, this flag is used in both store filters: when set,
			// subscriptions paid by "paypal" or "all" survive either filter.
			boolean isPaypalSubcriptionTreatsAsAmazon = mApp.isPaypalPaymentSubscriptionTreatAsInApp();
			SelectionXMLoaderStructure loadStructure = null;

			try {
				Xml.parse(mXMLStr, h);
			} catch (SAXException | RuntimeException e) {
				succ = false;
			}

			if (succ) {

				sub = h.getResult();

				// First pass keeps only items whose subscription_type is "online", ignoring case;
				// for example "Online" stays and "print" is removed.
				for (Iterator<Subscription> resultRefineIterator = sub
						.iterator(); resultRefineIterator.hasNext();) {
					Subscription s = resultRefineIterator.next();
					for (Iterator<Item> itemIterator = s.mItems.iterator(); 
							itemIterator.hasNext();) {
						Item item = itemIterator.next();
						if (!item.mSubscriptionType.equalsIgnoreCase("online"))
							itemIterator.remove();
					}
				}

				// Second pass rebuilds each item list without duplicates under Item.equals,
				// keeping the first occurrence and the original order; the contains check makes it
				// quadratic in the item count.
				for (Iterator<Subscription> resultRefineIterator = sub
						.iterator(); resultRefineIterator.hasNext();) {
					ArrayList<Item> noDupItems = new ArrayList<Item>();
					Subscription s = resultRefineIterator.next();
					for (Iterator<Item> itemIterator = s.mItems.iterator(); 
							itemIterator.hasNext();) {
						Item item = itemIterator.next();
						if (!noDupItems.contains(item))
							noDupItems.add(item);
					}
					s.mItems = noDupItems;
				}

				// Counted before the store filters so that isFreeAccess can compare it with the
				// number they remove.
				int totalSubscriptions = sub.size();
				// Amazon takes precedence: the Google Play filter runs only when Amazon IAP is
				// off.
				if (mApp.isAmazonIAPEnabled()) {
					// leave subscriptions for Amazon only
					for (Iterator<Subscription> resultRefineIterator = sub
							.iterator(); resultRefineIterator.hasNext();) {
						Subscription s = resultRefineIterator.next();
						// Keeps allowed_payments "amazon", plus "paypal" or "all" when the PayPal
						// flag is on; anything else is removed and counted. Example with the flag
						// off: [amazon, all, web] leaves one, and nonAmazonSubs becomes 2.
						if (!s.mAllowedPayments.equalsIgnoreCase("amazon") 
								&& !(isPaypalSubcriptionTreatsAsAmazon 
										&& (s.mAllowedPayments.equalsIgnoreCase("paypal") 
												|| s.mAllowedPayments.equalsIgnoreCase("all")))
								) {
							resultRefineIterator.remove();
							nonAmazonSubs++;
						}
					}
				} else if (mApp.isGooglePlayIAPEnabled()) {
					// leave subscriptions for GooglePlay only
					for (Iterator<Subscription> resultRefineIterator = sub
							.iterator(); resultRefineIterator.hasNext();) {
						Subscription s = resultRefineIterator.next();
						// Same rule with "play", sharing the same removal counter.
						if (!s.mAllowedPayments.equalsIgnoreCase("play") 
								&& !(isPaypalSubcriptionTreatsAsAmazon
										&& (s.mAllowedPayments.equalsIgnoreCase("paypal")
												|| s.mAllowedPayments.equalsIgnoreCase("all")))
								) {
							resultRefineIterator.remove();
							nonAmazonSubs++;
						}
					}
				}

				// Subscriptions left without items are dropped here, but they are not added to
				// nonAmazonSubs.
				for (Iterator<Subscription> resultRefineIterator = sub
						.iterator(); resultRefineIterator.hasNext();) {
					Subscription s = resultRefineIterator.next();
					if (s.mItems.size() == 0)
						resultRefineIterator.remove();
				}

				// An empty result becomes null, so listeners never receive an empty list from this
				// path.
				if (sub.size() == 0)
					sub = null;
				else {
					// Sorts by ascending numeric price. Missing, empty or unparsable prices go
					// after priced entries and compare equal among themselves. Example: "9.99",
					// "", "4.50" becomes 4.50, 9.99, then the empty one; Collections.sort is
					// stable, so unpriced entries keep their relative order.
					Collections.sort(sub, new Comparator<Subscription>() {
						@Override
						public int compare(Subscription lhs, Subscription rhs) {
							float lhsPrice = 0.0F;
							float rhsPrice = 0.0F;
							boolean lhsHasPrice = true;
							boolean rhsHasPrice = true;
							String lhsPriceString = lhs.getPrice();
							if (lhsPriceString != null && !lhsPriceString.equals(""))
								try {
									lhsPrice = Float.parseFloat(lhsPriceString);
								} catch (NumberFormatException e) {
									lhsHasPrice = false;
								} else 
									lhsHasPrice = false;

									String rhsPriceString = rhs.getPrice();
									if (rhsPriceString != null && !rhsPriceString.equals(""))
										try {
											rhsPrice = Float.parseFloat(rhsPriceString);
										} catch(NumberFormatException e) {
											rhsHasPrice = false;
										} else
											rhsHasPrice = false;

											// Returning 1 places lhs after rhs when only rhs has a
											// price.
											if (rhsHasPrice && !lhsHasPrice) 
												return 1;
											if (lhsHasPrice && !rhsHasPrice) 
												return -1;
											if (!lhsHasPrice && !rhsHasPrice) 
												return 0;
											if (lhsPrice < rhsPrice)
												return -1;
											if (lhsPrice > rhsPrice)
												return 1;
											return 0;
						}
											});
				}

				// Access is reported as not free only when at least one subscription was parsed
				// and the store filter removed all of them. For example, 3 parsed with 3 removed
				// gives false, 3 with 2 removed gives true, and 0 parsed gives true.
				if (totalSubscriptions > 0 && totalSubscriptions == nonAmazonSubs)
					isFreeAccess = false;
				else
					isFreeAccess = true;
				// Collects the values_xml URL of every state and country field. The load structure
				// is created on first need, holding the filtered and sorted list and the free
				// flag.
				if (sub != null && sub.size() > 0) {
					for (int i = 0; i < sub.size(); i++) {
						Subscription s = sub.get(i);
						if (s.mFields != null && s.mFields.size() > 0) {
							for (int j = 0; j < s.mFields.size(); j++) {
								Field field = s.mFields.get(j);
								if (field instanceof StateSelField) {
									StateSelField stateField = (StateSelField) field;
									if (xmlUrl == null)
										xmlUrl = new ArrayList<String>();
									// xmlUrl and mToLoad receive the same URLs, duplicates
									// included; mMiscXMLLoader's remove call deletes one
									// occurrence per completed download.
									xmlUrl.add(stateField.mValueXML);
									if (loadStructure == null)
										loadStructure = new SelectionXMLoaderStructure(
												sub, isFreeAccess);
									loadStructure.mToLoad
											.add(stateField.mValueXML);
									loadStructure.mResultFields.put(
											stateField.mValueXML, stateField);
									continue;
								}
								if (field instanceof CountrySelField) {
									CountrySelField countryField = (CountrySelField) field;
									if (xmlUrl == null)
										xmlUrl = new ArrayList<String>();
									xmlUrl.add(countryField.mValueXML);
									if (loadStructure == null)
										loadStructure = new SelectionXMLoaderStructure(
												sub, isFreeAccess);
									loadStructure.mToLoad
											.add(countryField.mValueXML);
									loadStructure.mResultFields.put(
											countryField.mValueXML, countryField);
									continue;
								}
							}
						}
					}
				} else if (mApp.isAmazonIAPEnabled()|| mApp.isGooglePlayIAPEnabled())
					callOnSubscriptionsLoad(sub, false, true);
			} else {
				callOnSubscriptionsFailed();
				return;
			}

			// When selection fields exist, their group download replaces the direct callback, and
			// the group id goes into mLoadGroup so mMiscXMLLoader ignores other downloads. In the
			// empty store case a load was already posted, so this second post finds mCallback null
			// and does nothing.
			if (xmlUrl != null && loadStructure != null) {
				mPD.addMemoryDownloadListener(mMiscXMLLoader);
				mLoadGroup = mPD.downloadGroupToMemory(xmlUrl, loadStructure);
			} else
				callOnSubscriptionsLoad(sub, isFreeAccess, false);
		}
	}

	/**
	 * Tracks one round of selection downloads: the URLs still pending, the field for each URL, the
	 * downloaded XML per URL, and the list and flag to report. It travels as the group's user
	 * object and comes back in dmi.user.
	 */
	private class SelectionXMLoaderStructure {
		private ArrayList<String> mToLoad = new ArrayList<String>();
		private HashMap<String, Field> mResultFields = new HashMap<String, Field>();
		private HashMap<String, String> mXMLs = new HashMap<String, String>();
		private ArrayList<Subscription> mSubscriptions;
		private boolean mIsFreeIssue;

		public SelectionXMLoaderStructure(ArrayList<Subscription> mSub,
				boolean isFree) {
			super();
			this.mSubscriptions = mSub;
			this.mIsFreeIssue = isFree;
		}
	}

	/**
	 * Counterpart of CountrySelField for states; mStates stays null until ParseSelectionEvent
	 * fills it.
	 */
	public static class StateSelField extends Field {
		private String mValueXML;
		private ArrayList<StateXMLHanlder.State> mStates;

		public int getStateListSize() {
			return mStates == null ? 0 : mStates.size();
		}

		public StateXMLHanlder.State getStateAt(int index) {
			return mStates != null && index >= 0 && index < mStates.size() ? mStates
					.get(index) : null;
		}
	}

	/**
	 * Filled from <subscription> attributes. Numeric attributes that are absent stay 0, and mItems
	 * and mFields stay null until their <items> or <fields> child element opens.
	 */
	public static class Subscription {
		private int mId;
		private String mDescription;
		private String mPrice;
		private int mDays;
		private int mPreviewPages;
		private boolean mIncludeArchives;
		private int mPreviewBegin;
		private int mOwnerId;
		private String mOwnerType;
		private String mAllowedPayments;
		private int mDelayDays;
		private ArrayList<Item> mItems;
		private ArrayList<Field> mFields;

		public int getId() {
			return mId;
		}

		public int getOwnerId() {
			return mOwnerId;
		}

		public int getPreviewPagesCount() {
			return mPreviewPages;
		}

		public int getPreviewPagesBegin() {
			return mPreviewBegin;
		}

		public int getSubscriptionDays() {
			return mDays;
		}

		public int getSubscriptionDelayDays() {
			return mDelayDays;
		}

		public String getDescription() {
			return mDescription;
		}

		public String getPrice() {
			return mPrice;
		}

		public String getOwnerType() {
			return mOwnerType;
		}

		public String getAllowedPayments() {
			return mAllowedPayments;
		}

		public boolean isIncludeArchives() {
			return mIncludeArchives;
		}

		/**
		 * The list getters treat a null list as empty and return null for out-of-range indexes.
		 */
		public int getItemListSize() {
			return mItems == null ? 0 : mItems.size();
		}

		public Item getItemAt(int index) {
			return mItems != null && index >= 0 && index < mItems.size() ? mItems
					.get(index) : null;
		}

		public int getFieldListSize() {
			return mFields == null ? 0 : mFields.size();
		}

		public Field getFieldAt(int index) {
			return mFields != null && index >= 0 && index < mFields.size() ? mFields
					.get(index) : null;
		}
	}

	/**
	 * SAX handler that builds the subscription tree; mSub, mItem and mField hold the element
	 * currently open, and any structural violation throws mEX to stop the parse.
	 */
	private class SubscriptionsXMLHandler extends
			AbstractInterruptibleXMLHandler {
		private ArrayList<Subscription> mResult;
		/**
		 * A single exception instance is reused for every structural error, so its stack trace
		 * points at handler construction, not at the failing element.
		 */
		private SAXException mEX = new SAXException(
				"SubscriptionsXMLHandler fails!");
		private Subscription mSub;
		private Item mItem;
		private Field mField;

		public ArrayList<Subscription> getResult() {
			return mResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			int attrCount = attributes.getLength();
			if (localName.equals("subscriptions")) {
				mResult = new ArrayList<SubscriptionsDownloader.Subscription>();
			} else if (localName.equals("subscription")) {
				// A <subscription> that appears before any <subscriptions> element aborts parsing.
				if (mResult != null) {
					mSub = new SubscriptionsDownloader.Subscription();
					for (int i = 0; i < attrCount; i++) {
						String an = attributes.getLocalName(i), av = attributes
								.getValue(i);
						if (an.equals("id")) {
							// Non-integer values make Integer.parseInt throw, which the caller
							// reports as a failure.
							mSub.mId = Integer.parseInt(av);
							continue;
						}
						if (an.equals("description")) {
							mSub.mDescription = av.trim();
							continue;
						}
						if (an.equals("price")) {
							mSub.mPrice = av.trim();
							continue;
						}
						if (an.equals("owner_type")) {
							mSub.mOwnerType = av.trim();
							continue;
						}
						if (an.equals("owner_id")) {
							mSub.mOwnerId = Integer.parseInt(av);
							continue;
						}
						if (an.equals("preview_pages")) {
							mSub.mPreviewPages = Integer.parseInt(av);
							continue;
						}
						if (an.equals("preview_begin")) {
							mSub.mPreviewBegin = Integer.parseInt(av);
							continue;
						}
						// For example "1" gives true and "0" gives false; any value above zero
						// counts as true.
						if (an.equals("include_archives")) {
							int nv = Integer.parseInt(av);
							mSub.mIncludeArchives = nv > 0;
							continue;
						}
						if (an.equals("days")) {
							mSub.mDays = Integer.parseInt(av);
							continue;
						}
						if (an.equals("delay_days")) {
							mSub.mDelayDays = Integer.parseInt(av);
							continue;
						}
						if (an.equals("allowed_payments")) {
							mSub.mAllowedPayments = av.trim();
							continue;
						}
					}
				} else
					throw mEX;
			} else if (localName.equals("items")) {
				// <items> is only accepted inside an open subscription; it replaces any item list
				// that subscription already had.
				if (mResult != null && mSub != null)
					mSub.mItems = new ArrayList<SubscriptionsDownloader.Item>();
				else
					throw mEX;
			} else if (localName.equals("item")) {
				if (mResult != null && mSub != null && mSub.mItems != null) {
					mItem = new SubscriptionsDownloader.Item();
					for (int i = 0; i < attrCount; i++) {
						String an = attributes.getLocalName(i), av = attributes
								.getValue(i);
						if (an.equals("publication_name")) {
							mItem.mPublicationName = av.trim();
							continue;
						}
						if (an.equals("issue_name")) {
							mItem.mIssueName = av.trim();
							continue;
						}
						if (an.equals("subscription_type")) {
							mItem.mSubscriptionType = av.trim();
							continue;
						}
					}
				} else
					throw mEX;
			} else if (localName.equals("fields")) {
				if (mResult != null && mSub != null)
					mSub.mFields = new ArrayList<SubscriptionsDownloader.Field>();
				else
					throw mEX;
			} else if (localName.equals("field")) {
				if (mResult != null && mSub != null && mSub.mFields != null) {
					// A select field must be named "state" or "country"; any other select name
					// aborts parsing.
					if (attributes.getValue("input_type").equals("select")) {
						String fName = attributes.getValue("name");
						if (fName.equals("state"))
							mField = new StateSelField();
						else if (fName.equals("country"))
							mField = new CountrySelField();					
						else 
							throw mEX;
					} else
						mField = new SubscriptionsDownloader.Field();
					for (int i = 0; i < attrCount; i++) {
						String an = attributes.getLocalName(i), av = attributes
								.getValue(i);
						if (an.equals("name")) {
							mField.mName = av.trim();
							continue;
						}
						if (an.equals("description")) {
							mField.mDescription = av.trim();
							continue;
						}
						if (an.equals("input_type")) {
							mField.mInputType = av.trim();
							continue;
						}
						if (an.equals("required")) {
							int nv = Integer.parseInt(av);
							mField.mRequired = nv > 0;
							continue;
						} else if (an.equals("values_xml")) {
							av = av.trim();
							if (!av.startsWith("http"))
								av = Config.generateAbsServerURL("") + av;
							if (mField instanceof StateSelField)
								((StateSelField) mField).mValueXML = av;
							else if (mField instanceof CountrySelField)
								((CountrySelField) mField).mValueXML = av;
							else
								throw mEX;						
							continue;
						}
					}
				} else
					throw mEX;
			}
			super.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Each end tag appends the finished object to its parent and clears the current
			// reference, so a stray <item> after its subscription closed is rejected.
			super.endElement(uri, localName, qName);
			if (localName.equals("subscription")) {
				if (mSub != null)
					mResult.add(mSub);
				else
					throw mEX;
				mSub = null;
			} else if (localName.equals("item")) {
				if (mSub != null && mSub.mItems != null)
					mSub.mItems.add(mItem);
				else
					throw mEX;
				mItem = null;
			} else if (localName.equals("field")) {
				if (mSub != null && mSub.mFields != null)
					mSub.mFields.add(mField);
				else
					throw mEX;
				mField = null;
			}
		}
	}

    private static final String TAG = "SubscriptionsDownloader";

	private IOnSubscriptionsLoadListener mCallback;
	private GalteRoApplication mApp;
	private Handler mParseHandler;
	private ParallelDownloader mPD;
	/**
	 * Id of the download group this object is waiting for, or -1 when none; listeners compare it
	 * with dmi.groupId because the ParallelDownloader is shared.
	 */
	private int mLoadGroup;
	private StringBuilder mRequestBuilder;
	private Handler mCallbackHandler;

	// supplementary XML's loaders
	private IOnDownloadToMemoryCompleteListener mSubscriptionsPHPLoader = new IOnDownloadToMemoryCompleteListener() {

		// A failed main request unregisters this listener and reports failure, but only for the
		// group being awaited.
		@Override
		public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {	
			if (mLoadGroup == dmi.groupId) {
				mPD.removeMemoryDownloadListener(mSubscriptionsPHPLoader);
				mLoadGroup = -1;	
				callOnSubscriptionsFailed();
			}
		}

		@Override
		public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			// The body is decoded with the platform default charset, and parsing is posted to this
			// thread rather than run on the downloader's callback thread.
			if (mLoadGroup != dmi.groupId)
				return;
			mPD.removeMemoryDownloadListener(mSubscriptionsPHPLoader);
			mLoadGroup = -1;
			if (dmi.data != null && dmi.data.length != 0)
				mParseHandler.post(new ParseSubscriptionsXMLEvent(new String(
						dmi.data)));
			else
                callOnSubscriptionsFailed();
            }
	};

	/**
	 * Collects the selection XMLs one URL at a time; when none are pending, parsing is posted to
	 * this thread.
	 */
	private IOnDownloadToMemoryCompleteListener mMiscXMLLoader = new IOnDownloadToMemoryCompleteListener() {
		@Override
		public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			if (mLoadGroup != dmi.groupId)
				return;
			if (dmi.data != null && dmi.data.length > 0) {
				String xmlData = new String(dmi.data);
				String url = dmi.url;
				SelectionXMLoaderStructure loaderStruct = (SelectionXMLoaderStructure) dmi.user;
				loaderStruct.mToLoad.remove(url);
				loaderStruct.mXMLs.put(url, xmlData);
				// The listener is removed and mLoadGroup reset only once the last URL has arrived,
				// so earlier completions keep it registered.
				if (loaderStruct.mToLoad.size() == 0) {
					mLoadGroup = -1;
					mPD.removeMemoryDownloadListener(mMiscXMLLoader);
					mParseHandler.post(new ParseSelectionEvent(loaderStruct));
					return;
				}
			} else {
                // A single empty selection download fails the whole load.
                mLoadGroup = -1;
				mPD.removeMemoryDownloadListener(mMiscXMLLoader);
				callOnSubscriptionsFailed();
            }
        }

		@Override
		public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			if (mLoadGroup == dmi.groupId) {
				mPD.removeMemoryDownloadListener(mMiscXMLLoader);
				mLoadGroup = -1;	
				callOnSubscriptionsFailed();
			}
		}
	};

    /**
	 * load list of subscriptions for specified issue
	 * @param callback gives results
	 * @param issueId identifier of issue to get subscriptions info of it
	 */
	public SubscriptionsDownloader(int issueId, IOnSubscriptionsLoadListener callback) {
		// init must run first, because it creates mRequestBuilder and the handlers used below.
		super("SubscriptionsDownloader(" + issueId + ")");
		init();

		this.mCallback = callback;

		// Example with only Google Play enabled and the PayPal flag off: base +
		// "?id_issue=42&play=1&noweb=1". With both stores enabled, both sets of parameters are
		// appended.
		mRequestBuilder.append("?id_issue=");	
		mRequestBuilder.append(issueId);

		if(mApp.isAmazonIAPEnabled())
			mRequestBuilder.append("&amazon=1&noweb=1");
		if (mApp.isGooglePlayIAPEnabled()) {
			boolean interpretPaypalAsGoogle = mApp.isPaypalPaymentSubscriptionTreatAsInApp();
			mRequestBuilder.append("&play=1");
			if (!interpretPaypalAsGoogle)
				mRequestBuilder.append("&noweb=1");
		} 
	
		mLoadGroup = mPD.downloadToMemory(mRequestBuilder.toString(),null);
	}

	/**
	 * load list of subscriptions of magazine
	 * @param callback	gives results
	 */
	public SubscriptionsDownloader(IOnSubscriptionsLoadListener callback) {
		super("SubscriptionsDownloader");
		init();

		this.mCallback = callback;

		// The publication id comes from resources; unlike the issue request, only Amazon
		// parameters are added here.
		mRequestBuilder.append("?id_publication=");	
		mRequestBuilder.append(mApp.getResources().getString(R.string.magazine_id));

		if(mApp.isAmazonIAPEnabled())
			mRequestBuilder.append("&amazon=1&noweb=1");

		mLoadGroup = mPD.downloadToMemory(
				mRequestBuilder.toString(), null);
	}

	/**
	 * start() has to precede getLooper(), which waits until this thread's looper is ready. The
	 * subscriptions listener is registered before either constructor issues its request, and
	 * mLoadGroup starts at -1, meaning no download is awaited.
	 */
	private void init() {
		start();
		Looper lpr = getLooper();
		mParseHandler = new Handler(lpr);
		mCallbackHandler = new Handler(Looper.getMainLooper());
		mApp = GalteRoApplication.getInstance();
		mRequestBuilder = new StringBuilder(Config.generateAbsServerURL(R.string.SUBSCRIPTIONS_URL));
		mPD = GalteRoApplication.getParallelDownloaderInstance();
		mPD.addMemoryDownloadListener(mSubscriptionsPHPLoader);
		mLoadGroup = -1;
	}
	
	/**
	 * Posted to the main thread. Clearing mCallback makes the first delivered result win and later
	 * posts do nothing; quit stops this thread's looper.
	 */
	private void callOnSubscriptionsFailed() {
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onSubscriptionsFailed();
                    mCallback = null;
                    quit();
                    interrupt();
                }

			}
		});
	}

	/**
	 * The list is handed over as is, possibly null, and the listener is cleared and the thread
	 * stopped exactly as in the failure path.
	 */
	private void callOnSubscriptionsLoad(final List<Subscription> result, final boolean isFreeSubscription, final boolean isOrdinaryLoginRequired) {
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
                if (mCallback != null) {
				    mCallback.onSubscriptionsLoad(result, isFreeSubscription, isOrdinaryLoginRequired);
                    mCallback = null;

                    quit();
                    interrupt();
                }
			}
		});
	}
}
