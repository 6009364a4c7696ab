/*
 * Writes one bitmap to the disk side of a BitmapCache under the given id as a background task. The
 * write is skipped when the disk already has that id, when there is no bitmap or it is recycled,
 * or when the owning generation task is cancelled. Errors are only printed, and postExecute does
 * nothing.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;

import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.os.Task;

class PDFTileView$BitmapGenTask$1
  extends Task<Bitmap, Object>
{
  final PDFTileView.BitmapGenTask bitmapGenTask;
  final BitmapCache cache;
  final String id;

  PDFTileView$BitmapGenTask$1(final PDFTileView.BitmapGenTask bitmapGenTask, Bitmap bitmap, final BitmapCache cache, final String id)
  {
    super(bitmap);
    this.bitmapGenTask = bitmapGenTask;
    this.cache = cache;
    this.id = id;
  }
  
  @Override
  public Object doInBackground()
  {
    try
    {
      if (!this.cache.containsKeyDisk(this.id))
      {
        boolean bool = _data != null;
        if ((bool) && (!((Bitmap)_data).isRecycled()) && (!this.bitmapGenTask.isCancelled()))
        {
          // Holding the bitmap's lock blocks any other code that synchronizes on the same bitmap
          // while it is written.
          synchronized (_data)
          {
            this.cache.putDisk(this.id, _data);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  @Override
  public void postExecute(Object result) {}
}
