/*
 * Shows the device's photos from LocalImageModel's TUKU list in a grid with group headers, and
 * lets the user toggle selection, delete the selected photos or share them. The activity registers
 * as a LocalImageModel callback before starting a scan. Scan completion and selection changes are
 * turned into handler messages 1009 and 1010, so grid updates run on the main thread's queue. A
 * progress dialog stays up while the scan state is none or loading, and is dismissed on success or
 * on destroy.
 */
package com.zenrivo.watermark.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.adapter.GridViewHeadAdapter;
import com.zenrivo.watermark.adapter.GridViewHeadAdapterTUKU;
import com.zenrivo.watermark.bean.MessageData;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.model.LocalImageModel;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class AishuiyinPhotoFramgentAct extends BaseActivity implements LocalImageModel.LocalImageModelCallback {

	public Context context = null;
	public ActionBar actionBar = null;
	public StickyGridHeadersGridView gridView = null;
	public GridViewHeadAdapter<PhotosBean> gridAdapter = null;
	/**
	 * Arguments for showProgress: PROGRESS_SHOW creates the dialog if needed and shows it, and
	 * PROGRESS_HIDE dismisses it.
	 */
	public final static int PROGRESS_SHOW = 0;
	public final static int PROGRESS_HIDE = 1;
	public ProgressDialog progressDialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		WApplication.get().addActivity(this);
		// The callback is registered before scanImage is called, so a completion reported during
		// that call is not missed.
		LocalImageModel.getInstance(context).registerCallback(this);
		setContentView(R.layout.aishuiyin_photo_fg_act);
		initActionBar();
		initGridView(); 
		// The scan state is checked before scanning starts: if photos are already scanned, no
		// dialog appears.
		updateScanState();
		LocalImageModel.getInstance(context).scanImage();
	}

	@Override
	public void scanSuccess() {
		// The callback is forwarded as message 1010 so the adapter is built or refreshed on the
		// main thread.
		handler.sendEmptyMessage(1010);
	}

	private void initActionBar() {
		actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.text_photo_tuku);
	}

	private void initGridView() {
		gridView = (StickyGridHeadersGridView) findViewById(R.id.gv_select);
		// Group headers scroll away with their rows instead of pinning to the top.
		gridView.setAreHeadersSticky(false);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PhotosBean item = LocalImageModel.getInstance(context)
						.getTUKUList().get(position);
				// A tap toggles the photo's selection; the model then reports the change through
				// selectedPhotoListChange.
				if (item.isSelectedInTuKu()) {
					LocalImageModel.getInstance(context).removeSelectedItemByTUKU(
							item);
				} else {
					LocalImageModel.getInstance(context).addSelectedItemByTUKU(item);
				}
				GridViewHeadAdapter.ViewHolder holder = (GridViewHeadAdapter.ViewHolder) view.getTag();
				if (holder != null) {
					holder.button
							.setBackgroundResource(R.drawable.photo_mark_selected_red_bg);
				}
			}
		});
	}

	/**
	 * Message 1009 carries a MessageData describing a selection change, and message 1010 signals
	 * that a scan finished.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1009: // 已选取列表数据发生变化
				MessageData messageData = (MessageData) msg.obj;
				int changeType = messageData.changeType;
				switch (changeType) {
				// Adding or removing one selection redraws only the affected positions, while
				// deleting the selected list redraws the whole grid.
				case SELECT_LIST_ADD_ITEM_BY_TUKU:
				case SELECT_LIST_REMOVE_ITEM_BY_TUKU:
					gridAdapter.updateItemView(messageData.position);
					break;
				case DELETE_SELECTD_LIST_BY_TUKU:
					gridAdapter.notifyDataSetChanged();
					break;
				}
				break;
			case 1010: // 图片扫描成功
				// The first scan result creates the adapter with four columns; later scans only
				// swap in the new list and refresh it.
				if (gridAdapter == null) {
					gridAdapter = new GridViewHeadAdapterTUKU<PhotosBean>(context,
							LocalImageModel.getInstance(context).getTUKUList(),
							R.layout.header_select_photo,
							R.layout.item_select_photo, calcColumnWidth(4),
							gridView, false);
					gridView.setAdapter(gridAdapter);
				} else {
					gridAdapter.setList(LocalImageModel.getInstance(context)
							.getTUKUList());
					gridAdapter.notifyDataSetChanged();
				}
				updateScanState();
				break;
			}
		};
	};

	/**
	 * Subtracts one grid gap per column plus one more, then splits the rest evenly with integer
	 * division. For example, a width of 1080 with a gap of 8 and 4 columns gives (1080 − 40) / 4 =
	 * 260.
	 */
	public int calcColumnWidth(int colCount) {
		int totalSize = WApplication.WIDTH;
		return (totalSize - (colCount + 1)
				* context.getResources().getDimensionPixelSize(
						R.dimen.gridview_space))
				/ colCount;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.aishuiyin_photo_abs_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_deletex_actionbar:
			LocalImageModel.getInstance(context).deleteSelectedListByTUKU();
			break;
		case R.id.menu_share_actionbar:
			shareSelectedPhotos();
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void shareSelectedPhotos() {
		// Sharing does nothing when the selection is null or empty.
		if (LocalImageModel.getInstance(context)
				.getTUKUselectList() == null
				|| LocalImageModel.getInstance(context)
						.getTUKUselectList().size() == 0) {
			return;
		}
		ArrayList<String> sharePhotoList = new ArrayList<String>();
		List<PhotosBean> list = LocalImageModel
				.getInstance(context).getTUKUselectList();
		for (PhotosBean item : list) {
			String path = item.getFilePath();
			sharePhotoList.add(path);
		}
		// The paths travel through LocalImageModel rather than the intent; the extra only tells
		// SharePhotoActivity where the request came from.
		LocalImageModel.getInstance(context).setSharePhotoList(
				sharePhotoList);
		Intent shareIntent = new Intent(context, SharePhotoActivity.class);
		shareIntent.putExtra("fromAishuiyinFragmentAct",true);
		startActivity(shareIntent);
	}

	private void showProgress(int type) {
		switch (type) {
		case PROGRESS_SHOW:
			// The dialog is created once and then reused on later show requests.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, "",
						context.getString(R.string.tip_photo_handle));
			}
			progressDialog.show();
			break;
		case PROGRESS_HIDE:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;
		}
	}

	private void updateScanState() {
		int scanState = LocalImageModel.getInstance(context).getScanImageState();
		switch (scanState) {
		// Both the not-started and the loading states keep the dialog visible.
		case LocalImageModel.SCAN_PHOTO_NONE:
			showProgress(PROGRESS_SHOW);
			break;
		case LocalImageModel.SCAN_PHOTO_LOADING:
			showProgress(PROGRESS_SHOW);
			break;
		case LocalImageModel.SCAN_PHOTO_SUCCESS:
			showProgress(PROGRESS_HIDE);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getPageName());
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getPageName());
	    MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {

		LocalImageModel.getInstance(context).deregisterCallback(this);
		// The dialog is dismissed before the activity's window is torn down.
		showProgress(PROGRESS_HIDE);

		super.onDestroy();
	}

	@Override
	public void selectedPhotoListChange(int refreshType, int[] positions) {
		// The change type and positions are packed into a 1009 message so the adapter update runs
		// through the handler.
		Message msg = new Message();
		MessageData messageData = new MessageData();
		messageData.changeType = refreshType;
		messageData.position = positions;
		msg.what = 1009;
		msg.obj = messageData;
		handler.sendMessage(msg);
	}

	@Override
	public String getPageName() {
		return "photoFullScreenFACT";
	}

	/**
	 * Required by the callback interface; initialisation errors are ignored here.
	 */
	@Override
	public void initError(int result) {
		
	}
}
