/*
 * Static helpers for the player: reading an image file into memory and, for source images, passing
 * the bytes through AFAveDRMReader to decode them, turning bytes into a down-sampled Bitmap,
 * logging native and Java heap usage, and relaunching PlayerScreenActivity. loadImage yields raw
 * or decoded bytes that decodeByte can turn into a Bitmap. When decoding runs out of memory,
 * decodeByte returns the shared no_thumb image instead. restartPlayer rebuilds the launch extras
 * from the static fields of AFGlobalConstantsPlayer that PlayerScreenActivity.onCreate filled in.
 */
package com.ralvavan.playerscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.util.Log;

import com.ralvavan.avecomics.drm.ralvavan.AFAveDRMReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.commons.io.IOUtils;

public class AFPlayerUtils {

	public static boolean DEBUG_MODE;

	/**
	 * Convert byte[] to Bitmap
	 * 
	 * @param imageData
	 *            byte[]
	 */
	public static Bitmap decodeByte(Context context, byte[] imageData) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass decodes only the bounds into o.outWidth and o.outHeight, without
			// allocating pixels, so the sample size can be chosen before the full decode.
			o.inJustDecodeBounds = true;

			BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;

			// Each halving that keeps both sides at 256 or more doubles scale. For 1200x900,
			// one halving gives 600x450; the next would give a height of 225, so scale ends at 2.
			// Images under 512 on either side keep scale 1.
			while (true) {
				// Determine how much to scale down the image
				if ((width_tmp / 2 < 256) || (height_tmp / 2 < 256)) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// An inSampleSize of 2 keeps every second pixel in each direction, so the 1200x900
			// example decodes to about 600x450. A scale of 1 decodes at full size.
			o2.inSampleSize = scale;
			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o2);
		} catch (OutOfMemoryError oome) {
			Log.e("PlayerUtils", "OutOfMemoryError when decode next page.");
			// On OutOfMemoryError a collection is requested and the shared placeholder from
			// AFPlayerRessources is returned, so callers do not get null for this case.
			System.gc();
			return AFPlayerRessources.getInstance(context).no_thumb;
		}
		return bitmap;
	}

	/**
	 * Load thumb from the ave path
	 * 
	 * @param imagePath
	 * @param comicName
	 * @param isSource
	 * @return
	 */
	public static byte[] loadImage(String imagePath, String comicName, boolean isSource) {
		byte[] result = null;
		// try to find file
		File file = null;
		String comicPath = "";
		boolean errorFile;
		FileInputStream fis = null;
		try {
			file = new File(imagePath);
			// Only the file name, not the full path, is kept for the DRM reader, which gets the
			// directory separately from AFGlobalConstantsPlayer.dirPathComic.
			comicPath = file.getName();
			fis = new FileInputStream(file);
			int size = (int) file.length();
			int bytesRead = 0;
			int current = 0;
			// The buffer is sized from the file length and published as result before reading. If
			// read throws, the partly filled buffer is still what the method returns.
			byte[] buffer = new byte[size];
			result = buffer;

			// read may return fewer bytes than asked for, so the offset advances and the remaining
			// count shrinks until it reaches zero or read reports end of stream.
			while (size > 0) {
				bytesRead = fis.read(buffer, current, size);
				if (bytesRead <= 0) {
					break;
				}
				current += bytesRead;
				size -= bytesRead;
			}

			fis.close();
			errorFile = false;
		} catch (FileNotFoundException e) {
			Log.e("PlayerUtils", "FileNotFound => " + file.getAbsolutePath());
			e.printStackTrace();
			errorFile = true;
		} catch (IOException e) {
			Log.e("PlayerUtils", "IOException => " + file.getAbsolutePath());
			e.printStackTrace();
			errorFile = true;
		} finally {
			// Closes the stream on the exception paths as well. On success it runs after the
			// explicit close above.
			IOUtils.closeQuietly(fis);
		}

		// Decoding runs only for source images read without error. When the file is not found,
		// result is still null and is returned as is.
		if (isSource && !errorFile) {
			AFAveDRMReader aveDRMReader = new AFAveDRMReader(AFGlobalConstantsPlayer.dirPathComic, comicPath, comicName);
			aveDRMReader.setFileByte(result);
			result = aveDRMReader.uncode();
		}
		return result;
	}

	public static void logHeap(Class<?> clazz) {
		// Native heap sizes come in bytes and are divided by 1048576 (1024*1024) to give MB. The
		// runtime figures below are divided as longs before becoming Double, so they print whole
		// MB with .00.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1024 * 1024));
		Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.e("PlayerUtils", "debug. =================================");
		Log.e("PlayerUtils", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) in [" + clazz.getName().replaceAll("com.myapp.android.", "") + "]");
		Log.e("PlayerUtils",
				"debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");

	}

	public static void restartPlayer(Context context) {
		// FLAG_ACTIVITY_CLEAR_TOP is set on the new player intent. The comic path goes under the
		// release-folder key when isReleasePathComic is set, otherwise under the plain path key,
		// matching how onCreate chose it.
		Intent intent = new Intent(context, PlayerScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (AFGlobalConstantsPlayer.isReleasePathComic)
			intent.putExtra(PlayerScreenActivity.PARAM_ORANGE_RELEASE_FOLDER, AFGlobalConstantsPlayer.dirPathComic);
		else
			intent.putExtra(PlayerScreenActivity.PLAYER_AVE_PATH, AFGlobalConstantsPlayer.dirPathComic);
		// The user ID is passed only when DRM was activated, which onCreate sets exactly when a
		// user ID was supplied.
		if (AFGlobalConstantsPlayer.isDRMActivated)
			intent.putExtra(PlayerScreenActivity.PLAYER_USER_ID, AFGlobalConstantsPlayer.userID);
		// context must be an Activity, because it is cast and finished right after the new
		// instance is started.
		context.startActivity(intent);
		((Activity) context).finish();
	}
}
