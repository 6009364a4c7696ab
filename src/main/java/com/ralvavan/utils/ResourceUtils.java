/*
 * Loads images and text either through a given class's class loader or from Android drawable and
 * raw resources, and returns bitmaps, drawables, streams or strings. The class-loader paths open a
 * stream, decode or read it, and close it in a finally block so the stream is released even when
 * decoding or reading throws. The resize path decodes a drawable resource, scales it with a matrix
 * and frees the source bitmap when a new one was made. getDrawable and resizeImage wrap their
 * result in a BitmapDrawable built from the context's resources.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

/**
 * Resource helper for loading file assets.
 */
public class ResourceUtils
{

	public static Bitmap getBitmap(Context context, Class<?> cls, String pathBmp)
	{
		// closeQuietly in the finally block below ignores errors raised while closing, so only a
		// decoding failure can leave this method with an exception.
		InputStream stream = cls.getClassLoader().getResourceAsStream(pathBmp);
		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeStream(stream);
		}
		finally
		{
			IOUtils.closeQuietly(stream);
		}
		// BitmapFactory returns null when the data cannot be decoded as an image, and callers get
		// that null unchanged.
		if (bitmap == null)
		{
			return null;
		}

		return bitmap;
	}

	public static Drawable getDrawable(Context context, Class<?> cls, String pathBmp, float ratio)
	{
		InputStream stream = cls.getClassLoader().getResourceAsStream(pathBmp);
		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeStream(stream);
		}
		finally
		{
			IOUtils.closeQuietly(stream);
		}
		if (bitmap == null)
		{
			return null;
		}

		// A ratio of 0 is treated as 1 so the image keeps its decoded size. Any other ratio
		// multiplies both sides and the result is truncated to int: a 200x100 image at 1.5 becomes
		// 300x150, and at 0.25 it becomes 50x25.
		if (ratio == 0)
		{
			ratio = 1;
		}
		bitmap = BitmapUtils.createScaledBitmapNRecycle(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), true);
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		return drawable;
	}

	/**
	 * Gives back the class-loader stream as it is, or null when no resource matches the path; the
	 * caller owns the stream and must close it.
	 */
	public static InputStream getInputStream(Context context, Class<?> cls, String pathBmp)
	{
		InputStream stream = cls.getClassLoader().getResourceAsStream(pathBmp);

		return stream;
	}

	public static String getStringContent(Context context, Class<?> cls, String pathAssets) throws IOException
	{

		StringBuilder content = new StringBuilder();

		// Decodes with the platform default charset and reads 1024 characters at a time until read
		// returns -1; closing the reader in finally also closes the underlying stream.
		InputStream input = getInputStream(context, cls, pathAssets);
		InputStreamReader reader = new InputStreamReader(input);

		char[] buffer = new char[1024];
		int length;

		try
		{
			while ((length = reader.read(buffer)) != -1)
			{
				content.append(buffer, 0, length);
			}
		}
		finally
		{
			reader.close();
		}

		return content.toString();
	}

	/**
	 * Read a raw resource as a string.
	 * 
	 * @param resources
	 *            the resources
	 * @param resId
	 *            the res id
	 * @return the string
	 * @throws IOException
	 *             Signal a problem with the resource access.
	 */
	public static String loadRawResourceString(Resources resources, int resId) throws IOException
	{
		StringBuilder content = new StringBuilder();

		// This uses the same read loop as getStringContent but over a raw resource. An unknown id
		// makes openRawResource throw Resources.NotFoundException, not IOException.
		InputStream input = resources.openRawResource(resId);
		InputStreamReader reader = new InputStreamReader(input);

		char[] buffer = new char[1024];
		int length;

		try
		{
			while ((length = reader.read(buffer)) != -1)
			{
				content.append(buffer, 0, length);
			}
		}
		finally
		{
			reader.close();
		}

		return content.toString();
	}

	/**
	 * Change the size of the image contained in a drawable
	 */
	public static Bitmap resizeBitmap(Context context, int id, int newWidth, int newHeight)
	{
		// Decode the bitmap from the resource
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);

		// Get current dimensions
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Calculate the scale
		float scaleWidth = ((float) newWidth) / width;
		// Each axis gets its own factor of target size over source size, so the aspect ratio
		// changes when they differ: a 100x50 image resized to 200x200 gets 2.0 horizontally and
		// 4.0 vertically.
		float scaleHeight = ((float) newHeight) / height;

		// Create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// Resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// Recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

		// createBitmap may return the source itself when nothing changes, so the source is
		// recycled only when a distinct bitmap came back; recycling the returned object would hand
		// the caller a dead bitmap.
		if (resizedBitmap != bitmap)
		{
			bitmap.recycle();
		}

		return resizedBitmap;
	}

	/**
	 * The drawable is built from the same context's Resources, so its density follows that
	 * context's display metrics.
	 */
	public static Drawable resizeImage(Context context, int id, int newWidth, int newHeight)
	{
		Bitmap resizedBitmap = resizeBitmap(context, id, newWidth, newHeight);

		return new BitmapDrawable(context.getResources(), resizedBitmap);
	}

}
