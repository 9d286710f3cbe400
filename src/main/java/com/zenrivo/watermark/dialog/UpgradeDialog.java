/*
 * Shows an UpgradeInfo's version name and description in a titleless dialog. "Upgrade" starts
 * DownloadService with the info's URL under DownloadService.EXTRA_URL and then dismisses; "Later"
 * only dismisses. The activity given to the constructor is the dialog's context, formats the title
 * string and starts the service.
 */
package com.zenrivo.watermark.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenrivo.watermark.DownloadService;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.data.bean.UpgradeInfo;

/**
 * Tells of a newer version. "Upgrade" has DownloadService fetch the APK, which DownloadReceiver
 * then installs; "Later" only closes the dialog.
 */
public class UpgradeDialog extends Dialog implements View.OnClickListener {

    public Activity activity;
    public UpgradeInfo upgradeInfo;

    public UpgradeDialog(Activity activity, UpgradeInfo upgradeInfo) {
        super(activity);
        this.activity = activity;
        this.upgradeInfo = upgradeInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android refuses a window feature requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upgrade);
        ((TextView) findViewById(R.id.tv_upgrade_title)).setText(
                activity.getString(R.string.scr_upgrade_title, upgradeInfo.getVersionName()));
        ((TextView) findViewById(R.id.tv_upgrade_description)).setText(upgradeInfo.getDescription());
        findViewById(R.id.tv_upgrade_ok).setOnClickListener(this);
        findViewById(R.id.tv_upgrade_later).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_upgrade_ok:
                // The fetch runs in a started service rather than in the dialog, so it can carry
                // on after the dismiss that follows.
                Intent intent = new Intent(activity, DownloadService.class);
                intent.putExtra(DownloadService.EXTRA_URL, upgradeInfo.getUrl());
                activity.startService(intent);
                dismiss();
                break;
            case R.id.tv_upgrade_later:
                dismiss();
                break;
        }
    }
}
