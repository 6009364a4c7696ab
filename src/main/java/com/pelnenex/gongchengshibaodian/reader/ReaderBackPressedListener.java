package com.pelnenex.gongchengshibaodian.reader;

import android.app.Activity;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;

/**
 * Named to the reader under ExtraOnBackPressedListener; the reader creates it by class name and
 * asks it first on back. Back closes the reader as its toolbar's home arrow does: the app hears
 * menu item -1 (EBApp), closes the reader and tells the issue page that it may open it again.
 */
public class ReaderBackPressedListener {

    public boolean onBackPressed(Activity readerActivity) {
        ((UserInterfaceService) ((ReaderActivity) readerActivity).getReaderService(AVEReaderContext.SERVICE_UI)).dispatchMenuItemClicked(-1);
        return true;
    }
}
