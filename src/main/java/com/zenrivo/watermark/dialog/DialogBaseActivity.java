package com.zenrivo.watermark.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.activity.BaseActivity;
import com.zenrivo.watermark.model.LocalImageModel;

/**
 * A confirmation shown as a dialog-themed screen. The extra "dialog_type" picks the question;
 * type 0 asks before deleting the text-history entry given in "delText".
 */
public class DialogBaseActivity extends BaseActivity implements View.OnClickListener {

    public static final int TYPE_DELETE_TEXT_HISTORY = 0;

    public int dialogType;
    public String delText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogType = getIntent().getIntExtra("dialog_type", -1);
        delText = getIntent().getStringExtra("delText");
        if (dialogType != TYPE_DELETE_TEXT_HISTORY) {
            finish();
            return;
        }
        setContentView(R.layout.dialog_base_act);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(R.string.scr_delete_history_title);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(delText);
        findViewById(R.id.tv_dialog_ok).setOnClickListener(this);
        findViewById(R.id.tv_dialog_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dialog_ok:
                // The history tells its listeners (the add-text panel) once the entry is gone.
                LocalImageModel.getInstance(this).getwHistoryDataText().delete(delText);
                finish();
                break;
            case R.id.tv_dialog_cancel:
                finish();
                break;
        }
    }

    @Override
    public String getPageName() {
        return "dialogFACT";
    }
}
