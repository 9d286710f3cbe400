/*
 * Shows the device's photos in a sticky-header grid so the user can pick photos, switch folders
 * from a popup list, or add a new camera shot, and then go on to editing. The LocalImageModel
 * singleton holds the photo list, the folder list, the selection and the scan state, and this
 * activity registers itself as its callback. Model callbacks are turned into messages on the
 * handler, and the UI work for each message happens there. onCreate builds the views first, then
 * starts the scan, so that scanSuccess finds the grid and popup adapter ready. The screen
 * deregisters from the model in onDestroy.
 */
package com.zenrivo.watermark.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.activity.helper.SelectPhotoFragmentActHelper;
import com.zenrivo.watermark.adapter.GridViewHeadAdapter;
import com.zenrivo.watermark.adapter.PopupListAdapter;
import com.zenrivo.watermark.bean.MessageData;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.ui.PhotoSelectSimpleUi;
import com.zenrivo.watermark.utility.FileUtil;
import com.zenrivo.watermark.utility.Utility;
import com.superlab.ad.AdLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Select photo from{@link LocalImageModel}
 *
 * @see LocalImageModel
 */
@SuppressLint("InflateParams")
public class SelectPhotoFramgentAct extends BaseActivity implements LocalImageModel.LocalImageModelCallback {

    /**
     * Set to this activity in onCreate and used for every LocalImageModel.getInstance lookup and
     * inflation.
     */
    public Context context = null;

    // action bar
    public ActionBar actionBar = null;

    // Photo list
    public StickyGridHeadersGridView gridView = null;

    // Adapter of Grid View
    public GridViewHeadAdapter<PhotosBean> gridAdapter = null;

    // Selected photos list
    public PhotoSelectSimpleUi photoSelectUi = null;

    // Camera button
    public LinearLayout cameraButton = null;

    /**
     * Argument values for handleProgressDialog; any other value does nothing.
     */
    public static final int ACTION_SHOW_PROGRESS = 0;

    public static final int ACTION_HIDE_PROGRESS = 1;

    // ActionBar Custom view
    public View actionBarView = null;

    public ImageView homeUpButton = null;

    public LinearLayout categoryButton = null;

    public LinearLayout nextButton = null;

    public TextView categoryText = null;

    public ImageView arrowImage = null;

    public PopupWindow categoryPopup = null;

    public ListView popupListView = null;

    public PopupListAdapter popupAdapter = null;

    /**
     * Popup width in pixels, kept so the click handler can center the popup under the category
     * button.
     */
    public int categoryPopupWidth;

    // Progress dialog
    public ProgressDialog progressDialog = null;

