/*
 * Turns a point into a TextExcerpt of a PDF's text, either starting a selection or moving one edge
 * of an existing one. The point becomes a character index through the finders, tried in order
 * until one returns a non-negative value. The selection is then built or extended, by whole word
 * or by single character. Next the polishers run in order, and the excerpt text is re-read from
 * the document for the final indices. init registers one default polisher and one default finder
 * before any added through addFinder or addPolisher, so added ones always run after the defaults.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class ZalteroTextSelector implements PDFTextSelector
{
    private PDFTextHelper _zalteroDocument;

    private DisplayContext _context;
    private List<SelectionFinder> _finders;
    private List<SelectionPolisher> _polishers;

    public ZalteroTextSelector(PDFTextHelper zalteroDocument, DisplayContext context)
    {
        this._zalteroDocument = zalteroDocument;
        this._context = context;
        init();
    }

    private void init()
    {
        // Default polisher: keeps an edge that moved in the given direction from crossing the
        // opposite edge.
        this._polishers = new ArrayList<SelectionPolisher>();
        SelectionPolisher overridePolisher = new SelectionPolisher()
        {
            @Override
            public void polish(SelectStrategy strategy, TextExcerpt overrideStrategy, SelectionDirection direction, PDFTextHelper zalteroDocument) {
                if (overrideStrategy == null) {
                    return;
                }

                // Forward with start 10 and end 7 sets end to 10, leaving at least a single-index
                // selection instead of an inverted one.
                if (direction == SelectionDirection.FORWARD && overrideStrategy.getEndIndex() < overrideStrategy.getStartIndex()) {
                    overrideStrategy.setEndIndex(overrideStrategy.getStartIndex());
                }
                if (direction == SelectionDirection.BACKWARD && overrideStrategy.getStartIndex() > overrideStrategy.getEndIndex()) {
                    overrideStrategy.setStartIndex(overrideStrategy.getEndIndex());
                }
            }
        };
        this._polishers.add(overridePolisher);

        this._finders = new ArrayList<SelectionFinder>();
        SelectionFinder detectIndex = new SelectionFinder()
        {
            @Override
            public int getIndex(TextExcerpt existingExcerpt, PointF point, SelectionDirection direction, PDFTextHelper zalteroDocument)
            {
                // Default finder, asked first; since it returns the document's char index
                // directly, added finders are consulted only when that index is negative.
                return zalteroDocument.getCharIndex(new PointF(point.x, point.y));
            }
        };
        this._finders.add(detectIndex);
    }

    /**
     * Add a new {@link SelectionFinder}. It will then be called whenever a selection process is needed.
     * <p>Finders are called in the order they were added; the first non-negative index is used.</p>
     *
     * @param finder the {@link SelectionFinder} to add
     * @see SelectionFinder
     */
    public void addFinder(SelectionFinder finder)
    {
        _finders.add(finder);
    }

    public void addPolisher(SelectionPolisher polisher)
    {
        _polishers.add(polisher);
    }

    public DisplayContext getContext()
    {
        return this._context;
    }

    /**
     * Returns -1 when every finder returns a negative index.
     */
    public int getIndex(TextExcerpt overrideStrategy, PointF point, SelectionDirection direction, PDFTextHelper zalteroDocument)
    {
        int index;
        for (SelectionFinder strategy : _finders) {
            index = strategy.getIndex(overrideStrategy, point, direction, zalteroDocument);
            if (index >= 0) {
                return index;
            }
        }
        return -1;
    }

    public void polish(SelectStrategy strategy, TextExcerpt overrideStrategy, SelectionDirection direction, PDFTextHelper zalteroDocument)
    {
        for (SelectionPolisher polisher : _polishers) {
            polisher.polish(strategy, overrideStrategy, direction, zalteroDocument);
        }
    }

    /**
     * Gives TextExcerpt information from a point such as a touch point.
     *
     * @see SelectStrategy
     */
    public TextExcerpt select(SelectStrategy type, final PointF point, SelectionDirection direction)
    {
        // Passes no existing selection, so this always starts a new excerpt.
        return select(type, point, null, direction);
    }

    @Override
    public TextExcerpt select(SelectStrategy type, final PointF point, TextExcerpt selection, SelectionDirection direction)
    {
        int index = getIndex(selection, point, direction, _zalteroDocument);
        // No usable index: the given selection, possibly null, comes back untouched and
        // unpolished.
        if( index < 0 ) {
            return selection;
        }
        if (type == SelectStrategy.WORD) {
            if (selection == null) {
                // A null word here reaches the null check below and the method returns null.
                TextExcerpt newText = _zalteroDocument.getWord(index);
                selection = newText;
            } else {
                TextExcerpt newText = _zalteroDocument.getWord(index);
                if (newText == null)
                    return selection;
                if (direction == SelectionDirection.FORWARD)
                    selection.setEndIndex(newText.getEndIndex());
                else
                    selection.setStartIndex(newText.getStartIndex());
            }
        } else {
            if (selection == null) {
                // Character mode starts with a one-character excerpt, start and end both at the
                // index.
                TextExcerpt newText = new ZalteroTextExcerpt(index, index, _zalteroDocument.getText(index, 1));
                selection = newText;
            } else {
                if (direction == SelectionDirection.FORWARD) {
                    // The moving edge takes the raw index; if it passes the other edge, the
                    // default polisher clamps it.
                    selection.setEndIndex(index);
                } else
                    selection.setStartIndex(index);
            }
        }
        if (selection == null)
            return null;

        // Polishing comes before the text refresh so the excerpt text matches the clamped indices.
        polish(type, selection, direction, _zalteroDocument);

        selection.setExcerpt(_zalteroDocument.getText(selection.getStartIndex(), selection.getLength()));
        return selection;
    }

    public void setContext(DisplayContext context)
    {
        this._context = context;
    }

}
