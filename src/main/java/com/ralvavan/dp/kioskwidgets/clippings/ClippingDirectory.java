/*
 * A folder node in the clipping tree that owns a list of child ClippingFile objects, which may
 * themselves be directories. The list is sorted in place before every read or change, using the
 * compareTo rules: directories before clips, directories by name, clips by date.
 * buildFromStringMap rebuilds the subtree recursively from the nested maps parsed by ClippingDAO.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ClippingDirectory extends ClippingFile {

    private boolean _isMainDirectory;
    private List<ClippingFile> _files;

    public ClippingDirectory(String filePath) {
        super(ClippingFileType.FILETYPE_DIRECTORY);
        setFilePath(filePath);
        _files = new ArrayList<ClippingFile>();
    }

    @Override
    public int compareTo(ClippingFile another) {
        if (getFileType().equals(another.getFileType())) {
            ClippingDirectory file = (ClippingDirectory)another;
            // The same file type guarantees the cast. Names compare case-sensitively, so "Zeta"
            // sorts before "alpha".
            return getFileName().compareTo(file.getFileName());
        }
        return super.compareTo(another);
    }

    public void addFile(ClippingFile fileToAdd) {
        // Sorting happens before the append, so the new entry stays at the end until the next
        // getFiles or getDirectories call sorts again.
        Collections.sort(_files);
        _files.add(fileToAdd);
    }

    public void addFiles(List<ClippingFile> fileList) {
        Collections.sort(_files);
        _files.addAll(fileList);
    }

    public void removeFile(ClippingFile fileToRemove) {
        Collections.sort(_files);
        _files.remove(fileToRemove);
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this directory.
     */
    public List<ClippingFile> getFiles() {
        Collections.sort(_files);
        return _files;
    }
    public List<ClippingDirectory> getDirectories() {
        Collections.sort(_files);
        List<ClippingDirectory> directories = new ArrayList<ClippingDirectory>();
        for (ClippingFile file : _files) {
            if (file.getFileType().equals(ClippingFileType.FILETYPE_DIRECTORY)) {
                directories.add((ClippingDirectory)file);
            }
        }
        return directories;
    }

    /**
     * Adopts the caller's list without copying and sorts it in place, so the caller's list is
     * reordered too.
     */
    public void setFiles(List<ClippingFile> files) {
        _files = files;
        Collections.sort(_files);
    }

    public void setMainDirectory(boolean isMainDirectory) {
        _isMainDirectory = isMainDirectory;
    }

    public boolean isMainDirectory() {
        return _isMainDirectory;
    }

	@Override
	public boolean equals(Object o) {

		if (o instanceof ClippingDirectory) {
			ClippingDirectory clipping = (ClippingDirectory)o;
			// Paths match ignoring case, and a main directory never equals a non-main one with the
			// same path.
			return super.equals(o) || (clipping.getFilePath().equalsIgnoreCase(getFilePath()) && clipping.isMainDirectory() == this.isMainDirectory());
		}
		return super.equals(o);
	}
	
	public static ClippingFile buildFromStringMap(Map<String, Object> map)
	{
		String directoryPath = (String) map.get("_filePath");
		
		ClippingFile clip= null;
		if (directoryPath != null){
            clip = new ClippingDirectory(directoryPath);
			clip.setFileName((String) map.get("_fileName"));
            ((ClippingDirectory)clip).setFiles(new ArrayList<ClippingFile>());
            if (map.get("_files") != null) {
				// Each child goes through ClippingFile.buildFromStringMap, which dispatches on the
				// child's type, so nested directories are rebuilt recursively.
				for (Map<String,Object> file : (List<Map<String,Object>>)map.get("_files")) {

				if (file != null) {
					((ClippingDirectory)clip).addFile(ClippingFile.buildFromStringMap(file));
				}
			}
            }
        }
		return  clip;
	}
}
