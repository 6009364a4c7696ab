package com.pelnenex.gongchengshibaodian.reader;

import android.app.Activity;

/**
 * Named to the reader under ExtraOnBackPressedListener; the reader creates it by class name and
 * asks it first on back. It lets the reader close as usual.
 */
public class ReaderBackPressedListener {

    public boolean onBackPressed(Activity readerActivity) {
        return false;
    }
}
