/*
 * Binds one annotation entry to a list row. updateModel shows the quoted annotated text styled by
 * the annotation type, an optional note line built from the title and note as escaped HTML, a page
 * label, and a preview image loaded from a file. How the row's height is split between the quote
 * and the note depends on whether a note exists. Each call also resets the quote colour and the
 * preview, so a reused row carries nothing over from its previous model.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.utils.adapter.AFItem;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class AnnotationItemView extends AFItem<AnnotationItem>
{

    protected View _root;
    protected SimpleDraweeView _preview;
    protected TextView _textView;
    protected TextView _noteView;
    protected TextView _pageNumberTextView;
    protected View _noteLayout;
    protected ImageView _note;

    public AnnotationItemView(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _root = inflater.inflate(R.layout.afdpreader_annotations_item_view, null);
        addView(_root);

        _preview = (SimpleDraweeView) _root.findViewById(R.id.afdpreaderengine_annotations_item_view_preview);
        _textView = (TextView) _root.findViewById(R.id.afdpreaderengine_annotations_item_view_text);
        _noteView = (TextView) _root.findViewById(R.id.afdpreaderengine_annotations_item_view_note);
        _pageNumberTextView = (TextView) _root.findViewById(R.id.afdpreaderengine_annotations_item_view_page_text);
        _noteLayout = _root.findViewById(R.id.afdpreaderengine_annotations_item_view_note_Layout);
        _note = (ImageView) _root.findViewById(R.id.imageViewNote);
    }

    /**
     * Applies the primary colour to the three text views and tints the note icon with it.
     */
    public void setColors(@ColorInt int primaryColor, @ColorInt int secondaryColor)
    {
        _textView.setTextColor(primaryColor);
        _noteView.setTextColor(primaryColor);
        _pageNumberTextView.setTextColor(primaryColor);
        _note.setColorFilter(primaryColor);
    }

    @Override
    public void updateModel(AnnotationItem model)
    {
        IAnnotation annotation = model.getAnnotation();
        if (!TextUtils.isEmpty(annotation.getText()))
        {
            _textView.setVisibility(VISIBLE);

            // Draw a quote and strip any endline
            String text = "\"" + annotation.getText().replace("\n", "") + "\"";
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
            int color = annotation.getColor();

            // Each styled type spans the whole quoted text. OR-ing 0xFF000000 forces full alpha,
            // so 0x66FFEB3B becomes 0xFFFFEB3B and a translucent highlight colour shows as solid
            // text. Other types get no span and keep the view's own text colour.
            if (annotation.getType() == AnnotationTypeEnum.HIGHLIGHT)
            {
                color |= 0xFF000000;
                spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (annotation.getType() == AnnotationTypeEnum.UNDERLINE)
            {
                spannable.setSpan(new UnderlineSpan(), 0, text.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                color |= 0xFF000000;
                spannable.setSpan(new ForegroundColorSpan(color), 0,
                        text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            else if (annotation.getType() == AnnotationTypeEnum.CROSS_OUT)
            {
                // Cross-out first scales the colour's luminosity by 1.5 with AQColorUtils, then
                // forces full alpha like the other types.
                color = AQColorUtils.scaleLuminosity(color, 1.5f);
                color |= 0xFF000000;
                spannable.setSpan(new StrikethroughSpan(), 0, text.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(color), 0,
                        text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            _textView.setText(spannable);
        }
        else
        {
            _textView.setVisibility(GONE);
        }

        String noteText = "";

        String title = "";
        if (!TextUtils.isEmpty(annotation.getTitle()))
        {
            // Title and note are HTML-escaped before newlines become <br> tags, so user text such
            // as "a<b" shows literally after Html.fromHtml while line breaks survive. The title is
            // bolded with a trailing colon, so "Idea" becomes "<b>Idea:</b> ".
            title = "<b>" + TextUtils.htmlEncode(annotation.getTitle()).replace("\n", "<br>") + ":</b> ";
        }

        String body = "";
        if (!TextUtils.isEmpty(annotation.getNote()))
        {
            body = TextUtils.htmlEncode(annotation.getNote()).replace("\n", "<br>");
        }

        noteText = title + body;

        // With no title or note, the note layout is hidden and the quote fills the row up to five
        // lines; otherwise the quote wraps its content and is cut to three lines so the note fits
        // below it.
        if (TextUtils.isEmpty(noteText))
        {
            _noteLayout.setVisibility(View.GONE);
            _textView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            _textView.setMaxLines(5);
        }
        else
        {
            _noteLayout.setVisibility(View.VISIBLE);
            _noteView.setText(Html.fromHtml(noteText));
            _textView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            _textView.setMaxLines(3);
        }

        // With the label "Page" and page number 12, this gives "Page 12".
        String page = String.format("%s %s", getResources().getString(R.string.afdpreadermodel_menubar_label_page), model.getPageNumber());
        _pageNumberTextView.setText(page);

        // The previous image is cleared before the new file URI is set, since this view may be
        // reused for another entry.
        _preview.setImageBitmap(null);
        // The base quote colour is reset to white on every bind; the coloured spans set above
        // override it for the three styled types.
        _textView.setTextColor(Color.WHITE);

        _preview.setImageURI(Uri.fromFile(new File(model.getPreviewPath())));
    }

}
