/*
 * Runs the photo editing screen, with one page per selected photo, each page carrying its own
 * canvas, and a bottom bar that changes with the current edit mode. Almost all control passes
 * through messageHandler. The page and indicator adapters and the bottom bars (which are given
 * this handler), the canvas, the pager listener and the result callbacks post integer codes to it.
 * The handler then switches EditModel.editType, opens screens or forwards the work to the bound
 * canvasView. A page's canvas is bound only after readyToShow (registered with ChangePhotoHelper)
 * reports it ready while the pager is idle. onCreate must load photos and edit data before
 * initViews builds the adapters, and onDestroy unregisters the listeners and resets the static
 * EditModel fields it shares with other screens.
 */
package com.zenrivo.watermark.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.adapter.IndicatorListAdapter;
import com.zenrivo.watermark.adapter.PhotoEditAdapter;
import com.zenrivo.watermark.bean.EditType;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.interfaces.AddCustomInterface;
import com.zenrivo.watermark.interfaces.AvatarCreateInterface;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.ui.EditBottomMainUi;
import com.zenrivo.watermark.ui.VerticalSeekBar;
import com.zenrivo.watermark.ui.edit.BatchBtn;
import com.zenrivo.watermark.ui.edit.CanvasView;
import com.zenrivo.watermark.ui.edit.EditMainPaintBottom;
import com.zenrivo.watermark.ui.edit.TextEditBottom;
import com.zenrivo.watermark.ui.edit.WaterMarkEditBottom;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.ui.edit.helper.AddCustomTpTask;
import com.zenrivo.watermark.ui.edit.helper.AddWaterMarkTemplateTask;
import com.zenrivo.watermark.ui.edit.helper.AvatarBitmapCreateTask;
import com.zenrivo.watermark.ui.edit.helper.ChangePhotoHelper;
import com.zenrivo.watermark.ui.edit.helper.CombinePhotoTask;
import com.zenrivo.watermark.ui.edit.helper.OnApply;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.zenrivo.watermark.utility.FileUtil;
import com.zenrivo.watermark.utility.PhotoUtil;
import com.zenrivo.watermark.utility.PreferenceUtil;
import com.zenrivo.watermark.utility.Utility;
import com.jaeger.library.StatusBarUtil;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Results from background tasks and fragments come back through the implemented interfaces. Most
 * of them post a code to messageHandler rather than touching the canvas directly.
 */
