/*
 * Mutable holder for one page to render: an id, the PDF path, the preview output path, the page
 * index and a maximum preview size. It can be flattened into a Parcel and rebuilt on the other
 * side of a process boundary through CREATOR.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Little wrapper holding the informations relative to a PDF page to render
 */
public class ParcelablePage implements Parcelable {
    private String _pageId;
    private String _pdfPath;
    private String _previewPath;

    private int _pageIndexInPdf;
    private int _maxPreviewSize;

    public ParcelablePage() {}

    /**
     * Use to reconstruct a ParcelablePage from an incoming Parcel
     */
    public ParcelablePage(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, three strings then two
        // ints; reordering either side mixes up paths and numbers.
        _pageId = in.readString();
        _pdfPath = in.readString();
        _previewPath = in.readString();
        _pageIndexInPdf = in.readInt();
        _maxPreviewSize = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    public int getMaxPreviewSize() {
        return _maxPreviewSize;
    }

    public String getPageId() {
        return _pageId;
    }

    /**
     * The index of the page to preview inside the PDF File
     */
    public int getPageIndexInPdf() {
        return _pageIndexInPdf;
    }

    public String getPdfPath() {
        return _pdfPath;
    }

    public String getPreviewPath() {
        return _previewPath;
    }

    public void setMaxPreviewSize(int maxPreviewSize) {
        _maxPreviewSize = maxPreviewSize;
    }

    public void setPageId(String pageId) {
        _pageId = pageId;
    }

    public void setPageIndexInPdf(int pageIndexInPdf) {
        _pageIndexInPdf = pageIndexInPdf;
    }

    public void setPdfPath(String pdfPath) {
        _pdfPath = pdfPath;
    }

    public void setPreviewPath(String previewPath) {
        _previewPath = previewPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor.
        dest.writeString(_pageId);
        dest.writeString(_pdfPath);
        dest.writeString(_previewPath);
        dest.writeInt(_pageIndexInPdf);
        dest.writeInt(_maxPreviewSize);
    }

    public static final Parcelable.Creator<ParcelablePage> CREATOR = new Parcelable.Creator<ParcelablePage>() {
        public ParcelablePage createFromParcel(Parcel in) {
            return new ParcelablePage(in);
        }

        // Array slots start null; the framework fills them through createFromParcel.
        public ParcelablePage[] newArray(int size) {
            return new ParcelablePage[size];
        }
    };
}
