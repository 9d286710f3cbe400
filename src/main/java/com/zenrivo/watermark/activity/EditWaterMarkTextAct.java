package com.zenrivo.watermark.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.adapter.HistoryAdapter;
import com.zenrivo.watermark.bean.TipTextBean;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.template.TPItemBase;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.ui.edit.helper.EltTimeHelper;

import java.util.ArrayList;

/**
 * Edits the text of the text (type 1) or time (type 3) element in EditModel.element, typed or
 * picked from the text history; a time element also offers the current time. The result is
 * 2002 when text was applied and 2001 on back or home.
 */
public class EditWaterMarkTextAct extends BaseActivity implements View.OnClickListener {

    public Context context;
    public ListView historyList;
    public EditText inputEdit;
    public View submitButton;
    public View deleteButton;
    public HistoryAdapter historyAdapter;
    public ArrayList<TipTextBean> tipItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WApplication.get().addActivity(this);
        setContentView(R.layout.edit_watermark_text_act);
        context = this;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.text_bottom_main_watermark);

        submitButton = findViewById(R.id.submit_btn);
        inputEdit = (EditText) findViewById(R.id.edit_input);
        deleteButton = findViewById(R.id.delete_text_btn);
        historyList = (ListView) findViewById(R.id.lv_history);
        String current = getElementText();
        if (current != null) {
            inputEdit.setText(current);
            inputEdit.setSelection(current.length());
        }
        buildTips();
        historyAdapter = new HistoryAdapter(context, tipItems);
        historyList.setAdapter(historyAdapter);
        submitButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        inputEdit.requestFocus();
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TipTextBean item = tipItems.get(position);
                if (item.getType() == 3) {
                    LocalImageModel.getInstance(context).getwHistoryDataText().setHistoryToFirst(item.getHistoryIndex());
                }
                if (!TextUtils.isEmpty(item.getText())) {
                    applyText(item.getText());
                }
            }
        });
    }

    private boolean isTimeElement() {
        return EditModel.element.getItemBaseTP().getType() == 3;
    }

    private String getElementText() {
        TPItemBase item = EditModel.element.getItemBaseTP();
        return isTimeElement() ? item.getTimeItem().getText() : item.getTextItem().getText();
    }

    /**
     * A time element gets the current time (type 2) first; the text history (type 3) follows.
     */
    private void buildTips() {
        tipItems = new ArrayList<TipTextBean>();
        if (isTimeElement()) {
            TipTextBean now = new TipTextBean();
            now.setText(EltTimeHelper.getTimeString(EditModel.element.getItemBaseTP().getTimeItem()));
            now.setType(2);
            tipItems.add(now);
        }
        ArrayList<String> histories = LocalImageModel.getInstance(context).getwHistoryDataText().getHistoryListData();
        for (int i = 0; i < histories.size(); i++) {
            TipTextBean history = new TipTextBean();
            history.setText(histories.get(i));
            history.setType(3);
            history.setHistoryIndex(i);
            tipItems.add(history);
        }
    }

    private void submitInput() {
        String newText = inputEdit.getText().toString();
        if (TextUtils.isEmpty(newText)) {
            return;
        }
        LocalImageModel.getInstance(context).getwHistoryDataText().add(newText);
        applyText(newText);
    }

    private void applyText(String text) {
        TPItemBase item = EditModel.element.getItemBaseTP();
        if (isTimeElement()) {
            item.getTimeItem().setText(text);
        } else {
            item.getTextItem().setText(text);
        }
        EditModel.element.setNeedRefresh(true);
        TemplateData.instance().addHistoryTemplate(EditModel.wmTemplate);
        setResult(2002);
        finish();
        overridePendingTransition(R.anim.base_stay_orig, R.anim.base_stay_orig);
    }

    private void cancel() {
        setResult(2001);
        finish();
        overridePendingTransition(R.anim.base_stay_orig, R.anim.base_stay_orig);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                submitInput();
                break;
            case R.id.delete_text_btn:
                inputEdit.setText("");
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            cancel();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.finish_actionbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_finish_actionbar:
                submitInput();
                return true;
            case android.R.id.home:
                cancel();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The element and its template were handed over by the editor for this screen only.
        EditModel.wmTemplate = null;
        EditModel.element = null;
        WApplication.get().finishActivity(this);
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return "editTextFACT";
    }
}
