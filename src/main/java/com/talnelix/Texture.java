/*
 * Holds a bitmap's width, height, pixel configuration and raw bytes exactly as given to the
 * constructor. It also maps the Android configuration onto this class's integer format constants.
 */
package com.talnelix;

import android.graphics.Bitmap;

public class Texture
{
	public static final int FORMAT_RGB = 1;
	public static final int FORMAT_RGB565 = 2;
	public static final int FORMAT_RGBA4444 = 3;
	public static final int FORMAT_RGBA8888 = 4;
	
	private Bitmap.Config format;
	private int width;
	private int height;
	private byte[] data;
	
	public Texture(int width, int height, Bitmap.Config format, byte[] data) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.data = data;
	}
	
	public byte[] getData() {
		return data;
	}
	
	/**
	 * Any configuration other than the three listed, including null, yields -1.
	 */
	public int getFormat() {
		if (format == Bitmap.Config.RGB_565) {
			return FORMAT_RGB565;
		} else if (format == Bitmap.Config.ARGB_4444) {
			return FORMAT_RGBA4444;
		} else if (format == Bitmap.Config.ARGB_8888) {
			return FORMAT_RGBA8888;
		}
		
		return -1;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getWidth() {
		return width;
	}
}
