/*
 * Declares the operations on clippings and their folders: adding, removing, moving and renaming a
 * clipping file, creating a folder inside another, and saving a bitmap as a clip.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.graphics.Bitmap;

import java.io.File;

/**
 * The actions on the clippings and their folders, dispatched through DispatchListenersManager.
 */
public interface OnClippingActionListener {

    void addFile(ClippingFile fileToAdd, ClippingDirectory directoryTo, boolean needSave);

    void createClip(Bitmap imageToSave);

    void createClip(File clippingFile, Bitmap imageToSave);

    /**
     * The fullest createClip form, which carries the title id, the issue id, the article index and
     * the page numbers along with the image and the target file.
     */
    void createClip(File clippingFile, Bitmap imageToSave, String titleId, String issueId, int articleIndex, int pageNumber, int pageNb);

    ClippingDirectory createDirectory(ClippingDirectory directoryTo, String name);

    void removeFile(ClippingFile fileToRemove, ClippingDirectory parentDirectory, boolean needSave);

    void moveFileTo(ClippingFile fileToMove, ClippingDirectory parentDirectory, ClippingDirectory targetDirectory);

    boolean renameFileTo(ClippingFile clippingFileToRename, String newName);
}
