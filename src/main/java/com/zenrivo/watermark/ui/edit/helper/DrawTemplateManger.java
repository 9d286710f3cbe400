/*
 * Manages watermark template layers on the edit canvas. Layers live in templateList and
 * layerDataList, curTemplateLayer is the focused one, and drawTemplate paints each layer's groups
 * at the template's alpha along with editing frames, buttons and a colour palette.
 * dispatchTouchEvent handles the close button first, then records which editable element was
 * pressed. On a release near the press point it tells the UI through wHandler which kind of
 * element was tapped, then forwards the touch to the current group. That notification depends on
 * wTemplateFocused, which getFouceOnTemplate sets, so focusing has to happen before a tap can
 * notify. The bulk variants clear every layer, or every layer the batch model did not add.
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
import com.zenrivo.watermark.ui.ColorPanel;
import com.zenrivo.watermark.ui.edit.data.EltGroup;
import com.zenrivo.watermark.ui.edit.data.EltLinearLayout;
import com.zenrivo.watermark.ui.edit.data.TElement;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DrawTemplateManger extends BaseDrawManger {

    /**
     * Corners of the whole-canvas selection frame. They are built on first use from canvasWidth
     * and canvasHeight and reused afterwards until the field is set back to null.
     */
    public float[] framePoints = null;

    /**
     * With several groups, one frame inset 20 px from the canvas edges is drawn, with the close
     * icon centred on its top-left corner; on a 1080 by 1920 canvas the corners become 20,20 then
     * 1060,20 then 1060,1900 then 20,1900. A single group instead gets its own outline and an icon
     * at button slots 0 and 1.
     */
    private void drawSelectionFrame(Canvas canvas, ArrayList<EltGroup> groupList, Bitmap pCenter) {

        if (groupList.size() > 1) {

            if (framePoints == null) {
                float left = 20.0F;
                float top = 20.0F;
                float right = canvasWidth - 20.0F;
                float bottom = canvasHeight - 20.0F;
                framePoints = new float[]{left, top, right, top, right, bottom, left, bottom};
            }
            TemplateUtils.drawRoundRectFullLine(canvas, framePoints);
            canvas.drawBitmap(pCenter, 20.0F - pCenter.getWidth() / 2, 20.0F - pCenter.getHeight() / 2, null);
        } else {
            for (EltGroup eltGroup : groupList) {
                TemplateUtils.drawRoundRectFullLine(canvas, eltGroup.getwDes());
                canvas.drawBitmap(pCenter, eltGroup.getwDesBtnCenter()[0] - pCenter.getWidth() / 2, eltGroup.getwDesBtnCenter()[1] - pCenter.getHeight() / 2, null);
            }
        }
    }

    /**
     * alpha (0–255) applies only to group bitmaps. Buttons, frames and the palette are drawn with
     * a null paint or their own paint.
     */
    private void drawGroupsWithAlpha(ArrayList<EltGroup> groupList, int alpha, Bitmap canvasBitmap, Bitmap pCenter, Bitmap pColor, Bitmap rotate, boolean isEditing, boolean showFrameLine) {
        // The Canvas wraps canvasBitmap, so every draw below writes straight into the caller's
        // bitmap.
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        paint.setAlpha(alpha);

        for (EltGroup group : groupList) {
            if (group == null) {
                continue;
            }
            // The ColorPanel is created on demand and stored on the group, so its selected colour
            // index survives between draws. That index chooses which bitmap variant of the group
            // is drawn.
            ColorPanel cp = group.getColorPanel();

            if (cp == null) {
                cp = new ColorPanel();
                group.setColorPanel(cp);
            }

            canvas.drawBitmap(group.getDrawBitmap(cp.getCurrentIndex()), group.getwMatrix(), paint);
            if (isEditing) {
                // 绘制元素边框线

                if (showFrameLine) {
                    // 绘制元素边框
                    for (TElement element : group.getGroupList()) {
                        if (element == null || !(element.isCanEdit() || element.getItemBaseTP().getType() == 7)) {
                            continue;
                        }
                        TemplateUtils.drawElementFrame(canvas, element);
                    }
                }


                // With more than one group, each group also gets an outline pushed 5 px outward.
                // The signs move every corner outward when the eight values run top-left,
                // top-right, bottom-right, bottom-left, so a top-left corner at 100,50 becomes
                // 95,45.
                if (groupList.size() > 1) {
                    float[] frame = new float[8];
                    frame[0] = group.getwDes()[0] - 5;
                    frame[1] = group.getwDes()[1] - 5;
                    frame[2] = group.getwDes()[2] + 5;
                    frame[3] = group.getwDes()[3] - 5;
                    frame[4] = group.getwDes()[4] + 5;
                    frame[5] = group.getwDes()[5] + 5;
                    frame[6] = group.getwDes()[6] - 5;
                    frame[7] = group.getwDes()[7] + 5;

                    // The outline is skipped for a group that holds exactly one element and whose
                    // text item is non-null.
                    if (group.getGroupList().size() != 1 || group.getGroupList().get(0).getItemBaseTP().getTextItem() == null)
                        TemplateUtils.drawRoundRect(canvas, frame);
                }
                drawSelectionFrame(canvas, groupList, pCenter);
                // Slots 4 and 5 give the rotate icon position, and slots 2 and 3 give both the
                // colour button and the palette centre.
                float[] point = group.getwDesBtnCenter();
                if (group.isCanRotate() || group.isCanScale()) {
                    canvas.drawBitmap(rotate, point[4] - rotate.getWidth() / 2, point[5] - rotate.getHeight() / 2, null);
                }
                if (group.isCanChangeColor()) {
                    canvas.drawBitmap(pColor, point[2] - pColor.getWidth() / 2, point[3] - pColor.getHeight() / 2, null);
                    if (group.isShowColorPanel()) {
                        List<Integer> colors = group.getColors();
                        int size;
                        if (colors != null && colors.size() > 0) {
                            // At most three colours are offered: a list of five shows its first
                            // three, and a list of two shows both. A null or empty list draws no
                            // palette.
                            if (colors.size() >= 3)
                                size = 3;
                            else
                                size = colors.size();
                            cp.setRadius(TElement.PANNEL_CIRCLE_RADIUS);
                            cp.setSize(TElement.PANNEL_CIRCLE_DISTANCE);
                            cp.setColors(colors.subList(0, size));

                            float centerXY[] = {point[2], point[3]};
                            cp.draw(canvas, centerXY);
                        }
                    }
                }
            }
        }
    }


    /**
     * Stops at the first hit in list order and stores both the element and the layer's template in
     * EditModel. A type 7 element is never hit itself; only its editable children are tested.
     * Elements that are neither editable nor type 7 are skipped.
     */
    private boolean findTouchedElement(TemplateLayer layer, float event_offset_x, float event_offset_y) {

        for (EltGroup group : layer.getEltGrouplist()) {
            if (group == null) {
                continue;
            }
            for (TElement element : group.getGroupList()) {
                if (element == null || !(element.isCanEdit() || element.getItemBaseTP().getType() == 7)) {
                    continue;
                }
                if (element.getItemBaseTP().getType() == 7) {//如果是linearlayout，那么判断每一个子项是否点击到
                    EltLinearLayout eltLinearLayout = (EltLinearLayout) element;
                    for (TElement child : eltLinearLayout.getGroupList()) {
                        if (child.isCanEdit()) {
                            if (child.isTranslateEvent(event_offset_x, event_offset_y)) {
                                EditModel.element = child;
                                EditModel.wmTemplate = layer.getwMTemplate();
                                return true;
                            }
                        }
                    }
                } else {
                    if (element.isTranslateEvent(event_offset_x, event_offset_y)) {
                        EditModel.element = element;
                        EditModel.wmTemplate = layer.getwMTemplate();
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * 通知上层：判断用户点击的元素是什么类型，然后发出不同的消息。
     */
    private void notifyElementType() {
        if (EditModel.element == null) {
            return;
        }
        // Types 1 and 3 send the same message, while 2 and 4 each send their own. Any other type
        // sends nothing.
        switch (EditModel.element.getItemBaseTP().getType()) {

            case 1:
                wHandler.sendEmptyMessage(8000);
                break;
            case 2:
                wHandler.sendEmptyMessage(8017);
                break;
            case 3:
                wHandler.sendEmptyMessage(8000);
                break;
            case 4:
                wHandler.sendEmptyMessage(8006);
                break;
        }
    }

    public DrawTemplateManger() {
        templateList = new ArrayList<>();
    }

    @Override
    public void addTemplateLayer(TemplateLayer ltl, boolean needSave) {
        if (curTemplateLayer != null) {
            curTemplateLayer.setEditing(false);
        }
        layerDataList.add(ltl);
        templateList.add(ltl);
        ltl.setEditing(true);
        ltl.setModify(needSave);
        curTemplateLayer = ltl;

        EditModel.wTpOnlyForWKTemplate = ltl;
    }

    @Override
    public void addTemplateLayerNoFource(TemplateLayer ltl) {
        if (curTemplateLayer != null) {
            curTemplateLayer.setEditing(false);
        }
        layerDataList.add(ltl);
        templateList.add(ltl);
    }


    @Override
    public void deleteAllTP() {
        // Each layer leaves layerDataList and has its recycle posted to the user-thread handler.
        // templateList is cleared only after the loop, because clearing it inside the for-each
        // would break the iteration.
        curTemplateLayer = null;
        if (templateList != null) {
            for (final TemplateLayer wtp : templateList) {
                layerDataList.remove(wtp);
                // 释放Bitmap
                AsynchronousHandler.handlerUserThread().post(new Runnable() {
                    @Override
                    public void run() {
                        wtp.recycle();
                    }
                });

            }
            templateList.clear();
        }
    }

    @Override
    public void deleteAllTPNoBatch() {
        curTemplateLayer = null;
        if (templateList != null) {
            // Non-batch layers are collected in tmpToDel and taken out of templateList after the
            // loop, since removing from the list being iterated would throw
            // ConcurrentModificationException. Batch-model layers are only hidden and unfocused.
            ArrayList<TemplateLayer> tmpToDel = new ArrayList<>();
            for (final TemplateLayer wtp : templateList) {//只追加到批量水印中
                if (wtp.isAddByBatchModel()) {
                    wtp.setVisiable(false);
                    wtp.setEditing(false);
                } else {
                    tmpToDel.add(wtp);
                    layerDataList.remove(wtp);
                    AsynchronousHandler.handlerUserThread().post(new Runnable() {
                        @Override
                        public void run() {
                            wtp.recycle();
                        }
                    });
                }
            }
            for (final TemplateLayer wtp : tmpToDel) {
                layerDataList.remove(wtp);
                templateList.remove(wtp);
            }

        }
    }


    @Override
    public void deleteTemplateLayer(final TemplateLayer ltl) {
        // Deletion is handed to EditModel with EDIT_WATERMARK.
        EditModel.getInstance(WApplication.wApplication).deleteTemplate(ltl, EditType.EDIT_WATERMARK);
    }

    @Override
    public void deleteTemplateLayerNoBatch(final TemplateLayer ltl) {
        // Batch-added layers are kept in both lists and only hidden. Any other layer is removed
        // from both lists, and its recycle is posted to the user-thread handler.
        if (ltl.isAddByBatchModel()) {//只追加到批量水印中
            ltl.setVisiable(false);
            ltl.setEditing(false);
        } else {
            layerDataList.remove(ltl);
            templateList.remove(ltl);
            // 释放Bitmap
            AsynchronousHandler.handlerUserThread().post(new Runnable() {
                @Override
                public void run() {
                    ltl.recycle();
                }
            });
        }
        curTemplateLayer = null;
    }


    @Override
    public void deleteTemplateLayerUseByBatch(String wName) {
        for (final TemplateLayer wtp : templateList) {
            // Matches layers by template name and removes only the first match.
            if (wtp.getwMTemplate().getName().equals(wName)) {
                //移除数据
                layerDataList.remove(wtp);
                templateList.remove(wtp);

                // 释放Bitmap
                AsynchronousHandler.handlerUserThread().post(new Runnable() {
                    @Override
                    public void run() {
                        wtp.recycle();
                    }
                });

                curTemplateLayer = null;
                // Breaking right after the removal keeps the for-each from advancing over the
                // modified templateList.
                break;
            }
        }
    }

    @Override
    public void deleteTemplateLayerUseByEditModel(final TemplateLayer ltl) {
        // Unlike the drawing-layer manager, this path leaves EditModel.editType unchanged.
        layerDataList.remove(ltl);
        templateList.remove(ltl);
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                ltl.recycle();
            }
        });
        curTemplateLayer = null;

    }

    /**
     * Raw view coordinates of the last press, without the layer offset. They are compared with the
     * release to tell a tap from a drag.
     */
    public float downX;
    public float downY;
    /**
     * Set to the press time only when a press lands on an editable element; zero means no such
     * press has been recorded yet.
     */
    public long downTime = 0;

    /**
     * Holds the templateList size as of the last setCurCount call.
     */
    public int layerCount = 0;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int touchAction = event.getAction();
        float event_offset_x = event.getX() - templateLayerOffX;
        float event_offset_y = event.getY() - templateLayerOffY;

        if (curTemplateLayer == null) {
            return false;
        }

        // The close button consumes every event inside its area. Deletion needs a down then an up
        // on it, which isCloseDown tracks.
        if (curTemplateLayer.isClickClose(event_offset_x, event_offset_y)) {
            if (touchAction == MotionEvent.ACTION_DOWN) {
                isCloseDown = true;
            } else if (touchAction == MotionEvent.ACTION_UP && isCloseDown) {
                isCloseDown = false;
                deleteTemplateLayer(curTemplateLayer);
                // 友盟统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("delmark", "delmark");
                MobclickAgent.onEvent(WApplication.wApplication, "edit", map);
                WApplication.get().getAnalyticsHelper()
                        .onEvent("edit", "delmark");
            }
            return true;
        }


        // 按下时记录点中的可编辑元素，在原处抬起时通知上层
        if (touchAction == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            if (findTouchedElement(curTemplateLayer, event_offset_x, event_offset_y)) {
                downTime = System.currentTimeMillis();
                isElementDown = true;
            }
        } else if (isElementDown && touchAction == MotionEvent.ACTION_UP) {//up同样的区域
            if (downTime == 0 || Math.abs(event.getX() - downX) >= 8 || Math.abs(event.getY() - downY) >= 8) {
                EditModel.element = null;
            } else {
                isElementDown = false;
                // Notification happens only when the layer already counted as focused at this tap,
                // so the first tap on a different layer selects it without reporting an element.
                if (wTemplateFocused)
                    notifyElementType();
                else
                    EditModel.element = null;
            }
        }


        // The group is looked up only when groupIndex is in range. Otherwise the event is consumed
        // without being forwarded.
        if (curTemplateLayer.getEltGrouplist().size() > curTemplateLayer.groupIndex) {
            EltGroup g = curTemplateLayer.getEltGrouplist().get(curTemplateLayer.groupIndex);
            return g.dispatchTouchEvent(event_offset_x, event_offset_y, touchAction);
        } else {
            return true;
        }
    }

    @Override
    public void drawTemplate(TemplateLayer layer, Bitmap canvasBitmap, boolean showFrameLine) {
        if (!isBitmapInit) {
            initBitmap();
        }
        // Alpha is read as a fraction from the template's first item and scaled to 0–255 for the
        // paint, so 0.5 becomes 127 after truncation.
        float alpha = layer.getwMTemplate().getItems().get(0).getAlpha();
        int paintAlpha = (int) (alpha * 255);
        drawGroupsWithAlpha(layer.getEltGrouplist(), paintAlpha, canvasBitmap, closeBtnBitmap, colorBtnBitmap, scaleBtnBitmap, layer.isEditing(), showFrameLine);
    }

    /**
     * True when the layer hit by the latest getFouceOnTemplate call was already
     * EditModel.wTpOnlyForWKTemplate, as with a repeat tap or a layer just added through
     * addTemplateLayer.
     */
    public boolean wTemplateFocused = false;

    @Override
    public boolean getFouceOnTemplate(TemplateLayer layer, float event_x, float event_y) {
        float event_offset_x = event_x - templateLayerOffX;
        float event_offset_y = event_y - templateLayerOffY;

        if (layer.isClickOnArea(event_offset_x, event_offset_y)) {
            // The comparison uses the previous value, before the assignment further down
            // overwrites it.
            if (EditModel.wTpOnlyForWKTemplate != null && EditModel.wTpOnlyForWKTemplate.equals(layer))
                wTemplateFocused = true;
            else
                wTemplateFocused = false;

            EditModel.getInstance(WApplication.wApplication).getCurEditData().setNeedSave(true);
            layer.setEditing(true);
            layer.setModify(true);
            curTemplateLayer = layer;
            // Recording the layer here is what lets the next tap on the same layer set
            // wTemplateFocused.
            EditModel.wTpOnlyForWKTemplate = layer;

            return true;
        }
        layer.setEditing(false);
        return false;
    }


    /**
     * A null templateList counts as zero layers.
     */
    public void setCurCount() {
        if (templateList != null) {
            layerCount = templateList.size();
        } else {
            layerCount = 0;
        }
    }

    /**
     * Clears focus if the current layer carries this name, then removes the first layer with that
     * name from both lists and returns true. It returns false when no layer matches. Returning
     * right after the removal keeps the for-each from stepping over the modified list.
     */
    public boolean removeTemplate(String wName) {
        if (curTemplateLayer != null) {
            if (curTemplateLayer.getwMTemplate().getName().compareTo(wName) == 0) {
                curTemplateLayer = null;
            }
        }

        if (templateList != null) {
            for (TemplateLayer wtp : templateList) {
                if (wtp.getwMTemplate().getName().compareTo(wName) == 0) {
                    //移除数据
                    templateList.remove(wtp);
                    if (layerDataList != null) {
                        layerDataList.remove(wtp);
                    }

                    return true;
                }
            }
        }


        return false;
    }
}
