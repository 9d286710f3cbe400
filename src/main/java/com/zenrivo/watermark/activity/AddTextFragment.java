/*
 * Lets the user type a caption or pick one from saved text history, then builds a text template
 * layer on the hosting PhotoEditActivity. onCreate registers the fragment as a listener on the
 * history store, and onDestroy removes it. onCreateView wires the views, pre-fills the input from
 * the current template layer and builds the history list. Inserting typed text stores it in
 * history and then starts CreateOrChangeTextTemplateTask; tapping a history row moves it to the
 * front and starts the same task. Deleting a row is a two-step exchange: onClick records the row
 * in deletePosition and opens a confirmation dialog, and the store later calls deleteSuccess to
 * drop that row.
 */
package com.zenrivo.watermark.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.adapter.AddTextHistoryAdapter;
import com.zenrivo.watermark.bean.TipTextBean;
import com.zenrivo.watermark.dialog.DialogBaseActivity;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.ui.KeyboardListenRelativeLayout;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.ui.edit.helper.CreateOrChangeTextTemplateTask;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.zenrivo.watermark.utility.HistoryDataText;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class AddTextFragment extends Fragment implements View.OnClickListener,
		HistoryDataText.TextHistoryDataCallback {

	public Context context;
	public EditText inputEdit;
	public KeyboardListenRelativeLayout keyboardLayout;
	public ListView historyListView;
	public AddTextHistoryAdapter historyAdapter;
	public ArrayList<TipTextBean> tipTextList;
	public CreateOrChangeTextTemplateTask createTextTask = null;
	public TextView insertButton, cancelButton;
	public View bottomLine;
	/**
	 * Row index written by the delete-icon click and read later by deleteSuccess, so the two calls
	 * must stay paired; it starts at 0.
	 */
	public int deletePosition = 0;
	 
	/**
	 * Focus is cleared at once, but hiding the keyboard is posted 10 ms later on the main thread
	 * rather than done inline.
	 */
	public void hideKeyboard(){ 
		inputEdit.clearFocus(); 
		AsynchronousHandler.handlerMainThread().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);   
				imm.hideSoftInputFromWindow( inputEdit.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS); 

			}
		}, 10);
	}
	
	/**
	 * Mirror of hideKeyboard: focus is taken at once and the soft input is toggled 10 ms later on
	 * the main thread.
	 */
	public void editRequestFocus(){
		inputEdit.requestFocus();
		AsynchronousHandler.handlerMainThread().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 10);
	}

	/**
	 * The host is cast to PhotoEditActivity, so this fragment may only be attached to that
	 * activity; the task is kept in a field that onDestroy clears.
	 */
	private void createTextTemplate(String text) {
		createTextTask = new CreateOrChangeTextTemplateTask(context, text,
				(PhotoEditActivity) getActivity()); 
		createTextTask.execute();
	}

	private void initViews(View view) {
		historyListView = (ListView) view.findViewById(R.id.lv_history);
		inputEdit = (EditText) view.findViewById(R.id.edit_input);
		insertButton = (TextView) view.findViewById(R.id.tv_insert);
		cancelButton = (TextView) view.findViewById(R.id.tv_cancle);
		bottomLine=view.findViewById(R.id.bottom_top_line);
		insertButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		keyboardLayout = (KeyboardListenRelativeLayout) view
				.findViewById(R.id.rl_ui);
		// Returning true consumes every touch that reaches the root layout, so taps no child
		// handles stop here instead of passing to the views beneath.
		keyboardLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private void fillInputFromLayer() {
		String lastText = null;
		TemplateLayer layer = EditModel.wTemplateLayer;
		if (layer != null) {
			// Reads the text of the first text item in the first area of the first template item;
			// the NullPointerException catch covers a null anywhere along that chain.
			try {
				lastText = layer.getwMTemplate()
						.getItems().get(0).getAreaItem().getItems().get(0)
						.getTextItem().getText();
			} catch (NullPointerException e) {
				// layer has no text item; leave the input as it is
			}
		}
		// The input is overwritten only when a text was found, so otherwise the layout's own
		// content stays.
		if (lastText != null) {
			inputEdit.setText(lastText);
		}
	}

	private void loadHistory() {
		// The list is rebuilt from the store each time the view is created, so it reflects the
		// store's current order.
		tipTextList = new ArrayList<TipTextBean>();
		ArrayList<String> historyList = LocalImageModel
				.getInstance(context).getwHistoryDataText()
				.getHistoryListData();
		int listSize = historyList.size();
		// The list height is set from the entry count before the adapter is attached, so the list
		// never grows past four rows.
		updateHistoryListHeight(listSize);
		for (int i = 0; i < listSize; i++) {
			TipTextBean item = new TipTextBean();
			item.setText(historyList.get(i));
			// Type 1 marks a row as coming from history; only such rows are moved to the front
			// when tapped.
			item.setType(1);
			// The history index starts equal to the row position; deleteSuccess keeps the two in
			// step after a removal.
			item.setHistoryIndex(i);
			tipTextList.add(item);
		}
		historyAdapter = new AddTextHistoryAdapter(context, tipTextList, this);
		historyListView.setAdapter(historyAdapter);
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TipTextBean tipText = tipTextList.get(position);
				if (tipText.getType() == 1) {
					LocalImageModel
							.getInstance(context)
							.getwHistoryDataText()
							.setHistoryToFirst(tipText.getHistoryIndex());
				}
				String content = tipText.getText();
				// Rows with empty text are still moved to the front of history, but they never
				// create a template.
				if (!TextUtils.isEmpty(content)) {
					createTextTemplate(content);
				}
			}
		});
	}

	private void submitInputText() {
		String text = inputEdit.getText().toString();
		// Empty input does nothing: no history entry, no template and no keyboard change.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		// The text is stored in history before the template task starts, so it appears first the
		// next time the list loads.
		LocalImageModel.getInstance(context).getwHistoryDataText()
				.add(text);
		createTextTemplate(text);
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void updateHistoryListHeight(int listSize) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) historyListView
				.getLayoutParams();
		// Each row counts as WApplication.dip2px(45) and the list is capped at four rows. For
		// example, 2 entries give 2 × rowHeight, while 6 entries give 4 × rowHeight and the rest
		// scroll.
		int rowHeight = WApplication.dip2px(45);
		int requireHeight;
		if (listSize >= 4) {
			requireHeight = 4 * rowHeight;
		} else {
			requireHeight = listSize * rowHeight;
		}
		params.height = requireHeight;
		historyListView.setLayoutParams(params);
		// With no history the divider line is hidden along with the zero-height list.
		if (listSize == 0) {
			bottomLine.setVisibility(View.GONE);
		} else {
			bottomLine.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void deleteSuccess(){
		// Removes the row recorded by the last delete click. Reindexing keeps each row's history
		// index equal to its position: deleting row 1 of 4 turns old rows 2 and 3 into indexes 1
		// and 2.
		tipTextList.remove(deletePosition);
		// the rows below move up one place in the history too
		for (int i = deletePosition; i < tipTextList.size(); i++) {
			tipTextList.get(i).setHistoryIndex(i);
		}
		historyAdapter.notifyDataSetChanged();
		updateHistoryListHeight(tipTextList.size());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The clicked view's tag is read as the row's position in tipTextList.
		case R.id.delete_img_btn:
			deletePosition =  (Integer) v.getTag();
			String content = tipTextList.get(deletePosition).getText();
			Intent deleteIntent = new Intent();
			deleteIntent.setClass(getActivity(), DialogBaseActivity.class);
			// The dialog activity carries out the deletion; the result comes back through
			// deleteSuccess.
			deleteIntent.putExtra("dialog_type", DialogBaseActivity.TYPE_DELETE_TEXT_HISTORY);
			deleteIntent.putExtra("delText", content);
			startActivity(deleteIntent);
			break;
		// The fragment is removed through the host first, and then the keyboard is hidden for both
		// the input's window and whichever view now has focus.
		case R.id.tv_cancle:
			((PhotoEditActivity) getActivity()).removeAddTextEditFragment();
			InputMethodManager imm = (InputMethodManager) WApplication.get()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromInputMethod(inputEdit.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
			Activity activity = getActivity();
		    // The focus check is skipped once the activity is gone or finishing.
		    if (activity != null && !activity.isFinishing()) {
		        View currentFocus = activity.getCurrentFocus();
		        if (currentFocus != null) {
		        	imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
		                    InputMethodManager.HIDE_NOT_ALWAYS);
		        }
		    }
			break;
		case R.id.tv_insert:
			 submitInputText();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Template and font data are initialised before anything here can start a template task.
		WApplication.get().initTemplateDataAndFontData();
		// The hosting activity serves as context for every later call in this fragment, including
		// onDestroy.
		context = getActivity(); 
		WApplication.get().getAnalyticsHelper().sendScreenName("photoEditAddTxtFACT");
		LocalImageModel.getInstance(context).getwHistoryDataText()
		.enqueueListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with no parent; the fragment manager attaches the returned view.
		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.edit_add_text_ui, null);
		initViews(view);
		// Order matters here: initViews must run first, because both later steps use the views it
		// looks up.
		fillInputFromLayer();
		loadHistory();
		return view;
	}

	@Override
	public void onDestroy() {
		createTextTask = null;
		LocalImageModel.getInstance(context).getwHistoryDataText()
				.dequeueListener(this);
		// Clears the static edit state shared through EditModel when the fragment goes away.
		EditModel.element = null;
		EditModel.wmTemplate = null;
		super.onDestroy();
		
	}

	/**
	 * Required by the history callback interface; nothing is done when history initialisation
	 * finishes.
	 */
	@Override
	public void InitFinished() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// The page start and end calls are paired across onResume and onPause under the same page
		// name.
		MobclickAgent.onPageStart("photoEditAddTxtFACT"); 
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("photoEditAddTxtFACT");
	}

}
