/*
 * Value object that names a contact's avatar by jid and hash, with an optional URL. The
 * two-argument constructor leaves the URL null, which toString prints as "null".
 */
package com.dalromex.calldirek2.service.xmpp;

public class XmppAvatarInfo
{
    private String mJid;
    private String mHash;
    private String mUrl;

    public XmppAvatarInfo(String jid, String hash)
    {
        this.mJid = jid;
        this.mHash = hash;
    }

    public XmppAvatarInfo(String jid, String hash, String url)
    {
        this.mJid = jid;
        this.mHash = hash;
        this.mUrl = url;
    }

    public String getJid()
    {
        return this.mJid;
    }

    public String getHash()
    {
        return this.mHash;
    }

    public String getUrl()
    {
        return this.mUrl;
    }

    @Override
    public String toString()
    {
        return String.format("jid: %s hash: %s url: %s", this.mJid, this.mHash, this.mUrl);
    }
}
