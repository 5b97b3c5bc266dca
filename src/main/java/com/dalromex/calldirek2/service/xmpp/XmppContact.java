package com.dalromex.calldirek2.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.Log;

/**
 * Parcelable contact identified by its XmppUri. equals and hashCode use only that uri, so contacts
 * with the same jid but different ids or names compare equal. The constructors chain down to the
 * four-argument one, which rejects a null uri and defaults the id to INVALID_ID and the status to
 * "".
 */
public class XmppContact implements Parcelable, Cloneable{
	public static final String PARCEL_KEY_ID = "id";
	public static final String PARCEL_KEY_NAME = "name";
	public static final String PARCEL_KEY_JID = "jid";
	public static final String PARCEL_KEY_LAST_PRESENCE_STATUS = "last_presence_status";
	/**
	 * Not written to the parcel, so a contact rebuilt from a parcel has mark 0. clone does copy
	 * it.
	 */
	private int mMark;

	public int getMark() {
		return mMark;
	}

	public void setMark(int mark) {
		this.mMark = mark;
	}
	public static final long INVALID_ID = -1;
    private long mId;
    private XmppUri mUri;
    private String mName;
    private String mLastPresenceStatus;
    
    public XmppContact(XmppUri jid){
    	this(jid, null);
    }
    
    public XmppContact(XmppUri jid, String name){
    	this(INVALID_ID, jid, name);
    }
    
    public XmppContact(long id, XmppUri jid){
    	this(id, jid, null);
    }
    
    public XmppContact(long id, XmppUri jid, String name){
    	this(id, jid, name, "");
    }
    
    public XmppContact(long id, XmppUri jid, String name, String lastPresenceText){
    	if(jid == null){
    		// Every public constructor except the Parcel one reaches this check, so hashCode and
    		// equals can rely on a non-null uri.
    		throw new NullPointerException();
    	}
    	this.mId = id;
        this.mUri = jid;
        this.mName = name;
        this.mLastPresenceStatus = lastPresenceText;
    }
    
    public XmppContact(Parcel in){
    	// Reads fields in the order writeToParcel writes them: id, uri, name, then status. The two
    	// methods must change together.
    	this.mId = in.readLong();
    	this.mUri = new XmppUri(in);
        this.mName = in.readString();
        this.mLastPresenceStatus = in.readString();
    }

    public long getId(){
    	return this.mId;
    }
    
    public XmppUri getUri(){
        return this.mUri;
    }
    
    public String getName(){
        return this.mName;
    }
    
    public String getLastPresenceStatus(){
    	return this.mLastPresenceStatus;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if ((o != null) && (o instanceof XmppContact)) {
            if (o == this) {
                result = true;
            } else {
                XmppContact rhs = (XmppContact) o;
                // Only jid Uri matters for comparison 
                result = this.mUri.equals(rhs.mUri);
            } 
        } 

        return result;
    }
    
    @Override
    public int hashCode(){
    	return mUri.hashCode();
    }
    
    @Override
    public String toString() {
        return String.format("jid: %s name: %s", this.mUri, this.mName);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.mId);
		mUri.writeToParcel(dest, flags);
        dest.writeString(this.mName);
        dest.writeString(this.mLastPresenceStatus);
	}

	public static final Creator<XmppContact> CREATOR = 
			new Parcelable.Creator<XmppContact>(){
				@Override
				public XmppContact[] newArray(int size) {
					return new XmppContact[size];
				}
				
				@Override
				public XmppContact createFromParcel(Parcel source) {
					return new XmppContact(source);
				}
    };
    
    /**
     * Returns a shallow copy with the new status and leaves the original unchanged. The copy
     * shares the same XmppUri. If cloning fails, the error is logged and null is returned.
     */
    public static XmppContact updateLastPresenceStatus(XmppContact contact, String newStatus){
    	XmppContact result = null;
    	try {
			result = (XmppContact) contact.clone();
			result.mLastPresenceStatus = newStatus;
		} catch (CloneNotSupportedException e) {
			Log.e(e);
		}
    	return result;
    }
}
