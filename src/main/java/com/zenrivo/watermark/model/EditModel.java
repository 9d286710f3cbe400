package com.zenrivo.watermark.model;

import android.content.Context;

import com.zenrivo.watermark.bean.EditType;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.template.WMTemplate;
import com.zenrivo.watermark.ui.edit.data.EditData;
import com.zenrivo.watermark.ui.edit.data.TElement;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.ui.edit.helper.BaseDrawManger;
import com.zenrivo.watermark.ui.edit.helper.DrawGraffitiManger;
import com.zenrivo.watermark.ui.edit.helper.DrawTemplateManger;
import com.zenrivo.watermark.ui.edit.helper.DrawTextManger;
import com.zenrivo.watermark.ui.edit.helper.TemplateLayerConstructor;
import com.zenrivo.watermark.utility.AsynchronousHandler;

import java.util.ArrayList;

/**
 * State of the photo editor: one EditData per selected photo (with its three layer managers and
 * its layer list), which photo is on screen, and the selections shared by the editor's parts in
 * the static fields. In batch mode (isBatchEditAll) watermarks are added to and deleted from every
 * photo at once.
 */
public class EditModel {

    public static EditType editType = EditType.EDIT_MAIN;
    // the element and template a tap on a watermark element chose for editing
    public static TElement element;
    public static WMTemplate wmTemplate;
    // the typed text being changed instead of adding a new one
    public static TemplateLayer wTemplateLayer;
    public static TemplateLayer wTpOnlyForWKTemplate;
    public static TemplateLayer wTpOnlyForTextTemplate;
    public static boolean isEraser = false;
    // FontData index for new text; -1 is none
    public static int textTypeFace = -1;
    public static String textColor = "#ffffff";
    public static boolean isBatchEditAll = false;

    public static EditModel instance = null;

    public Context context;
    public ArrayList<EditData> editDataList = null;
    public int curEditIndex = 0;

