// Stand-in for ActionSheet (com.baoyz.actionsheet, not served): shows the other buttons and a
// cancel button in a list dialog and reports the choice and the dismissal to its listener.
package com.baoyz.actionsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;

public class ActionSheet {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private AlertDialog mDialog;
    private boolean mCancelled = true;

    /**
     * The fragment manager is ignored and a plain AlertDialog is shown instead; the library shows
     * its sheet as a fragment through this manager, sliding up from the bottom.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public static class Builder {
        private final Context mContext;
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles = new String[0];
        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;

        Builder(Context context) {
            mContext = context;
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mOtherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        public ActionSheet show() {
            final ActionSheet sheet = new ActionSheet();
            sheet.mDialog = new AlertDialog.Builder(mContext)
                    .setItems(mOtherButtonTitles, (dialog, which) -> {
                        sheet.mCancelled = false;
                        if (mListener != null) {
                            mListener.onOtherButtonClick(sheet, which);
                        }
                    })
                    .setNegativeButton(mCancelButtonTitle, null)
                    .setOnDismissListener(dialog -> {
                        if (mListener != null) {
                            mListener.onDismiss(sheet, sheet.mCancelled);
                        }
                    })
                    .create();
            sheet.mDialog.setCanceledOnTouchOutside(mCancelableOnTouchOutside);
            sheet.mDialog.show();
            return sheet;
        }
    }
}
