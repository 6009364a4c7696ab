/*
 * Extracts zip archives into a directory as a background task, publishing progress and turning
 * failures into no-space or unzip errors. process checks free external storage, then runs the
 * instance unzip, which stages entries in a "_tmp" sibling unless keepTarget is set, renames that
 * over the target, and cleans up on cancellation or failure. Every entry path is resolved through
 * newEntryFile so it stays under the chosen directory. The static unzip copies only named entries
 * into an existing directory, with no staging or progress. The count and byte-total fields carry
 * values from the archive scan into the extraction loop and the final progress message.
 */
package com.ralvavan.zip;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.ralvavan.exceptions.NoSpaceAvailableException;
import com.ralvavan.exceptions.UnzipIOException;
import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.tasks.Debug;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Task's type arguments here are String[], SimpleProgress and String; process ignores its String[]
 * arguments and works from the constructor's fields, publishing SimpleProgress values as it goes.
 */
public class UnzipTask extends Task<String[], SimpleProgress, String> {

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    private String _zipPath, _targetPath;
    private Context _context;
    private boolean _deleteZipIfSuccess;
    private boolean _keepTarget;
    /**
     * Entry count of the open archive, set in unzip and reset to zero on failure or cancellation;
     * shown as "N / N" in the final progress message.
     */
    private int _nbrTotalFilesFromZip = 0;
    /**
     * Sum of each entry's uncompressed size as reported by the archive, used as the denominator of
     * the percent progress.
     */
    private long _totalByteFromZip = 0;

    /**
     * Defaults keepTarget to false, so extraction goes through the temporary directory and
     * replaces any existing target.
     */
    public UnzipTask(Context context, String zipPath, String targetPath, boolean deleteZipIfSuccess) {
        this(context, zipPath, targetPath, deleteZipIfSuccess, false);
    }

    public UnzipTask(Context context, String zipPath, String targetPath, boolean deleteZipIfSuccess, boolean keepTarget) {
        super();

        _context = context;
        _zipPath = zipPath;
        _targetPath = targetPath;
        _deleteZipIfSuccess = deleteZipIfSuccess;
        _keepTarget = keepTarget;
    }

    /**
     * Free bytes are available blocks times block size; the long casts keep the product from
     * overflowing int, e.g. 2,000,000 blocks of 4096 bytes give 8,192,000,000. The comparison is
     * strict, so exactly sizeNeeded free counts as not enough.
     */
    private boolean isSpaceSDCardAvailable(long sizeNeeded) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        long megAvailable = bytesAvailable;

