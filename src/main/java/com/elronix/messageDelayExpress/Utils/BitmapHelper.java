/*
 * Loads contact photos off the main thread and keeps decoded ones in a memory-bounded LRU cache
 * keyed by row id. fetchThumbnail answers from the cache at once. On a miss it runs a
 * ThumbnailBitmapRunnable on a pool thread, which queries the photo, caches it and reports it to a
 * BitmapLoaderListener with the caller's position. A row with no decodable photo is reported as
 * DEFAULT_AVATAR, which fetchThumbnail loads before starting any task.
 */
package com.elronix.messageDelayExpress.Utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;

import com.elronix.messageDelayExpress.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapHelper
{
  public static interface BitmapLoaderListener
  {
      /**
       * position is whatever the caller set on the task, passed back unchanged so the listener can
       * find the view it belongs to.
       */
      public void bitmapReady(Bitmap bmap, int position);
  }

  /**
   * Queries one photo row and hands the listener either the bitmap or DEFAULT_AVATAR, along with
   * the position set by setPosition. The listener is called on a pool thread.
   */
  public static class ThumbnailBitmapRunnable implements Runnable
  {
      /**
       * Stays 0 unless setPosition is called before the task runs.
       */
      private int mPosition;

      private final int mThumbnailID;

      private final ContentResolver mResolver;
      private final BitmapLoaderListener mListener;

    public ThumbnailBitmapRunnable(Context context, int thumbnailID, BitmapLoaderListener listener)
    {
      mResolver = context.getContentResolver();
      mThumbnailID = thumbnailID;
      mListener = listener;
    }

    @Override
    public void run()
    {
      Bitmap thumbnail = null;
      Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, mThumbnailID);

      final Cursor cursor = mResolver.query(uri, PHOTO_BITMAP_PROJECTION, null, null, null);
      try
      {
        if (cursor.moveToFirst())
        {
          // Column 0 is the only projected column, the photo blob.
          byte[] thumbnailBytes = cursor.getBlob(0);
          if (thumbnailBytes != null)
          {
            // decodeByteArray gives null for bytes it cannot decode, which falls through to the
            // default avatar.
            thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
          }
        }
        if (thumbnail == null)
        {
          // The avatar is not cached, so a later fetch for this id queries again.
          mListener.bitmapReady(DEFAULT_AVATAR, mPosition);
          return;
        }

        BitmapHelper.addBitmapToCache(mThumbnailID,  thumbnail);
        mListener.bitmapReady(thumbnail, mPosition);
      }
      finally
      {
        // Runs on the early return too, so the cursor is closed on every path.
        cursor.close();
      }
    }

      public void setPosition(int position)
      {
          mPosition = position;
      }
  }

  public static Bitmap DEFAULT_AVATAR;

  /**
   * Heap limit in kilobytes: a 64 MB heap gives 65536.
   */
  final static int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
  /**
   * Each bitmap counts its size in kilobytes, the unit of the limit, so the cache holds an eighth
   * of the heap: 8192 KB of a 64 MB heap.
   */
  public static LruCache<Integer, Bitmap> mCachedContactImages = new LruCache<Integer, Bitmap>(maxMemory / 8)
  {
      @Override
      protected int sizeOf(Integer key, Bitmap bmap)
      {
          // A 96 by 96 ARGB_8888 bitmap is 36864 bytes and counts as 36; integer division counts
          // anything under 1 KB as 0.
          return bmap.getByteCount() / 1024;
      }
  };
  public static void addBitmapToCache(Integer key, Bitmap bmap)
  {
      // An existing entry for the key is kept; the lookup also marks it as recently used.
      if (getBitmapFromMemCache(key) == null)
          mCachedContactImages.put(key, bmap);

  }
  public static Bitmap getBitmapFromMemCache(Integer key)
  {
    return mCachedContactImages.get(key);
  }

  public static Bitmap fetchThumbnail(Context context, ThumbnailBitmapRunnable task)
  {
    // Decoded once, here, before any task that might hand it out can run.
    if (DEFAULT_AVATAR == null)
      DEFAULT_AVATAR = BitmapFactory.decodeResource(context.getResources(), R.drawable.contactpic);


    Bitmap thumbnail = BitmapHelper.getBitmapFromMemCache(task.mThumbnailID);
    if (thumbnail == null)
    {
      // Creates a new pool on each miss; null is returned now and the photo arrives later through
      // the task's listener.
      ExecutorService tpe = Executors.newCachedThreadPool();
      tpe.submit(task);
    }
    return thumbnail;
  }

  private final static String[] PHOTO_BITMAP_PROJECTION = new String[] {
      ContactsContract.CommonDataKinds.Photo.PHOTO 
  };
}
