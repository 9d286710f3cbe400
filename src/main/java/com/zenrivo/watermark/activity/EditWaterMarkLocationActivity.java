/*
 * Lets the user choose the location text for the geo item of the watermark being edited. It builds
 * a tip list: either a failure row (type 4) or coordinate and address rows (type 2), followed by
 * saved history rows (type 3). Tapping the failure row shows a progress dialog and waits for the
 * GeoInfo AddrReady callback. Message 103 serves as a 5-second timeout. Picking a row or
 * submitting typed text writes that text into EditModel.element, marks it for refresh, records the
 * template in history, and finishes with result 4002. Back and home finish with 4001.
 */
package com.zenrivo.watermark.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.adapter.HistoryAdapter;
import com.zenrivo.watermark.bean.TipTextBean;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.utility.GeoInfo;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class EditWaterMarkLocationActivity extends BaseActivity implements View.OnClickListener, GeoInfo.GeoInfoAddrCallback {

    public Context       context;

    public ListView      historyList;
    public EditText      inputEdit;
    public ImageView     submitButton;
    public ImageView     deleteButton;
    public HistoryAdapter historyAdapter;
    public ArrayList<TipTextBean> tipItems;
    public ProgressDialog progressDialog;
    public ActionBar      actionBar;
    /**
     * True once buildTips found a non-empty stored address. AddrReady acts only while this is
     * false.
     */
    public boolean hasLocation = false;
    /**
     * Set while a location request started from the failure row is pending. It lets the timeout
     * tell whether a reply is still awaited.
     */
    public boolean waitingForAddr = false;
    /**
     * The handler is created with the activity, so its messages run on that thread. Message 102
     * rebuilds the tips after an address arrives. Message 103 is the lookup timeout.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //通知刷新内容
                case 102:
                    buildTips();
                    // buildTips makes a new list object, so the adapter must be given it;
                    // otherwise it would keep drawing the old list.
                    historyAdapter.setList(tipItems);
                    historyAdapter.notifyDataSetChanged();
                    break;
                case 103:
                    if (waitingForAddr) {
                        // When the timeout fires with no reply, it behaves as an empty answer:
                        // AddrReady("") closes the dialog and shows the failure toast.
                        AddrReady("");
                    }
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WApplication.get().addActivity(this);
        setContentView(R.layout.edit_location_layout);
        context = EditWaterMarkLocationActivity.this;
        setupActionBar();
        // Tips must exist before setupListeners builds the adapter from them, and the views must
        // be found first too.
        buildTips();
        initViews();
        setupListeners();
        // Registers for address updates; onDestroy removes the registration.
        LocalImageModel.getInstance(context).getwGeoInfo().enqueueAddrCallback(this);
    }

    private void initViews() {
        submitButton = (ImageView) findViewById(R.id.submit_btn);
        inputEdit = (EditText) findViewById(R.id.edit_input);
        deleteButton = (ImageView) findViewById(R.id.delete_text_btn);
        historyList = (ListView) findViewById(R.id.lv_history);
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.text_bottom_main_watermark);

    }
    
    private void buildTips() {
        tipItems = new ArrayList<TipTextBean>();
        // An empty stored address produces a single tappable failure row. Otherwise two type-2
        // rows hold the coordinate and the address.
        if (TextUtils.isEmpty(LocalImageModel.wAddress)) {
            hasLocation = false;
            TipTextBean title = new TipTextBean();
            title.setText(getResources().getString(R.string.tip_location_fail));
            title.setType(4);
            tipItems.add(title);
        } else {
            hasLocation = true;
            TipTextBean title = new TipTextBean();
            title.setText(LocalImageModel.wCoordinate);
            title.setType(2);
            tipItems.add(title);
            TipTextBean content_text = new TipTextBean();
            content_text.setText(LocalImageModel.wAddress);
            content_text.setType(2);
            tipItems.add(content_text);
        }

        LocalImageModel localImageModel = LocalImageModel.getInstance(context);
        ArrayList<String> histories = localImageModel.getwHistoryDataLocate().getHistoryListData();
        int size = histories.size();
        for (int i = 0; i < size; i++) {

            TipTextBean history = new TipTextBean();
            history.setText(histories.get(i));
            history.setType(3);
            // Keeps each entry's position in the history store so a tap can move that exact entry
            // to the front.
            history.setHistoryIndex(i);
            tipItems.add(history);

        }
    }

    private void setupListeners() {
        historyAdapter = new HistoryAdapter(context, tipItems);
        historyList.setAdapter(historyAdapter);
        deleteButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        inputEdit.requestFocus();
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Reads the current tipItems field, which the 102 message may have replaced, so
                // positions match the list the adapter shows.
                TipTextBean itemEntity = tipItems.get(position);

                // The failure row starts a wait instead of choosing text and returns early,
                // leaving the screen open.
                if (itemEntity.getType() == 4) {
                    String loadingStr = context.getString(R.string.getting_location);
                    progressDialog = ProgressDialog.show(context, "", loadingStr);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    waitingForAddr = true;
                    // Clears any earlier timeout so repeated taps restart one 5000 ms countdown
                    // instead of stacking several.
                    handler.removeMessages(103);
                    handler.sendEmptyMessageDelayed(103, 5000);
                    return;
                } else if (itemEntity.getType() == 3) {
                    // A chosen history entry is moved to the front before its text is applied.
                    LocalImageModel.getInstance(context).getwHistoryDataLocate().setHistoryToFirst(itemEntity.getHistoryIndex());
                }

                // An empty row, such as a blank coordinate, is ignored and the screen stays open.
                if (TextUtils.isEmpty(itemEntity.getText())) {
                    return;
                }
                EditModel.element.getItemBaseTP().getGeoItem().text = itemEntity.getText();    
                EditModel.element.setNeedRefresh(true);
                TemplateData.instance().addHistoryTemplate(EditModel.wmTemplate);
                setResult(4002);
                finish();
                overridePendingTransition(R.anim.base_stay_orig, R.anim.base_stay_orig);
            }

        });
    }

    @Override
    public void AddrReady(String addr) { 
        // Cancels the pending timeout so it cannot fire a second, empty AddrReady after a real
        // answer.
        handler.removeMessages(103);
        waitingForAddr = false;
        // Only an open dialog shown while no location was known is handled. A reply that arrives
        // with no dialog up changes nothing here.
        if (!hasLocation && progressDialog != null) {
            if (!hasLocation && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (!hasLocation) {
                if (TextUtils.isEmpty(addr)) {
                    Toast.makeText(context, R.string.tip_get_location_fail, Toast.LENGTH_SHORT).show();
                } else {
                    // Stores the address in the static model field and posts 102, so buildTips
                    // runs on the handler thread and shows coordinate and address rows.
                    LocalImageModel.wAddress = addr;
                    handler.sendEmptyMessage(102);
                }
            }
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down finishes with result 4001, meaning no change. The event still goes on
        // to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            setResult(4001);
            finish();
            overridePendingTransition(R.anim.base_stay_orig, R.anim.base_stay_orig);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.submit_btn:
            String newText = inputEdit.getText().toString();
            // Blank input is ignored. Otherwise the text is added to history before it is applied,
            // so it appears next time.
            if (TextUtils.isEmpty(newText)) {
                return;
            }

            LocalImageModel mLocalImageModel = LocalImageModel.getInstance(context);
            mLocalImageModel.getwHistoryDataLocate().add(newText);
            EditModel.element.getItemBaseTP().getGeoItem().text = newText;
            EditModel.element.setNeedRefresh(true);
            TemplateData.instance().addHistoryTemplate(EditModel.wmTemplate);

            setResult(4002);
            finish();
            overridePendingTransition(R.anim.base_stay_orig, R.anim.base_stay_orig);
            break;
        case R.id.delete_text_btn:
            inputEdit.setText("");
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_finish_actionbar:
            String newText = inputEdit.getText().toString();
            // Returning true on blank input consumes the menu tap without closing the screen.
            if (TextUtils.isEmpty(newText)) {
                return true;
            }
            LocalImageModel mLocalImageModel = LocalImageModel.getInstance(context);
            mLocalImageModel.getwHistoryDataLocate().add(newText);
            EditModel.element.getItemBaseTP().getGeoItem().text = newText;
            EditModel.element.setNeedRefresh(true);
            TemplateData.instance().addHistoryTemplate(EditModel.wmTemplate);

            setResult(4002);
            finish();
            overridePendingTransition(R.anim.base_stay_orig, R.anim.base_stay_orig);
            break;
        case android.R.id.home:
            setResult(4001);
            finish();
            overridePendingTransition(R.anim.base_stay_orig, R.anim.base_stay_orig);
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.finish_actionbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Clears the static template and element after the result is set. Callers must read any
        // edit before this screen is destroyed.
        EditModel.wmTemplate = null;
        EditModel.element = null;
        LocalImageModel.getInstance(context).getwHistoryDataLocate().save();
        // Saves history first, then stops GeoInfo from calling into this destroyed activity, then
        // removes it from the application's list added in onCreate.
        LocalImageModel.getInstance(context).getwGeoInfo().dequeueAddrCallback(this);
        WApplication.get().finishActivity(this);
        super.onDestroy();
    }

    @Override    
    public String getPageName() {    
        // Fixed page name that this activity supplies to BaseActivity.
        return "editloacalFACT";    
    }

}
