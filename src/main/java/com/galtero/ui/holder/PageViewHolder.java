/*
 * Wires the page header and news strip views of a PageActivity. Taps on the page name and the back
 * button are forwarded to the hosting activity. The news icon, text and click target are filled
 * from the shared News singleton. Each setup method works only on the view passed in, and the news
 * methods leave a view untouched when the News data they need is absent.
 */
package com.galtero.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.News;
import com.galtero.ui.action.WebAction;

public class PageViewHolder
{
    @SuppressWarnings("unused")
    private final String LOG_TAG = getClass().getName().toString();
    
    /**
     * Kept for the news click listener, which launches its WebAction with this context rather than
     * the clicked view's.
     */
    protected Context context;
    
    public PageViewHolder(Context ct)
    {
        context = ct;
    }
    
    public void setupPageName(TextView pageName)
    {
        pageName.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Context context = v.getContext();
                // The instanceof check makes the tap a no-op when the view's Context is not a
                // PageActivity, so the cast cannot fail.
                if (context instanceof PageActivity)
                    ((PageActivity)context).showDialog(PageActivity.DIALOG_PAGE_LOCATOR);
            }
        });    
    }        
    
    public void setupPageBack(ImageView pageBack)
    {
        pageBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Context context = v.getContext();
                if (context instanceof PageActivity)
                    ((PageActivity)context).backToPage();
            }
        });        
    }        
        
    public void setupNewsLayout(ViewGroup infodeckLayout)
    {
        News news = News.getInstance();
        Bitmap newsIconImage = news.getIssueNewsIcon();
        String url = news.getIssueNewsUrl();
        String text = news.getIssueNewsText();
        
        // A listener is attached only when there is a non-empty URL and something to show: a
        // bitmap that is non-null and not recycled, or non-empty text. Otherwise the layout keeps
        // whatever listener it already had.
        if (!TextUtils.isEmpty(url) && ((newsIconImage != null && !newsIconImage.isRecycled()) || !TextUtils.isEmpty(text)))
            infodeckLayout.setOnClickListener(new OnInfodeckClickListener(context, url));
    }   

    public void setupNewsIcon(ImageView newsIcon)
    {
        News news = News.getInstance();
        Bitmap newsIconImage = news.getIssueNewsIcon();
        
        // Unlike setupNewsLayout, only null is tested here, so an empty URL still lets the icon be
        // shown.
        if (news.getIssueNewsUrl() != null && newsIconImage != null)
            newsIcon.setImageBitmap(newsIconImage);
    }  

    public void setupNewsName(TextView newsName)
    {
        News news = News.getInstance();
        
        if (news.getIssueNewsUrl() != null && news.getIssueNewsText() != null)
            newsName.setText(news.getIssueNewsText());
    }  

    protected class OnInfodeckClickListener implements View.OnClickListener
    {
        private Context mContext;
        private String mURL;
        
        public OnInfodeckClickListener(Context parentContext, String url)
        {
            super();
            
            mContext = parentContext;
            mURL = url;
        }
        
        public void onClick(View v)
        {
            // Opens the URL and then counts the click; nothing is opened or reported when the URL
            // is empty.
            if (!TextUtils.isEmpty(mURL))
            {
                WebAction action = new WebAction (mContext, null);
                action.setUrl(mURL);
                action.action();
                
                GalteRoApplication.getStatsCollectorInstance().reportNewsClick(mURL);
            }
        }
    }
}
