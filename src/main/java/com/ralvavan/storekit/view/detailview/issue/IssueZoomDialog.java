/*
 * Holds the id of an issue for a dialog that shows the issue zoom layout inside a themed alert
 * dialog. newInstance stores the id in the fragment arguments. onCreate reads it back from the
 * arguments or, when there are none, from the saved state. onSaveInstanceState writes it under the
 * same key, so both paths find it.
 */
package com.ralvavan.storekit.view.detailview.issue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.kiosk.R;

public class IssueZoomDialog extends DialogFragment {

    private static final String ARGS_ISSUE_ID = "argsIssueId";

	private String _issueId;

	private View _inflatedView;

	public static IssueZoomDialog newInstance(String issueId) {
		IssueZoomDialog f = new IssueZoomDialog();

		Bundle args = new Bundle();
        args.putString(ARGS_ISSUE_ID, issueId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments take priority over saved state; if neither exists, the id stays null and
		// creation continues without it.
		Bundle args;
		if (getArguments() != null) {
			args = getArguments();
		} else {
			args = savedInstanceState;
			if (args == null)
				return;
		}
		_issueId = args.getString(ARGS_ISSUE_ID);

	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The builder's themed context is reused for inflation so the layout picks up the dialog
		// style.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				R.style.Theme_Light_redeem));
		_inflatedView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_issue_zoom, null, false);
		builder.setView(_inflatedView);
		AlertDialog dialog = builder.create();
		// Tapping outside the dialog closes it.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with no parent, so no container is attached. When shown as a dialog, the
		// view is inflated in onCreateDialog instead.
		if (getShowsDialog()) {
			return null;
		}
		_inflatedView = inflater.inflate(R.layout.dialog_issue_zoom, null, false);
		return _inflatedView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putString(ARGS_ISSUE_ID, _issueId);
	}
}
