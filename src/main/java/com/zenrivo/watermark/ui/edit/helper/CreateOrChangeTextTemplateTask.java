/*
 * Adds a new text watermark, or replaces the text of an existing one, in the background under a
 * progress dialog, and reports result code 2 to OnApply. The static EditModel.wTemplateLayer picks
 * the mode: when it is null or its first element has no text item, the text is added as a new
 * template. Otherwise that layer's text is changed and the static is cleared, so the next run adds
 * again. Text length is logged in both cases.
 */
package com.zenrivo.watermark.ui.edit.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.model.EditModel;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class CreateOrChangeTextTemplateTask extends AsyncTask<Void, Void, Boolean> {
    public String text;
    public Context context;
    public ProgressDialog progressDialog;
    public OnApply applyListener;

    public CreateOrChangeTextTemplateTask(Context context, String text,
                                          OnApply l) {
        this.text = text;
        this.context = context;
        this.applyListener = l;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            // The check reads the first element of the first group; if either list is empty it
            // throws, which the catch turns into a false result.
            if (EditModel.wTemplateLayer == null || EditModel.wTemplateLayer.getEltGrouplist().get(0).getGroupList().get(0).getItemBaseTP().getTextItem() == null) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("addtxt", "addtxt");
                MobclickAgent.onEvent(WApplication.wApplication, "edit", map);
                WApplication.get().getAnalyticsHelper().onEvent("edit", "addtxt");
                EditModel.getInstance(context).addTextTemplate(text);
            } else {
                EditModel.getInstance(context).changeTextTemplate(text, EditModel.wTemplateLayer);
                EditModel.wTemplateLayer = null;
            }

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("length", "" + text.length());
            MobclickAgent.onEvent(context, "font", map);
            WApplication.get().getAnalyticsHelper().onEvent("edit",
                    "font", "length", text.length());

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        progressDialog.dismiss();

        if (applyListener != null) {
            if (result) {
                applyListener.onApplyComplete(2);
            } else {
                applyListener.onApplyErr(2);
            }
        }

    }

    @Override
    public void onPreExecute() {
        // The dialog is created here on the UI thread, and onPostExecute dismisses it.
        final String msg = context.getString(R.string.save_text_photo);
        progressDialog = ProgressDialog.show(context, "", msg);
    }

}
