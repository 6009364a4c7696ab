package com.ralvavan.dp.kioskwidgets.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A wrapper to manage AlertDialog interface which need to choose multiple choices
 * 
 * @param <T>
 */
public class MultipleChoiceAlertDialog<T> extends AlertDialog.Builder
        implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnDismissListener {

    private static final String DEFAULT_TITLE = "Please choose";

    /**
     * Indexes into _orderedAvailableChoices, kept in step with the dialog's checks by onClick.
     */
    List<Integer> _selectedPosition = null;
    LinkedList<String> _orderedAvailableChoices = null;
    Map<String, T> _choiceToFinalObject = null;
    private String _title;
    private OnMultipleChoiceResultListener<T> _onMultipleChoiceResultListener = null;

    public MultipleChoiceAlertDialog(Context context) {
        super(context);

        init(DEFAULT_TITLE);
    }

    public MultipleChoiceAlertDialog(Context context, String title) {
        super(context);
        init(title);
    }

    /**
     * @return the choosen list according to previous "choosing" action
     */
    private LinkedList<T> getChoosen() {
        // Result order follows the choice list, not click order. For example, choices [A, B, C]
        // with C clicked then A give [A, C]. Choices with no mapped object are skipped.
        LinkedList<T> choosenObject = new LinkedList<T>();
        // Starts at -1 and is incremented before use, so the first choice is position 0.
        int position = -1;
        for (final String choice : _orderedAvailableChoices) {
            position++;
            if (_selectedPosition.contains(position) && _choiceToFinalObject.containsKey(choice) == true) {
                choosenObject.add(_choiceToFinalObject.get(choice));
            }
        }

        return choosenObject;
    }

    private void init(String title) {

        _orderedAvailableChoices = new LinkedList<String>();
        _selectedPosition = new ArrayList<Integer>();

        _title = title;
    }

    /**
     * Generates a dialog box values will be choice choices and response will be selected ones in the provided order
     * 
     * @param choices
     *            A list of String representing the different choices that the user can select
     * @param previouslySelectedChoices
     *            A List of String matching the choices to preselect
     * @param choiceToFinalObject
     *            Maps each choice to the object returned when it is selected
     * @param onDismissListener
     * @param onMultipleChoiceResultListener
     * @return A constructed dialog
     */
    public AlertDialog getDialog(LinkedList<String> choices, List<String> previouslySelectedChoices, Map<String, T> choiceToFinalObject, DialogInterface.OnDismissListener onDismissListener,
            OnMultipleChoiceResultListener<T> onMultipleChoiceResultListener) {
        // We need to be sure previouslySelectedChoices is the same Order as Objects

        _orderedAvailableChoices = choices;
        _choiceToFinalObject = choiceToFinalObject;

        LinkedList<Boolean> select = new LinkedList<Boolean>();

        // Cleared so a reused builder starts from the new preselection only.
        _selectedPosition.clear();

        for (final String choice : choices) {

            // Matched by string equality, so duplicate labels are all preselected.
            final boolean previouslySelected = previouslySelectedChoices.contains(choice);

            select.add(previouslySelected ? true : false);
        }

        // convert from Arraylist to array
        final CharSequence Choices[] = choices.toArray(new CharSequence[choices.size()]);
        final Boolean selectedChoices[] = select.toArray(new Boolean[select.size()]);

        // setMultiChoiceItems needs a primitive boolean[], so the Boolean[] is unboxed element by
        // element.
        boolean selected[] = new boolean[selectedChoices.length];

        for (int i = 0; i < selectedChoices.length; i++) {
            selected[i] = selectedChoices[i];
            if (selectedChoices[i] == true) {
                // Seeds the selection with the preselected rows so that rows left untouched still
                // count as chosen on dismiss.
                _selectedPosition.add(i);
            }
        }

        super.setTitle(_title);
        setMultiChoiceItems(Choices, selected, this);

        final AlertDialog dialog = create();

        // This builder is the dismiss listener only when the caller supplies none. Its onDismiss
        // is what delivers getChoosen() to the result listener.
        if (onDismissListener == null) {
            dialog.setOnDismissListener(this);
        } else {
            dialog.setOnDismissListener(onDismissListener);
        }

        // A null leaves any previously set result listener in place.
        if (onMultipleChoiceResultListener != null) {
            this.setOnMultipleChoiceDismiss(onMultipleChoiceResultListener);
        }

        return dialog;
    }

    /**
     * @return the selected positions
     */
    public List<Integer> getSelected() {
        return _selectedPosition;
    }

    /**
     * @return the _title
     */
    public String getTitle() {
        return _title;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        if (isChecked == true) {
            _selectedPosition.add(which);
        } else if (_selectedPosition.contains(which)) {
            // The Integer cast selects remove(Object), removing by value. remove(int) would remove
            // by index instead.
            _selectedPosition.remove((Integer) which);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (_onMultipleChoiceResultListener != null) {
            _onMultipleChoiceResultListener.onMultipleChoiceResult(getChoosen());
        }
    }

    /**
     * @param onMultipleChoiceResultListener
     *            the onMultipleChoiceResultListener to add
     */
    public void setOnMultipleChoiceDismiss(OnMultipleChoiceResultListener<T> onMultipleChoiceResultListener) {
        this._onMultipleChoiceResultListener = onMultipleChoiceResultListener;
    }

    /**
     * @param title
     *            the _title to set
     */
    public void setTitle(String title) {
        this._title = title;
    }

}