public class PhotoEditActivity extends BaseActivity implements OnApply,
		ChangePhotoHelper.ReadyToShowCallback,AddCustomInterface, AvatarCreateInterface {
	/**
	 * Codes for updateProgressDialog: PROGRESS_SHOW creates the dialog if needed and shows it,
	 * PROGRESS_HIDE dismisses it only when it is showing.
	 */
	public static final int PROGRESS_SHOW = 0;
	public static final int PROGRESS_HIDE = 1;


	public View homeUpView;
	public ImageView menuImage;
	public LinearLayout applyButton;

	// edit id menu bar:
	public EditBottomMainUi mainBottom;
	public TextEditBottom textBottom;
	public WaterMarkEditBottom watermarkBottom;
	public EditMainPaintBottom paintBottom;

	public BatchBtn batchButton;
	public HorizontalListView indicatorList;
	public CanvasView canvasView;

	public IndicatorListAdapter indicatorAdapter;

	public ViewTreeObserver treeObserver;
	public ViewPager viewPager;
	public View currentBottomView;

	public VerticalSeekBar alphaSeekBar;
	public TextView alphaText;
	public LinearLayout alphaContainer;

	public Animation slideUpInAnim;
	public Animation slideDownOutAnim;
	public Animation fadeInAnim;
	public Animation fadeOutAnim;

	public Context context;

	public ArrayList<PhotosBean> photos;
	public PhotoEditAdapter pageAdapter;
	public ProgressDialog progressDialog = null;

	/**
	 * Static, so it outlives this activity instance; onCreate resets it to 0. The pager listener,
	 * readyToShow, message 3004 and CombinePhotoTask all read it as the page being edited.
	 */
	public static int curPagePos = 0;

	public Fragment graffitiFragment = null;
	public Fragment textFragment = null;
	public FragmentTransaction fragmentTransaction = null;
	public boolean graffitiShowing = false;
	public boolean textFragmentShowing = false;
	/**
	 * Set when readyToShow arrives for the current page while the pager is still moving; consumed
	 * on SCROLL_STATE_IDLE, which then sends message 3005.
	 */
	public boolean pendingRefresh = false;
	/**
	 * False while the user drags, true once scrolling settles or after a programmatic jump (3003);
	 * readyToShow binds at once only when this is true.
	 */
	public boolean isPageIdle = false;
	/**
	 * Lets the first readyToShow bind the canvas even though the pager has not reported any scroll
	 * state yet; cleared after that first use.
	 */
	public boolean needsInitialShow = true;
	/**
	 * Set in onCreate to 10dp in pixels and subtracted on each side of the pager when sizing the
	 * canvases.
	 */
	public int canvasMargin;
	public static boolean refreshCanvas;

	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		// Loaded once and reused by applyEditModeUi each time the mode changes.
		this.slideUpInAnim = AnimationUtils.loadAnimation(this,
				R.anim.fly_down_to_up);
		this.slideDownOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.fly_up_to_down);
		this.fadeOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.alpha_one_zero);
		this.fadeInAnim = AnimationUtils.loadAnimation(this,
				R.anim.alpha_zero_to_one);

		alphaSeekBar = (VerticalSeekBar) findViewById(R.id.alpha_seek);

		alphaText = (TextView) findViewById(R.id.alpha_tv);
		alphaContainer = (LinearLayout) findViewById(R.id.seekbar_ll);

		indicatorList = (HorizontalListView) findViewById(R.id.lv_indicator);

		viewPager = (ViewPager) findViewById(R.id.vp_photo);
		viewPager.setOffscreenPageLimit(0);
		// The page adapter and the indicator adapter share the same photos list and
		// messageHandler, so pages and indicator items can post codes such as 3003 to this
		// activity.
		pageAdapter = new PhotoEditAdapter(context, photos);
		pageAdapter.viewPager = viewPager;
		pageAdapter.wHandler = messageHandler;
		viewPager.setAdapter(pageAdapter);

		indicatorAdapter = new IndicatorListAdapter(context, photos,
				messageHandler, indicatorList);
		indicatorList.setAdapter(indicatorAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Hides the canvas of the page being left before the early return, so reselecting
				// the same index still hides it.
				pageAdapter.hideCavans(curPagePos);
				if (curPagePos == position) {
					return;
				}

				// Clearing pendingRefresh stops a ready signal meant for the old page from binding
				// once scrolling ends. selectedItem receives the old and new index because
				// curPagePos has not yet been updated.
				pendingRefresh = false;
				ChangePhotoHelper.getInstance().selectedItem(curPagePos,
						position);

				// 3002 hides the batch button until 3005 binds the new page's canvas; canvasView
				// is dropped so no edit reaches the page just left.
				messageHandler.sendEmptyMessage(3002);

				if (canvasView != null) {
					canvasView.clearFouceMy();
				}
				canvasView = null;
				curPagePos = position;

				// Posted after curPagePos is updated, so the indicator highlights the new page.
				messageHandler.sendEmptyMessage(3004);

			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					isPageIdle = false;
				}
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					isPageIdle = true;
					// Example: the user swipes to page 2 and readyToShow(2) arrives mid-settle;
					// pendingRefresh becomes true, and on idle a 3005 with arg1 = 2 binds page 2's
					// canvas.
					if (pendingRefresh) {
						pendingRefresh = false;
						Message message = new Message();
						message.what = 3005;
						message.arg1 = curPagePos;
						messageHandler.sendMessage(message);
					}
				}
			}
		});



		treeObserver = viewPager.getViewTreeObserver();
		// The dialog stays up until message 3005 hides it after the first canvas is bound.
		updateProgressDialog(PROGRESS_SHOW);
		// Runs before every frame; the work is posted to the main thread so measured sizes exist,
		// and the isHasInitCanvasSize check makes the sizing happen once. Example: a 1080x1600
		// pager with a 30px margin gives 1020x1540. Returning true lets the frame draw.
		treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						AsynchronousHandler.handlerMainThread().post(new Runnable() {
									@Override
									public void run() {
										if (!ChangePhotoHelper.getInstance().isHasInitCanvasSize()) {
											ChangePhotoHelper.getInstance().initCanvasSize(
															viewPager.getMeasuredWidth() - canvasMargin * 2,
															viewPager.getMeasuredHeight() - canvasMargin * 2,
															curPagePos);
										}
									}
					           });
						return true;
					}
				});

		// bottom edit bars
		mainBottom = (EditBottomMainUi) findViewById(R.id.bottom_edit_main_ui);
		mainBottom.setwHandler(messageHandler);

		textBottom = (TextEditBottom) findViewById(R.id.bottom_edit_text);
		textBottom.setwHandler(messageHandler);

		watermarkBottom = (WaterMarkEditBottom) findViewById(R.id.bottom_edit_watermark);

		paintBottom = (EditMainPaintBottom) findViewById(R.id.bottom_edit_paint);

		watermarkBottom.setwHandler(messageHandler);
		paintBottom.setwHandler(messageHandler);

		this.batchButton = (BatchBtn) findViewById(R.id.batch_btn_edit);

		// Registers the watermark bar with TemplateData; onDestroy removes it again.
		TemplateData.instance().enqueueListener(watermarkBottom);

		// changes the alpha of the watermark being edited
		alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Acts only when a watermark layer is under edit. The seek bar runs 0–100 and maps to
			// an alpha of 0.0–1.0 on the layer's first item, e.g. 45 becomes 0.45 and shows "45%".
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (canvasView == null) {
					return;
				}
				TemplateLayer templateLayer = canvasView
						.getCurEditTemplateByWaterMark();
				if (templateLayer != null) {
					templateLayer.getwMTemplate().getItems()
							.get(0).setAlpha(progress / 100f);
					alphaText.setText(progress + "%");
					canvasView.postInvalidate();
					WApplication.get().getAnalyticsHelper()
							.onEvent("edit", "alaph", progress);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("alaph", progress + "");
					MobclickAgent.onEvent(WApplication.wApplication, "edit", map);
				}
			}
		});
	}

	private void updateProgressDialog(int whatId) {
		switch (whatId) {
		case PROGRESS_SHOW:
			// ProgressDialog.show both builds and shows the dialog; later calls reuse the same
			// instance.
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
		default:
			break;
		}
	}

	private void initTopBar() {
		// Both top-bar views share clickListener, which dispatches on the view id.
		homeUpView = ((ImageView) findViewById(R.id.abs_home_up));
		homeUpView.setOnClickListener(clickListener);
		applyButton = (LinearLayout) findViewById(R.id.btn_ll);

		menuImage = (ImageView) findViewById(R.id.menu_img);
		applyButton.setOnClickListener(clickListener);
	}

	/**
	 * change the UI for all UI comp
	 */
	@SuppressLint("NewApi")
	private void applyEditModeUi() {
		// Returns early if the bars have not been inflated yet. Each mode shows exactly one bottom
		// bar, fades the main bar and slides the mode's bar up; returning to main slides the
		// previously shown bar down.
		if (mainBottom == null || textBottom == null || watermarkBottom == null
				|| alphaContainer == null) {
			return;
		}

		switch (EditModel.editType) {
		case EDIT_MAIN: {
			mainBottom.setVisibility(View.VISIBLE);
			textBottom.setVisibility(View.GONE);
			watermarkBottom.setVisibility(View.GONE);
			paintBottom.setVisibility(View.GONE);
			alphaContainer.setVisibility(View.GONE);
			mainBottom.startAnimation(fadeInAnim);

			// currentBottomView keeps the last bar that slid in, so the way back to main mode
			// knows which one to animate out.
			if (currentBottomView != null) {
				currentBottomView.startAnimation(slideDownOutAnim);
			}
			break;
		}
		case EDIT_TEXT: {
			mainBottom.setVisibility(View.GONE);
			textBottom.setVisibility(View.VISIBLE);
			paintBottom.setVisibility(View.GONE);
			watermarkBottom.setVisibility(View.GONE);
			alphaContainer.setVisibility(View.GONE);
			mainBottom.startAnimation(fadeOutAnim);
			textBottom.startAnimation(slideUpInAnim);
			currentBottomView = textBottom;
			break;
		}

		// The alpha slider's visibility is left to updateAlphaBar (messages 8009 and 8011) because
		// it depends on whether a layer is selected.
		case EDIT_WATERMARK: {
			mainBottom.setVisibility(View.GONE);
			textBottom.setVisibility(View.GONE);
			watermarkBottom.setVisibility(View.VISIBLE);
			paintBottom.setVisibility(View.GONE);
			mainBottom.startAnimation(fadeOutAnim);
			watermarkBottom.startAnimation(slideUpInAnim);
			currentBottomView = watermarkBottom;
			break;
		}

		case EDIT_PAINT: {
			paintBottom.setVisibility(View.VISIBLE);
			textBottom.setVisibility(View.GONE);
			watermarkBottom.setVisibility(View.GONE);
			mainBottom.setVisibility(View.GONE);
			alphaContainer.setVisibility(View.GONE);
			mainBottom.startAnimation(fadeOutAnim);
			paintBottom.startAnimation(slideUpInAnim);
			currentBottomView = paintBottom;
			break;
		}

		default:
			break;
		}
		// Swaps the top-right icon to match the new mode.
		invalidateOptionsMenu();

	}

	/**
	 * for vertical seekbar
	 */
	private void updateAlphaBar() {
		// The slider only applies in watermark mode. It is shown only when a watermark layer is
		// being edited, and its position comes from the first item's alpha ×100, e.g. 0.8 gives
		// 80.
		if (EditModel.editType != EditType.EDIT_WATERMARK || alphaContainer == null){
			return;
		}

		if (canvasView == null) {
			alphaContainer.setVisibility(View.GONE);
			return;
		}

		TemplateLayer templateLayer = canvasView.getCurEditTemplateByWaterMark();
		if (templateLayer != null) {
			alphaContainer.setVisibility(View.VISIBLE);
			if(templateLayer.getwMTemplate() != null && templateLayer.getwMTemplate().getItems() != null && templateLayer.getwMTemplate().getItems().get(0) != null){
				int progress = (int) (templateLayer.getwMTemplate().getItems()
					.get(0).getAlpha() * 100);
				alphaSeekBar.setMax(100);
				alphaSeekBar.setProgressAndThumb(progress);
				alphaText.setText(progress + "%");
			}
		}else {
			alphaContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void invalidateOptionsMenu() {
		// Overridden to set the apply-button icon instead of rebuilding a menu: share in main
		// mode, finish in any edit mode.
		if (EditModel.editType == EditType.EDIT_MAIN) {
			menuImage.setImageResource(R.drawable.actionbar_share);
		} else {
			menuImage.setImageResource(R.drawable.actionbar_finish);
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// Binds the page at arg1: configures its canvas, keeps it as canvasView, hands it this
			// handler, shows the batch button and hides the progress dialog.
			case 3005: {
				if (pageAdapter == null) {
					break;
				}
				int index = message.arg1;
				pageAdapter.setCanvasProperty(index);
				canvasView = pageAdapter.getCanvasView(index);
				canvasView.setManagerHandler(messageHandler);

				batchButton.setVisibility(View.VISIBLE);

				updateProgressDialog(PROGRESS_HIDE);

				if (EditModel.editType == EditType.EDIT_WATERMARK) {
					watermarkBottom.notifyTPAdapter();
				}
				break;
			}

			case 3004: {
				if (indicatorAdapter != null) {
					indicatorAdapter.refreshIndicator(curPagePos);
				}
				break;
			}

			// Marks the pager idle before jumping without animation, so the readyToShow that
			// follows for the target page binds immediately.
			case 3003: {
				isPageIdle = true;
				if (viewPager != null) {
					viewPager.setCurrentItem(message.arg1, false);
				}
				break;
			}

			case 3002: {
				if (batchButton != null) {
					batchButton.setVisibility(View.GONE);
				}
				break;
			}

			// Returns to the main mode and clears both template-only fields so no text or
			// watermark template stays pending.
			case 4000:// Edit Start
				resetTemplateState();
				EditModel.setEditType(EditType.EDIT_MAIN);
				applyEditModeUi();
				break;

			// Without a canvas only the bars are redrawn. Otherwise the template list size is
			// saved before editing starts, and the guide is posted first when the preference asks
			// for it.
			case 4001: // TP Edit Start
				if (canvasView == null) {
					applyEditModeUi();
					break;
				}
				EditModel.wTpOnlyForTextTemplate = null;
				
				canvasView.setTemplateManagerHandler(messageHandler);

				EditModel.setEditType(EditType.EDIT_WATERMARK);

				if(PreferenceUtil.get().isNeedShowGuideMTP()){
					messageHandler.sendEmptyMessage(8015);
				}
				
				canvasView.saveTemplateListSize();
				watermarkBottom.initWMBottom();
				applyEditModeUi();
				break;

			case 4003:// paint
				if (canvasView == null) {
					break;
				}
				resetTemplateState();
				EditModel.setEditType(EditType.EDIT_PAINT);
				applyEditModeUi();
				break;
			case 4004: { // TEXT Edit start
				if (canvasView == null) {
					applyEditModeUi();
					break;
				}
				canvasView.setTextManagerHandler(messageHandler);
				EditModel.setEditType(EditType.EDIT_TEXT);
				applyEditModeUi();
				break;
			}

			case 4005:
				if (canvasView == null) {
					break;
				}
				showAddTextFragment();
				break;

			// Opens text editing on the canvas, drops any watermark-only template and syncs the
			// font selector with the canvas's font.
			case 4006:
				if (canvasView == null) {
					break;
				}
				EditModel.wTpOnlyForWKTemplate = null;
				EditModel.setEditType(EditType.EDIT_TEXT);
				canvasView.setTextManagerHandler(messageHandler);
				applyEditModeUi();
				textBottom.setCurFont(canvasView.getFontIndex());
				break;

			// Graffiti always starts in draw mode, not eraser.
			case 4008:
				EditModel.isEraser = false;
				showGraffitiFragment();
				break;
			// Text style values travel through EditModel statics; each is applied to the canvas
			// and then reset, typeface to 0 and colour to "#ffffff".
			case 6001: {
				if (canvasView == null) {
					break;
				}
				canvasView.setTextTypeFace(EditModel.textTypeFace);
				EditModel.textTypeFace = 0;
				break;
			}

			case 6000: {
				if (canvasView == null) {
					break;
				}
				canvasView.setTextColor(EditModel.textColor);
				EditModel.textColor = "#ffffff";
				break;
			}

			case 6002: {
				if (textBottom != null && canvasView != null) {
					textBottom.setCurFont(canvasView.getFontIndex());
				}
				break;
			}
			case 8010:
				Utility.callGalleryApp(PhotoEditActivity.this);
				break;
			case 8009:
				updateAlphaBar();
				break;
			case 8003:
				if (canvasView != null) {
					canvasView.refreshCanvas();
				}
				break;
			// Opens the text editor with request code 2000; a 2002 result is turned into 8003 in
			// onActivityResult. Request codes share numbers with message codes such as 4000, but
			// the two are separate namespaces.
			case 8000:
				Intent i = new Intent();
				i.setClass(context, EditWaterMarkTextAct.class);
				startActivityForResult(i, 2000);
				overridePendingTransition(R.anim.base_stay_orig,R.anim.base_stay_orig);
				break;

			// Shows the progress dialog before the task starts; onApplyComplete type 3 or
			// onApplyErr hides it again.
			case 8001:
				if (canvasView == null) {
					break;
				}

				WApplication.get().getAnalyticsHelper().onEvent("edit", "addmark");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("addmark", "addmark");
				MobclickAgent.onEvent(WApplication.wApplication, "edit", map);
				updateProgressDialog(PROGRESS_SHOW);
				new AddWaterMarkTemplateTask(PhotoEditActivity.this).execute();
				break;

			// After deleting all templates no layer is selected, so updateAlphaBar hides the
			// slider.
			case 8011:
				if (canvasView != null) {
					canvasView.deleteAllTP();
				}
				updateAlphaBar();
				break;
			case 8012:
				Utility.gotoShop(PhotoEditActivity.this);
				break;
			case 8013:
				Utility.gotoWatchAdUnlockTP(PhotoEditActivity.this);
				break;
			case 8016:
				Utility.gotoShowGuideCustom(PhotoEditActivity.this);
				break;
			case 8015:
				Utility.gotoShowGuideMTP(PhotoEditActivity.this);
				break;
			// Same pattern as 8000: request code 4000, with result 4002 leading to a canvas
			// refresh.
			case 8006:
				Intent intent = new Intent();
				intent.setClass(context, EditWaterMarkLocationActivity.class);
				startActivityForResult(intent, 4000);
				overridePendingTransition(R.anim.base_stay_orig,R.anim.base_stay_orig);
				break;
			case 8017:
				Utility.callGalleryAppEditBitmap(PhotoEditActivity.this);
				break;
			// Sent by onApplyComplete after a graffiti image is stored. It assigns editType
			// directly instead of through setEditType.
			case 90090:
				if (canvasView == null) {
					break;
				}
				canvasView.addGraffiti();
				EditModel.editType = EditType.EDIT_PAINT;
				applyEditModeUi();
				break;
			// The new text is added, then the selected layer and element are cleared so later
			// edits start fresh.
			case 9000:
				if (canvasView == null || textBottom == null) {
					break;
				}
				canvasView.addText();
				EditModel.wTemplateLayer = null;
				EditModel.element = null;
				textBottom.setCurFont(canvasView.getFontIndex());
				break;
			default:
				break;
			}
		}

	};

	private void resetTemplateState() {
		EditModel.wTpOnlyForWKTemplate = null;
		EditModel.wTpOnlyForTextTemplate = null;
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The home-up case repeats the back-key logic in dispatchKeyEvent. An open text
			// fragment closes first, then an open graffiti fragment; only then does the edit mode
			// decide.
			switch (v.getId()) {
			case R.id.abs_home_up: {
				if (textFragmentShowing) {
					removeAddTextEditFragment();
					return;
				}
				if (graffitiShowing) {
					removeGraffitFragment();
					return;
				}
				if (EditModel.editType == EditType.EDIT_MAIN) {
					// Leaving with a modified bitmap needs confirmation; the negative button just
					// closes the dialog.
					if (canvasView != null && canvasView.bitmapModified()) {
						new AlertDialog.Builder(PhotoEditActivity.this)
								.setMessage(
										context.getString(R.string.drop_all))
							    .setPositiveButton(context.getString(R.string.yes),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										finish();
									}
								})
								.setNegativeButton(R.string.no, null).show();
					} else {
						finish();
					}
				} else {
					// Leaving an edit mode first finishes the active edit on the canvas, then 4000
					// returns to the main mode.
					if (EditModel.editType == EditType.EDIT_TEXT
							&& canvasView != null) {
						canvasView.finishEditText();
					}

					if (EditModel.editType == EditType.EDIT_WATERMARK
							&& canvasView != null) {
						canvasView.finishTemplate();
					}

					if (EditModel.editType == EditType.EDIT_PAINT
							&& canvasView != null) {
						canvasView.finishGraffitTemplate();
					}
					messageHandler.sendEmptyMessage(4000);
				}
			}
				break;
			case R.id.btn_ll: {
				// In main mode the button combines the current photos; success arrives as
				// onApplyComplete type 0, which opens the share screen.
				if (EditModel.editType == EditType.EDIT_MAIN) {
					new CombinePhotoTask(context, photos, curPagePos,
							PhotoEditActivity.this).execute();
				} else {
					if (EditModel.editType == EditType.EDIT_WATERMARK
							&& canvasView != null) {
						canvasView.finishTemplate();
					}else if (EditModel.editType == EditType.EDIT_TEXT
							&& canvasView != null) {
						canvasView.finishEditText();
						if (textFragmentShowing) {
							removeAddTextEditFragment();
						}
					}else if (EditModel.editType == EditType.EDIT_PAINT
							&& canvasView != null) {
						// The apply path calls finishPaint, while back and home-up call
						// finishGraffitTemplate.
						canvasView.finishPaint();
						if (graffitiShowing) {
							removeGraffitFragment();
						}
					}
					messageHandler.sendEmptyMessage(4000);
				}
			}
				break;

			default:
				break;
			}
		}

	};

	private void showAddTextFragment() {
		// The flag is set first so back and home-up remove this fragment instead of leaving the
		// screen. commitAllowingStateLoss lets the commit run even after state has been saved.
		textFragmentShowing = true;
		fragmentTransaction = this.getSupportFragmentManager()
				.beginTransaction();
		textFragment = Fragment.instantiate(getApplicationContext(),
				AddTextFragment.class.getName(), null);
		fragmentTransaction.add(R.id.fragment_container_main, textFragment);
		fragmentTransaction.commitAllowingStateLoss();
		WApplication.get().getAnalyticsHelper().sendScreenName("photoEditAddTxtFACT");
	}

	private void showGraffitiFragment() {
		graffitiShowing = true;
		fragmentTransaction = this.getSupportFragmentManager()
				.beginTransaction();
		graffitiFragment = Fragment.instantiate(getApplicationContext(),
				PaintGraffitiFragment.class.getName(), null);
		fragmentTransaction.add(R.id.fragment_container_main, graffitiFragment);
		fragmentTransaction.commitAllowingStateLoss();

		WApplication.get().getAnalyticsHelper().sendScreenName("photoGraffitiFACT");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A picked image becomes a custom template: the URI is resolved to a path, empty files are
		// rejected with a toast, and customTPSuc then posts 8001.
		case Utility.REQUEST_GALLERY_CUSTOM:
			if (data != null && data.getData() != null) {
				Uri fileUri = data.getData();
				String filePath = PhotoUtil.getImageAbsolutePath(context,fileUri);
				if (FileUtil.fileEmpty(filePath)) {
					Toast.makeText(context, R.string.tip_photo_cannot_use, Toast.LENGTH_SHORT).show();
					return;
				}
				if (filePath != null) {
					new AddCustomTpTask(context, filePath, this).execute();
				}
			}
			break;
		// Every failure path clears EditModel.element so no half-set element survives; on success
		// avatarFinish(true) refreshes the canvas.
		case Utility.REQUEST_GALLERY_EDIT_BITMAP:
			if (data != null && data.getData() != null) {

				Uri fileUri = data.getData();
				String filePath = PhotoUtil.getImageAbsolutePath(context,fileUri);
				if (FileUtil.fileEmpty(filePath)) {
					Toast.makeText(context, R.string.tip_photo_cannot_use, Toast.LENGTH_SHORT).show();
					EditModel.element = null;
					return;
				}
				if (filePath != null) {
					new AvatarBitmapCreateTask(context, filePath, this).execute();
				}else {
					EditModel.element =null;
				}
			} else {
				EditModel.element =null;
			}
			break;
		case 2000:
			if (resultCode == 2002) {
				messageHandler.sendEmptyMessage(8003);
			}
			break;
		case 4000:
			if (resultCode == 4002) {
				messageHandler.sendEmptyMessage(8003);
			}
			break;
			
		}
		// The superclass still receives every result, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setStatusBarColor() {
		StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
	}

	@Override
	public void avatarFinish(boolean isSuc) {
		if (isSuc) {
			messageHandler.sendEmptyMessage(8003);
		}
	}


	@Override
	public void customTPSuc() {
		messageHandler.sendEmptyMessage(8001);
	}

	@Override
	public void customTPFail() {
	}


	@Override
	public void onApplyComplete(int type,String path) {
		// Type 1 is graffiti. The path is stored only when it is present. Message 90090
		// then adds it to the canvas in paint mode.
		if (type == 1) { // graffiti added
			if (path != null) {
				LocalImageModel.getInstance(context).addGraffiti(path);
			}
			

			WApplication.get().getAnalyticsHelper().onEvent("edit", "addscrawl");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("addscrawl", "addscrawl");
			MobclickAgent.onEvent(WApplication.wApplication, "edit", map);
		
			// Posted before the fragment is removed; the handler adds the graffiti on a later pass
			// of the main loop.
			messageHandler.sendEmptyMessage(90090);
			removeGraffitFragment();
		}
	}

	@Override
	public void onApplyComplete(int type) {
		switch (type) {
		case 2: // text added
			// Text added: 9000 puts it on the canvas and the add-text fragment closes.
			messageHandler.sendEmptyMessage(9000);
			removeAddTextEditFragment();
			break;
		case 3: // new watermark added
			canvasView.addTemplateLayer();
			updateProgressDialog(PROGRESS_HIDE);
			break;
		case 0: // photos combined
			startActivity(new Intent(context, SharePhotoActivity.class));
			break;
		}
	}

	@Override
	public void onApplyErr(int type) {
		// Type 0 means combining failed; any other type gets a generic message. The dialog is
		// hidden in every case.
		switch (type) {
		case 0:
			Toast.makeText(context, R.string.failed_combine, Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(context, R.string.failed_operation, Toast.LENGTH_SHORT).show();
			break;
		}
		updateProgressDialog(PROGRESS_HIDE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters. The layout must exist before initTopBar, context before the dialog and
		// adapters, canvasMargin before the first pre-draw sizing, and photos and edit data before
		// initViews builds the adapters.
		WApplication.get().addActivity(this);
		WApplication.get().initTemplateDataAndFontData();
		setContentView(R.layout.photo_edit_act);
		context = this;
		curPagePos = 0;
		initTopBar();
		canvasMargin = WApplication.dip2px(10.0F);
		photos = LocalImageModel.getInstance(context).getSelectList();
		EditModel.getInstance(context).initEditDataList(context);
		// Registered before initViews so readyToShow can reach this activity once the pages start
		// preparing their canvases.
		ChangePhotoHelper.getInstance().enqueueListener(this);
		initViews();// and initCanvasSize();
		applyEditModeUi();
		reportSelectedCount();
	}

	private void reportSelectedCount() {
		int count = 0;
		// With no selection list the reported count is 0.
		if(photos != null){
			count = photos.size();
		}
		
		WApplication.get().getAnalyticsHelper().onEvent("select", "toedit", count);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("toedit", count + "");
		MobclickAgent.onEvent(context, "select", map);
	}

	@Override
	public void onDestroy() {
		// Unregisters both listeners, recycles model and page resources, and resets the shared
		// EditModel statics to their defaults; here the typeface goes to -1.
		TemplateData.instance().dequeueListener(watermarkBottom);
		ChangePhotoHelper.getInstance().dequeueListener(this);
		
		EditModel.getInstance(context).recycle();
		if (pageAdapter != null) {
			pageAdapter.recycle();
		}
		
		EditModel.wmTemplate = null;
		EditModel.wTemplateLayer = null;
		resetTemplateState();
		
		EditModel.element = null;
		EditModel.textColor = "#ffffff";
		EditModel.textTypeFace = -1;
		
	    WApplication.get().finishActivity(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(getPageName());
		MobclickAgent.onPause(this);
	}

	@Override
	public String getPageName() {
		return "photoEditFACT";
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without edit data the screen cannot work, so it closes before refreshing anything.
		if(EditModel.getInstance(context).getEditDataList() == null){
			finish();
			return;
		}
		
		if (EditModel.editType == EditType.EDIT_WATERMARK
				&& watermarkBottom != null) {
			watermarkBottom.notifyTPAdapter();
		}
		MobclickAgent.onPageStart(getPageName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void readyToShow(int index) {
		// Signals for any other page are ignored; e.g. index 3 while curPagePos is 2 does nothing.
		if (index != curPagePos){
			return;
		}
		
		pendingRefresh = true;
		// Binds at once on the first show or when the pager is idle; otherwise pendingRefresh
		// waits for SCROLL_STATE_IDLE.
		if (isPageIdle || needsInitialShow) {
			pendingRefresh = false;
			needsInitialShow = false;
			Message message = new Message();
			message.what = 3005;
			message.arg1 = index;
			messageHandler.sendMessage(message);
		}
	}

	public void removeAddTextEditFragment() {
		textFragmentShowing = false;
		fragmentTransaction = this.getSupportFragmentManager()
				.beginTransaction();
		// The fragment reference is dropped after removal, so a later showAddTextFragment creates
		// a new instance.
		fragmentTransaction.remove(textFragment);
		textFragment = null;
		fragmentTransaction.commitAllowingStateLoss();
		WApplication.get().getAnalyticsHelper().sendScreenName(getPageName());

	}

	public void removeGraffitFragment() {
		graffitiShowing = false;
		fragmentTransaction = this.getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.remove(graffitiFragment);
		graffitiFragment = null;
		fragmentTransaction.commitAllowingStateLoss();
		WApplication.get().getAnalyticsHelper().sendScreenName(getPageName());

	}
	
    @Override  
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Only ACTION_DOWN of the back key is handled, using the same order as home-up. In main
    	// mode the method does not return true, so the event still goes to the superclass after
    	// the dialog or finish.
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (textFragmentShowing) {
				removeAddTextEditFragment();
				return true;
			}
			if (graffitiShowing) {
				removeGraffitFragment();
				return true;
			}
			if (EditModel.editType == EditType.EDIT_MAIN) {
				if (canvasView != null && canvasView.bitmapModified()) {
					new AlertDialog.Builder(PhotoEditActivity.this)
							.setMessage(context.getString(R.string.drop_all))
							.setPositiveButton(context.getString(R.string.yes),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											finish();
										}
									}).setNegativeButton(R.string.no, null).show();
				} else {
					finish();
				}
			} else {
				if (EditModel.editType == EditType.EDIT_TEXT && canvasView != null) {
					canvasView.finishEditText();
				}

				if (EditModel.editType == EditType.EDIT_WATERMARK && canvasView != null) {
					canvasView.finishTemplate();
				}
				if (EditModel.editType == EditType.EDIT_PAINT && canvasView != null) {
					canvasView.finishGraffitTemplate();
				}
				messageHandler.sendEmptyMessage(4000);
				return true;
			}
		}
        return super.dispatchKeyEvent(event);  
    }  
}