    /**
     * Created during field initialization on the activity's thread, so messages posted from model
     * callbacks are handled on that thread's looper.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1008 only redraws the existing adapter; it is sent from onResume when
                // the model flags the full list as stale.
                case 1008:
                    if (gridAdapter != null) {
                        gridAdapter.notifyDataSetChanged();
                    }
                    break;
                // Message 1009 carries a MessageData built in selectedPhotoListChange, with the
                // change type and the affected grid positions.
                case 1009: {

                    MessageData data = (MessageData) msg.obj;

                    switch (data.changeType) {
                        case SELECT_LIST_ADD_ITEM:
                        case SELECT_LIST_REMOVE_ITEM:
                            photoSelectUi.refreshUi();
                            gridAdapter.updateItemView(data.position);
                            break;
                        case SELECT_FAIL:
                            gridAdapter.updateItemView(data.position);
                            break;
                        // A camera photo changes the list itself, so the whole list is reloaded
                        // instead of updating single positions.
                        case SELECT_LIST_ADD_ITEM_BY_CAMERA:
                            gridAdapter.setList(LocalImageModel.getInstance(context).getAllList());
                            photoSelectUi.refreshUi();
                            break;
                    }
                    break;
                }
                // Message 1010 follows a finished scan: the adapter is built on the first scan and
                // reused after that, then refreshScanState hides the dialog once the state reads
                // success.
                case 1010:
                    if (gridAdapter == null) {
                        gridAdapter = new GridViewHeadAdapter<PhotosBean>(context,
                                LocalImageModel.getInstance(context).getAllList(),
                                R.layout.header_select_photo,
                                R.layout.item_select_photo,
                                calculateColumnWidth(4),
                                gridView, true);

                        gridView.setAdapter(gridAdapter);
                    } else {
                        gridAdapter.setList(LocalImageModel.getInstance(context).getAllList());
                        gridAdapter.notifyDataSetChanged();
                    }

                    refreshScanState();

                    break;
                default:
            }
        }

    };

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.abs_home_up:
                    finish();
                    break;
                case R.id.btn_category_photo:

                    // The button toggles the popup; the arrow flips to up here and back to down in
                    // the popup's dismiss listener.
                    if (categoryPopup.isShowing()) {
                        categoryPopup.dismiss();
                    } else {
                        arrowImage.setImageResource(R.drawable.arrow_up);
                        categoryPopup.showAsDropDown(
                                categoryButton,
                                -((categoryPopupWidth - categoryButton.getMeasuredWidth()) / 2),
                                -WApplication.dip2px(9.5f));
                    }
                    break;
                case R.id.btn_next:
                    // Editing is blocked with a tip while nothing is selected, whether the
                    // selection list is null or empty.
                    if (LocalImageModel.getInstance(context).getSelectList() == null ||
                            LocalImageModel.getInstance(context).getSelectList().size() == 0) {
                        Toast.makeText(context, R.string.text_photo_sl_tip, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Utility.gotoPhotoEditAct(context);
                    break;
                case R.id.btn_camera:
                    SelectPhotoFragmentActHelper.callCameraApp(SelectPhotoFramgentAct.this);
                    break;
            }
        }

    };

    private void initGridView() {
        gridView = (StickyGridHeadersGridView) findViewById(R.id.gv_select);
        cameraButton = (LinearLayout) findViewById(R.id.btn_camera);
        photoSelectUi = (PhotoSelectSimpleUi) findViewById(R.id.photo_select_ui);

        // Turning stickiness off lets the headers scroll away with their rows.
        gridView.setAreHeadersSticky(false);

        // An ad item opens its landing page, other items toggle their selection
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the same list that was handed to the adapter, so grid cells
                // and model entries line up.
                PhotosBean bean = LocalImageModel.getInstance(context).getAllList().get(position);

                if (bean.isAd()) {
                    AdLoader.AdInfo info = bean.getAdInfo();
                    if (info != null) {
                        info.reportAdClickAndOpenLandingPage();
                    }
                } else {

                    if (bean.isSelectedInMade()) {
                        LocalImageModel.getInstance(context).removeSelectedItem(bean);
                    } else {
                        // The owner activity is set before each add, so the model holds the
                        // current screen when it handles the new item.
                        LocalImageModel.getInstance(context)
                                .setOwner((Activity) context).addSelectedItem(bean);
                    }
                }

                // The cell's selection mark is repainted at once from the bean's new state,
                // without waiting for the 1009 message.
                GridViewHeadAdapter.ViewHolder holder = (GridViewHeadAdapter.ViewHolder) view.getTag();
                if (holder != null) {
                    holder.button.setBackgroundResource(bean.isSelectedInMade() ? R.drawable.photo_mark_selected_red_bg : R.drawable.photo_mask_red_sl_btn);
                }
            }
        });

        cameraButton.setOnClickListener(clickListener);
    }


    /**
     * Control progress dialog state
     *
     * @param action ACTION_SHOW_PROGRESS show dialog \n
     *               ACTION_HIDE_PROGRESS hide dialog
     */
    private void handleProgressDialog(int action) {
        // Shows or hides the one progress dialog that this screen keeps.
        switch (action) {
            case ACTION_SHOW_PROGRESS:
                if (progressDialog == null) {
                    // The dialog is created on first use and kept in the field, so later calls
                    // show the same instance again.
                    progressDialog = ProgressDialog.show(context, "", context.getString(R.string.tip_photo_handle));
                }
                progressDialog.show();
                break;
            case ACTION_HIDE_PROGRESS:
                // Hiding is skipped when the dialog was never created or is already hidden.
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;

        }

    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        // The standard home, title and up parts are turned off so that only the custom bar view,
        // with its own back, category and next buttons, is shown.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBarView = LayoutInflater.from(context).inflate(R.layout.abs__action_bar_select, null);

        homeUpButton = (ImageView) actionBarView.findViewById(R.id.abs_home_up);
        categoryButton = (LinearLayout) actionBarView.findViewById(R.id.btn_category_photo);
        nextButton = (LinearLayout) actionBarView.findViewById(R.id.btn_next);
        categoryText = (TextView) actionBarView.findViewById(R.id.tv_category_photo);
        arrowImage = (ImageView) actionBarView.findViewById(R.id.img_arrow);

        homeUpButton.setOnClickListener(clickListener);
        categoryButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        actionBar.setCustomView(actionBarView);

        // Set the default category name
        LocalImageModel imageModel = LocalImageModel.getInstance(context);
        List<String> list = imageModel.showFolderList();
        if (list != null && list.size() > 0) {
            // An index of -1 leaves the layout's default category text in place.
            int index = imageModel.wLastShowFolderIndex;
            if (index != -1) {
                categoryText.setText(list.get(index));
            }
        }
    }

    /**
     * Refresh full screen progress dialog
     */
    private void refreshScanState() {
        // The none and loading states both show the dialog, and success hides it; any other state
        // leaves the dialog as it is.
        int state = LocalImageModel.getInstance(context).getScanImageState();
        switch (state) {
            case LocalImageModel.SCAN_PHOTO_NONE:
                handleProgressDialog(ACTION_SHOW_PROGRESS);
                break;
            case LocalImageModel.SCAN_PHOTO_LOADING:
                handleProgressDialog(ACTION_SHOW_PROGRESS);
                break;
            case LocalImageModel.SCAN_PHOTO_SUCCESS:
                handleProgressDialog(ACTION_HIDE_PROGRESS);
                break;
        }
    }

