/*
 * Manages freehand drawing layers on the edit canvas. Each TemplateLayer is kept in both
 * templateList and the inherited layerDataList, and the single focused layer is tracked in
 * curTemplateLayer. Focus comes from getFouceOnTemplate or addTemplateLayer. After that,
 * dispatchTouchEvent either handles the close button or forwards the touch to the layer's current
 * group, and drawTemplate paints the layer's groups onto a bitmap the caller supplies. Deletion is
 * routed through EditModel, while the NoBatch, UseByBatch and UseByEditModel variants drop the
 * layer from both lists and post its recycle to the user-thread handler.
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
import com.zenrivo.watermark.ui.edit.data.EltGroup;
import com.zenrivo.watermark.ui.edit.data.TElement;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawGraffitiManger extends BaseDrawManger {

    public DrawGraffitiManger() {
        templateList = new ArrayList<>();
    }

    /**
     * Centres the icon on slots 0 and 1 of every group's button-centre array by subtracting half
     * the bitmap size, so a 40 px wide icon at x=200 starts drawing at x=180.
     */
    private final void drawCenterButtons(Canvas canvas, ArrayList<EltGroup> groupList, Bitmap pCenter) {
        for (EltGroup eltGroup : groupList) {
            canvas.drawBitmap(pCenter, eltGroup.getwDesBtnCenter()[0] - pCenter.getWidth() / 2, eltGroup.getwDesBtnCenter()[1] - pCenter.getHeight() / 2, null);
        }
    }

    /**
     * Wraps canvasBitmap in a new Canvas so each non-null group's bitmap is drawn straight into it
     * through the group's own matrix. When editing, it adds the group outline, the close icons
     * and, for groups that can rotate or scale, the scale icon at button slots 4 and 5.
     */
    private final void drawGroups(ArrayList<EltGroup> groupList, Bitmap canvasBitmap, Bitmap pCenter, Bitmap pScale, boolean isEditing, boolean showFrameLine) {
        Canvas canvas = new Canvas(canvasBitmap);
        // The draw filter adds anti-aliasing and bitmap filtering to every draw, which smooths the
        // edges of rotated or scaled group bitmaps.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        for (EltGroup group : groupList) {
            if (group == null) {
                continue;
            }
            canvas.drawBitmap(group.getDrawBitmap(), group.getwMatrix(), null);
            if (isEditing) {
                TemplateUtils.drawRoundRect(canvas, group.getwDes());
                drawCenterButtons(canvas, groupList, pCenter);
                if (group.isCanRotate() || group.isCanScale()) {
                    canvas.drawBitmap(pScale, group.getwDesBtnCenter()[4] - pScale.getWidth() / 2, group.getwDesBtnCenter()[5] - pScale.getHeight() / 2, null);
                }
            }
        }
    }


    /**
     * Returns true for the first type 1 element whose text item is editable and that contains the
     * point, and leaves that element in EditModel.element. Groups and elements are scanned in list
     * order, so earlier ones win where they overlap.
     */
    private boolean findEditableTextElement(TemplateLayer templateLay, float event_x, float event_y) {

        for (EltGroup group : templateLay.getEltGrouplist()) {
            if (group == null) {
                continue;
            }
            for (TElement element : group.getGroupList()) {
                if (element == null || element.getItemBaseTP().getType() != 1 || !element.getItemBaseTP().getTextItem().isEidtable()) {
                    continue;
                }
                if (element.isTranslateEvent(event_x, event_y)) {
                    EditModel.element = element;
                    return true;
                }
            }

        }

        return false;
    }


    @Override
    public void addTemplateLayer(TemplateLayer ltl, boolean needSave) {
        // The previous layer loses its editing state before the new one takes over, so only one
        // layer shows as being edited.
        if (curTemplateLayer != null) {
            curTemplateLayer.setEditing(false);
        }
        layerDataList.add(ltl);
        templateList.add(ltl);
        ltl.setEditing(true);
        ltl.setModify(needSave);
        curTemplateLayer = ltl;

        // The new layer is also published as EditModel.wTpOnlyForWKTemplate.
        EditModel.wTpOnlyForWKTemplate = ltl;
    }

    @Override
    public void addTemplateLayerNoFource(TemplateLayer ltl) {
        // Appends the layer without focusing it: the previous layer loses its editing flag, but
        // curTemplateLayer still points to it.
        if (curTemplateLayer != null) {
            curTemplateLayer.setEditing(false);
        }
        layerDataList.add(ltl);
        templateList.add(ltl);
    }

    @Override
    public void deleteTemplateLayer(final TemplateLayer ltl) {
        // Deletion is handed to EditModel with EDIT_PAINT instead of being done here.
        EditModel.getInstance(WApplication.wApplication).deleteTemplate(ltl, EditType.EDIT_PAINT);
    }


    @Override
    public void deleteTemplateLayerNoBatch(final TemplateLayer ltl) {

        // Layers added by the batch model stay in both lists and are only hidden and unfocused.
        // Other layers are removed from both lists, and their recycle runs later on the
        // user-thread handler.
        if (ltl.isAddByBatchModel()) {
            ltl.setVisiable(false);
            ltl.setEditing(false);
        } else {
            layerDataList.remove(ltl);
            templateList.remove(ltl);
            AsynchronousHandler.handlerUserThread().post(new Runnable() {
                @Override
                public void run() {
                    ltl.recycle();
                }
            });
        }

        // Focus is cleared in both branches.
        curTemplateLayer = null;

    }

    @Override
    public void deleteTemplateLayerUseByBatch(final String wName) {
        for (final TemplateLayer wtp : templateList) {
            // Matches layers by template name and removes only the first match.
            if (wtp.getwMTemplate().getName().equals(wName)) {
                //移除数据
                layerDataList.remove(wtp);
                templateList.remove(wtp);

                AsynchronousHandler.handlerUserThread().post(new Runnable() {
                    @Override
                    public void run() {
                        wtp.recycle();
                    }
                });

                curTemplateLayer = null;
                // Leaving the for-each right after removing from templateList avoids the
                // ConcurrentModificationException the ArrayList iterator would throw on its next
                // step.
                break;
            }
        }

    }

    @Override
    public void deleteTemplateLayerUseByEditModel(final TemplateLayer ltl) {
        layerDataList.remove(ltl);
        templateList.remove(ltl);
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                ltl.recycle();
            }
        });
        curTemplateLayer = null;
        // Unlike the other removal paths, this one also returns the editor to EDIT_MAIN mode.
        EditModel.editType = EditType.EDIT_MAIN;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int touchAction = event.getAction();
        // Subtracting the layer offset turns view coordinates into the layer's own space, which
        // the hit tests use.
        float event_x = event.getX() - templateLayerOffX;
        float event_y = event.getY() - templateLayerOffY;

        if (curTemplateLayer == null) {
            return false;
        }

        // The close button takes priority and consumes every event inside its area. Deletion
        // happens only when a press went down and came up on it, which isCloseDown tracks across
        // the two events.
        if (curTemplateLayer.isClickClose(event_x, event_y)) {
            if (touchAction == MotionEvent.ACTION_DOWN) {
                isCloseDown = true;
            } else if (touchAction == MotionEvent.ACTION_UP && isCloseDown) {
                isCloseDown = false;
                deleteTemplateLayer(curTemplateLayer);
                // 友盟统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("delscrawl", "delscrawl");
                MobclickAgent.onEvent(WApplication.wApplication, "edit", map);
                WApplication.get().getAnalyticsHelper()
                        .onEvent("edit", "delscrawl");
            }

            return true;

        }
        // Any other touch goes to the group selected by groupIndex, and that group's result
        // becomes the return value.
        EltGroup g = curTemplateLayer.getEltGrouplist().get(curTemplateLayer.groupIndex);

        return g.dispatchTouchEvent(event_x, event_y, touchAction);
    }

    @Override
    public void drawTemplate(TemplateLayer layer, Bitmap canvasBitmap, boolean showFrameLine) {
        // The button bitmaps are loaded on the first draw.
        if (!isBitmapInit) {
            initBitmap();
        }
        // closeBtnBitmap fills the pCenter role, so the close icon is what appears at button slots
        // 0 and 1.
        drawGroups(layer.getEltGrouplist(), canvasBitmap, closeBtnBitmap, scaleBtnBitmap, layer.isEditing(), showFrameLine);
    }

    @Override
    public boolean getFouceOnTemplate(TemplateLayer layer, float event_x, float event_y) {
        float event_offset_x = event_x - templateLayerOffX;
        float event_offset_y = event_y - templateLayerOffY;

        // On a hit, the layer becomes editing, modified and current, and the current edit data is
        // flagged for saving. On a miss, only the layer's editing flag is cleared and
        // curTemplateLayer is left unchanged.
        if (layer.isClickOnArea(event_offset_x, event_offset_y)) {
            EditModel.getInstance(WApplication.wApplication).getCurEditData().setNeedSave(true);
            layer.setEditing(true);
            layer.setModify(true);
            curTemplateLayer = layer;
            return true;
        }

        layer.setEditing(false);
        return false;
    }
}
