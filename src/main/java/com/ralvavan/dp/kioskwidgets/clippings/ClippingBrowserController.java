/*
 * Keeps an in-memory tree of clippings, rooted at one folder, in step with the files on storage
 * and with the records ClippingDAO persists. Instances are built only through
 * getControlerFormPath, which reuses the instance already registered for that path in the static
 * map. Building one loads the root's saved entries, registers it with DispatchListenersManager as
 * an OnClippingActionListener, and records it in the map. Clip creation writes JPEG images and
 * thumbnails, saves a record and adds the clip to the root, while remove, move and rename change
 * files on disk and then the model. destroyController or saveAndDestroyControler saves the root's
 * entries and undoes both registrations.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ClippingBrowserController implements OnClippingActionListener
{

	public String _clippingPath;
	public String _thumbnailsPath;
	/**
	 * Root of the model. Every createClip overload adds its clip here and saves the record under
	 * this path, whatever folder the image file sits in.
	 */
	ClippingDirectory _mainDirectory;
	/**
	 * Set only after a createClip call has written its files and saved its record, so a failed
	 * call leaves the previous clip here.
	 */
	ClippingClip lastClip;
	Context _context;
	private SharedPreferences _sharedPrefs;
	/**
	 * Live controllers keyed by root path. Each constructor adds itself here, and the two destroy
	 * methods remove the entry.
	 */
	public static final Map<String, ClippingBrowserController> _browserControllerByPath = new HashMap<String, ClippingBrowserController>();

	/**
	 * Evaluated once at class load: a folder named Clips directly under external storage.
	 */
	public static final String DEFAULT_CLIPPING_PATH = Environment.getExternalStorageDirectory() + File.separator + "Clips";

	/**
	 * Only the path argument decides the root, and thumbnails go in its .thumbClips subfolder.
	 * _context is assigned before parseDirectory because the DAO reads the saved records through
	 * it.
	 */
	private ClippingBrowserController(Context context, String path)
	{
		_clippingPath = DEFAULT_CLIPPING_PATH;
		_thumbnailsPath = _clippingPath + File.separator + ".thumbClips";
		_context = context;
		_clippingPath = path;
		_thumbnailsPath = _clippingPath + File.separator + ".thumbClips";
		_sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		_mainDirectory = new ClippingDirectory(_clippingPath);
		_mainDirectory.setMainDirectory(true);
		parseDirectory(_mainDirectory);
		initListener();
		_browserControllerByPath.put(_clippingPath, this);
	}

	/**
	 * Same setup as the other constructor, but always rooted at DEFAULT_CLIPPING_PATH.
	 */
	private ClippingBrowserController(Context context)
	{
		_clippingPath = DEFAULT_CLIPPING_PATH;
		_thumbnailsPath = _clippingPath + File.separator + ".thumbClips";
		_context = context;
		_sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		_mainDirectory = new ClippingDirectory(_clippingPath);
		_mainDirectory.setMainDirectory(true);
		parseDirectory(_mainDirectory);
		initListener();
		_browserControllerByPath.put(_clippingPath, this);
	}

	/**
	 * mkdirs also runs when the path exists as a plain file, in which case it returns false and
	 * nothing changes.
	 */
	private void createThumbnailDirectory()
	{
		File thumbnailDirectory = new File(_thumbnailsPath);
		if (!(thumbnailDirectory.exists() && thumbnailDirectory.isDirectory()))
		{
			thumbnailDirectory.mkdirs();
		}
	}

	/**
	 * Returns the cached controller for the default root, or builds one on first use; the new
	 * instance registers itself.
	 */
	public static ClippingBrowserController getControlerFormPath(Context context)
	{
		ClippingBrowserController controller = _browserControllerByPath.get(DEFAULT_CLIPPING_PATH);
		if (controller == null)
		{
			return new ClippingBrowserController(context, DEFAULT_CLIPPING_PATH);
		}
		return controller;
	}

	/**
	 * The key is the exact string, so "Clips" and "Clips/" would produce two separate controllers
	 * over the same folder.
	 */
	public static ClippingBrowserController getControlerFormPath(Context context, String clippingPath)
	{
		ClippingBrowserController controller = _browserControllerByPath.get(clippingPath);
		if (controller == null)
		{
			return new ClippingBrowserController(context, clippingPath);
		}
		return controller;
	}

	public void destroyController()
	{
		// Saving comes before unregistering so that the root's current entries are persisted
		// first.
		refreshDataPersistance();
		_browserControllerByPath.remove(_clippingPath);
		DispatchListenersManager.getInstance().removeListener(OnClippingActionListener.class, this);
	}

	/**
	 * Copies the file in 1 KB chunks on a new thread, then deletes the source; the call returns
	 * before the copy finishes. Any exception is logged and skips the delete, so the source stays
	 * in place.
	 */
	private void moveFile(final String inputPath, final String inputFile, final String outputPath)
	{

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				InputStream in = null;
				OutputStream out = null;
				try
				{
					// create output directory if it doesn't exist
					File dir = new File(outputPath);
					if (!dir.exists())
					{
						dir.mkdirs();
					}
					in = new FileInputStream(inputPath + File.separator + inputFile);
					out = new FileOutputStream(outputPath + File.separator + inputFile);

					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, read);
					}
					in.close();
					in = null;

					// write the output file
					out.flush();
					out.close();
					out = null;

					// delete the original file
					new File(inputPath + File.separator + inputFile).delete();
				}
				catch (FileNotFoundException fnfe1)
				{
					Log.e("tag", fnfe1.getMessage());
				}
				catch (Exception e)
				{
					Log.e("tag", e.getMessage());
				}

			}
		}).start();
	}

	/**
	 * Static counterpart of destroyController, looked up by root path.
	 */
	public static void saveAndDestroyControler(String clippingPath)
	{
		ClippingBrowserController controller = _browserControllerByPath.get(clippingPath);
		controller.refreshDataPersistance();
		_browserControllerByPath.remove(clippingPath);
		DispatchListenersManager.getInstance().removeListener(OnClippingActionListener.class, controller);
	}

	@Override
	public void addFile(ClippingFile fileToAdd, ClippingDirectory directoryTo, boolean needSave)
	{
		// With needSave false only the model changes, for a record that is already persisted.
		if (needSave)
		{
			ClippingDAO.saveFile(_context, fileToAdd, directoryTo.getFilePath());
		}
		directoryTo.addFile(fileToAdd);
	}

	@Override
	public void createClip(Bitmap imageToSave)
	{
		try
		{
			// The counter names both files, e.g. a counter value of 6 gives clipthumb6.jpg in
			// .thumbClips and clipping-6.jpg in the root.
			int rand = getAndSetClippingNum();

			// Integer halving without filtering: 800x600 becomes 400x300 and an odd 801 becomes
			// 400. A 1-pixel side gives 0, which makes createScaledBitmap throw; the catch below
			// logs that.
			Bitmap b1 = Bitmap.createScaledBitmap(imageToSave, imageToSave.getWidth() / 2, imageToSave.getHeight() / 2, false);
			createThumbnailDirectory();
			File thumbFile = new File(_thumbnailsPath, "clipthumb" + rand + ".jpg");
			FileOutputStream fOut = new FileOutputStream(thumbFile);
			b1.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			IOUtils.closeQuietly(fOut);
			String clipName = "clipping-" + rand;
			File clippingFile = new File(_mainDirectory.getFilePath(), clipName + ".jpg");
			fOut = new FileOutputStream(clippingFile);
			imageToSave.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			IOUtils.closeQuietly(fOut);

			ClippingClip clip = new ClippingClip(clippingFile);
			clip.setThumbnailPath(thumbFile.getAbsolutePath());
			clip.setFileName(clipName);
			ClippingDAO.saveFile(_context, clip, _mainDirectory.getFilePath());
			_mainDirectory.addFile(clip);
			lastClip = clip;

		}
		catch (Exception e)
		{
			Log.d("DemoClippingActivity", "Error while saving snapshot: " + e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void createClip(File clippingFile, Bitmap imageToSave)
	{
		try
		{
			Bitmap b1 = Bitmap.createScaledBitmap(imageToSave, imageToSave.getWidth() / 2, imageToSave.getHeight() / 2, false);
			createThumbnailDirectory();
			// The thumbnail goes beside the given clip file, e.g. foo.jpg gets clipthumbfoo.jpg,
			// not into .thumbClips.
			File thumbFile = new File(clippingFile.getParent(), "clipthumb" + clippingFile.getName());
			FileOutputStream fOut = new FileOutputStream(thumbFile);
			b1.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			IOUtils.closeQuietly(fOut);

			ClippingClip clip = new ClippingClip(clippingFile);
			clip.setThumbnailPath(thumbFile.getAbsolutePath());
			// Stored name drops the extension: foo.jpg becomes foo.
			clip.setFileName(FilenameUtils.removeExtension(clippingFile.getName()));
			ClippingDAO.saveFile(_context, clip, _mainDirectory.getFilePath());
			_mainDirectory.addFile(clip);
			lastClip = clip;

		}
		catch (Exception e)
		{
			Log.d("DemoClippingActivity", "Error while saving snapshot: " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void createClip(File clippingFile, Bitmap imageToSave, String titleId, String issueId, int articleIndex, int pageNumber, int pageNb)
	{
		try
		{
			Bitmap b1 = Bitmap.createScaledBitmap(imageToSave, imageToSave.getWidth() / 2, imageToSave.getHeight() / 2, false);
			createThumbnailDirectory();
			File thumbFile = new File(clippingFile.getParent(), "clipthumb" + clippingFile.getName());
			FileOutputStream fOut = new FileOutputStream(thumbFile);
			b1.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			IOUtils.closeQuietly(fOut);

			ClippingClip clip = new ClippingClip(clippingFile);
			clip.setTitleId(titleId);
			clip.setIssueId(issueId);
			clip.setArticleIndex(articleIndex);
			// pageNumber is stored as the spread index and pageNb as the page index.
			clip.setSpreadIndex(pageNumber);
			clip.setPageIndex(pageNb);
			clip.setThumbnailPath(thumbFile.getAbsolutePath());
			clip.setFileName(FilenameUtils.removeExtension(clippingFile.getName()));
			ClippingDAO.saveFile(_context, clip, _mainDirectory.getFilePath());
			_mainDirectory.addFile(clip);
			lastClip = clip;

		}
		catch (Exception e)
		{
			Log.d("DemoClippingActivity", "Error while saving snapshot: " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public ClippingDirectory createDirectory(ClippingDirectory directoryTo, String name)
	{
		ClippingDirectory directory = new ClippingDirectory(directoryTo.getFilePath() + File.separator + name);
		directory.setFileName(name);
		final File destFile = new File(directory.getFilePath());
		boolean resultSuccess = false;
		// When a directory with that name already exists, the method returns null and leaves the
		// model unchanged.
		if (!destFile.exists() || !destFile.isDirectory())
		{
			destFile.mkdirs();
			directoryTo.addFile(directory);
			resultSuccess = true;
		}
		return resultSuccess ? directory : null;
	}

	public void parseDirectory(ClippingDirectory directory)
	{
		// The parsing retrieves the clips saved with ClippingDAO.
		directory.setFiles(ClippingDAO.readPersistance(_context, directory.getFilePath()));

	}

	public int getAndSetClippingNum()
	{
		// The counter lives in the default shared preferences, so all controllers share it and it
		// survives restarts. With nothing stored the default of -1 makes the first result 0; a
		// stored 4 returns and stores 5. commit writes synchronously before the value is returned.
		int effectiveRand = _sharedPrefs.getInt("clippingNumber", -1) + 1;
		SharedPreferences.Editor editor = _sharedPrefs.edit();
		editor.putInt("clippingNumber", effectiveRand);
		editor.commit();
		return effectiveRand;
	}

	public int getAndSetDirectoryNum()
	{
		// Same scheme as getAndSetClippingNum, under its own directoryNumber key.
		int effectiveRand = _sharedPrefs.getInt("directoryNumber", -1) + 1;
		SharedPreferences.Editor editor = _sharedPrefs.edit();
		editor.putInt("directoryNumber", effectiveRand);
		editor.commit();
		return effectiveRand;
	}

	public void refreshModel()
	{
		parseDirectory(_mainDirectory);
	}

	public void refreshDataPersistance()
	{
		// Writes the root's whole current list under the root path.
		ClippingDAO.saveFiles(_context, _mainDirectory.getFiles(), _mainDirectory.getFilePath());
	}

	public ClippingClip getLastClip()
	{
		return lastClip;
	}

	public ClippingDirectory getMainDirectory()
	{
		return _mainDirectory;
	}

	@Override
	public void removeFile(ClippingFile fileToRemove, ClippingDirectory parentDirectory, boolean needSave)
	{
		// The persisted record is dropped only when needSave is set. The disk and model removals
		// below happen either way.
		if (needSave)
		{
			ClippingDAO.removeFile(_context, fileToRemove, parentDirectory.getFilePath());
		}

		// Remove the file from file system.
		File realFile = new File(fileToRemove.getFilePath());
		if (realFile.exists() && !realFile.isDirectory())
		{
			realFile.delete();
		}
		else
		{
			// Directories are removed recursively through FileUtils.
			if (realFile.exists())
			{
				FileUtils.deleteDirectory(realFile.getAbsolutePath());
			}
		}

		// Remove the file reference from the current model.
		parentDirectory.removeFile(fileToRemove);
	}

	@Override
	public void moveFileTo(ClippingFile fileToMove, ClippingDirectory parentDirectory, ClippingDirectory targetDirectory)
	{
		File realFile = new File(fileToMove.getFilePath());
		// The source is rebuilt from the parent directory's path plus the file name, so the file
		// must really sit in that folder. The path and the model below change at once, without
		// waiting for the copy thread.
		moveFile(parentDirectory.getFilePath(), realFile.getName(), targetDirectory.getFilePath());
		fileToMove.setFilePath(targetDirectory.getFilePath() + File.separator + realFile.getName());

		parentDirectory.removeFile(fileToMove);
		targetDirectory.addFile(fileToMove);
	}

	/**
	 * Renames a ClippingFile ( either a ClippingClip or ClippingDirectory )
	 * 
	 * @param clippingFileToRename
	 * @param newName
	 */
	@Override
	public boolean renameFileTo(ClippingFile clippingFileToRename, String newName)
	{
		// A clip gets ".jpg" appended and a directory keeps the bare name, so renaming a clip to
		// "beach" targets beach.jpg in the same folder.
		File currentFile = new File(clippingFileToRename.getFilePath());

		File newFileName;

		if (clippingFileToRename.getFileType().equals(ClippingFile.ClippingFileType.FILETYPE_CLIP))
		{

			newFileName = new File(currentFile.getParentFile().getAbsolutePath(), newName + ".jpg");
		}
		else
		{
			newFileName = new File(currentFile.getParentFile().getAbsolutePath(), newName);
		}

		boolean fileRenamed = false;

		// Returns false with nothing changed when the source is missing or the target name is
		// already taken.
		if (currentFile.exists() && !newFileName.exists())
		{
			currentFile.renameTo(newFileName);
			clippingFileToRename.setFileName(newName);
			clippingFileToRename.setFilePath(newFileName.getAbsolutePath());
			fileRenamed = true;
		}

		return fileRenamed;

	}

	// Event handling.
	protected void initListener()
	{
		// Lets actions dispatched elsewhere reach this controller. Both destroy methods remove it
		// with the matching interface key.
		DispatchListenersManager.getInstance().addListener(OnClippingActionListener.class, this);
	}

}
