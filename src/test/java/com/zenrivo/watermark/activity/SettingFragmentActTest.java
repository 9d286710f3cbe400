/*
 * Robolectric tests for the settings screen. Each test starts from fixed preferences and a running
 * backend. The first test walks through the quality picker, the two switches and the update
 * dialog. The second makes the installed version equal to the backend's so the check reports
 * "latest". The third swaps in a server with an empty folder and then stops it, checking both
 * error paths first through a raw `UriHelper.upgrade` callback and then through the screen's
 * toast. Update answers arrive asynchronously, so results are polled with `TestSupport.waitFor`.
 */
package com.zenrivo.watermark.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.kmfrog.dabase.data.DataCallback;
import com.kmfrog.dabase.exception.AppException;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.UriHelper;
import com.zenrivo.watermark.data.bean.UpgradeInfo;
import com.zenrivo.watermark.dialog.UpgradeDialog;
import com.zenrivo.watermark.utility.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentActTest {
    /**
     * Gives each test its own directory, removed after the test; only the error test uses it, as
     * the root of a server with nothing to serve.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Reassigned in the error test, so `tearDown` stops whichever server the field holds at that
     * point.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Definition 1 is shown as the general-quality label (checked at the start of the first
        // test), and both switches start checked.
        PreferenceUtil.get().setPhotoDefinition(1);
        PreferenceUtil.get().setSaveAsCarmera(true);
        PreferenceUtil.get().setRememberLastTemplate(true);
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Writes `versionCode` into Robolectric's package info for the app's own package, so the
     * screen's version compare sees the given code; call it before building the activity.
     */
    private static void setInstalledVersionCode(int code) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = code;
    }

    private static void waitForToast(String text) throws Exception {
        // `ShadowToast.getTextOfLatestToast()` is null until a toast appears, and
        // `text.equals(null)` is false, so this keeps polling until the wanted text is the latest
        // toast.
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // Quality, save to camera, remember template, update check with a newer version, feedback, version.
    @Test
    public void settingsStoreChoicesAndOfferTheNewerVersion() throws Exception {
        // `setup()` runs create, start and resume, so the version and quality labels are already
        // filled in when read.
        ActivityController<SettingFragmentAct> controller = Robolectric.buildActivity(SettingFragmentAct.class).setup();
        SettingFragmentAct settings = controller.get();
        assertEquals("V1.0", settings.versionText.getText().toString());
        assertEquals(settings.getString(R.string.text_setting_photo_general), settings.photoDefinitionText.getText().toString());

        settings.findViewById(R.id.rl_item_1).performClick();
        Intent quality = shadowOf(settings).getNextStartedActivity();
        assertEquals(PhotoDefinitionAct.class.getName(), quality.getComponent().getClassName());
        // Robolectric only records the started intent, so the picker is built by hand from that
        // intent.
        PhotoDefinitionAct definition = Robolectric.buildActivity(PhotoDefinitionAct.class, quality).setup().get();
        assertEquals(R.id.rb_definition_general, definition.definitionGroup.getCheckedRadioButtonId());
        // Picking high stores 2 and finishes the picker straight away.
        definition.findViewById(R.id.rb_definition_high).performClick();
        assertEquals(2, PreferenceUtil.get().getPhotoDefinition());
        assertTrue(definition.isFinishing());
        // The settings label is checked only after a pause/resume cycle, where the screen reads
        // the stored definition again.
        controller.pause().resume();
        assertEquals(settings.getString(R.string.text_setting_photo_hight), settings.photoDefinitionText.getText().toString());

        assertTrue(settings.saveSwitch.isChecked());
        assertTrue(settings.historySwitch.isChecked());
        // A click on the whole row flips both the switch and the stored flag. A later click on the
        // switch itself also writes the preference.
        settings.findViewById(R.id.rl_item_2).performClick();
        assertFalse(settings.saveSwitch.isChecked());
        assertFalse(PreferenceUtil.get().isSaveAsCarmera());
        settings.findViewById(R.id.rl_item_3).performClick();
        assertFalse(settings.historySwitch.isChecked());
        assertFalse(PreferenceUtil.get().isRememberLastTemplate());
        settings.historySwitch.performClick();
        assertTrue(PreferenceUtil.get().isRememberLastTemplate());

        settings.findViewById(R.id.rl_item_5).performClick();

        // With the installed code left as Robolectric sets it, the backend's version counts as
        // newer, so a dialog is expected.
        settings.findViewById(R.id.rl_item_4).performClick();
        // The answer comes back off the test thread, so the test polls for the dialog type rather
        // than checking once.
        TestSupport.waitFor("upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New shop templates and a weather element.",
                ((TextView) dialog.findViewById(R.id.tv_upgrade_description)).getText().toString());
        dialog.findViewById(R.id.tv_upgrade_later).performClick();
        assertFalse(dialog.isShowing());

        // an answer that comes after the user has left shows nothing
        settings.findViewById(R.id.rl_item_4).performClick();
        // The screen finishes before the second answer is delivered. `assertSame` then shows that
        // no new dialog replaced the dismissed one.
        settings.finish();
        TestSupport.upgradeAnswered();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    // Version compare: the backend's version equal to the installed one is "latest", no dialog.
    @Test
    public void sameVersionIsReportedAsLatest() throws Exception {
        setInstalledVersionCode(2);
        SettingFragmentAct settings = Robolectric.buildActivity(SettingFragmentAct.class).setup().get();
        settings.findViewById(R.id.rl_item_4).performClick();
        waitForToast(settings.getString(R.string.is_latest_version));
        // Robolectric resets shadow state between tests, so a null here means this test showed no
        // dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Backend errors: the server's error answer -> onAppError with its code, no server -> onFailure;
    // settings shows the same message for both.
    @Test
    public void backendErrorsReachTheirCallbacksAndSettingsSaysSo() throws Exception {
        backend.stop();
        // The server is restarted on an empty folder and `UriHelper` is pointed at its URL, so the
        // upgrade request gets an error answer instead of data.
        backend = new BackendServer(0, temp.newFolder("empty"));
        backend.start();
        UriHelper.setBaseUrl(backend.getBaseUrl());
        // A one-slot array lets the anonymous callback hand its result to the polling lambda.
        // Whichever callback fires stores what it received.
        final Object[] answer = new Object[1];
        DataCallback<UpgradeInfo> record = new DataCallback<UpgradeInfo>() {
            @Override
            public void onSuccess(UpgradeInfo data) {
                answer[0] = data;
            }

            @Override
            public void onFailure(Throwable throwable) {
                answer[0] = throwable;
            }

            @Override
            public void onAppError(AppException error) {
                answer[0] = error;
            }
        };
        UriHelper.upgrade(record);
        TestSupport.waitFor("server error", () -> answer[0] != null);
        // An error answer from the server reaches `onAppError`, and the `AppException` carries the
        // HTTP status, here 404.
        assertEquals(404, ((AppException) answer[0]).getCode());

        SettingFragmentAct settings = Robolectric.buildActivity(SettingFragmentAct.class).setup().get();
        String error = settings.getString(R.string.get_version_error);
        settings.findViewById(R.id.rl_item_4).performClick();
        waitForToast(error);

        // With no server listening, the same request fails at the transport level and reaches
        // `onFailure` as an `IOException`.
        backend.stop();
        // Cleared so the wait below sees the new answer and not the 404 from before.
        answer[0] = null;
        UriHelper.upgrade(record);
        TestSupport.waitFor("transport error", () -> answer[0] != null);
        assertTrue(answer[0] instanceof java.io.IOException);

        // Both errors show the same text, so the old toast is cleared; otherwise `waitForToast`
        // would match it at once.
        ShadowToast.reset();
        settings.findViewById(R.id.rl_item_4).performClick();
        waitForToast(error);
        // Runs anything queued on the main looper before checking that neither failure opened a
        // dialog.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
