/*
 * Mutable, serializable holder for one XMPP account's connection settings, credentials, presence,
 * token, avatar and type. The host, resource, service name, login, password and presence status
 * getters return "" instead of null. Token, name and avatar can still be null. toContentValues
 * maps the account onto database columns and stores the type by ordinal, and
 * XmppAccountType.fromInt reverses that. createDefaultAccount presets the host, port and SSL
 * setting for each type.
 */
package com.dalromex.calldirek2.service.xmpp;

import android.content.ContentValues;

import com.dalromex.calldirek2.R;

import java.io.Serializable;

/**
 * Represents XMPP account 
 */
public class XmppAccount implements Serializable
{
	public static final String DEFAULT_XMPP_RESOURCE = "vippie";

	/**
	 * Changing this value makes previously serialized accounts unreadable.
	 */
	private static final long serialVersionUID = -7970315975976255793L;

	/**
	 * Part of equals and hashCode, along with host, login and password.
	 */
	private long mId;
	private String mLogin;
	private String mPassword;
	private String mResource;

	// XMPP server domain name
	private String mHost;
	private String mServiceName;

	private int mPort;

	private int mPresence;
	private String mPresenceStatus;

	private boolean mRegisterOnStartup;
	/**
	 * Must be set before getLogin or toContentValues is called; both call getType() on it and
	 * throw NullPointerException when it is null.
	 */
	private XmppAccountType mType;

	// XMPP token
	private String mToken;

	// Token expiration timestamp
	private long mExpirationTime;

	// Avatar (if any)
	private byte[] mAvatar;

	// Name of the account
	private String mName;

	private boolean mSslEnabled;

	public long getId() {
		return mId;
	}

	public void setId(long accountId) {
		this.mId = accountId;
	}

	public String getHost() {
		return mHost != null ? mHost : "";
	}

	public void setHost(String host) {
		this.mHost = host;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		this.mPort = port;
	}

	public String getResource() {
		return mResource != null ? mResource : "";
	}

	public void setResource(String resource) {
		this.mResource = resource;
	}

	public String getServiceName() {
		return mServiceName != null ? mServiceName : "";
	}

	public void setServiceName(String serviceName) {
		this.mServiceName = serviceName;
	}

	public String getLogin() {
		// A login reloaded from the database is already in the expanded form.
		if (getType().equals(XmppAccountType.FACEBOOK) && mLogin!=null && !mLogin.endsWith("@chat.facebook.com")) {
			return "-" + mLogin + "@chat.facebook.com";
		}
		else if ((mLogin!=null) && (mLogin.length()>0)) {
			return mLogin;
		}
		return mLogin != null ? mLogin : "";
	}

	public void setLogin(String login) {
		this.mLogin = login;
	}

