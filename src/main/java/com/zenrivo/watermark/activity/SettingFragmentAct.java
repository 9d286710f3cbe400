/*
 * Settings screen with five tappable rows: the photo-quality page, two on/off switches backed by
 * PreferenceUtil, an upgrade check, and the feedback page. onCreate sets up the action bar, then
 * binds the views, then fills and wires the rows; initItems needs the views that bindViews finds.
 * onResume re-reads the stored photo quality and asks the feedback API for unread messages, so
 * both stay current each time the screen comes back to the front. Upgrade and feedback results
 * arrive in callbacks, and the UI is updated from those callbacks.
 */
package com.zenrivo.watermark.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.UriHelper;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.data.bean.UpgradeInfo;
import com.zenrivo.watermark.dialog.UpgradeDialog;
import com.zenrivo.watermark.ui.SwitchButton;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.zenrivo.watermark.utility.PreferenceUtil;
import com.kmfrog.dabase.data.DataCallback;
import com.kmfrog.dabase.exception.AppException;
import com.umeng.analytics.MobclickAgent;

/**
 * Setting page
 *
 */
public class SettingFragmentAct extends BaseActivity implements View.OnClickListener {

    /**
     * A constant tag with the class name.
     */
    public static final String TAG = "SettingFragmentAct";

    public ActionBar actionBar;

    public RelativeLayout photoDefinitionItem;
    public RelativeLayout saveItem;
    public RelativeLayout historyItem;
    public RelativeLayout upgradeItem;
    public RelativeLayout feedbackItem;
    public ImageView redPointImage;
    public TextView versionText;
    public TextView photoDefinitionText;

    public SwitchButton saveSwitch;
    public SwitchButton historySwitch;

    public Context context;

    /**
     * Opens the feedback page that the feedback API provides.
     */
    private void openFeedback() {
        FeedbackAPI.openFeedbackActivity();
    }

    /**
     * Resolves every row, label and switch from the content layout, so it must run after
     * setContentView.
     */
    private void bindViews() {
        photoDefinitionItem = (RelativeLayout) findViewById(R.id.rl_item_1);
        saveItem = (RelativeLayout) findViewById(R.id.rl_item_2);
        historyItem = (RelativeLayout) findViewById(R.id.rl_item_3);
        upgradeItem = (RelativeLayout) findViewById(R.id.rl_item_4);
        feedbackItem = (RelativeLayout) findViewById(R.id.rl_item_5);
        redPointImage = (ImageView) findViewById(R.id.img_red_point);
        versionText = (TextView) findViewById(R.id.version_tv);
        saveSwitch = (SwitchButton) findViewById(R.id.switch_save);
        historySwitch = (SwitchButton) findViewById(R.id.switch_user_history);
        photoDefinitionText = (TextView) findViewById(R.id.ph_df_tv);
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        // The up arrow is shown, and taps on it are handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.text_menu_setting);
    }

    /**
     * Show the red point when there are unread feedback messages
     */
    private void loadFeedbackUnreadCount() {

        // The result comes back in a callback, and the view change is posted through
        // AsynchronousHandler.handlerMainThread() instead of being made inside the callback.
        FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
            @Override
            public void onError(int code, String error) {

                AsynchronousHandler.handlerMainThread().post(new Runnable() {
                    @Override
                    public void run() {
                        redPointImage.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onSuccess(final int count) {
                AsynchronousHandler.handlerMainThread().post(new Runnable() {
                    @Override
                    public void run() {
                        // Any count above zero shows the dot: 3 shows it and 0 hides it.
                        if (count > 0) {
                            redPointImage.setVisibility(View.VISIBLE);
                        } else {
                            redPointImage.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Refresh photo quality information
     */
    private void refreshPhotoDefinitionText() {
        // The stored values 0, 1 and 2 map to the three quality labels; any other value leaves the
        // label as it was.
        switch (PreferenceUtil.get().getPhotoDefinition()) {
            case 0:
                photoDefinitionText.setText(context.getResources().getString(R.string.text_setting_photo_normal));
                break;
            case 1:
                photoDefinitionText.setText(context.getResources().getString(R.string.text_setting_photo_general));
                break;
            case 2:
                photoDefinitionText.setText(context.getResources().getString(R.string.text_setting_photo_hight));
                break;
        }
    }

    private void initItems() {
        refreshPhotoDefinitionText();

        photoDefinitionItem.setOnClickListener(this);
        saveItem.setOnClickListener(this);
        historyItem.setOnClickListener(this);
        upgradeItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);
        // The version label is built as "V" followed by the application's version name.
        versionText.setText("V" + WApplication.versionName());

        // Each switch shows its stored flag, and its listener writes the flag back.
        saveSwitch.setChecked(PreferenceUtil.get().isSaveAsCarmera());
        saveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                PreferenceUtil.get().setSaveAsCarmera(isChecked);
            }
        });

        historySwitch.setChecked(PreferenceUtil.get().isRememberLastTemplate());
        historySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                PreferenceUtil.get().setRememberLastTemplate(isChecked);

            }
        });
    }

    private void checkUpgrade() {

        // Errors and failures both show the same version-error toast.
        UriHelper.upgrade(new DataCallback<UpgradeInfo>() {
            @Override
            public void onAppError(AppException error) {
                // Toasts use the application context, so they do not depend on this activity's
                // window.
                Toast.makeText(getApplication(), getString(R.string.get_version_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Toast.makeText(getApplication(), getString(R.string.get_version_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(UpgradeInfo info) {
                // A dialog is offered only when the server's version code is strictly greater than
                // the installed one; an equal or lower code shows the "latest version" toast.
                if (info.getVersionCode() > WApplication.getVersionCode()) {
                    // not on a screen the user has already left
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    UpgradeDialog dialog = new UpgradeDialog(SettingFragmentAct.this, info);
                    dialog.show();
                } else {
                    Toast.makeText(getApplication(), getString(R.string.is_latest_version), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_item_1:
                // Opens the photo-quality screen with a slide-in animation; when the user returns,
                // onResume refreshes the quality label.
                Intent intent = new Intent(context, PhotoDefinitionAct.class);
                context.startActivity(intent);
                overridePendingTransition(R.anim.base_slide_right_in,
                        R.anim.base_slide_left_out);
                break;
            case R.id.rl_item_2:
                // Tapping anywhere on the row flips the matching switch.
                saveSwitch.setChecked(!saveSwitch.isChecked());
                break;
            case R.id.rl_item_3:
                historySwitch.setChecked(!historySwitch.isChecked());
                break;
            case R.id.rl_item_4:
                checkUpgrade();
                break;
            case R.id.rl_item_5:
                openFeedback();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.fg_setting);

        // The views must be bound before initItems, which reads and wires them.
        initActionBar();
        bindViews();
        initItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow set in initActionBar closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so the label shows a quality chosen on another screen, and the
        // unread-feedback dot is checked again.
        refreshPhotoDefinitionText();
        loadFeedbackUnreadCount();
        MobclickAgent.onPageStart(getPageName());
    }

    @Override
    public String getPageName() {
        // The page name reported to the analytics agent in onPause and onResume.
        return "settingFACT";
    }
}
