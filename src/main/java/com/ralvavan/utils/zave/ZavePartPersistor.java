package com.ralvavan.utils.zave;

import com.ralvavan.framework.utils.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps, in the zave folder, the list of the parts still to download after the first one.
 */
public class ZavePartPersistor {

    private static final String PARTS_FILE = ".zaveParts";

    public static void saveParts(String zavePath, List<ZavePart> parts) throws IOException {
        ObjectOutputStream outputStream = null;
        try {
            outputStream = new ObjectOutputStream(new FileOutputStream(new File(zavePath, PARTS_FILE)));
            outputStream.writeObject(new ArrayList<ZavePart>(parts));
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * @param zavePath the zave folder
     * @param zavePartUrl the url the parts were listed from (the list kept in the folder is the
     *                    one of its zave, whatever the url)
     * @return the parts kept for the zave, or null when no part information is kept
     */
    @SuppressWarnings("unchecked")
    public static List<ZavePart> getParts(String zavePath, String zavePartUrl) {
        File file = new File(zavePath, PARTS_FILE);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream inputStream = null;
        try {
            inputStream = new ObjectInputStream(new FileInputStream(file));
            return (List<ZavePart>) inputStream.readObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