	public String getPassword() {
		return mPassword != null ? mPassword : "";
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public boolean isRegisterOnStartupEnabled() {
		return mRegisterOnStartup;
	}

	public void setRegisterOnStartup(boolean registerOnStartup) {
		this.mRegisterOnStartup = registerOnStartup;
	}

	public int getPresence() {
		return mPresence;
	}

	public void setPresence(int presence) {
		this.mPresence = presence;
	}

	public String getPresenceStatus() {
		return mPresenceStatus != null ? mPresenceStatus : "";
	}

	public void setPresenceStatus(String presence) {
		this.mPresenceStatus = presence;
	}

	/**
	 * Just checks if Login and Host fields are not null/empty.
	 */
	public boolean isJidValid() {
		// Trimming makes whitespace-only values count as empty.
		return ((mLogin != null && !mLogin.trim().equals("")) &&
				(mHost != null && !mHost.trim().equals("")));
	}

	public String getJid() {
		return mLogin != null && mLogin.contains("@") ? mLogin : String.format("%s@%s", mLogin, mHost);
	}

	public XmppAccountType getType() {
		return mType;
	}

	public void setType(XmppAccountType type) {
		this.mType = type;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public long getExpirationTime() {
		return mExpirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.mExpirationTime = expirationTime;
	}

	public byte[] getAvatar() {
		return mAvatar;
	}

	public void setAvatar(byte[] avatar) {
		this.mAvatar = avatar;
	}

	/**
	 * Name of this account
	 *
	 * @param name
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Name of this account
	 */
	public String getName() {
		return mName;
	}

	public boolean isSslEnabled() {
		return mSslEnabled;
	}

	public void setSsl(boolean sslEnabled) {
		this.mSslEnabled = sslEnabled;
	}

	/*
	 * Pretty prints account.
	 */
	@Override
	public String toString() {
		String resource = !getResource().equals("") ? "/" + getResource()  : "";
		String sn = !getServiceName().equals("") ? " sn:" + getServiceName()  : "";
		return String.format("%s@%s:%s%s%s", getLogin(), getHost(), mPort, resource, sn);
	}

	/**
	 * Hashes the fields that equals compares. The getters turn null host, login and password into
	 * "", so those fields hash as empty strings.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getHost() == null) ? 0 : getHost().hashCode());
		result = prime * result + (int) (getId() ^ (getId() >>> 32));
		result = prime * result + ((getLogin() == null) ? 0 : getLogin().hashCode());
		result = prime * result + ((getPassword() == null) ? 0 : getPassword().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality uses host, id, login (in the expanded Facebook form) and password, the same
		// fields as hashCode. Accounts that differ only in port, type or other settings compare
		// equal.
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		XmppAccount other = (XmppAccount) obj;

		if (getHost() == null) {
			if (other.getHost() != null) {
				return false;
			}
		} else if (!getHost().equals(other.getHost())) {
			return false;
		}

		if (getId() != other.getId()) {
			return false;
		}

		if (getLogin() == null) {
			if (other.getLogin() != null) {
				return false;
			}
		} else if (!getLogin().equals(other.getLogin())) {
			return false;
		}

		if (getPassword() == null) {
			if (other.getPassword() != null) {
				return false;
			}
		} else if (!getPassword().equals(other.getPassword())) {
			return false;
		}

		return true;
	}

	/**
	 * Get ContentValues according to this object
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		// The type is stored by ordinal, so reordering the enum constants changes how stored rows
		// decode. The login is stored in its expanded Facebook form. Id, resource and
		// register-on-startup are not written.
		cv.put("account_type", getType().ordinal());
		cv.put("login", getLogin());
		cv.put("passwd", getPassword());
		cv.put("host", getHost());
		cv.put("port", getPort());
		cv.put("presence", getPresence());
		cv.put("presence_text", getPresenceStatus());
		cv.put("service_name", getServiceName());
		cv.put("token", getToken());
		cv.put("expiration_time", getExpirationTime());
		cv.put("avatar", getAvatar());
		cv.put("name", getName());
		// SSL is stored as 1 or 0.
		cv.put("ssl_enabled", isSslEnabled() ? 1 : 0);

		return cv;
	}
	
	/**
	 * Each constant supplies its own title, icon and details-dialog layout resource ids.
	 * PREDEFINED reuses CUSTOM's title and icon and GOOGLE's dialog layout, and it is the only
	 * constant whose isEnabled returns false.
	 */
	public static enum XmppAccountType implements XmppAccountTypeFactory {
	    GOOGLE {
			@Override
			public int getTitleId() {
				return R.string.account_google_title;
			}

			@Override
			public int getIconId() {
				return R.drawable.google_icon;
			}

			@Override
			public int getAccountDetailsDialogLayoutId() {
				return R.layout.accountdetails_dialog;
			}

			@Override
			public boolean isEnabled() {
				return true;
			}
		},
	    FACEBOOK {
			@Override
			public int getTitleId() {
				return R.string.account_facebook_title;
			}

			@Override
			public int getIconId() {
				return R.drawable.facebook_icon;
			}

			@Override
			public int getAccountDetailsDialogLayoutId() {
				return R.layout.accountdetails_dialog_facebook;
			}

			@Override
			public boolean isEnabled() {
				return true;
			}
		},
	    CUSTOM {
			@Override
			public int getTitleId() {
				return R.string.account_custom_title;
			}

			@Override
			public int getIconId() {
				return R.drawable.ic_message_type_xmpp;
			}

			@Override
			public int getAccountDetailsDialogLayoutId() {
				return R.layout.accountdetails_dialog_custom;
			}

			@Override
			public boolean isEnabled() {
				return true;
			}
		},
	    PREDEFINED {
			@Override
			public int getTitleId() {
				return R.string.account_custom_title;
			}

			@Override
			public int getIconId() {
				return R.drawable.ic_message_type_xmpp;
			}

			@Override
			public int getAccountDetailsDialogLayoutId() {
				return R.layout.accountdetails_dialog;
			}

			@Override
			public boolean isEnabled() {
				return false;
			}
		};

		/**
		 * Linear search by ordinal. Values outside 0 to 3, such as -1 or 4, return null.
		 */
		public static XmppAccountType fromInt(int type) {
			XmppAccountType resultType = null;

			XmppAccountType[] types = XmppAccountType.values();

			for(XmppAccountType aType: types) {
				if (aType.ordinal()==type) {
					resultType = aType;
					break;
				}
			}

			return resultType;
		}
	}

	/**
	 * Creates default account
	 *
	 * @param accountType
	 * @return new account
	 */
	public static XmppAccount createDefaultAccount(XmppAccountType accountType) {
		// These defaults apply unless a case overrides them: port 5223, no SSL and AVAILABLE
		// presence.
		String host = null;
		int port = 5223;
		boolean sslEnabled = false;
		int presence = XmppPresence.AVAILABLE;

		switch (accountType) {
			case GOOGLE:
				host = "gmail.com";
				port = 5223;
				sslEnabled = true;
				break;
			case FACEBOOK:
				host = "facebook.com";
				port = 5222;
				break;
			// The host stays null, so getHost returns "" and isJidValid stays false until the user
			// sets a host.
			case CUSTOM:
				port = 5222;
				break;
			// Keeps the default port 5223 without SSL.
			case PREDEFINED:
				host = "chat.facebook.com";
				break;
			default:
				break;
		}

		// Login, password and token are left unset.
		XmppAccount newAccount = new XmppAccount();

		newAccount.setPresence(presence);
		newAccount.setType(accountType);
		newAccount.setHost(host);
		newAccount.setPort(port);
		newAccount.setServiceName("");
		newAccount.setSsl(sslEnabled);
		newAccount.setResource(XmppAccount.DEFAULT_XMPP_RESOURCE);

		return newAccount;
	}

	/**
	 * The contract that each XmppAccountType constant implements to provide its UI resources and
	 * availability.
	 */
	interface XmppAccountTypeFactory {
		public int getTitleId();
		public int getIconId();
		public int getAccountDetailsDialogLayoutId();
		public boolean isEnabled();
	}
}
