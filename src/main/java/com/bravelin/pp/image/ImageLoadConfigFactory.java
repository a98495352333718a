/*
 * Builds the shared options once, when the class loads. Avatars show a default photo while
 * loading, for an empty address and on failure, and every kind is cached in memory and on disk.
 */
package com.bravelin.pp.image;

import com.bravelin.pp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Display options of the image loader for each kind of picture.
 */
public class ImageLoadConfigFactory {
	public static final DisplayImageOptions AVATAR = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.photo_default).showImageForEmptyUri(R.drawable.photo_default)
			.showImageOnFail(R.drawable.photo_default).cacheInMemory(true).cacheOnDisk(true).build();

	/**
	 * The same object as AVATAR, so both kinds share one set of options.
	 */
	public static final DisplayImageOptions PERSONAL_AVATAR = AVATAR;

	public static final DisplayImageOptions POINT_IMAGE = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();
}
