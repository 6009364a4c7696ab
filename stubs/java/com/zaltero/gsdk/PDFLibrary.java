// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk): the library entry point. The work is done by
// Apache PDFBox (org.apache.pdfbox), so there is nothing native to set up.
package com.zaltero.gsdk;

public class PDFLibrary {

    private static final PDFLibrary INSTANCE = new PDFLibrary();

    private boolean mInitialized;

    public static PDFLibrary getInstance() {
        return INSTANCE;
    }

    public void initialize(int memorySize, boolean scalable) throws PDFException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        mInitialized = true;
    }

    public void unlock(String licenseId, String unlockCode) throws PDFException {
        if (!mInitialized) throw new PDFException(-1);
    }
}
