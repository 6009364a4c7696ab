/*
 * Lets the user pick which enum columns are shown, by showing their labels in a
 * MultipleChoiceAlertDialog. The constructor stores the choice-to-label map and builds the dialog
 * once. showDialog lists the labels in the map's insertion order, preselects the labels of the
 * columns the provider reports as shown, and passes a label-to-choice map from
 * CollectionsUtils.reverseMap. The provider is passed as the dialog's result listener, so the
 * selection comes back as enum values.
 */
package com.ralvavan.dp.kioskwidgets.debug;

import android.content.Context;
import android.content.DialogInterface;

import com.ralvavan.kiosk.R;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ColumnChoiceDialog<E extends Enum<?>> {
    
    /**
     * Insertion order of this map sets the order of the rows in the dialog.
     */
    private LinkedHashMap<E, String> _choicesToLabel = null;
    private MultipleChoiceAlertDialog<E> _columnFilter;
    
    public ColumnChoiceDialog(Context context, LinkedHashMap<E, String> choiceToLabel) {
        super();
        
        _choicesToLabel = choiceToLabel;
        
        _columnFilter = new MultipleChoiceAlertDialog<E>(context);
    }
    
    private List<String> toLabels(final List<E> choices) {
        final ArrayList<String> ret = new ArrayList<String>();
        for (E choice : choices) {
            // Choices with no label are skipped. For example, if the provider returns [A, B] and
            // only A has a label, only A's label is preselected.
            if (_choicesToLabel.containsKey(choice)) {
                ret.add(_choicesToLabel.get(choice));
            }
        }
        
        return ret;
    }
    
    public void showDialog(final ColumnChoiceProvider<E> columnChoiceProvider, final DialogInterface.OnDismissListener onDismiss) {
        // With a null listener, the positive button only dismisses the dialog.
        _columnFilter.setPositiveButton(R.string.af_monitoring_positive_label, null);
        _columnFilter.getDialog(
                new LinkedList<String>(_choicesToLabel.values()), 
                toLabels(columnChoiceProvider.provideShownColumn()), 
                CollectionsUtils.reverseMap(_choicesToLabel), 
                onDismiss, 
                columnChoiceProvider).show();
    }
}
