/*
 * Holds a queue of download URLs for one issue, plus a random group id and flags that tell the
 * consumer how to cache results and which request headers to change. Callers draw URLs one at a
 * time with getNextUrl until it returns null. By default results are cacheable, cached temporarily
 * and use uuid, while memory loading and user-agent changes are off.
 */
package com.galtero.origin;

import java.net.HttpCookie;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

class Group {

    /**
     * Stays -1 only until the constructor assigns a random id.
     */
    private int gid = -1;
    private LinkedList<String> urls = null;
    private boolean cacheable = true;
    private boolean temporaryCache = true;
    private boolean loadToMemory = false;
    private boolean uuid = true;
    private boolean changeUserAgentHeader = false;
    private boolean changeUserAgentHeaderForAmazonAuth = false;
    private int issueId = 0;
    private Object userObject = null;
    private List<HttpCookie> cookieString = null;
    private String localPathFragment = "";

    public Group(List<String> urls, Random rng, int issueId) {
        // The URLs are copied, so draining this queue leaves the caller's list unchanged.
        this.urls = new LinkedList<String>(urls);
        this.gid = generateGroupId(rng);
        this.issueId = issueId;
    }

    private int generateGroupId(Random rng) {
        // Because the bound is exclusive, ids range from 0 to Integer.MAX_VALUE - 2; they are not
        // checked for uniqueness, so two groups can share an id.
        int ret = rng.nextInt( Integer.MAX_VALUE - 1);
        return ret;
    }

    public int getListSize() {
        return this.urls.size();
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }

    public int getId() {
        return gid;
    }

    /**
     * Synchronized so concurrent callers each remove a different URL; it returns null once the
     * queue is empty.
     */
    public synchronized String getNextUrl() {
        String rt = null;

        if(this.urls.size()>0) {
            rt = this.urls.remove();
        }

        return rt;
    }

    public void setCacheable(boolean c) {
        cacheable = c;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public int getIssueId() {
        return issueId;
    }

    public boolean isTemporaryCached() {
        return temporaryCache;
    }

    public void setTemporaryCached(boolean temporaryCache) {
        this.temporaryCache = temporaryCache;
    }

    public void setCookieString(List<HttpCookie> cookieString) {
        this.cookieString = cookieString;
    }

    public List<HttpCookie> getCookieString() {
        return cookieString;
    }

    /**
     * Memory mode turns off both caching flags; any later call to setCacheable or
     * setTemporaryCached overrides this.
     */
    public void setMemoryLoadMode() {
        this.loadToMemory = true;
        this.temporaryCache = false;
        this.cacheable = false;
    }

    public boolean isLoadToMemory() {
        return this.loadToMemory;
    }

    public void setLocalPathFragment(String localPathFragment) {
        this.localPathFragment = localPathFragment;
    }

    public String getLocalPathFragment() {
        return localPathFragment;
    }

    public void setUUID(boolean uuid) {
        this.uuid = uuid;
    }

    public boolean isUUID() {
        return uuid;
    }

    public void setUserAgentChangeRequired() {
        changeUserAgentHeader = true;
    }

    public boolean isUserAgentChangeRequired() {
        return changeUserAgentHeader;
    }

    /**
     * Read from a separate flag from isUserAgentChangeRequired; each is set on its own.
     */
    public boolean isChangeOfUserAgentRequiredForAuthorization() {
        return changeUserAgentHeaderForAmazonAuth;
    }

    public void setChangeOfUserAgentRequiredForAuthorization(boolean changeUserAgentHeaderForAuthorization) {
        this.changeUserAgentHeaderForAmazonAuth = changeUserAgentHeaderForAuthorization;
    }
}
