/*
 * Shows the photos waiting to be shared in one grid and the share targets in another, sends the
 * photos to the chosen app, and offers a save-to-gallery button. onCreate reads the intent flag,
 * sets context and the action bar, then builds the views, so initViews can rely on all three. The
 * photo list comes from LocalImageModel and the targets from SharePhotoModel. A tap on a target
 * goes through shareTo, which builds an ACTION_SEND or ACTION_SEND_MULTIPLE intent from the same
 * photo paths. Saving and sharing log analytics events, and a native ad, once received, is placed
 * in the ad container.
 */
package com.zenrivo.watermark.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.adapter.ShareIconAdapter;
import com.zenrivo.watermark.adapter.SharePhotosAdapter;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.model.SharePhotoModel;
import com.zenrivo.watermark.model.data.AppInfo;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.zenrivo.watermark.utility.FileUtil;
import com.zenrivo.watermark.utility.PhotoUtil;
import com.zenrivo.watermark.utility.PreferenceUtil;
import com.zenrivo.watermark.utility.Utility;
import com.superlab.ad.AdLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文件分享界面
 */
public class SharePhotoActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate before initViews runs, because getColumnWidth and both
     * adapters read it there.
     */
    public Context context;

    public GridView photoGridView, shareGridView;
    public TextView tvSave;
    public ImageView imgSave;
    public LinearLayout llSavePhoto;
    public ActionBar actBar;

    /**
     * Paths of the photos to share as returned by LocalImageModel; shareTo turns each one into a
     * Uri on every tap.
     */
    public ArrayList<String> sharePhotoPaths;
    public ArrayList<AppInfo> shareApps;

    public SharePhotosAdapter photosAdapter;
    public ShareIconAdapter iconAdapter;

    public RelativeLayout spareLayout;
    /**
     * True when the launching intent carries the fromAishuiyinFragmentAct extra; initViews then
     * hides the save button and uses the alternate title.
     */
    public boolean fromFragment = false;
    public RelativeLayout adContainer;

    private void initViews() {
        adContainer = (RelativeLayout) findViewById(R.id.share_ad_container);
        photoGridView = (GridView) findViewById(R.id.gv_photo);
        shareGridView = (GridView) findViewById(R.id.gv_share);
        sharePhotoPaths = LocalImageModel.getInstance(context).getSharePhotoList();
        shareApps = (ArrayList<AppInfo>) SharePhotoModel.getInstance(context).getShareAppList();
        // Photo cells are sized for three columns through getColumnWidth(3).
        photosAdapter = new SharePhotosAdapter(context, sharePhotoPaths, getColumnWidth(3), null);
        iconAdapter = new ShareIconAdapter(context, shareApps, null);
        photoGridView.setAdapter(photosAdapter);
        shareGridView.setAdapter(iconAdapter);
        shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An exception thrown while sharing, such as startActivity finding no activity for
                // the intent, is caught and dropped here, so the tap simply has no effect.
                try {
                    shareTo(position);
                } catch (Exception e) {
                }
            }
        });
        // 保存图片事件
        llSavePhoto = (LinearLayout) findViewById(R.id.ll_save_photo);
        imgSave = (ImageView) findViewById(R.id.img_save);
        tvSave = (TextView) findViewById(R.id.tv_save);
        // Three cases set the title and the save button: entry from the template screen, auto-save
        // turned on in preferences, or neither, where the button stays visible for a manual save.
        if (fromFragment) {
            // 从模板界面的分享按钮进入时，不显示保存图片按钮
            llSavePhoto.setVisibility(View.GONE);
            actBar.setTitle(R.string.text_share_o_title);
        } else if (PreferenceUtil.get().isSaveAsCarmera()) {
            if (sharePhotoPaths != null) {
                // With auto-save on, the paths go to FileUtil.updateGallery in a task posted to
                // that handler rather than inline. The save button is then hidden and a toast
                // reports the automatic save.
                AsynchronousHandler.handlerUserThread().post(new Runnable() {
                    @Override
                    public void run() {
                        FileUtil.updateGallery(sharePhotoPaths);
                    }
                });
            }

            llSavePhoto.setVisibility(View.GONE);
            Toast.makeText(context, R.string.save_photo_auto, Toast.LENGTH_SHORT).show();
            actBar.setTitle(R.string.text_share_o_title);
        } else {
            llSavePhoto.setVisibility(View.VISIBLE);
            actBar.setTitle(R.string.text_share_title);
        }
        // A tap logs a save event, switches the button to its saved text, icon and grey
        // background, and turns off clicks on it. It then saves the share list, fetched again from
        // LocalImageModel, to the camera folder.
        llSavePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("save", "save");
                MobclickAgent.onEvent(context, "edit", map);
                WApplication.get().getAnalyticsHelper().onEvent("edit", "save");
                tvSave.setText(R.string.text_save_photo_suc);
                imgSave.setImageResource(R.drawable.saved_icon);
                llSavePhoto
                        .setBackgroundResource(R.drawable.save_photo_btn_gray);
                llSavePhoto.setClickable(false);
                PhotoUtil.savePhotosToCameraFile(LocalImageModel
                        .getInstance(context)
                        .getSharePhotoList());
            }
        });

    }

    private void initActionBar() {
        // actBar is fetched again here. initViews calls setTitle on it, so this must run before
        // initViews.
        actBar = getSupportActionBar();
        actBar.setDisplayHomeAsUpEnabled(true);
        actBar.setDisplayShowHomeEnabled(false);
        actBar.setDisplayShowTitleEnabled(true);
    }

    private void shareTo(int position) {
        if (position < shareApps.size() - 1) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (String path : sharePhotoPaths) {
                uris.add(Utility.getImageUri(path));
            }
            // The target's package and launcher class form an explicit component, so no chooser
            // appears.
            AppInfo shareApp = iconAdapter.getItem(position);
            Intent intent = new Intent();
            // Single or multiple sending follows the number of photos shared. With no URIs, no
            // stream extra is attached.
            if (sharePhotoPaths.size() <= 1) {
                intent.setAction(Intent.ACTION_SEND);
                intent.setComponent(new ComponentName(shareApp.getAppPkgName(), shareApp
                        .getAppLauncherClassName()));
                if (uris.size() != 0) {
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                }
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setComponent(new ComponentName(shareApp.getAppPkgName(), shareApp
                        .getAppLauncherClassName()));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            intent.setType("image/*");
            // FLAG_ACTIVITY_NEW_TASK starts the target activity in a task of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            HashMap<String, String> map = new HashMap<String, String>();
            // The analytics event records the chosen app's package name.
            map.put("share", shareApps.get(position).getAppPkgName());
            MobclickAgent.onEvent(context, "edit", map);
            WApplication.get().getAnalyticsHelper().onEvent("edit", "share", shareApps.get(position).getAppPkgName());
        } else {
            // 点击了“更多”事件
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (String path : sharePhotoPaths) {
                uris.add(Utility.getImageUri(path));
            }
            Intent intent = new Intent();
            if (sharePhotoPaths.size() <= 1) {
                intent.setAction(Intent.ACTION_SEND);
                if (uris.size() != 0) {
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                }
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            intent.setType("image/*");
            // No component is set on this intent, so the chooser, titled with text_share_to, lists
            // the apps that accept it.
            startActivity(Intent.createChooser(intent, context.getResources().getString(
                    R.string.text_share_to)));

            MobclickAgent.onEvent(context, "share", "more");
            WApplication.get().getAnalyticsHelper().onEvent("edit", "share", "more");
        }
    }

    /**
     * Splits the screen width into equal columns after removing one gridview_space gap per column
     * plus one more. With WIDTH 1080, a 10-pixel gap and 3 columns, this gives (1080 - 40) / 3 =
     * 346, with integer division dropping the fraction.
     */
    public int getColumnWidth(int column) {
        int screenWidth = WApplication.WIDTH;
        int columnSpace = context.getResources().getDimensionPixelSize(R.dimen.gridview_space);
        return (screenWidth - (column + 1) * columnSpace) / column;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the application's activity list; onDestroy removes it again through
        // finishActivity.
        WApplication.get().addActivity(this);
        WApplication.get().initTemplateDataAndFontData();
        setContentView(R.layout.share_photo_act);
        fromFragment = getIntent().getBooleanExtra("fromAishuiyinFragmentAct", false);
        // context must be set before initViews, which uses it for resources and adapters.
        context = this;
        actBar = getSupportActionBar();
        initActionBar();
        initViews();
        AdLoader.singleton().loadNativeStream(SharePhotoActivity.this, 0, 1, new AdLoader.SimpleAdCallback() {
            @Override
            public void onAdReceived(AdLoader.AdInfo info, int pos) {
                // The ad view gets adContainer's parent as its container when that parent is a
                // ViewGroup, and otherwise adContainer itself.
                ViewParent parent = adContainer.getParent();
                ViewGroup container = ((parent != null && parent instanceof ViewGroup) ? (ViewGroup) parent : adContainer);

                View primaryView = info.getPrimaryViewOfWidth(adContainer, container, 0);
                if (null != primaryView) {
                    // A view can have only one parent, and addView throws if the child already has
                    // one, so the ad view is detached first.
                    ViewParent p = primaryView.getParent();
                    if ((p != null) && (p instanceof ViewGroup)) {
                        ViewGroup group = (ViewGroup) p;
                        group.removeView(primaryView);
                    }

                    adContainer.addView(primaryView);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_actionbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        WApplication.get().finishActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Returns to the main screen, reusing an existing instance and closing the activities
            // above it. The selected images are cleared without notification before this activity
            // finishes.
            case R.id.menu_home_actionbar:
                Intent intent = new Intent();
                intent.setClass(context, MainFragmentAct.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                LocalImageModel.getInstance(context).deleteAllSelectedNoNotify();
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page name matches onResume and getPageName, so the analytics page start and end pair
        // up.
        MobclickAgent.onPageEnd("sharePhotoFACT");
        MobclickAgent.onPause(this);
    }

    @Override
    public String getPageName() {
        return "sharePhotoFACT";
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("sharePhotoFACT");
        MobclickAgent.onResume(this);
    }
}
