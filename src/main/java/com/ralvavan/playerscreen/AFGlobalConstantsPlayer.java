package com.ralvavan.playerscreen;

/**
 * Player state set by PlayerScreenActivity from its intent extras and read while pages load.
 */
public class AFGlobalConstantsPlayer {

	/**
	 * Folder the comic files are read from, ending with "/".
	 */
	public static String reelDirPathComic;
	/**
	 * Folder as given to the activity (AvePath or the release folder).
	 */
	public static String dirPathComic;
	public static String userID;
	public static boolean isDRMActivated;
	public static boolean isReleasePathComic;
}