        return megAvailable > sizeNeeded;
    }

    public static boolean unzip(String zipPath, String targetPath, String[] entries) throws IOException {
        // Uses entries.length as the limit, so every listed name that exists in the archive is
        // extracted.
        return unzip(zipPath, targetPath, entries, entries.length);
    }

    /**
     * Extracts only the listed entries, in list order; names absent from the archive are skipped
     * without counting, and the loop stops once maxEntriesCount have been found, e.g. names {a, b,
     * c} with limit 2 and a missing extracts b and c. Nothing is extracted if the target directory
     * is missing or entries is null. Copy errors are printed and swallowed, so the result is true
     * unless an exception escapes: an unreadable archive, an entry resolving outside the target,
     * or a directory that cannot be created.
     */
    public static boolean unzip(String zipPath, String targetPath, String[] entries, int maxEntriesCount) throws IOException {
        ZipFile zipFile = new ZipFile(zipPath);
        try {
        File targetDir = new File(targetPath);
        if (targetDir.exists() && entries != null) {
            int entriesFound = 0;
            for (int currentEntry = 0; entriesFound != maxEntriesCount && currentEntry < entries.length; currentEntry++) {
                ZipEntry entry = zipFile.getEntry(entries[currentEntry]);
                if (entry != null) {
                    entriesFound++;
                    File file = newEntryFile(targetDir, entry.getName());
                    if (!file.getParentFile().exists()) {
                        if (!file.getParentFile().mkdirs()) {
                            throw new RuntimeException("Can't create directory: " + file);
                        }
                    }
                    // A stale file is removed so createNewFile can succeed; a non-empty directory
                    // survives the delete and is reused by a directory entry.
                    if (file.exists()) {
                        file.delete();
                    }
                    // Non-directory entries of unknown size (-1) produce no file here.
                    if (entry.isDirectory()) {
                        if (!file.isDirectory() && !file.mkdir()) {
                            throw new RuntimeException("Can't create directory: " + file);
                        }
                    }
                    else if (entry.getSize() >= 0) {
                        // createNewFile returns false when the path still exists, for instance a
                        // directory delete could not remove, and the entry is then skipped.
                        if (file.createNewFile()) {
                            BufferedOutputStream bufferedOutputStream = null;
                            BufferedInputStream bufferedInputStream = null;
                            try {
                                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                                bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                                IOUtils.copy(bufferedInputStream, bufferedOutputStream);
                                bufferedOutputStream.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (bufferedOutputStream != null) {
                                        bufferedOutputStream.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if (bufferedInputStream != null) {
                                        bufferedInputStream.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        } finally {
        // The archive is closed whether extraction finished or threw; close errors are only
        // printed.
        try {
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
        return true;
    }

    /**
     * Returns the path given to the constructor, which may be null; the path unzip derives from
     * the archive name is not stored here.
     */
    public String getTargetPath() {
        return _targetPath;
    }

    /**
     * Resolves an entry name under baseDir and throws ZipException if its canonical path leaves
     * it, e.g. ../x under /sd/out becomes /sd/x and is refused. The separator is added before the
     * prefix test so a sibling such as /sd/out2 does not pass for /sd/out; the base itself is
     * accepted, as for an entry named ./.
     */
    private static File newEntryFile(File baseDir, String entryName) throws IOException {
        File file = new File(baseDir.getAbsolutePath(), entryName);
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new ZipException("Entry is outside of the target dir: " + entryName);
        }
        return file;
    }

    @Override
    protected String process(String ... params) throws IOException {
        if (_zipPath != null && _targetPath != null) {
            File file = new File(_zipPath);
            if (!isSpaceSDCardAvailable(file.length()))
            {
                throw new NoSpaceAvailableException(_context); //Le probleme est que l'utilisateur n'a pas d'espace disponible
            }
            else {

                boolean succeed;
                try {
                    succeed = unzip(_zipPath, _targetPath, _deleteZipIfSuccess, _keepTarget);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }

                if (!succeed) {
                    // A false result counts as a full disk when 50 * 1024 * 1024 = 52,428,800
                    // bytes or fewer remain free, otherwise as a generic unzip error; either way
                    // process throws instead of returning.
                    if (!isSpaceSDCardAvailable(50 * 1024 * 1024)) //moins de 50 Mo disponible et decompression a echoué.. on imagine donc que c'est un probleme de "disque plein"
                    {
                        throw new NoSpaceAvailableException(_context); //Le probleme est que l'utilisateur n'a pas d'espace disponible
                    }
                    else {
                        throw new UnzipIOException(_context);
                    }
                }

            }
        }

        return null;
    }

    public void unzip(String zipPath, boolean deleteZipIfSuccess) throws IOException {
        // Extracts next to the archive under a name derived from zipPath, replacing any earlier
        // extraction; the success flag is discarded.
        unzip(zipPath, null, deleteZipIfSuccess, false);
    }

    /**
     * Runs in phases: open the archive and total its entry sizes, pick the destination, prepare
     * the staging directory, copy entries until the end, cancellation or a failed copy, then
     * rename, clean up and optionally delete the archive. Returns false on a failed copy, a failed
     * rename or a ZipException; other IOExceptions and directory-creation RuntimeExceptions
     * propagate, and cancellation alone does not make the result false.
     */
    public boolean unzip(String zipPath, String targetPath, boolean deleteZipIfSuccess, boolean keepTarget) throws IOException {
        long startTime = SystemClock.uptimeMillis();

        boolean result = true;
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(zipPath);
            _nbrTotalFilesFromZip = zipFile.size();

            _totalByteFromZip = 0;
            Enumeration<? extends ZipEntry> totalByteEntries = zipFile.entries();
            while (totalByteEntries.hasMoreElements()) {
                ZipEntry zipEntry = totalByteEntries.nextElement();
                _totalByteFromZip += zipEntry.getSize();
            }

            // With no target, the archive path minus its last extension is used, e.g. /sd/maps.zip
            // gives /sd/maps; a path with no dot gets _extr appended, so /sd/maps gives
            // /sd/maps_extr.
            String target = targetPath;
            if (target == null) {
                int lastIndex = zipPath.lastIndexOf(".");
                if (lastIndex != -1) {
                    target = zipPath.substring(0, zipPath.lastIndexOf("."));
                } else {
                    target = zipPath + "_extr";
                }
            }
            File targetDir = new File(target);
            String targetTmp = target + "_tmp";
            File targetDirTmp = new File(targetTmp);

            // Without keepTarget, entries go into target_tmp, emptied and recreated first, and the
            // old target is deleted now so the later rename can take its place. With keepTarget,
            // entries are written straight into the target, overwriting same-named files and
            // leaving the rest.
            File topDir = (keepTarget) ? targetDir : targetDirTmp;
            if (!keepTarget) {
                if (targetDirTmp.exists()) {
                    publishProgress(new SimpleProgress(_context.getString(R.string.afutils_unzip_task_progress_rm_old), "", 0));//Suppression de l'ancien contenu
                    FileUtils.deleteDirectory(targetTmp);
                }
                if (!targetDirTmp.mkdir()) {
                    throw new RuntimeException("Can't create directory: " + targetDirTmp);
                }
                if (targetDir.exists()) {
                    publishProgress(new SimpleProgress(_context.getString(R.string.afutils_unzip_task_progress_rm_old), "", 0));//Suppression de l'ancien contenu
                    FileUtils.deleteDirectory(target);
                }
            }

            // create a .nomedia file
            File nomediaFile = new File(topDir.getAbsolutePath(), ".nomedia");
            // .nomedia asks Android's media scanner to skip this folder; failing to create it is
            // only logged and extraction goes on.
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                Log.w("UnzipTask", e.toString());
                Log.w("UnzipTask", "Failed creating .nomedia file");
            }

            publishProgress(new SimpleProgress(_context.getString(R.string.afutils_unzip_task_progress_unziping), "", 0));

            // This 4096-byte array is the unit of every read, whatever buffer size the streams
            // use; totalRead counts bytes written across all entries.
            byte[] b = new byte[4096];
            float currentProgressPercent = 0f;
            int totalRead = 0;

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            extractEntries:
            while (entries.hasMoreElements() && !isCancelled() && result) {
                ZipEntry entry = entries.nextElement();
                File file = newEntryFile(topDir, entry.getName());
                if (entry.isDirectory()) {
                    // A plain file sitting where the directory belongs is removed first; mkdirs
                    // also creates missing parents, and an existing directory is kept.
                    if (file.exists() && !file.isDirectory()) {
                        org.apache.commons.io.FileUtils.forceDelete(file);
                    }
                    if (!file.isDirectory() && !file.mkdirs()) {
                        throw new RuntimeException("Can't create directory: " + file);
                    }
                }
                else {
                    if (entry.getSize() >= 0) {
                        if (!file.getParentFile().exists()) {
                            boolean mkdirs = file.getParentFile().mkdirs();
                            if (!mkdirs) {
                                throw new RuntimeException("Can't create directories: " + file);
                            }
                        }
                        // Stream buffers scale with the declared size: above 524,288 bytes they
                        // are 16384, below 4096 they are 4096, otherwise 8192; e.g. 1,000,000
                        // bytes gives 16384 and 2,000 gives 4096.
                        int bufferSize = 8192;
                        long size = entry.getSize();
                        if (size != -1) {
                            if (size > 524288) {
                                bufferSize = 16384;
                            }
                            else if (size < 4096) {
                                bufferSize = 4096;
                            }
                        }
                        BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry), bufferSize);
                        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file), bufferSize);
                        try {
                            while (true) {
                                // Cancellation is checked before each read; the labelled break
                                // still runs the finally block, so both streams are closed.
                                if (isCancelled()) {
                                    break extractEntries;
                                }
                                int len = is.read(b);
                                // Continuing the outer loop runs the finally first and skips the
                                // result = false line after the try.
                                if (-1 == len) {
                                    continue extractEntries;
                                }
                                else {
                                    os.write(b, 0, len);
                                    totalRead += len;
                                    // Progress is sent only after rising two points past the last
                                    // value sent, e.g. with 1,000,000 total bytes the first update
                                    // comes at 20,000 bytes read (2%), the next at 40,000 or
                                    // later.
                                    float progressPercent = (totalRead / (float) _totalByteFromZip) * 100f;
                                    if (progressPercent >= currentProgressPercent + 2) {
                                        publishProgress(new SimpleProgress(null, "", (int) progressPercent));
                                        currentProgressPercent = progressPercent;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Close the file streams
                            os.flush();
                            os.close();
                            is.close();
                        }
                        // only reached when copying the entry failed
                        result = false;
                    }
                }
            }

            if (!keepTarget) {
                // The rename makes the staged tree the target, which was deleted earlier; if it
                // fails the staged files are removed below.
                if (!targetDirTmp.renameTo(targetDir)) {
                    result = false;
                }
            }

            // The completion message is sent even after failure or cancellation, before the
            // cleanup decision.
            publishProgress(new SimpleProgress(_context.getString(R.string.afutils_unzip_task_progress_done), _nbrTotalFilesFromZip + " / " + _nbrTotalFilesFromZip, 100));
            zipFile.close();
            // Only without keepTarget is output removed; with keepTarget, whatever was already
            // written into the target remains.
            if (isCancelled() || !result) {
                if (Debug.LOGENABLED) {
                    Log.e("UnzipTask", "Error Occured while unzipping : " + zipPath);
                }
                _nbrTotalFilesFromZip = 0;
                if (!keepTarget) {
                    FileUtils.deleteDirectory(targetTmp);
                    FileUtils.deleteDirectory(target);
                }
            }

            // The archive is deleted only after a complete, uncancelled run.
            if (deleteZipIfSuccess && result && !isCancelled()) {
                // delete zip file
                File zipFile2delete = new File(zipPath);
                zipFile2delete.delete();
            }

            long endTime = SystemClock.uptimeMillis();

            if (Debug.LOGENABLED) {
                Log.e("UnzipTask", "Time : " + (endTime - startTime) / 1000f);
            }

        } catch (ZipException e) {
            // Malformed archives and entries rejected by newEntryFile end here as a false result;
            // rename and cleanup are skipped on this path, leaving any staged files in place.
            e.printStackTrace();
            result = false;
        } finally {
            // Covers the exception paths; on success the archive was already closed above, and
            // closing it again has no effect.
            IOUtils.closeQuietly(zipFile);
        }

        return result;
    }

}
