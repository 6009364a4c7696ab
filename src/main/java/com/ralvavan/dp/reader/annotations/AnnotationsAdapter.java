/*
 * Adapts a list of annotations to rows of one text view each. Each row shows the title in large,
 * bold, blue type followed by the note text, both rendered as HTML. Rows are reused, and the text
 * view found in a newly inflated row is stored as a tag on that row so the lookup happens once per
 * row.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;

import java.util.List;

public class AnnotationsAdapter extends ArrayAdapter<IAnnotation>
{
    private LayoutInflater _inflater;
    private int _resourceView;
    private List<IAnnotation> _annotations;

    public AnnotationsAdapter(Context context, int textViewResourceId, List<IAnnotation> annotations)
    {
        super(context, textViewResourceId, annotations);

        _inflater = LayoutInflater.from(context);
        _resourceView = textViewResourceId;
        _annotations = annotations;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView textView;
        if (convertView == null)
        {
            // in case there is nothing to reuse, then inflate the view
            convertView = _inflater.inflate(_resourceView, parent, false);

            // cache view components
            textView = (TextView) convertView.findViewById(R.id.note_text);
            // The tag is keyed by the view id, so the layout passed as textViewResourceId must
            // contain a TextView with the id note_text.
            convertView.setTag(R.id.note_text, textView);
        }
        else
        {
            // if something to reuse, then do it
            textView = (TextView) convertView.getTag(R.id.note_text);
        }

        // set all the data
        IAnnotation annotation = _annotations.get(position);
        // For the title "Idea" and the note "buy milk", the row shows "Idea:" large and blue,
        // followed by "buy milk" in normal type.
        textView.setText(Html.fromHtml("<big><big><b><font color='#0474F2'>" + annotation.getTitle() + ":</font></b></big></big> " + annotation.getNote()));

        // return the view
        return convertView;
    }

}
