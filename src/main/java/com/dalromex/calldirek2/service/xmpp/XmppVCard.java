/*
 * Immutable holder for an avatar image and its hash, as read from a vCard. The avatar may be null,
 * which toString shows as 0 bytes.
 */
package com.dalromex.calldirek2.service.xmpp;

/**
 * The parts of a contact's vCard the hub keeps: the avatar and its hash. The hash has the format
 * of the hashes that presences announce (hex SHA-1 of the image), so a known avatar is not fetched
 * again.
 */
public class XmppVCard {

	private final byte[] mAvatar;
	private final String mAvatarHash;

	public XmppVCard(byte[] avatar, String avatarHash) {
		// The array is stored as given, so whoever reads it shares the same bytes.
		mAvatar = avatar;
		mAvatarHash = avatarHash;
	}

	public byte[] getAvatar() {
		return mAvatar;
	}

	public String getAvatarHash() {
		return mAvatarHash;
	}

	@Override
	public String toString() {
		return String.format("avatar: %d bytes hash: %s", mAvatar == null ? 0 : mAvatar.length, mAvatarHash);
	}
}
