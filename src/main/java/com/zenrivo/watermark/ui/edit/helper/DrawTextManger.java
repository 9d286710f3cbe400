/*
 * Keeps the typed text layers of one photo. Adding a layer appends it to both the photo's shared
 * paint-order list and this manager's own list. Focus lives in curTemplateLayer and EditModel's
 * static fields, and dispatchTouchEvent acts only on that focused layer: it handles the close
 * button itself and passes every other touch to the layer's current group. Colour and font changes
 * edit the focused layer's text item and flag its elements for refresh. drawTemplate renders a
 * layer's groups into the shared canvas bitmap.
 */
package com.zenrivo.watermark.ui.edit.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.MotionEvent;

import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.EditType;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.template.TPTextItem;
import com.zenrivo.watermark.ui.edit.data.EltGroup;
import com.zenrivo.watermark.ui.edit.data.TElement;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.utility.AsynchronousHandler;

import java.util.ArrayList;

/**
 * Draws, focuses and deletes typed text layers. Focusing a text layer also makes it
 * EditModel.wTemplateLayer, the text that AddTextFragment and CreateOrChangeTextTemplateTask
 * change instead of adding a new one; ending the edit clears it again.
 */
public class DrawTextManger extends BaseDrawManger {

    public DrawTextManger() {
        // layerDataList is not created here, so the owner must set it before any add or delete, or
        // those calls throw NullPointerException.
        templateList = new ArrayList<>();
    }

    /**
     * Each group's bitmap goes through its own matrix; while editing, the frame, the close button
     * (points 0, 1) and the rotate/scale handle (points 4, 5) are drawn on top.
     */
    private void drawGroups(ArrayList<EltGroup> groupList, Bitmap canvasBitmap, boolean isEditing) {
        // A new Canvas wraps the shared bitmap on each call, so groups draw over what earlier
        // layers left there; the filter turns on anti-aliasing and bitmap filtering for
        // matrix-transformed drawing.
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        for (EltGroup group : groupList) {
            if (group == null) {
                continue;
            }
            canvas.drawBitmap(group.getDrawBitmap(), group.getwMatrix(), null);
            if (isEditing) {
                float[] point = group.getwDesBtnCenter();
                TemplateUtils.drawRoundRect(canvas, group.getwDes());
                // The button is centred on its point: a 40 px wide picture at point[0] = 100 has
                // its left edge at 80.
                canvas.drawBitmap(closeBtnBitmap, point[0] - closeBtnBitmap.getWidth() / 2, point[1] - closeBtnBitmap.getHeight() / 2, null);
                // Every group gets a close button, but the handle appears only for groups that can
                // rotate or scale.
                if (group.isCanRotate() || group.isCanScale()) {
                    canvas.drawBitmap(scaleBtnBitmap, point[4] - scaleBtnBitmap.getWidth() / 2, point[5] - scaleBtnBitmap.getHeight() / 2, null);
                }
            }
        }
    }

    /**
     * The text item of a typed text layer: the first item of its first area.
     */
    private TPTextItem curTextItem() {
        // Returns null with no focus or no template, so both setters then do nothing.
        if (curTemplateLayer == null || curTemplateLayer.getwMTemplate() == null) {
            return null;
        }
        // Needs at least one item and one area item; an empty list throws
        // IndexOutOfBoundsException.
        return curTemplateLayer.getwMTemplate().getItems().get(0)
                .getAreaItem().getItems().get(0).getTextItem();
    }

    private void refreshCurLayer() {
        // Changing the text item alone leaves the elements untouched, so every non-null element is
        // flagged for refresh.
        curTemplateLayer.setModify(true);
        for (EltGroup group : curTemplateLayer.getEltGrouplist()) {
            if (group == null) {
                continue;
            }
            for (TElement element : group.getGroupList()) {
                if (element != null) {
                    element.setNeedRefresh(true);
                }
            }
        }
    }

    public void setTextColor(String color) {
        TPTextItem textItem = curTextItem();
        if (textItem == null) {
            return;
        }
        textItem.setColor(color);
        refreshCurLayer();
    }

    /**
     * type is a FontData index.
     */
    public void setTextTypeface(int type) {
        TPTextItem textItem = curTextItem();
        if (textItem == null) {
            return;
        }
        textItem.setFont(type);
        refreshCurLayer();
    }

    @Override
    public void addTemplateLayer(TemplateLayer ltl, boolean needSave) {
        // The previous layer loses its editing state first, so only the new layer is shown
        // editing.
        if (curTemplateLayer != null) {
            curTemplateLayer.setEditing(false);
        }
        // Appended to the end of both lists, so it paints above the layers already there.
        layerDataList.add(ltl);
        templateList.add(ltl);
        ltl.setEditing(true);
        ltl.setModify(needSave);
        curTemplateLayer = ltl;

        // Sets only the text reference; EditModel.wTemplateLayer is left as it was.
        EditModel.wTpOnlyForTextTemplate = ltl;
    }

