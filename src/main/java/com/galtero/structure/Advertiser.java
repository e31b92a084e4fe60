package com.galtero.structure;

import java.io.Serializable;

/**
 * One entry of the advertisers index of an issue. Serializable: the parsed index is kept as a BLOB.
 */
public class Advertiser implements Serializable {
    /**
     * Kept fixed because the parsed index is stored as a serialized BLOB. Changing it, or the type
     * of any field below, stops earlier stored blobs from deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All fields are final and set only in the constructor, so an entry cannot change once it is
     * built.
     */
    private final int mId;
    private final String mName;
    private final String mPhone;
    private final String mEmail;
    private final String mUrl;
    private final int mPageNumber;

    /**
     * @param id          id of the advertiser
     * @param name        name shown in the index
     * @param phone       phone number (may be null)
     * @param email       e-mail address (may be null)
     * @param url         web site (may be null)
     * @param pageNumber  sequential page number of the advertisement
     */
    public Advertiser(int id, String name, String phone, String email, String url, int pageNumber) {
        mId = id;
        mName = name;
        mPhone = phone;
        mEmail = email;
        mUrl = url;
        mPageNumber = pageNumber;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Sequential page number of the advertisement.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