    private EditModel(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized EditModel getInstance(Context context) {
        if (instance == null) {
            instance = new EditModel(context);
        }
        return instance;
    }

    /**
     * The chosen typed text belongs to text mode, so it is let go when another mode starts.
     */
    public static void setEditType(EditType type) {
        editType = type;
        if (type != EditType.EDIT_TEXT) {
            wTemplateLayer = null;
        }
    }

    /**
     * One EditData per selected photo, each with its three managers sharing its layer list. The
     * sizes are filled in by ChangePhotoHelper once the canvas is measured.
     */
    public void initEditDataList(Context context) {
        ArrayList<PhotosBean> photos = LocalImageModel.getInstance(context).getSelectList();
        editDataList = new ArrayList<EditData>();
        curEditIndex = 0;
        editType = EditType.EDIT_MAIN;
        if (photos == null) {
            return;
        }
        for (int i = 0; i < photos.size(); i++) {
            EditData data = new EditData(i);
            ArrayList<TemplateLayer> layers = new ArrayList<TemplateLayer>();
            data.setLayerDataList(layers);

            DrawGraffitiManger graffitiManger = new DrawGraffitiManger();
            graffitiManger.layerDataList = layers;
            data.setDrawGraffitiManger(graffitiManger);

            DrawTextManger textManger = new DrawTextManger();
            textManger.layerDataList = layers;
            data.setDrawTextManger(textManger);

            DrawTemplateManger templateManger = new DrawTemplateManger();
            templateManger.layerDataList = layers;
            data.setDrawTemplateManger(templateManger);

            editDataList.add(data);
        }
    }

    /**
     * null after recycle(), which tells the editor there is nothing left to edit.
     */
    public ArrayList<EditData> getEditDataList() {
        return editDataList;
    }

    public EditData getEditData(int index) {
        if (editDataList == null || index < 0 || index >= editDataList.size()) {
            return null;
        }
        return editDataList.get(index);
    }

    public EditData getCurEditData() {
        return getEditData(curEditIndex);
    }

    public void setCurEditIndex(int index) {
        curEditIndex = index;
    }

    private static BaseDrawManger managerOf(EditData data, EditType type) {
        switch (type) {
            case EDIT_TEXT:
                return data.getDrawTextManger();
            case EDIT_PAINT:
                return data.getDrawGraffitiManger();
            default:
                return data.getDrawTemplateManger();
        }
    }

    /**
     * Deletes a layer of the photo on screen. In batch mode the layers of the same name on the
     * other photos go too; otherwise a layer that batch mode added is only hidden.
     */
    public void deleteTemplate(TemplateLayer layer, EditType type) {
        EditData cur = getCurEditData();
        if (cur == null || layer == null) {
            return;
        }
        if (wTemplateLayer == layer) {
            wTemplateLayer = null;
        }
        if (wTpOnlyForWKTemplate == layer) {
            wTpOnlyForWKTemplate = null;
        }
        if (wTpOnlyForTextTemplate == layer) {
            wTpOnlyForTextTemplate = null;
        }
        if (isBatchEditAll) {
            String name = layer.getwMTemplate().getName();
            for (EditData data : editDataList) {
                if (data != cur) {
                    managerOf(data, type).deleteTemplateLayerUseByBatch(name);
                }
            }
            managerOf(cur, type).deleteTemplateLayerUseByEditModel(layer);
        } else {
            managerOf(cur, type).deleteTemplateLayerNoBatch(layer);
        }
    }

    public void deleteAllWaterTemplate() {
        EditData cur = getCurEditData();
        if (cur == null) {
            return;
        }
        wTpOnlyForWKTemplate = null;
        if (isBatchEditAll) {
            for (EditData data : editDataList) {
                data.getDrawTemplateManger().deleteAllTP();
            }
        } else {
            cur.getDrawTemplateManger().deleteAllTPNoBatch();
        }
    }

    /**
     * Builds a text layer for the photo on screen (may run off the main thread) and adds it on the
     * main thread, ahead of the caller's completion report.
     */
    public void addTextTemplate(String text) {
        final EditData cur = getCurEditData();
        final TemplateLayer layer = TemplateLayerConstructor.getInstance().newAndInitTemplateLayerForText(
                text, cur.getSrcImgWidth(), cur.getSrcImgHeight(), cur.getIndex());
        if (layer == null) {
            throw new IllegalArgumentException("no text");
        }
        cur.setNeedSave(true);
        AsynchronousHandler.handlerMainThread().post(new Runnable() {
            @Override
            public void run() {
                cur.getDrawTextManger().addTemplateLayer(layer, true);
            }
        });
    }

    /**
     * Replaces the text of an existing text layer; done on the main thread, where the layer is
     * drawn, ahead of the caller's completion report.
     */
    public void changeTextTemplate(final String text, final TemplateLayer layer) {
        final EditData cur = getCurEditData();
        cur.setNeedSave(true);
        AsynchronousHandler.handlerMainThread().post(new Runnable() {
            @Override
            public void run() {
                TemplateLayerConstructor.getInstance().changeTextTemplateLayer(layer, text,
                        cur.getSrcImgWidth(), cur.getSrcImgHeight());
                layer.setModify(true);
            }
        });
    }

    /**
     * Removes the layers of an uninstalled template from every photo. Layer names carry a
     * SP_STRING suffix, so they are matched on the part before it.
     */
    public void removeDownlaodTemplate(String name) {
        if (editDataList == null || name == null) {
            return;
        }
        for (EditData data : editDataList) {
            if (data.getDrawTemplateManger() == null) {
                continue;
            }
            ArrayList<String> names = new ArrayList<String>();
            for (TemplateLayer layer : data.getDrawTemplateManger().templateList) {
                String layerName = layer.getwMTemplate().getName();
                int cut = layerName.lastIndexOf(TemplateLayerConstructor.SP_STRING);
                if (name.equals(cut > 0 ? layerName.substring(0, cut) : layerName)) {
                    names.add(layerName);
                }
            }
            for (String layerName : names) {
                data.removeTemplare(layerName);
            }
        }
    }

    /**
     * Frees every photo's layers when the editor closes; batch mode ends with it.
     */
    public void recycle() {
        if (editDataList != null) {
            for (EditData data : editDataList) {
                data.recycle();
            }
        }
        editDataList = null;
        curEditIndex = 0;
        isBatchEditAll = false;
    }
}
