package com.dalromex.calldirek2.service.social;

import java.io.Serializable;

/**
 * The fixed serialVersionUID keeps instances readable after added fields. Renaming or retyping
 * existing fields breaks that.
 */
public class HubContact implements Serializable {

	/**
	 * Wrapper class for the full XmppContact allowing additional features like labels or avatars
	 */
	private static final long serialVersionUID = 7659279992754053681L;
	/**
	 * ID in the DB
	 */
	private long mId;
	/**
	 * See {@link ElementType} for information
	 */
	private ElementType mType;
	/**
	 * ID of the account in the DB 
	 */
	private long mAccountId;
	/**
	 * Mark for popup menu.
	 */
	private int mMark;
	/**
	 * Name of this contact
	 */
	private String mName;
	/**
	 * JID of this contact 
	 */
	private String mJid;
	/**
	 * Latest presence of this contact
	 */
	private int mPresence;
	/**
	 * Latest presence status text of this contact. It can be null.
	 */
	private String mPresenceText;
	
	private String mAvatarHash;
	/**
	 * Avatar of this contact. It can be null.
	 */
	private byte[] mAvatar;
	/**
	 * Main account separtor used to connect an service with the contact
	 */
	private String mAccountSeparator;
	/**
	 * Set special vippie number for this user
	 */
	private String mVippieNumber;
	
	/**
	 * Defaults to 0 until it is set.
	 */
	private int mUnreadMessages;
	
	/**
	 * Default constructor
	 */
	public HubContact() { }
	
	/**
	 * Simple constructor with JID
	 * @param jid
	 */
	public HubContact(String jid) {
		mJid = jid;
	}
	
	public String getVippieNumber() {
		return mVippieNumber;
	}
	
	public void setVippieNumber(String number) {
		mVippieNumber = number;
	}
	
	
	public int getMark() {
		return mMark;
	}
	
	public void setMark(int mMark) {
		this.mMark = mMark;
	}
	
	public long getId() {
		return mId;
	}
	public void setId(long mId) {
		this.mId = mId;
	}
	
	public long getAccountId() {
		return mAccountId;
	}
	public void setAccountId(long mAccountId) {
		this.mAccountId = mAccountId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public String getJid() {
		return mJid;
	}
	public void setJid(String jid) {
		mJid = jid;
	}
	public int getPresence() {
		return mPresence;
	}
	public void setPresence(int presence) {
		mPresence = presence;
	}
	public String getPresenceText() {
		return mPresenceText;
	}
	public void setPresenceText(String presenceText) {
		mPresenceText = presenceText;
	}
	
	public void setAvatarHash(String hash) {
		mAvatarHash = hash;
	}
	
	public String getAvatarHash() {
		return mAvatarHash;
	}
	
	public byte[] getAvatar() {
		return mAvatar;
	}
	public void setAvatar(byte[] avatar) {
		mAvatar = avatar;
	}
	
	public ElementType getType() {
		return mType;
	}
	
	public void setType(ElementType elementType) {
		mType = elementType;
	}
	
	public String getAccountSeparator() {
		return mAccountSeparator;
	}
	
	public void setAccountSeparator(String sep) {
		mAccountSeparator = sep;
	}
	
	public int getUnreadMessagesCount() {
		return mUnreadMessages;
	}
	
	public void setUnreadMessagesCount(int unreadMessages) {
		mUnreadMessages = unreadMessages;
	}
	
	@Override
	public String toString() {
		// Returns the jid as is, so it is null for a contact built with the default constructor
		// until setJid is called.
		return getJid();
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality depends only on the jid. Name, account, type and presence are ignored, so
		// contacts with the same jid from different accounts compare equal.
		if (o == null) {
			return false;
		}
		HubContact c = (HubContact) o;
		return c.getJid() == null ? getJid() == null : c.getJid().equals(getJid());
	}

	@Override
	public int hashCode() {
		return getJid() == null ? 0 : getJid().hashCode();
	}
	
	
	/**
	 * Enum used to differentiate between various elements in the list of social hub service accounts
	 * 
	 * For now we've got only {@link ElementType#REGULAR} account which is just a regular account or 
	 * {@link ElementType#LABEL} which is label in the listView
	 */
	public enum ElementType {
		/**
		 * Regular label element
		 */
		LABEL(0),
		/**
		 * Regular account element
		 */
		REGULAR(1);
		
		/**
		 * The value stored in the database: LABEL is 0 and REGULAR is 1. These numbers must not
		 * change while stored rows use them.
		 */
		private int mDatabaseId;
		
		private ElementType(int databaseId) {
			mDatabaseId = databaseId;
		}
		
		/**
		 * Static method for getting type from database ID
		 * @param id
		 * @return
		 */
		public static ElementType createFromId(int id) {
			// An id with no matching constant throws rather than returning null, so a bad database
			// value fails on read.
			for (ElementType el : values()) {
				if (el.getId() == id) {
					return el;
				}
			}
			
			throw new IllegalStateException("Trying to create unsupported hub contact. Probably error in database");
		}
		
		/**
		 * Get unique databaseId for this type
		 * @return int
		 */
		private int getId() {
			return mDatabaseId;
		}
	}



	
}
