package com.talnelix;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the engine's base packages: each ships in the assets (named .mp3 so that it is stored
 * uncompressed) and is copied to the packages directory, the files directory.
 */
public class PackageManager {
	/**
	 * Throws IOException when the asset is missing or the copy fails.
	 */
	public static void installPackage(Context context, String assetName, String packageName) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		try {
			OutputStream out = new FileOutputStream(new File(context.getFilesDir(), packageName));
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
