/*
 * Shows a splash ad and then opens MainFragmentAct, first asking for write access to external
 * storage when it is missing. onCreate either starts push registration and the ad right away, or
 * leaves the flow to the permission result. The boolean fields track the ad across lifecycle
 * callbacks. adDone is set when the activity stops, or on pause once the ad was clicked, and after
 * that onRestart jumps to the main screen. While adDone is still false, the ad closing or failing
 * makes the jump instead.
 */
package com.zenrivo.watermark.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.happybee.push.Push;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.UriHelper;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.data.bean.OnlineConfigInfo;
import com.zenrivo.watermark.utility.PreferenceUtil;
import com.kmfrog.dabase.data.DataCallback;
import com.superlab.ad.AdLoader;

import java.util.ArrayList;

public class SplashActivity extends BaseActivity implements AdLoader.AdCallback {

    /**
     * Ties the permission result to the requests made here and by the dialog buttons.
     */
    private static final int REQUEST_PERMISSION_REQUEST_CODE = 103;

    public boolean adDone;
    public boolean adClicked;
    public boolean waitingOnRestart = false;
    public boolean permissionRequestPending;
    public boolean permissionRequested;

    private void goToMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainFragmentAct.class);
        startActivity(intent);
        finish();
    }

    /**
     * Jumps only when the window has focus or a restart is awaited, and only if
     * AdLoader.hasJumped() is false; otherwise it marks a restart as awaited. onRestart, its
     * caller, sets waitingOnRestart first, so there only hasJumped decides.
     */
    private void tryJumpToMain() {
        if ((hasWindowFocus() || waitingOnRestart) && !AdLoader.hasJumped()) {
            final Intent intent = new Intent(this, MainFragmentAct.class);
            startActivity(intent);
            finish();
        } else {
            waitingOnRestart = true;
        }
    }

    private void loadSplashAd() {

        // The config result stores the ad-source flag in preferences. The read below takes
        // whatever value is stored when this method runs.
        UriHelper.onLineConfig(new DataCallback<OnlineConfigInfo>() {
            @Override
            public void onSuccess(OnlineConfigInfo onlineConfigInfo) {
                if (null != onlineConfigInfo) {
                    PreferenceUtil.get().setUseTouTiao(onlineConfigInfo.isShow_toutiao_ad());
                }
            }
        });
        boolean ttAd = PreferenceUtil.get().isUseTouTiao(true);
        // The spread ad fills spread_layout with skip_view as its skip control, and this activity
        // receives the ad callbacks.
        AdLoader.singleton().loadSpread(this, ttAd, R.drawable.ic_launcher, (RelativeLayout) findViewById(R.id.spread_layout), (ViewGroup) findViewById(R.id.skip_view), this);
    }

    @Override
    public void onAdClicked(int source) {
        // Recorded so that onPause can mark the ad as done when the click leaves this screen.
        adClicked = true;
    }

    @Override
    public void onAdClose() {
        // Once adDone is set, the activity has paused after a click or has stopped, and onRestart
        // makes the jump instead.
        if (!adDone) {
            goToMain();
        }
    }

    @Override
    public void onAdFailed() {
        if (!adDone) {
            goToMain();
        }
    }

    @Override
    public void onAdReceived(AdLoader.AdInfo adInfo, int source) {
    }

    @Override
    public void onVideoAdComplete() {
    }

    /**
     * permissionRequestPending holds requestAllPower's result, which is true when a permission
     * request is pending. Only when nothing is pending do push registration and the splash ad
     * start here. Otherwise the permission callback handles both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        permissionRequestPending = requestAllPower();
        if (!permissionRequestPending) {
            Push.register(WApplication.get());
            loadSplashAd();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to the superclass while no permission request is pending; during a
        // pending request it is handled as usual.
        if (!permissionRequestPending && KeyEvent.KEYCODE_BACK == keyCode) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // A click on the ad leaves for its landing page. Marking the ad as done here makes the
        // return through onRestart go straight to the main screen.
        if (adClicked) {
            adDone = true;
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_REQUEST_CODE) {
            // Only the storage entry is acted on. A denial shows a non-cancelable dialog: OK asks
            // again with the same code, which brings the result back here, and the other button
            // finishes the activity. A grant registers push and jumps to the main screen without
            // loading the splash ad.
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        new AlertDialog.Builder(this).setMessage(R.string.umcsdk_permission).setPositiveButton(R.string.umcsdk_permission_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_REQUEST_CODE);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.umcsdk_permission_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).setCancelable(false).show();
                    } else {
                        Push.register(WApplication.get());
                        goToMain();
                    }
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (adDone) {
            goToMain();
        } else {
            waitingOnRestart = true;
            tryJumpToMain();
        }
    }

    @Override
    public void onStop() {
        // Stopping ends the ad wait for this instance, so any later restart goes to the main
        // screen.
        adDone = true;
        super.onStop();
    }

    /**
     * On API 21 and up, returns true when a listed permission is not granted, after either showing
     * the rationale dialog or issuing the request directly. Below 21, or with everything granted,
     * it asks nothing and returns false. Only WRITE_EXTERNAL_STORAGE is listed.
     */
    public boolean requestAllPower() {
        // Reset on each call so that a value left by an earlier call cannot suppress the direct
        // request.
        permissionRequested = false;
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ArrayList<String> permissionList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                String permissionName = permissions[i];

                if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permissionName);

                    // The rationale dialog's button issues the request itself, so the dialog
                    // counts as requested and no request is issued beside it.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                        new AlertDialog.Builder(this).setMessage(R.string.tip_wirte_permissions).setPositiveButton(R.string.tt_label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashActivity.this, permissionList.toArray(new String[permissionList.size()]), REQUEST_PERMISSION_REQUEST_CODE);
                                permissionRequested = true;
                            }
                        }).setCancelable(false).show();
                        permissionRequested = true;
                    }
                }
            }

            if (permissionList.size() > 0) {
                if (!permissionRequested) {
                    ActivityCompat.requestPermissions(SplashActivity.this, permissionList.toArray(new String[permissionList.size()]), REQUEST_PERMISSION_REQUEST_CODE);
                    permissionRequested = true;
                }

                return true;
            }
        }
        return false;
    }
}
