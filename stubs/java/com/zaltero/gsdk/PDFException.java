// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk), which no registry serves: the SDK's error.
package com.zaltero.gsdk;

public class PDFException extends Exception {

    private final int mErrorCode;

    public PDFException(int errorCode) {
        super("PDF error " + errorCode);
        mErrorCode = errorCode;
    }

    public PDFException(int errorCode, Throwable cause) {
        super("PDF error " + errorCode, cause);
        mErrorCode = errorCode;
    }

    public int getLastError() {
        return mErrorCode;
    }
}
