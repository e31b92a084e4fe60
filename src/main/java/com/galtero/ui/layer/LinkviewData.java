/*
 * Holds the per-link drawing data for a link overlay: a half-transparent fill color and an
 * optional icon. Both are fixed at construction from the link wrapped by the given LinkActivator,
 * and callers toggle the visibility and background flags. The icon is read only from the file
 * cache, and video links may get a built-in play icon.
 */
package com.galtero.ui.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;

public class LinkviewData
{
    private static final String TAG = "LinkviewData";
    private static final boolean DEBUG = false;
    
    private LinkActivator linkActivator;
    
    private Bitmap icon;
    private int color;
    private boolean isVisible;
    private boolean isBackgroundShow;
    
    public LinkviewData(LinkActivator linkActivator)
    {
        this.linkActivator = linkActivator;
        // Starts hidden; the background flag also starts false by default.
        isVisible = false;
        
        Link link = linkActivator.getLink();
        int linkColor = link.getColor();
        // Keeps the link's RGB and sets alpha to 127 of 255; for example, opaque red 0xFFFF0000
        // becomes 0x7FFF0000.
        this.color = Color.argb(127, Color.red(linkColor), Color.green(linkColor), Color.blue(linkColor));
        String iconUrl = link.getSmallIconUrl();
        
        // Null and empty icon URLs both end as null, so the cache lookup below is skipped.
        if ( (iconUrl == null) || iconUrl.equals(""))
            iconUrl = null;
        else
            iconUrl = Config.formAbsoluteUrl(link.getIssueId(), iconUrl);

        if (iconUrl != null && !iconUrl.equals(""))
        {
            FileCache pfc = GalteRoApplication.getInstance().getFileCacheInstance();
            FileCache.CachedFileInfo iconInfo = pfc.checkFile(iconUrl);  // Looks up the icon in the file cache.
            // An icon that is not yet cached leaves icon null, and the lookup is not retried
            // later.
            if (iconInfo != null)
            {
                this.icon = BitmapHelper.loadFromFile(iconInfo.getFileName(), null);//retrieve the cached icon and store its Bitmap in "this.icon"
            }
        }
        // Default icon for video links.
        if(link.getType() == 2)  // Type 2 is a VideoMP4Link.
        {
            VideoMP4Link vlk = (VideoMP4Link)link;
            String previewIconUrl = vlk.getSmallIconUrl();
            // The check uses trim, so a whitespace-only icon URL also counts as missing, and the
            // play icon then replaces whatever was loaded from the cache above.
            if (!vlk.isAutoPlay() && (previewIconUrl == null || previewIconUrl.trim().equals("")))
                //Non-autoplay video without a preview icon gets the built-in play icon
                this.icon = BitmapFactory.decodeResource(GalteRoApplication.getContext().getResources(), R.drawable.backgroundaudioplay);      
        }
    }

    public LinkActivator getLinkActivator()
    {
        return linkActivator;
    }
    
    public void setBackgroundShow(boolean isShow)
    {
        isBackgroundShow = isShow;
    }
    public boolean isBackgroundShow()
    {
        return isBackgroundShow;
    }
    
    public int getColor()
    {
        return color;
    }
    
    public Bitmap getIcon()
    {
        return icon;
    }

    public boolean isVisible()
    {
        return isVisible;
    }

    public void setVisible(boolean v)
    {
        isVisible = v;
    }
}
