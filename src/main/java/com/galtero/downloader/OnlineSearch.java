/*
 * Runs one online search and turns the server's XML reply into an OnlineSearchResultsPresentation.
 * The constructor builds the query URL, registers this object with the shared ParallelDownloader
 * and starts an in-memory download that sends the issue's cookies, keeping the returned group id.
 * When the downloader calls back with a matching group id, success triggers SAX parsing through
 * the inner handler and delivery of the result to the listener. A parse exception or a download
 * error calls the listener's failure method instead. In every matched case the id is reset to -1
 * and the object unregisters itself from the downloader.
 */
package com.galtero.downloader;

import android.content.Context;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IOnOnlineSearchDataLoadCompleted;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.galtero.origin.ParallelDownloader;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OnlineSearch implements IOnDownloadToMemoryCompleteListener
{
	private final String LOG_TAG = this.getClass().getName().toString();
	
	/**
	 * Group id of the pending download, or -1 once its outcome has been handled.
	 */
	private int mgid = -1;
	
	private IOnOnlineSearchDataLoadCompleted mListener;
	
	private ParallelDownloader mLD;
	
	private OnlineSearchResultsPresentation mResults;
	
	public static final String SEARCH_MODE_ALL = "all";
	public static final String SEARCH_MODE_PHRASE = "phrase";
	public static final String SEARCH_MODE_ANY = "any";

	/**
	 * The parameters are joined with '&', so urlPart must already contain the start of a query
	 * string; only the keywords are URL-encoded. For example, urlPart "s?a=1", issueId 5, mode
	 * "any" and keywords "red car" give base + "s?a=1&id_issue=5&mode=any&keyword=red+car".
	 */
	public OnlineSearch(int issueId, String urlPart, String mode, String searchKeywords, Context parent, IOnOnlineSearchDataLoadCompleted listener)
	{
		mListener = listener;
		
		mLD = ParallelDownloader.getInstance();
		mLD.addMemoryDownloadListener(this);
		
		StringBuilder urlBuilder = new StringBuilder(Config.generateBaseURL());
		urlBuilder.append(urlPart);
		urlBuilder.append("&id_issue=");
		urlBuilder.append(issueId);
		urlBuilder.append("&mode=");
		urlBuilder.append(mode);
		urlBuilder.append("&keyword=");
		urlBuilder.append(URLEncoder.encode(searchKeywords));
		mgid = mLD.downloadToMemoryWithCookies(urlBuilder.toString(), null, GalteRoApplication.getInstance().getCookieString(issueId));
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) 
	{
		// Callbacks for download groups this instance did not start are ignored.
		if (mgid == dmi.groupId)
		{
			mgid = -1;
			
			boolean succ = true;
			
			// Any exception here, including a NumberFormatException from a malformed numeric
			// attribute, is reported as a failure.
			try
			{
				ByteArrayInputStream xmlIs = new ByteArrayInputStream(dmi.data);
				
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				OnlineSearchResultsHandler h = new OnlineSearchResultsHandler();
				xr.setContentHandler(h);
				
				xr.parse(new InputSource(xmlIs));
				
				// Stays null if the reply has no searches element, and that null is still passed
				// on as a success.
				mResults = h.getResult();
				
				xmlIs.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				succ = false;
			}
			
			if (succ)
			{
				mListener.OnlineSearchDataLoadCompleted(mResults);
			}
			else
			{
				mListener.OnlineSearchDataLoadFails();
			}
			
			mLD.removeMemoryDownloadListener(this);
		}
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) 
	{
		if (mgid == dmi.groupId)
		{
			mgid = -1;
			mListener.OnlineSearchDataLoadFails();
			mLD.removeMemoryDownloadListener(this);
		}
	}
	
	/**
	 * Builds the results while the XML streams past: searches creates the result, each search
	 * collects its text and its word children, and each word carries a page and a box.
	 */
	private class OnlineSearchResultsHandler extends DefaultHandler
	{
		private String mOpenTag = null;
		
		/**
		 * Holds the ancestors of mOpenTag, which is the innermost open element, so characters()
		 * knows which text buffer to fill.
		 */
		private Stack<String> mOpenTags = new Stack<String>();
		
		private OnlineSearchResultsPresentation mResult;
		
		private ArrayList<OnlineSearchResultsPresentation.Search> mSearchRes;
		
		private ArrayList<OnlineSearchResultsPresentation.Search.Word> mSearchWords;
		
		private OnlineSearchResultsPresentation.Search mSearchEl = null;
		
		private OnlineSearchResultsPresentation.Search.Word mWordEl = null;

		private StringBuilder mSearchText = new StringBuilder();
		
		private StringBuilder mWordText = new StringBuilder();
		
		public OnlineSearchResultsPresentation getResult()
		{
			return mResult;
		}
		
		@Override
		public void startDocument() throws SAXException 
		{
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException 
		{
			super.startElement(uri, localName, qName, attributes);
			
			if (localName.equals("searches"))
			{
				mResult = new OnlineSearchResultsPresentation();
				mSearchRes = new ArrayList<OnlineSearchResultsPresentation.Search>();
				mSearchWords = new ArrayList<OnlineSearchResultsPresentation.Search.Word>();
			}
			else
			if (localName.equals("search"))
			{
				// Attributes missing from the element keep these defaults: -1 for the numbers and
				// empty strings for the text fields.
				int iid=-1;
				int pidx=-1;
				String s1 = "";
				String s2 = "";
				String s3 = "";
				String s4 = "";
				String s5 = "";

				final int j = attributes.getLength();
				for (int i=0;i<j;i++)
				{
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
	
					if (attrName.equals("issueid"))
					{
						iid = Integer.parseInt(attrValue);
					}
					else
					if (attrName.equals("page"))
					{
						pidx = Integer.parseInt(attrValue);
					}
					else
					if (attrName.equals("url_mag"))
					{
						s1 = attrValue;
					}
					else
					if (attrName.equals("title"))
					{
						s2 = attrValue;
					}
					else
					if (attrName.equals("pic_url"))
					{
						s3 = attrValue;
					}
					else
					if (attrName.equals("issue_name"))
					{
						s4 = attrValue;
					}
					else
					if (attrName.equals("publication_name"))
					{
						s5 = attrValue;
					}
				}
				
				mSearchEl = mResult.new Search(iid,pidx,s1,s2,s3,s4,s5);
				mSearchText.setLength(0);
			}
			else
			if (localName.equals("word"))
			{
				// Coordinates default to 0 and the page to -1 when the element lacks them.
				int pageIdx=-1;
				float x1=0,y1=0,x2=0,y2=0;

				final int j = attributes.getLength();
				for (int i=0;i<j;i++)
				{
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
	
					if (attrName.equals("page"))
					{
						pageIdx = Integer.parseInt(attrValue);
					}
					else
					if (attrName.equals("x"))
					{
						x1 = Float.parseFloat(attrValue);
					}
					else
					if (attrName.equals("y"))
					{
						y1 = Float.parseFloat(attrValue);
					}
					else
					if (attrName.equals("x2"))
					{
						x2 = Float.parseFloat(attrValue);
					}
					else
					if (attrName.equals("y2"))
					{
						y2 = Float.parseFloat(attrValue);
					}			
				}
				
				mWordEl = mSearchEl.new Word(pageIdx, x1,y1,x2,y2);
				mWordText.setLength(0);
			}
			
			// Saves the enclosing tag before replacing it, so endElement can restore it.
			if (mOpenTag != null)
			{
				mOpenTags.push(mOpenTag);
			}
			mOpenTag = localName;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException 
		{
			super.endElement(uri, localName, qName);

			if (localName.equals("searches"))
			{
				mResult.setResultArray(mSearchRes);

				mSearchRes.clear();
				mSearchRes = null;
			}
			else
			if (localName.equals("search"))
			{
				mSearchEl.setText(mSearchText.toString());
				mSearchEl.setWords(mSearchWords);
				mSearchWords.clear();
				// Duplicate issue and page pairs are dropped rather than added twice.
				addIfNotExists(mSearchRes,mSearchEl);
				mSearchEl = null;
			}
			else
			if (localName.equals("word"))
			{
				mWordEl.setWord(mWordText.toString());
				mSearchWords.add(mWordEl);
				mWordEl = null;
			}
			
			if (mOpenTags.size() > 0)
			{
				// Restores the parent tag, so text after a closing word tag goes back to the
				// search buffer.
				mOpenTag = mOpenTags.pop();
			}
			else
			{
				mOpenTag = null;
			}
		}

		/**
		 * Walks the list and returns without adding if an entry has the same issue and page.
		 * Otherwise it inserts before the first entry of the same issue with a larger page, or
		 * appends at the end. For example, with [(7,3),(7,9)] a new (7,5) skips (7,3), finds 9 > 5
		 * and is inserted at index 1, while a new (7,9) is dropped.
		 */
		private void addIfNotExists(ArrayList<OnlineSearchResultsPresentation.Search> searchResults, OnlineSearchResultsPresentation.Search newResult) 
		{
			final int s = searchResults.size();
			boolean isAdded = false;
			for (int i=0;i<s;i++)
			{
				OnlineSearchResultsPresentation.Search e = searchResults.get(i);
				if (e.getIssueId() == newResult.getIssueId())
				{
					if (e.getPageIndex() == newResult.getPageIndex())
					{
						// no need to add!!!
						return;
					}
					else
					if (e.getPageIndex() > newResult.getPageIndex())
					{
						searchResults.add(i, newResult);
						isAdded = true;
						break;
					}
				}
			}
			
			if (!isAdded)
			{
				searchResults.add(searchResults.size(), newResult);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException 
		{
			super.characters(ch, start, length);
			
			// Only the innermost tag is checked, so a word's text goes to mWordText and never into
			// its enclosing search's text.
			if (mOpenTag.equals("search"))
			{
				mSearchText.append(ch,start,length);
			}
			else
			if (mOpenTag.equals("word"))
			{
				mWordText.append(ch,start,length);
			}
		}
	}
}
