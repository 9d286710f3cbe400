/*
 * Static helpers that scale, overlay and create bitmaps, plus two asy variants that run
 * compositeImages or getScaledBitmap on a caller-supplied handler's thread and deliver the result
 * through Callback on the main-looper handler. Callers of the scaling paths give up the input
 * bitmap, because getScaledBitmap recycles it whenever it resizes.
 */
package com.zenrivo.watermark.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;

public class BitmapUtils {
    /**
     * Bound to the main looper, so the class may first load on a background thread (through
     * PhotoUtil.getScaledBitmap); the asy methods deliver their callbacks there.
     */
    public static Handler handler=new Handler(Looper.getMainLooper());
      public static Handler getHandler(){
          return handler;
      }
	 public static interface Callback{
		void finished(Bitmap image);
	}
	public static void asyCompositeImages(final Bitmap base, final Bitmap second,Handler mHandler,final Callback callback){
		// Without a worker handler or a callback there is nowhere to run the work or report it, so
		// the request is dropped without any callback.
		if (mHandler==null||callback==null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap=compositeImages(base, second);
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						callback.finished(bitmap);
					}
				});
			}
		});
	}
	public static void asyGetScaledBitmap(final Bitmap bmp,final int width, final int height,Handler mHandler,final Callback callback){
		if (mHandler==null||callback==null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap=getScaledBitmap(bmp, width, height);
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						callback.finished(bitmap);
					}
				});
			}
		});
	}
	/**
	 * 把两张Bitmap重叠在一起，即合成一张
	 * 
	 */
	public static Bitmap compositeImages(Bitmap bmp1, Bitmap bmp2) {
		if (bmp1 == null) {
			return null;
		}
		int width1 = bmp1.getWidth();
		int height1 = bmp1.getHeight();
		int width2 = bmp2.getWidth();
		int height2 = bmp2.getHeight();
		// The overlay is stretched to the base size so both draw from the origin over the same
		// area; for example a 200x100 overlay on a 400x300 base becomes 400x300, and the original
		// overlay is recycled.
		if (width2 != width1 || height2 != height1) {
			bmp2 = getScaledBitmap(bmp2, width1, height1);
		}
		// ARGB_8888 keeps an alpha channel, so transparent parts of the overlay let the base show
		// through.
		Bitmap newb = Bitmap.createBitmap(width1, height1,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(newb);
		canvas.drawBitmap(bmp1, 0, 0, null);
		canvas.drawBitmap(bmp2, 0, 0, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return newb;
	}
	
	/**
	 * 按指定的像素宽高对位图进行缩放
	 * 
	 */
	public static Bitmap getScaledBitmap(Bitmap bmp, int nWidth, int nHeight) {
		if (bmp == null || nWidth == 0 || nHeight == 0)
			return null;
		// When the size already matches, the same object is returned unrecycled; otherwise the
		// source is recycled after the scaled copy is made, so it must not be used again.
		if (bmp.getWidth() != nWidth || bmp.getHeight() != nHeight) {
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, nWidth, nHeight,
					true);
			bmp.recycle();
			return scaled;
		} else
			return bmp;
	}
	/**
	 * 创建一个完全透明的图片
	 * 
	 */
	public static Bitmap newEmptyTransBitmap(int width, int height) {
		if(width==0||height==0){
			return null;
		}
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	/**
	 * extractThumbnail 缩放
	 */
	public static Bitmap zoomBitmapEff(Bitmap src, int width, int height) {
		if (src == null||width==0||height==0)
			return null;
		return ThumbnailUtils.extractThumbnail(src, width, height);
	}

}
