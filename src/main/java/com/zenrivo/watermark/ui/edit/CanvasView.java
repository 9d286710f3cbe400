/*
 * Draws the edit session's layers into one offscreen ARGB bitmap and sends touches to whichever of
 * three managers (graffiti, text, watermark template) owns the current edit type in the static
 * EditModel. init(EditData) must run first: it copies the image size, points all three managers at
 * this view's layer list and sets hasInit. Until then, onDraw and onTouchEvent return at once.
 * Each frame, every visible layer is drawn into the bitmap by the manager for its type, and the
 * bitmap is then drawn at the watermark manager's offset. A touch down first checks the handles of
 * the layer being edited, then hit-tests layers from the top down, posting numeric messages on
 * wHandler to switch mode or report a miss. recycle and recycleBitmapOnly drop the references and
 * clear hasInit.
 */
package com.zenrivo.watermark.ui.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.EditType;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.ui.edit.data.EditData;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.ui.edit.helper.DrawGraffitiManger;
import com.zenrivo.watermark.ui.edit.helper.DrawTemplateManger;
import com.zenrivo.watermark.ui.edit.helper.DrawTextManger;

import java.util.ArrayList;

public class CanvasView extends View {

	public final String TAG = "canvasview";

	/**
	 * Source image size in pixels, set by init; while either is 0, onDraw creates no bitmap and
	 * draws nothing.
	 */
	public int imgWidth = 0;
	public int imgHeight = 0;
	public DrawGraffitiManger graffitiManager;
	public DrawTextManger textManager;
	public DrawTemplateManger templateManager;

	/**
	 * Same list object the three managers hold after init; list order is draw order, so the last
	 * entry is drawn on top and is hit-tested first.
	 */
	public ArrayList<TemplateLayer> layers;
	/**
	 * Offscreen surface of imgWidth by imgHeight that all layers are drawn into; created on the
	 * first draw and erased, not reallocated, on later ones.
	 */
	public Bitmap bitmap;

	/**
	 * Passed to the graffiti and watermark managers' drawTemplate; text layers are always drawn
	 * with true instead.
	 */
	public boolean drawEnabled = true;

