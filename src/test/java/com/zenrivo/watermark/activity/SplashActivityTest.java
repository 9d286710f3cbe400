/*
 * Robolectric tests that drive the splash screen's storage permission flow. On launch the screen
 * asks for write-external-storage with request code 103. A refusal shows a dialog that cannot be
 * cancelled: its positive button asks again and its negative button finishes the screen. A grant
 * leads to a device-token broadcast, a start of MainFragmentAct and a finishing splash. Only the
 * online-config test starts the backend stub, and tearDown stops it when it was started.
 */
package com.zenrivo.watermark.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.utility.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The single permission the splash requests. Each request is checked against it, and answer
     * passes it back as the permissions argument.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Stays null unless a test starts the stub, so tearDown checks it before stopping.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        // Set to true before every test. The config test then waits for isUseTouTiao(true) to read
        // false, and that change is its only sign that the online config was stored.
        PreferenceUtil.get().setUseTouTiao(true);
    }

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Feeds a result for request code 103 straight into the activity's callback, as if the system
     * prompt had returned. It returns the newest dialog only on a denial. On a grant it returns
     * null, because the newest dialog may be the one shown for an earlier refusal.
     */
    private static AlertDialog answer(SplashActivity splash, int result) {
        splash.onRequestPermissionsResult(103, STORAGE, new int[]{result});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return result == PackageManager.PERMISSION_DENIED ? dialog : null;
    }

    // Storage asked, refused -> retry dialog, granted -> push registration and home.
    @Test
    public void launchAsksForStorageRetriesOnRefusalAndOpensHomeWhenGranted() {
        // setup() takes the activity through create, start and resume, so the permission request
        // has already been made when the assertions run.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        assertEquals(103, first.requestCode);
        assertArrayEquals(STORAGE, first.requestedPermissions);
        assertTrue(splash.permissionRequestPending);

        AlertDialog dialog = answer(splash, PackageManager.PERMISSION_DENIED);
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so the user can leave it only through retry or quit.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the new request is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest retry = shadowOf(splash).getLastRequestedPermission();
        // A different request object shows the activity asked again, rather than the first request
        // being read twice.
        assertNotSame(first, retry);
        assertArrayEquals(STORAGE, retry.requestedPermissions);
        assertFalse(splash.isFinishing());
        assertFalse(TestSupport.started(splash, MainFragmentAct.class));
        // No push registration happens while storage is still refused.
        assertEquals(null, TestSupport.deviceTokenBroadcast());

        // The shadow application grants the permission first, and then the grant is reported to
        // the callback.
        TestSupport.grantPermissions();
        answer(splash, PackageManager.PERMISSION_GRANTED);
        ShadowLooper.idleMainLooper();
        Intent token = TestSupport.deviceTokenBroadcast();
        assertNotNull(token);
        // The device token travels as the broadcast's data URI and must not be empty.
        assertFalse(token.getData().toString().isEmpty());
        assertTrue(TestSupport.started(splash, MainFragmentAct.class));
        assertTrue(splash.isFinishing());
    }

    // With storage already granted: push, online config stored, no splash ad -> home.
    @Test
    public void launchWithStorageStoresOnlineConfigAndOpensHome() throws Exception {
        // The stub backend serves the online config that clears the flag set in setUp.
        backend = TestSupport.startBackend();
        TestSupport.grantPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With storage already granted there is no request and no pending flag.
        assertFalse(splash.permissionRequestPending);
        assertEquals(null, shadowOf(splash).getLastRequestedPermission());
        // Polls until the condition holds, because the config arrives off the main thread.
        TestSupport.waitFor("online config stored", () -> !PreferenceUtil.get().isUseTouTiao(true));
        assertNotNull(TestSupport.deviceTokenBroadcast());
        assertTrue(TestSupport.started(splash, MainFragmentAct.class));
        assertTrue(splash.isFinishing());
    }

    // Refusal, then "Quit" closes the app without push registration or home.
    @Test
    public void quitAfterRefusalClosesTheSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = answer(splash, PackageManager.PERMISSION_DENIED);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Quit only finishes the splash; it neither registers push nor opens home.
        assertTrue(splash.isFinishing());
        assertFalse(TestSupport.started(splash, MainFragmentAct.class));
        assertEquals(null, TestSupport.deviceTokenBroadcast());

        // the next launch gives the reason first; only its OK asks, once
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // A new activity instance stands for the next launch. The rationale flag set just before
        // applies to it.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.permissionRequestPending);
        // The request is already marked pending, but no system prompt has gone out yet, because
        // the reason dialog comes first.
        assertEquals(null, shadowOf(splash).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The system prompt is requested only after OK is pressed on the reason dialog.
        assertArrayEquals(STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
    }
}
