package com.zenrivo.watermark.ui.edit.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.template.WMTemplate;
import com.zenrivo.watermark.ui.edit.data.EditData;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.utility.PreferenceUtil;

import java.util.ArrayList;

/**
 * Puts the template chosen in the watermark bar (EditModel.wmTemplate) on the photo on screen as
 * a focused layer, or in batch mode on every photo. With "remember last template" on, the
 * template's last edited version is used. Each use gets a unique name (name + SP_STRING + n), the
 * same on every photo of a batch, so batch deletion finds the copies. Reports OnApply type 3; the
 * caller shows and hides the progress dialog.
 */
public class AddWaterMarkTemplateTask extends AsyncTask<Void, Void, Boolean> {

    public Context context;
    public OnApply applyListener;

    public ArrayList<EditData> targets = new ArrayList<EditData>();
    public ArrayList<TemplateLayer> layers = new ArrayList<TemplateLayer>();
    public EditData curData;

    /**
     * context is the editor screen, which is also the OnApply listener.
     */
    public AddWaterMarkTemplateTask(Context context) {
        this.context = context;
        this.applyListener = (OnApply) context;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            WMTemplate template = EditModel.wmTemplate;
            EditModel model = EditModel.getInstance(context);
            curData = model.getCurEditData();
            if (template == null || curData == null) {
                return false;
            }
            if (PreferenceUtil.get().isRememberLastTemplate()) {
                template = TemplateData.instance().getHistoryTemplate(template);
            }
            template.setName(template.getName() + TemplateLayerConstructor.SP_STRING
                    + TemplateLayerConstructor.templateIndex++);

            for (EditData data : model.getEditDataList()) {
                if (data != curData && !EditModel.isBatchEditAll) {
                    continue;
                }
                // every photo gets its own copy, built at that photo's size
                WMTemplate own = data == curData ? template : WMTemplateCloneHelper.cloneWMTemplate(template);
                TemplateLayer layer = TemplateLayerConstructor.getInstance().newAndInitTemplateLayer(
                        own, data.getSrcImgWidth(), data.getSrcImgHeight(), true);
                layer.setAddByBatchModel(EditModel.isBatchEditAll);
                targets.add(data);
                layers.add(layer);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result) {
            // the lists are changed here, on the thread that draws them
            for (int i = 0; i < targets.size(); i++) {
                EditData data = targets.get(i);
                data.setNeedSave(true);
                if (data == curData) {
                    data.getDrawTemplateManger().addTemplateLayer(layers.get(i), true);
                } else {
                    data.getDrawTemplateManger().addTemplateLayerNoFource(layers.get(i));
                }
            }
        }
        if (applyListener != null) {
            if (result) {
                applyListener.onApplyComplete(3);
            } else {
                applyListener.onApplyErr(3);
            }
        }
    }
}