    /**
     * Initialize the popup window
     */
    private void initPopupWindow() {
        // Builds the folder picker popup; its list starts empty and is filled in scanSuccess.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.select_category_popupwindow, null);

        popupListView = (ListView) layout.findViewById(R.id.lv_popup_list);

        categoryPopup = new PopupWindow(layout);
        // Being focusable and outside-touchable, with a background drawable set, lets a tap
        // outside or the back key dismiss the popup.
        categoryPopup.setFocusable(true);

        categoryPopupWidth = WApplication.dip2px(208.0f);

        categoryPopup.setWidth(categoryPopupWidth);
        categoryPopup.setHeight(WApplication.dip2px(340.0f));
        categoryPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_black_bg));
        categoryPopup.setOutsideTouchable(true);

        categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowImage.setImageResource(R.drawable.arrow_down);
            }
        });

        popupAdapter = new PopupListAdapter(context, null);
        popupListView.setAdapter(popupAdapter);

        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int checkedFolder, long id) {
                // Set the selected catalog name

                categoryText.setText(LocalImageModel.getInstance(context).showFolderList().get(checkedFolder));

                categoryPopup.dismiss();
                // The dialog stays up after chooseFolderData, because only a later
                // refreshScanState that finds the success state hides it.
                handleProgressDialog(ACTION_SHOW_PROGRESS);


                LocalImageModel.getInstance(context).chooseFolderData(checkedFolder);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // Only camera results are handled here, and a cancelled capture changes nothing.
        if (requestCode == SelectPhotoFragmentActHelper.REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            try {

                String tempPath = SelectPhotoFragmentActHelper.getCameraTempFile(this);

                if (tempPath == null) {
                    // A missing temp path throws so the catch block skips the gallery update and
                    // the folder switch.
                    throw new Exception();
                }

                // The saved photo is registered with the gallery before it is added to the model's
                // camera folder.
                FileUtil.updateGallery(SelectPhotoFragmentActHelper.getCameraPhotoPath());

                LocalImageModel.getInstance(context).addCameraPhoto(tempPath);

                /** Refresh ui */
                int cameraIndex = LocalImageModel.getInstance(context).getCameraFolderIndex();

                categoryText.setText(LocalImageModel.getInstance(context).showFolderList().get(cameraIndex));
                handleProgressDialog(ACTION_SHOW_PROGRESS);

                LocalImageModel.getInstance(context).chooseFolderData(cameraIndex);

            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        WApplication.get().addActivity(this);

        // The callback is registered before scanImage, so scanSuccess and selection changes reach
        // this screen.
        LocalImageModel.getInstance(context).registerCallback(this);
        setContentView(R.layout.select_photo_fg_act);
        initActionBar();
        initGridView();
        // Runs before the scan starts, so the dialog shows unless the model has already reached
        // the success state.
        refreshScanState();
        initPopupWindow();
        // initPopupWindow has to run before this, because scanSuccess writes the folder names into
        // popupAdapter.
        LocalImageModel.getInstance(context).scanImage();
        LocalImageModel.getInstance(context).initHistory();
    }

    @Override
    public void onDestroy() {
        // The model stops calling this activity before it is destroyed.
        LocalImageModel.getInstance(context).deregisterCallback(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getPageName());
        MobclickAgent.onResume(this);

        // The flag is cleared before the refresh is posted, so each raised flag causes one grid
        // redraw.
        if (LocalImageModel.getInstance(context).isAllPhotoListNeedRefresh()) {
            LocalImageModel.getInstance(context).setAllPhotoListNeedRefresh(false);
            handler.sendEmptyMessage(1008);
        }
    }

    /**
     * This method is used to calculate the width of each column
     *
     * @param columnCount Number of columns
     * @return width of one column in pixels
     */
    public int calculateColumnWidth(int columnCount) {
        // The width minus one gap per column plus one outer gap, split evenly: a width of 1080
        // with 8 px gaps and 4 columns gives (1080 - 5 * 8) / 4 = 260. Integer division drops any
        // remainder.
        return (WApplication.WIDTH - (columnCount + 1) * context
                .getResources().getDimensionPixelSize(R.dimen.gridview_space)) / columnCount;
    }

    @Override
    public void scanSuccess() {
        // The grid update goes through the handler, while the popup list is updated directly in
        // this call.
        handler.sendEmptyMessage(1010);
        popupAdapter.setStringList(LocalImageModel.getInstance(context).showFolderList());
        popupAdapter.notifyDataSetChanged();
    }

    @Override
    public void selectedPhotoListChange(int type, int[] position) {
        // The change is packed into a MessageData and posted as message 1009, so the grid and
        // selection bar update on the handler's thread.
        Message msg = new Message();
        MessageData data = new MessageData();
        data.changeType = type;
        data.position = position;
        msg.what = 1009;
        msg.obj = data;
        handler.sendMessage(msg);
    }

    @Override
    public void initError(int code) {
    }

    @Override
    public String getPageName() {
        // The page name that onPause and onResume report to the analytics agent.
        return "photoFullScreenFACT";
    }

}