    @Override
    public void addTemplateLayerNoFource(TemplateLayer ltl) {
        // The new layer is added with neither editing state nor focus.
        if (curTemplateLayer != null) {
            curTemplateLayer.setEditing(false);
        }
        layerDataList.add(ltl);
        templateList.add(ltl);
    }

    @Override
    public void deleteTemplateLayer(final TemplateLayer ltl) {
        // Removal goes through EditModel with the text type rather than straight to this manager's
        // lists.
        EditModel.getInstance(WApplication.wApplication).deleteTemplate(ltl, EditType.EDIT_TEXT);
    }

    @Override
    public void deleteTemplateLayerNoBatch(final TemplateLayer ltl) {
        // A batch-added layer is only hidden and stays in both lists; any other layer is removed.
        if (ltl.isAddByBatchModel()) {
            ltl.setVisiable(false);
            ltl.setEditing(false);
        } else {
            deleteTemplateLayerUseByEditModel(ltl);
        }
        curTemplateLayer = null;
    }

    @Override
    public void deleteTemplateLayerUseByBatch(String wName) {
        for (TemplateLayer wtp : templateList) {
            // Matches by template name, and the break leaves the loop right after removing from
            // templateList, before iteration resumes and would throw
            // ConcurrentModificationException.
            if (wtp.getwMTemplate().getName().equals(wName)) {
                deleteTemplateLayerUseByEditModel(wtp);
                break;
            }
        }
    }

    @Override
    public void deleteTemplateLayerUseByEditModel(final TemplateLayer ltl) {
        layerDataList.remove(ltl);
        templateList.remove(ltl);
        // The lists change at once on the calling thread; freeing the layer's bitmaps is posted to
        // the user thread.
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                ltl.recycle();
            }
        });
        curTemplateLayer = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int touchAction = event.getAction();
        // Moves the touch into layer space: with an offset of 30, x = 130 becomes 100.
        float event_x = event.getX() - templateLayerOffX;
        float event_y = event.getY() - templateLayerOffY;

        // Without a focused layer the event is not consumed.
        if (curTemplateLayer == null) {
            return false;
        }

        // Deletion happens on an UP that follows a DOWN on the close button.
        if (curTemplateLayer.isClickClose(event_x, event_y)) {
            if (touchAction == MotionEvent.ACTION_DOWN) {
                isCloseDown = true;
            } else if (touchAction == MotionEvent.ACTION_UP && isCloseDown) {
                // Cleared before deleting, so a later UP with no new DOWN cannot delete again.
                isCloseDown = false;
                deleteTemplateLayer(curTemplateLayer);
            }
            // Every event over the close button is consumed, MOVE included.
            return true;
        }
        // A groupIndex past the end consumes the event and does nothing.
        if (curTemplateLayer.getEltGrouplist().size() <= curTemplateLayer.groupIndex) {
            return true;
        }
        EltGroup g = curTemplateLayer.getEltGrouplist().get(curTemplateLayer.groupIndex);
        return g.dispatchTouchEvent(event_x, event_y, touchAction);
    }

    @Override
    public void drawTemplate(TemplateLayer layer, Bitmap canvasBitmap, boolean showFrameLine) {
        // Button bitmaps load on the first draw, and again after recycle clears isBitmapInit.
        if (!isBitmapInit) {
            initBitmap();
        }
        // showFrameLine is unused; the frame follows the layer's editing flag.
        drawGroups(layer.getEltGrouplist(), canvasBitmap, layer.isEditing());
    }

    @Override
    public boolean getFouceOnTemplate(TemplateLayer layer, float event_x, float event_y) {
        float event_offset_x = event_x - templateLayerOffX;
        float event_offset_y = event_y - templateLayerOffY;

        if (layer.isClickOnArea(event_offset_x, event_offset_y)) {
            // Focusing marks the photo's data as needing save and the layer as modified before any
            // change is made.
            EditModel.getInstance(WApplication.wApplication).getCurEditData().setNeedSave(true);
            layer.setEditing(true);
            layer.setModify(true);
            curTemplateLayer = layer;
            EditModel.wTpOnlyForTextTemplate = layer;
            EditModel.wTemplateLayer = layer;
            return true;
        }
        // A miss clears this layer's editing flag but leaves curTemplateLayer as it was.
        layer.setEditing(false);
        return false;
    }

    @Override
    public void finishEditTemplate() {
        // wTemplateLayer is cleared, but wTpOnlyForTextTemplate keeps the last text layer.
        EditModel.wTemplateLayer = null;
        super.finishEditTemplate();
    }
}
