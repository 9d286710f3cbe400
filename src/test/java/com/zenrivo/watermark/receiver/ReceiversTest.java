/*
 * Tests the upgrade download receiver and the push receivers. enqueuedUpgrade runs the whole path:
 * a settings row, the UpgradeDialog fed by the backend stub, the intent that starts
 * DownloadService, and a synchronous run of that service. It returns the one download id in
 * DownloadService's static downloadIdList. complete broadcasts download completion for an id and
 * idles the looper so the receiver has run before the checks.
 */
package com.zenrivo.watermark.receiver;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.happybee.push.Push;
import com.zenrivo.watermark.DownloadService;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.activity.SettingFragmentAct;
import com.zenrivo.watermark.dialog.UpgradeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * MIME type for APKs, checked on both the download request and the install intent.
     */
    private static final String APK = "application/vnd.android.package-archive";
    private Application app;
    private BackendServer backend;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // downloadIdList is static, so ids left by an earlier test would otherwise remain.
        DownloadService.downloadIdList.clear();
    }

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    private long enqueuedUpgrade() throws Exception {
        backend = TestSupport.startBackend();
        SettingFragmentAct settings = Robolectric.buildActivity(SettingFragmentAct.class).setup().get();
        settings.findViewById(R.id.rl_item_4).performClick();
        // The dialog appears only after the backend answers the upgrade check, so the test polls
        // for it.
        TestSupport.waitFor("upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_upgrade_ok).performClick();
        assertFalse(dialog.isShowing());
        // Only the start intent is captured, so it is handed to a built IntentService whose
        // handleIntent runs the download enqueue on the test thread.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildIntentService(DownloadService.class, start).create().handleIntent();
        // Exactly one enqueued id is expected, and the tests below use it as the id that belongs
        // to the service.
        assertEquals(1, DownloadService.downloadIdList.size());
        return DownloadService.downloadIdList.get(0);
    }

    private static ShadowDownloadManager downloads() {
        // The shadow of the system DownloadManager, where an enqueued request can be looked up by
        // id and given a status.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void complete(long id) {
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        app.sendBroadcast(done);
        // The broadcast is delivered only once the main looper runs.
        ShadowLooper.idleMainLooper();
    }

    // The upgrade dialog's OK has DownloadService fetch the backend's APK; its completion starts the install.
    @Test
    public void upgradeDownloadsTheApkAndInstallsItWhenDone() throws Exception {
        long id = enqueuedUpgrade();
        DownloadManager.Request request = downloads().getRequest(id);
        // The APK URL is the stub's base URL plus the apk path.
        assertEquals(backend.getBaseUrl() + "apk/watermark-1.1.apk", shadowOf(request).getUri().toString());
        assertEquals(APK, shadowOf(request).getMimeType().toString());
        String destination = shadowOf(request).getDestination().getPath();
        // The destination must lie under the public Downloads folder; the path is the failure
        // message.
        assertTrue(destination, destination.startsWith(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath()));

        // The status must be set before the broadcast, because the status decides whether the
        // install starts.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(id);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertEquals("file", install.getData().getScheme());
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an activity.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Once installed, the id is removed from the list.
        assertTrue(DownloadService.downloadIdList.isEmpty());
    }

    // Only the service's own successful downloads are installed; a failed one is dropped from the list.
    @Test
    public void otherOrFailedDownloadsAreNotInstalled() throws Exception {
        long id = enqueuedUpgrade();
        // An id the service never enqueued is ignored, and the list still holds the real one.
        complete(id + 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, DownloadService.downloadIdList.size());

        // A failed download starts no install, but its id is still dropped.
        shadowOf(downloads().getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        complete(id);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(DownloadService.downloadIdList.isEmpty());
    }

    // Push registration hands the device token to its receiver; pass-through messages reach theirs.
    @Test
    public void pushBroadcastsReachTheirReceivers() {
        Push.register(app);
        ShadowLooper.idleMainLooper();
        Intent token = TestSupport.deviceTokenBroadcast();
        assertFalse(token.getData().toString().isEmpty());
        assertReceivedBy(token, DeviceTokenReceiver.class);

        // A valid JSON message and plain text are both sent. Nothing is asserted after the send,
        // so the test checks only routing and that handling neither fails nor throws.
        for (String message : new String[]{"{\"title\":\"new templates\"}", "not json"}) {
            // setPackage limits delivery to this app's receivers.
            Intent push = new Intent("com.happybee.push.action.RECEIVE_MESSAGE").setPackage(app.getPackageName());
            push.putExtra("received_message", message);
            assertReceivedBy(push, PushMessageReceiver.class);
            app.sendBroadcast(push);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Requires exactly one registered receiver for the intent, and that it is of the given class.
     */
    private void assertReceivedBy(Intent intent, Class<?> receiver) {
        List<android.content.BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        assertEquals(1, receivers.size());
        assertEquals(receiver, receivers.get(0).getClass());
    }
}
