/*
 * Shows one annotation as a swipeable list row. contentToSwipe inflates the row layout and sends
 * content clicks to the undo controller. updateView renders the annotation's title and note as
 * styled HTML in the note text, and setReaderTheme tints the note icon with the theme's background
 * colour. setReaderTheme reads _noteImage, so the row layout must already be inflated when the
 * constructor calls it.
 */
package com.ralvavan.dp.reader.glasspane.annotationview.quickannotation;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.widget.undo.SwipeUndoControllerInterface;
import com.ralvavan.dp.reader.widget.undo.UndoItemView;

public class QuickAnnotationItemView extends UndoItemView<IAnnotation> {

    private ImageView _noteImage;

    private TextView _noteText;

    private UserInterfaceService.Theme _readerTheme;

    public QuickAnnotationItemView(Context context, SwipeUndoControllerInterface undoController, UserInterfaceService.Theme readerTheme) {
        super(context, undoController);
        setReaderTheme(readerTheme);
    }

    @Override
    protected View contentToSwipe() {
        // Inflated with no parent, so the layout params from the XML root are not applied; the
        // next line sets full width and content height instead.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.afdpreader_layout_notes_item, null);

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _noteImage = (ImageView) layout.findViewById(R.id.note_image);
        _noteText = (TextView) layout.findViewById(R.id.note_text);

        _validateIcon.setColorFilter(Color.parseColor("#cccccc"));
        _cancelIcon.setColorFilter(Color.parseColor("#cccccc"));

        _contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are dropped while no undo controller is set.
                if(checkUndoControllerNotNull()) {
                    _undoController.onContentClick(QuickAnnotationItemView.this);
                }
            }
        });

        return layout;
    }

    public void setReaderTheme(UserInterfaceService.Theme theme){
        _readerTheme = theme;
        _noteImage.setColorFilter(theme.getUIBackgroundColor());
    }

    public void updateView(IAnnotation item) {
        super.updateView(item);

        // The title is HTML-escaped before it is wrapped in markup, so characters such as < or &
        // show as text, and String.valueOf turns a null title into the word null; a title A<B
        // becomes A&lt;B inside the bold, doubly enlarged dark span, followed by a colon.
        String title = "<big><big><b><font color='#1C1C1C'>" + TextUtils.htmlEncode(String.valueOf(item.getTitle())).replace("\n", "<br>") + " :</font></b></big></big> ";
        // A null note gives an empty body, leaving only the title; newlines become <br> because
        // Html.fromHtml would otherwise collapse them into spaces.
        String content = item.getNote() == null ? "" : TextUtils.htmlEncode(item.getNote()).replace("\n", "<br>");
        String richText = title + content;
        _noteText.setText(Html.fromHtml(richText));
    }
}
