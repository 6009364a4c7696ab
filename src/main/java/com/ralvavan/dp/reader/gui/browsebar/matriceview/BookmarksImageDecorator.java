/*
 * Draws a bookmark icon, a note icon, or both onto a bitmap through a canvas, each scaled to a
 * quarter of the width of a drawing area. The two flags chosen at construction decide which icons
 * appear and where the note sits. setup must run before drawing, because it sizes the area that
 * addNote measures against; until then that area is empty and the icons get zero width.
 * processBitmap hands the two decoded icons to addNote.
 */
package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ralvavan.utils.widgets.imageview.decorator.BufferBitmapDecorator;

public class BookmarksImageDecorator extends BufferBitmapDecorator
{
    private Context _context;
    
    private boolean _drawBookmark;
    private boolean _drawNote;
    
    private Bitmap _bookmarkBitmap;
    private Bitmap _noteBitmap;
    
    /**
     * Drawing area centred in the bitmap. Its origin stays at 0,0 and only its width and height
     * are read, so it acts as a size.
     */
    private Rect src = new Rect();
    
    /**
     * Both icon resources are decoded at once and kept for the decorator's lifetime; the flags
     * never change afterwards.
     */
    public BookmarksImageDecorator(Context context, int bookmarkDrawableRes, int notePageRes, boolean drawBookmark, boolean drawNote)
    {
        _context = context;
        _noteBitmap = BitmapFactory.decodeResource(_context.getResources(), notePageRes);
        _bookmarkBitmap = BitmapFactory.decodeResource(_context.getResources(), bookmarkDrawableRes);
        
        _drawBookmark = drawBookmark;
        _drawNote = drawNote;
    }
    
    /**
     * Draws on the given canvas and returns the same bitmap instance; a null or recycled bitmap is
     * returned untouched. Each icon is a quarter of the area's width, and its height keeps the
     * icon's aspect ratio: with an area 200 wide, a 40x60 icon is drawn 50x75.
     */
    public Bitmap addNote(Bitmap bitmap, Canvas canvas, Bitmap bookmarkBitmap, Bitmap noteBitmap)
    {
        if (bitmap != null && !bitmap.isRecycled())
        {
            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();

            int bookmarkWidth = bookmarkBitmap.getWidth();
            int bookmarkHeight = bookmarkBitmap.getHeight();

            int iconWidth = noteBitmap.getWidth();
            int iconHeight = noteBitmap.getHeight();

            int drawBookmarkWidth = this.src.width() / 4;
            int drawBookmarkHeight = (bookmarkHeight * drawBookmarkWidth) / bookmarkWidth;

            int drawIconWidth = this.src.width() / 4;
            int drawIconHeight = (iconHeight * drawIconWidth) / iconWidth;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setDither(true);
            paint.setFilterBitmap(true);

            // Icons align with the top of the area, which is centred vertically: bitmap height 300
            // and area height 200 give top 50.
            int top = (bitmapHeight - this.src.height()) / 2;

            // The bookmark always sits in the last quarter of the drawn area
            int bookmarkLeft = (bitmapWidth - this.src.width()) / 2 + this.src.width() * 3 / 4;

            // The note moves one quarter to the left when a bookmark is drawn too
            int noteLeft;
            // Example: bitmap width 400 and area width 200 give a left offset of 100. The bookmark
            // sits at 250. The note sits at 250 when alone, or at 200 when a bookmark is drawn, so
            // the two never overlap.
            if (!_drawBookmark)
            {
                noteLeft = (bitmapWidth - this.src.width()) / 2 + this.src.width() * 3 / 4;
            }
            else
            {
                noteLeft = (bitmapWidth - this.src.width()) / 2 + this.src.width() * 2 / 4;
            }

            if (_drawNote)
            {
                canvas.drawBitmap(noteBitmap, new Rect(0, 0, iconWidth, iconHeight), new Rect(noteLeft, top, noteLeft + drawIconWidth, top + drawIconHeight), paint);
            }
            if (_drawBookmark)
            {
                canvas.drawBitmap(bookmarkBitmap, new Rect(0, 0, bookmarkWidth, bookmarkHeight), new Rect(bookmarkLeft, top, bookmarkLeft + drawBookmarkWidth, top + drawBookmarkHeight), paint);
            }
        }

        return bitmap;
    }
    
    @Override
    protected Bitmap processBitmap(Bitmap bitmap, Canvas canvas)
    {
        return addNote(bitmap, canvas, _bookmarkBitmap, _noteBitmap);
    }
    
    @Override
    public void setup(int bitmapWidth, int bitmapHeight, int[] pixelsFlattened, int hash, int width, int height)
    {
        super.setup(bitmapWidth, bitmapHeight, pixelsFlattened, hash, width, height);
        
        int bWidth = Math.min(bitmapWidth, width);
        int bHeight = Math.min(bitmapHeight, height);
        src.set(0, 0, bWidth, bHeight);
    }
}
