/*
 * Creates a missing folder together with all its parents, and writes a bitmap to a file as a JPEG,
 * printing any IO error.
 */
package com.bravelin.pp.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	public static void newFolder(String path) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	/**
	 * Writes the bitmap as a JPEG into file.
	 */
	public static void saveBitmapFile(Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			// The quality setting of 90 out of 100 gives a smaller file at the cost of a little
			// detail.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