	public CanvasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}

	public CanvasView(Context c) {
		super(c);
		this.context = c;
	}

	public Context context;

	/**
	 * Results of hitTestLayers: a layer of the active edit type was hit, nothing was hit, or a
	 * layer of another type was hit and a mode-switch message was posted.
	 */
	public static final int TOUCH_EDIT_CURRENT = 0;
	public static final int TOUCH_MISS = 1;
	public static final int TOUCH_SWITCH_MODE = 2;

	/**
	 * Ends the current edit first, then walks the layers from last to first, so the topmost
	 * visible layer whose manager reports the point wins. Example: layers [paint, text, watermark]
	 * in text mode, touched where text and watermark overlap, check index 2 first, post 4001 and
	 * return TOUCH_SWITCH_MODE.
	 */
	private int hitTestLayers(float x, float y) {
		clearFouceMy();
		int i = 0;
		int count = layers.size();

		TemplateLayer layer = null;

		for (i = 0; i < count; i++) {
			layer = layers.get(count - i - 1);
			if (layer.isVisiable()) {

				if (layer.getLayerType() == EditType.EDIT_TEXT) {
					if (textManager.getFouceOnTemplate(layer, x, y)) {
						if (EditModel.editType == EditType.EDIT_TEXT) {
							return TOUCH_EDIT_CURRENT;
						} else {
							wHandler.sendEmptyMessage(4006);
							return TOUCH_SWITCH_MODE;
						}

					}
				} else if (layer.getLayerType() == EditType.EDIT_WATERMARK) {
					if (templateManager.getFouceOnTemplate(layer, x, y)) {
						if (EditModel.editType == EditType.EDIT_WATERMARK) {
							return TOUCH_EDIT_CURRENT;
						} else {
							wHandler.sendEmptyMessage(4001);
							return TOUCH_SWITCH_MODE;
						}
					}
				} else if (layer.getLayerType() == EditType.EDIT_PAINT) {
					if (graffitiManager.getFouceOnTemplate(layer, x, y)) {
						if (EditModel.editType == EditType.EDIT_PAINT) {
							return TOUCH_EDIT_CURRENT;
						} else {
							wHandler.sendEmptyMessage(4003);
							return TOUCH_SWITCH_MODE;
						}
					}
				}
			}
		}

		// Reached only when no visible layer was hit; in text or watermark mode the selected
		// template for that mode is dropped from EditModel.
		if ((EditModel.editType == EditType.EDIT_TEXT)) {
			EditModel.wTpOnlyForTextTemplate = null;
		}
		if ((EditModel.editType == EditType.EDIT_WATERMARK)) {
			EditModel.wTpOnlyForWKTemplate = null;
		}

		return TOUCH_MISS;
	}

	/**
	 * Checks whether the point lies on a handle of the layer being edited. Watermark layers have
	 * close, rotate, change-colour and colour-panel handles; paint and text layers have close and
	 * rotate only.
	 */
	private boolean isTouchOnControls(float x, float y) {
		boolean can = false;
		switch (EditModel.editType) {
		case EDIT_WATERMARK:
			if (templateManager.curTemplateLayer != null) {
				TemplateLayer tl = templateManager.curTemplateLayer;

				// The bitmap is drawn at templateLayerOffX/Y, so the view point is shifted back by
				// the manager's offset into bitmap coordinates before testing.
				if (tl.isClickClose(x - templateManager.templateLayerOffX, y - templateManager.templateLayerOffY))
					can = true;
				else if (tl.isClickRotate(x - templateManager.templateLayerOffX, y - templateManager.templateLayerOffY))
					can = true;
				else if (tl.isClickChangeColor(x - templateManager.templateLayerOffX,
						y - templateManager.templateLayerOffY))
					can = true;
				else if (tl.isClickColorPanel(x - templateManager.templateLayerOffX,
						y - templateManager.templateLayerOffY))
					can = true;
			}
			if (can)
				break;
			// 未点中水印控件时继续检查涂鸦控件
		case EDIT_PAINT:
			if (graffitiManager.curTemplateLayer != null) {
				TemplateLayer tl = graffitiManager.curTemplateLayer;
				if (tl.isClickClose(x - graffitiManager.templateLayerOffX, y
						- graffitiManager.templateLayerOffY))
					can = true;
				else if (tl.isClickRotate(x - graffitiManager.templateLayerOffX, y
						- graffitiManager.templateLayerOffY))
					can = true;
			}
			break;

		case EDIT_TEXT:
			if (textManager.curTemplateLayer != null) {
				TemplateLayer tl = textManager.curTemplateLayer;
				if (tl.isClickClose(x - textManager.templateLayerOffX, y - textManager.templateLayerOffY))
					can = true;
				else if (tl.isClickRotate(x - textManager.templateLayerOffX, y - textManager.templateLayerOffY))
					can = true;
			}
			break;
		}

		return can;
	}

	/**
	 * Set when a down touch switched modes, so the rest of that gesture is used up here and never
	 * reaches a manager; cleared on up, or when a down lands on a handle or on a layer of the
	 * current type.
	 */
	public boolean isTouchTracking = false;

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasInit)
			return;

		if (bitmap == null) {
			if (imgWidth == 0)
				return;
			if (imgHeight == 0)
				return;

			// Allocated once at image size; later frames erase it to transparent so moved or
			// removed layers leave no trace.
			bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Config.ARGB_8888);
		} else {
			bitmap.eraseColor(Color.TRANSPARENT);
		}

		// The filter clears no flags and adds anti-aliasing and bitmap filtering to every paint
		// used on this canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		drawLayers(canvas);
	}

	/**
	 * Draws the visible layers in list order into the offscreen bitmap, each through the manager
	 * for its type, and skips any type whose manager is null. Then draws the bitmap onto the view
	 * canvas at the watermark manager's offset, the same offset the touch code subtracts.
	 */
	private void drawLayers(Canvas canvas) {
		if (bitmap == null)
			return;
		if (layers != null) {
			for (TemplateLayer layer : layers) {
				if (!layer.isVisiable())
					continue;

				if (layer.getLayerType() == EditType.EDIT_PAINT) {
					if (graffitiManager != null)
						graffitiManager.drawTemplate(layer, bitmap, drawEnabled);

				} else if (layer.getLayerType() == EditType.EDIT_TEXT) {
					if (textManager != null)
						textManager.drawTemplate(layer, bitmap, true);
				} else if (layer.getLayerType() == EditType.EDIT_WATERMARK) {
					if (templateManager != null)
						templateManager.drawTemplate(layer, bitmap, drawEnabled);

				}
			}
		}
		canvas.drawBitmap(bitmap, templateManager.templateLayerOffX, templateManager.templateLayerOffY, null);
	}

	/**
	 * 增加手印
	 */
	public void addGraffiti() {
		EditModel.wTemplateLayer = null;
		invalidate();
	}

	/**
	 * 初始化增加模板模式
	 */
	public void addTemplateLayer() {
		wHandler.sendEmptyMessage(8009);
		invalidate();
	}

	/**
	 * 增加text文字
	 */
	public void addText() {
		// postInvalidate may be called from any thread; if the call throws NullPointerException,
		// the selected template is still cleared.
		try {
			EditModel.wTemplateLayer =  null;
			this.postInvalidate();
		} catch (NullPointerException e) {
			EditModel.wTemplateLayer =  null;
		}
	}

	/**
	 * Counts as modified whenever any layer exists, whatever its contents or visibility.
	 */
	public boolean bitmapModified() {

		if (layers == null || layers.size() == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Ends editing only on the manager for the active edit type; only the paint case also redraws,
	 * and other edit types change nothing.
	 */
	public void clearFouceMy() {
		switch (EditModel.editType) {
		case EDIT_TEXT:
			textManager.finishEditTemplate();
			break;
		case EDIT_WATERMARK:
			templateManager.finishEditTemplate();
			break;
		case EDIT_PAINT:
			graffitiManager.finishEditTemplate();
			invalidate();
			break;
		}

	}

	/**
	 * 删除所有模板,不提示
	 */
	public void deleteAllTP() {
		EditModel.getInstance(WApplication.get()).deleteAllWaterTemplate();
		invalidate();
	}

	/**
	 * 
	 * 告诉父view不要拦截手势左右切换屏幕
	 * 
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (viewPager != null)
			viewPager.requestDisallowInterceptTouchEvent(true);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Clears the text layer's editing flag and drops the selection directly rather than through
	 * the manager's finishEditTemplate, as finishPaint does for graffiti.
	 */
	public void finishEditText() {

		if (textManager.curTemplateLayer != null) {
			textManager.curTemplateLayer.setEditing(false);
			textManager.curTemplateLayer = null;
		}
		invalidate();

	}

	/**
	 * 确定模板
	 */
	public void finishGraffitTemplate() {
		graffitiManager.finishEditTemplate();
		invalidate();

	}

	public void finishPaint() {
		if (graffitiManager.curTemplateLayer != null) {
			graffitiManager.curTemplateLayer.setEditing(false);
			graffitiManager.curTemplateLayer = null;
		}
		invalidate();
	}

	public void finishTemplate() {
		templateManager.finishEditTemplate();
		invalidate();
	}

	public TemplateLayer getCurEditTemplateByWaterMark() {
		return templateManager.curTemplateLayer;
	}

	/**
	 * Reads the font of the first text item of the first area item in the selected text layer's
	 * template; returns -1 when no text layer is selected or its template, item list or first item
	 * is null.
	 */
	public int getFontIndex() {
		if (textManager.curTemplateLayer != null && textManager.curTemplateLayer.getwMTemplate() != null
				&& textManager.curTemplateLayer.getwMTemplate().getItems() != null
				&& textManager.curTemplateLayer.getwMTemplate().getItems().get(0) != null)
			return textManager.curTemplateLayer.getwMTemplate().getItems().get(0)
					.getAreaItem().getItems().get(0).getTextItem().getFont();
		else
			return -1;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	public int getImgWidth() {
		return this.imgWidth;
	}

	/**
	 * False until init completes and again after either recycle method.
	 */
	public boolean hasInit = false;

	/**
	 * Each manager's layerDataList is set to the same list object as layers, so layers a manager
	 * adds or removes are seen here too. initBitmap is called on each manager only after all three
	 * have the shared list.
	 */
	public void init(EditData ed) {

		// The source size is cast to int, so any fraction is dropped; for example, 1080.9 becomes
		// 1080.
		imgWidth = (int) ed.getSrcImgWidth();
		imgHeight = (int) ed.getSrcImgHeight();

		layers = ed.getLayerDataList();
		graffitiManager = ed.getDrawGraffitiManger();
		graffitiManager.layerDataList = layers;
		textManager = ed.getDrawTextManger();
		textManager.layerDataList = layers;
		templateManager = ed.getDrawTemplateManger();
		templateManager.layerDataList = layers;

		textManager.initBitmap();
		templateManager.initBitmap();
		graffitiManager.initBitmap();
		hasInit = true;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Only ACTION_DOWN decides routing. A touch on a handle or on a layer of the current type goes
	 * on to the manager. A hit on another type's layer sets isTouchTracking, and the gesture is
	 * used up until ACTION_UP. A miss returns false, so the view gets no more events from that
	 * gesture.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!hasInit)
			return false;
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();

		// Stops the parent pager from taking horizontal drags on the canvas as page swipes.
		if (viewPager != null)
			viewPager.requestDisallowInterceptTouchEvent(true);
		if (action == MotionEvent.ACTION_DOWN) {
			if (!isTouchOnControls(x, y)) {

				int hit = hitTestLayers(x, y);
				if (hit == TOUCH_SWITCH_MODE) {
					isTouchTracking = true;
					invalidate();

				} else if (hit == TOUCH_MISS) {
					invalidate();
					wHandler.sendEmptyMessage(8009);
					return false;
				} else if (hit == TOUCH_EDIT_CURRENT) {
					isTouchTracking = false;
				}
			} else {
				isTouchTracking = false;
			}

			// Posted on every down that is not a miss; the miss branch posts it itself before
			// returning.
			wHandler.sendEmptyMessage(8009);

		} else if (action == MotionEvent.ACTION_UP) {

			// Ends a mode-switch gesture; the up event is used up without reaching a manager.
			if (isTouchTracking == true) {
				isTouchTracking = false;
				return true;
			}
		}

		if (isTouchTracking == true) {
			return isTouchTracking;
		}

		// In EDIT_MAIN no manager gets events; when a down returns false here, the view receives
		// nothing more from that gesture.
		if ((EditModel.editType == EditType.EDIT_MAIN)) {

			return false;
		}

		if (EditModel.editType == EditType.EDIT_WATERMARK)

			templateManager.dispatchTouchEvent(event);
		else if (EditModel.editType == EditType.EDIT_TEXT)
			textManager.dispatchTouchEvent(event);
		else if (EditModel.editType == EditType.EDIT_PAINT)
			graffitiManager.dispatchTouchEvent(event);

		// Redraws only for down, up and move, so cancel or pointer events passed to a manager
		// trigger no frame here.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE)
			invalidate();
		return true;
	}

	/**
	 * Unlike recycleBitmapOnly, this empties the layer list, which the managers also reference.
	 */
	public void recycle() {
		// Cleared first so later draws and touches do nothing, as in recycleBitmapOnly.
		hasInit = false;
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (graffitiManager != null)
			graffitiManager = null;
		if (textManager != null)
			textManager = null;
		if (templateManager != null)
			templateManager = null;
		if (layers != null)
			layers.clear();
		layers = null;
		viewPager = null;
		wHandler = null;
	}

	/**
	 * Drops the bitmap and references like recycle, but leaves the layer list's contents intact
	 * for anyone else holding it.
	 */
	public void recycleBitmapOnly() {
		hasInit = false;
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (graffitiManager != null)
			graffitiManager = null;
		if (textManager != null)
			textManager = null;
		if (templateManager != null)
			templateManager = null;
		layers = null;
		viewPager = null;
		wHandler = null;
	}

	public void refreshCanvas() {

		invalidate();
	}

	public void saveTemplateListSize() {
		templateManager.setCurCount();
	}

	public void setFontColor(int color) {
		if (EditModel.editType == EditType.EDIT_TEXT)
			;
	}

	/**
	 * Sets the handler only on the text or watermark manager, matching the active mode; in any
	 * other mode no manager is changed.
	 */
	public void setManagerHandler(Handler handler) {
		if (EditModel.editType == EditType.EDIT_TEXT)
			textManager.wHandler = handler;
		else if (EditModel.editType == EditType.EDIT_WATERMARK)
			templateManager.wHandler = handler;

	}

	public void setTemplateManagerHandler(Handler h) {
		templateManager.wHandler = h;
	}

	/**
	 * 设置text 颜色
	 */
	public void setTextColor(String color) {
		if (textManager.curTemplateLayer != null) {
			textManager.setTextColor(color);
			invalidate();
		}
	}

	public void setTextManagerHandler(Handler h) {
		textManager.wHandler = h;
	}

	/**
	 * Applies the typeface to the selected text layer, then posts 6002 on this view's handler;
	 * with no text layer selected, nothing happens.
	 */
	public void setTextTypeFace(int type) {
		if (textManager.curTemplateLayer != null) {
			textManager.setTextTypeface(type);
			wHandler.sendEmptyMessage(6002);
			invalidate();
		}
	}

	/**
	 * If set, the pager is asked not to intercept touches on every key event and every touch.
	 */
	public ViewPager viewPager;
	/**
	 * Used on every touch down, which always posts at least message 8009, so it must be set before
	 * the first touch.
	 */
	public Handler wHandler;

	public void showFlase(boolean f) {
		this.postInvalidate();
	}
}
