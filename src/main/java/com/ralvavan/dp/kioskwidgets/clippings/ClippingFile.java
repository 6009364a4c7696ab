/*
 * Base type for entries of the clipping tree, holding a path, a display name and a type tag;
 * ClippingClip and ClippingDirectory are the two kinds. The type tag drives both ordering and
 * deserialization: buildFromStringMap reads the serialized "_fileType" string and hands the map to
 * the matching subclass builder.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import java.io.Serializable;
import java.util.Map;

public class ClippingFile implements Comparable<ClippingFile>, Serializable {
    public enum ClippingFileType {
        FILETYPE_DIRECTORY("FILETYPE_DIRECTORY"),
        FILETYPE_CLIP("FILETYPE_CLIP");

        /**
         * Each type name equals its constant's own name, which is how Gson writes the enum, so the
         * string read back in buildFromStringMap matches it.
         */
        public String _typeName;

        ClippingFileType(String typeName) {
            _typeName = typeName;
        }
        public String getTypeName() {
            return _typeName;
        }
    }

    public static final String PATH = "path";

    private String _filePath = "";
    private String _fileName = "";
    private ClippingFileType _fileType;

    public ClippingFile(ClippingFileType fileType) {
        setFileType(fileType);
    }

    public String getFileName() {
        return _fileName;
    }

    public String getFilePath() {
        return _filePath;
    }

    public ClippingFileType getFileType() {
        return _fileType;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    public void setFilePath(String filePath) {
        _filePath = filePath;
    }

    public void setFileType(ClippingFileType fileType) {
        _fileType = fileType;
    }

    // Directories sort before clips
    @Override
    public int compareTo(ClippingFile another) {
        // Entries of the same type tie here; the subclasses override this to break ties by date or
        // name.
        if (getFileType().equals(another.getFileType())) {
            return 0;
        }
        if (getFileType().equals(ClippingFileType.FILETYPE_DIRECTORY)) {
            return -1;
        }
        return 1;
    }
    
    public static ClippingFile buildFromStringMap(Map<String, Object> map)
    {
    	String typePath = (String) map.get("_fileType");
    	ClippingFile clip = null;
    	
    	if(typePath!=null && typePath.equals(ClippingFileType.FILETYPE_CLIP.getTypeName()))
    	{
    		clip = ClippingClip.buildFromStringMap(map);   		
    	}
    	else if(typePath!=null && typePath.equals(ClippingFileType.FILETYPE_DIRECTORY.getTypeName()))
    	{
    		clip = ClippingDirectory.buildFromStringMap(map);
    	}
    	// The result is null when the type is missing or unrecognised, or when the subclass
    	// builder finds no path.
    	return clip;
    }
}
