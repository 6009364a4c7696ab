/*
 * Renders one annotation row in a swipe-to-undo list: a preview image, the quoted annotated text
 * styled by annotation type, an optional bold title with its note, and the page number.
 * contentToSwipe inflates the row and binds its views, and updateView then fills them from an
 * AnnotationItem. updateViewColor recolors the text and the note icon from the reader theme. Taps
 * on the content are forwarded to the undo controller.
 */
package com.ralvavan.dp.reader.glasspane.annotationview.annotation;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.widget.undo.SwipeUndoControllerInterface;
import com.ralvavan.dp.reader.widget.undo.UndoItemView;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * Annotation view that applies the theme colors
 */
public class AnnotationItemView extends UndoItemView<AnnotationItem> {

    /**
     * The note icon
     */
    protected ImageView _note;

    /**
     * The note layout
     */
    protected View _noteLayout;

    /**
     * The page number text view
     */
    protected TextView _pageNumberTextView;

    /**
     * The text for the annotation
     */
    protected TextView _textView;

    /**
     * The note for the annotation
     */
    protected TextView _noteView;

    /**
     * The preview of the annotation
     */
    protected SimpleDraweeView _preview;


    public AnnotationItemView(Context context, SwipeUndoControllerInterface undoController) {
        super(context, undoController);
    }

    @Override
    protected View contentToSwipe() {
        View contentToSwipe = LayoutInflater.from(getContext()).inflate(R.layout.afdpreader_annotations_item_view, null);

        _preview = (SimpleDraweeView) contentToSwipe.findViewById(R.id.afdpreaderengine_annotations_item_view_preview);
        _textView = (TextView) contentToSwipe.findViewById(R.id.afdpreaderengine_annotations_item_view_text);
        _noteView = (TextView) contentToSwipe.findViewById(R.id.afdpreaderengine_annotations_item_view_note);
        _pageNumberTextView = (TextView) contentToSwipe.findViewById(R.id.afdpreaderengine_annotations_item_view_page_text);
        _noteLayout = contentToSwipe.findViewById(R.id.afdpreaderengine_annotations_item_view_note_Layout);
        _note = (ImageView) contentToSwipe.findViewById(R.id.imageViewNote);

        // A tap is forwarded only when the undo controller is present.
        _contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkUndoControllerNotNull()) {
                    _undoController.onContentClick(AnnotationItemView.this);
                }
            }
        });

        return contentToSwipe;
    }

    @Override
    public boolean equals(Object o) {
        // Two rows are equal when their bound items are equal, whatever views they hold.
        if ((o == null) || !(o instanceof AnnotationItemView)) {
            return false;
        }
        return (getData().equals(((AnnotationItemView) o).getData()));

    }

    @Override
    public void updateView(AnnotationItem item) {
        super.updateView(item);
        IAnnotation annotation = item.getAnnotation();

        // We remove the break line
        if (!TextUtils.isEmpty(annotation.getText())) {
            _textView.setVisibility(View.VISIBLE);
            // Line breaks are removed so the text runs on within the line limits set below, and it
            // is wrapped in double quotes.
            String result = annotation.getText().replace("\n", "");
            result = '"' + result + '"';
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(result);
            int color = annotation.getColor();

            if (annotation.getType() == AnnotationTypeEnum.HIGHLIGHT) {
                // The mask keeps the RGB of the annotation color and forces full opacity, e.g.
                // 0x40FFCC00 becomes 0xFFFFCC00, so a translucent color still reads as text.
                spannable.setSpan(new ForegroundColorSpan((color & 0x00FFFFFF) | 0xFF000000), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (annotation.getType() == AnnotationTypeEnum.UNDERLINE) {
                spannable.setSpan(new UnderlineSpan(), 0, result.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                // Underline and cross-out spans use inclusive flags while highlight uses exclusive
                // ones; every span covers the whole string, quotes included.
                spannable.setSpan(new ForegroundColorSpan((color & 0x00FFFFFF) | 0xFF000000), 0, result.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else if (annotation.getType() == AnnotationTypeEnum.CROSS_OUT) {
                // Cross-out text uses the annotation color with its luminosity scaled by 1.5, then
                // made opaque with the same mask.
                int colorStrikeThrough = (AQColorUtils.scaleLuminosity(color, 1.5f) & 0x00FFFFFF) | 0xFF000000;
                spannable.setSpan(new StrikethroughSpan(), 0, result.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colorStrikeThrough), 0, result.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            _textView.setText(spannable);
        } else {
            _textView.setVisibility(View.GONE);
        }

        // The note is built as HTML: the bold title with a colon, then the note text, e.g. title
        // Idea and note a<b give <b>Idea:</b> a&lt;b.
        String note = "";

        // add the title
        if (!TextUtils.isEmpty(annotation.getTitle())) {
            // Both the title and the note go through Html.fromHtml, so they are escaped first and
            // their markup characters and line breaks show as typed.
            note += "<b>" + TextUtils.htmlEncode(annotation.getTitle()).replace("\n", "<br>") + ":</b> ";
        }
        // add the text
        note += TextUtils.isEmpty(annotation.getNote()) ? "" : TextUtils.htmlEncode(annotation.getNote()).replace("\n", "<br>");

        // Without a title or a note, the note area is hidden and the text fills the row with up to
        // five lines; otherwise the text wraps to its content with at most three.
        if (TextUtils.isEmpty(note)) {
            _noteLayout.setVisibility(View.GONE);
            _textView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            _textView.setMaxLines(5);
        } else {
            _noteLayout.setVisibility(View.VISIBLE);
            _noteView.setText(Html.fromHtml(note));
            _textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            _textView.setMaxLines(3);
        }

        // Shows the localized page label and then the number, e.g. label Page and number 12 give
        // Page 12.
        final String pageNumberText = String.format("%s %s", this.getResources().getString(R.string.afdpreadermodel_menubar_label_page), item.getPageNumber());
        _pageNumberTextView.setText(pageNumberText);
        // Clears any image left from an earlier bind before loading the preview file by its path.
        _preview.setImageBitmap(null);
        // White applies to text outside the color spans set above; the spanned ranges keep their
        // annotation color.
        _textView.setTextColor(Color.WHITE);
        _preview.setImageURI(Uri.fromFile(new File(item.getPreviewPath())));
    }

    @Override
    public void updateViewColor(UserInterfaceService.Theme readerTheme) {
        // One theme color becomes the base text color of all three text views and the tint of the
        // note icon; the color spans from updateView still take precedence over it.
        int primaryTextColor = readerTheme.getTextPrimaryColor();

        _textView.setTextColor(primaryTextColor);
        _noteView.setTextColor(primaryTextColor);
        _pageNumberTextView.setTextColor(primaryTextColor);
        _note.setColorFilter(primaryTextColor);
    }

}
