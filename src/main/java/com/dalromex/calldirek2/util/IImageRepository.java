/*
 * Defines the callback that later hands over an image together with the item it belongs to.
 */
package com.dalromex.calldirek2.util;

import android.graphics.Bitmap;

/**
 * Images that may be loaded after they are asked for.
 */
public interface IImageRepository {

	interface IImageRepositoryCallback<T> {
		void onImageReady(T item, Bitmap image);
	}

}
