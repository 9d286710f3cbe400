package com.zenrivo.watermark.ui.edit.data;

import com.zenrivo.watermark.bean.EditType;
import com.zenrivo.watermark.template.WMTemplate;

import java.util.ArrayList;

/**
 * One layer on a photo: the template it was built from and one EltGroup per template area. It
 * draws nothing itself; the Draw*Manger classes draw it and its controls. Coordinates passed to
 * the isClick* tests are in layer space. A test that hits a group makes it the active group
 * (groupIndex), since the managers send every touch to that group.
 */
public class TemplateLayer extends LayerData {

    /**
     * Where DrawTemplateManger draws the single close button of a layer with several groups.
     */
    public static final float MULTI_GROUP_CLOSE_XY = 20.0F;

    public int groupIndex = 0;

    public int width;
    public int height;

    public ArrayList<EltGroup> eltGrouplist;
    public WMTemplate wMTemplate;

    public boolean visiable = true;
    public boolean editing = false;
    public boolean modify = false;
    public boolean addByBatchModel = false;

    public TemplateLayer(EditType layerType, int width, int height) {
        this.editType = layerType;
        this.width = width;
        this.height = height;
    }

    public EditType getLayerType() {
        return editType;
    }

    public ArrayList<EltGroup> getEltGrouplist() {
        return eltGrouplist;
    }

    public void setEltGrouplist(ArrayList<EltGroup> eltGrouplist) {
        this.eltGrouplist = eltGrouplist;
    }

    public WMTemplate getwMTemplate() {
        return wMTemplate;
    }

    public void setwMTemplate(WMTemplate wMTemplate) {
        this.wMTemplate = wMTemplate;
    }

    public boolean isVisiable() {
        return visiable;
    }

    public void setVisiable(boolean visiable) {
        this.visiable = visiable;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public void setModify(boolean modify) {
        this.modify = modify;
    }

    public boolean isAddByBatchModel() {
        return addByBatchModel;
    }

    public void setAddByBatchModel(boolean addByBatchModel) {
        this.addByBatchModel = addByBatchModel;
    }

    /**
     * A watermark layer with several groups has one close button at (20,20); otherwise each
     * group's close button sits on its left-top corner.
     */
    public boolean isClickClose(float x, float y) {
        if (eltGrouplist == null) {
            return false;
        }
        if (editType == EditType.EDIT_WATERMARK && eltGrouplist.size() > 1) {
            for (EltGroup group : eltGrouplist) {
                if (group != null) {
                    float r = group.getwBtnRadius();
                    return Math.abs(x - MULTI_GROUP_CLOSE_XY) <= r && Math.abs(y - MULTI_GROUP_CLOSE_XY) <= r;
                }
            }
            return false;
        }
        for (int i = 0; i < eltGrouplist.size(); i++) {
            EltGroup group = eltGrouplist.get(i);
            if (group != null && group.isDeleteEvent(x, y)) {
                groupIndex = i;
                return true;
            }
        }
        return false;
    }

    public boolean isClickRotate(float x, float y) {
        if (eltGrouplist == null) {
            return false;
        }
        for (int i = 0; i < eltGrouplist.size(); i++) {
            EltGroup group = eltGrouplist.get(i);
            if (group != null && (group.isCanRotate() || group.isCanScale())
                    && group.isRotateAndScaleEvent(x, y)) {
                groupIndex = i;
                return true;
            }
        }
        return false;
    }

    public boolean isClickChangeColor(float x, float y) {
        if (eltGrouplist == null) {
            return false;
        }
        for (int i = 0; i < eltGrouplist.size(); i++) {
            EltGroup group = eltGrouplist.get(i);
            if (group != null && group.isCanChangeColor() && group.isChangeColorEvent(x, y)) {
                groupIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the swatches of an open colour panel by their drawn centres. ColorPanel.clickPanel
     * cannot be used for this, because it reports the current swatch on a miss.
     */
    public boolean isClickColorPanel(float x, float y) {
        if (eltGrouplist == null) {
            return false;
        }
        for (int i = 0; i < eltGrouplist.size(); i++) {
            EltGroup group = eltGrouplist.get(i);
            if (group == null || !group.isShowColorPanel() || group.getColorPanel() == null) {
                continue;
            }
            float[] centers = group.getColorPanel().centers;
            float r = group.getColorPanel().radius;
            if (centers == null) {
                continue;
            }
            for (int c = 0; c + 1 < centers.length; c += 2) {
                if (Math.abs(x - centers[c]) <= r && Math.abs(y - centers[c + 1]) <= r) {
                    groupIndex = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the point lies on a group; the topmost (last) group wins.
     */
    public boolean isClickOnArea(float x, float y) {
        if (eltGrouplist == null) {
            return false;
        }
        for (int i = eltGrouplist.size() - 1; i >= 0; i--) {
            EltGroup group = eltGrouplist.get(i);
            if (group != null && group.isTranslateEvent(x, y)) {
                groupIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Frees the bitmaps of every group and its elements. The layer must already be out of the
     * managers' lists.
     */
    public void recycle() {
        if (eltGrouplist == null) {
            return;
        }
        for (EltGroup group : eltGrouplist) {
            if (group != null) {
                group.recycle();
            }
        }
        eltGrouplist.clear();
        groupIndex = 0;
    }
}
