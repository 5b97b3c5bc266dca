/*
 * Sorts a message body into an image, video or audio link, or plain text. Only a body that is a
 * single http or https link without whitespace can count as a file; its kind comes from the file
 * name's ending, through URLConnection.
 */
package com.dalromex.calldirek2.features.attachment;

import java.net.URLConnection;

/**
 * Tells which kind of file a message carries. A message with an attachment has the file's link as
 * its whole body; the file's name says its kind.
 */
public final class AttachmentManager {

	private static final int TYPE_IMAGE = 0;
	private static final int TYPE_VIDEO = 1;
	private static final int TYPE_AUDIO = 2;
	private static final int TYPE_NONE = -1;

	private AttachmentManager() {
	}

	/**
	 * @return TYPE_IMAGE, TYPE_VIDEO or TYPE_AUDIO, TYPE_NONE for text
	 */
	public static int getAttMessageType(String body) {
		if (body == null || !body.matches("https?://\\S+")) {
			return TYPE_NONE;
		}
		// The guess goes by the name's ending: a link ending in .png gives image/png, while an
		// unknown ending gives null.
		String type = URLConnection.guessContentTypeFromName(body);
		if (type == null) {
			return TYPE_NONE;
		} else if (type.startsWith("image/")) {
			return TYPE_IMAGE;
		} else if (type.startsWith("video/")) {
			return TYPE_VIDEO;
		} else if (type.startsWith("audio/")) {
			return TYPE_AUDIO;
		}
		return TYPE_NONE;
	}

}
