/*
 * Erases strokes from a bitmap with touch input and keeps an undo/redo history of bitmaps.
 * readyForEraser must run first, since onTouchUp uses the history list with no null check; it
 * seeds the history with the base image at index 0. Each gesture then goes onTouchDown,
 * onTouchMove, onTouchUp, with onEraseImgForOnDraw called between them to draw. historyIndex marks
 * the bitmap currently shown, and backwardBitmap and forwardBitmap move it without changing the
 * list.
 */
package com.zenrivo.watermark.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import java.util.ArrayList;

public class EraserUtils {
	public float currX = 0;
	public float currY = 0;
	public float prevX = 0;
	public float prevY = 0;
	public float strockWidth = 3;
	public ArrayList<Bitmap> bitmapHistory = null;
	public boolean drawing = false;
	public int historyIndex = 0;
	public Bitmap currentBitmap = null;

	private void setPoint(float x, float y) {
		currX = x;
		currY = y;
	}

	public boolean backwardAble() {
		return historyIndex != 0 && bitmapHistory != null
				&& bitmapHistory.size() != 0;
	}

	public Bitmap backwardBitmap() {
		if (backwardAble()) {
			historyIndex--;
			return bitmapHistory.get(historyIndex);
		} else {
			return null;
		}
	}

	public boolean forwardAble() {
		return bitmapHistory != null && historyIndex < bitmapHistory.size() - 1;
	}

	public Bitmap forwardBitmap() {
		if (forwardAble()) {
			historyIndex++;
			return bitmapHistory.get(historyIndex);
		} else {
			return null;
		}
	}

	/**
	 * Clears pixels along the line from the previous to the current touch point while a move is in
	 * progress, then advances prevX and prevY, so each call erases only the new segment; after a
	 * touch down drawing is false, so the first call only sets the start point.
	 */
	public Bitmap onEraseImgForOnDraw(Bitmap bitmap) {
		if (drawing) {
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(strockWidth);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawLine(prevX, prevY, currX, currY, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}
		prevX = currX;
		prevY = currY;
		currentBitmap=bitmap;
		return bitmap;
	}

	public void onTouchDown(MotionEvent event) {
		drawing = false;
		setPoint(event.getX(), event.getY());
	}

	public void onTouchMove(MotionEvent event) {
		drawing = true;
		setPoint(event.getX(), event.getY());
	}

	public void onTouchUp(MotionEvent event) {
		setPoint(event.getX(), event.getY());
			// Entries past historyIndex are redo states that a new stroke discards; with 4 entries
			// at index 1, the last 2 are removed, and the appended bitmap becomes entry 2 at the
			// new index.
			if (historyIndex != bitmapHistory.size() - 1) {
				int redoCount = bitmapHistory.size() - 1 - historyIndex;
				for (int i = 0; i < redoCount; i++) {
					bitmapHistory.remove(bitmapHistory.size() - 1);
				}
			}
		bitmapHistory.add(Bitmap.createBitmap(currentBitmap));
		historyIndex++;
	}

	public void readyForEraser(Bitmap imgbase) {
		if (bitmapHistory == null) {
			bitmapHistory = new ArrayList<Bitmap>();
		}
		bitmapHistory.clear();
		historyIndex = 0;
		currentBitmap = imgbase;
		bitmapHistory.add(currentBitmap);
	}

	public void setStrockWidth(float width) {
		strockWidth = width;
	}

	public final float strockWidth() {
		return strockWidth;
	}
}
