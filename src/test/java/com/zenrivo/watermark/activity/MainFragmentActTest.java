/*
 * Tests the home screen against a stub backend started fresh for each test. On open, the screen
 * clears the share folder, scans photos, loads templates, fetches the weather for the last known
 * location and offers an upgrade when the backend reports a newer version. The tests also cover
 * the login cell toggling its title, ad slots staying empty when no ad arrives, and the two-press
 * Back exit. Each test builds its own activity; the location fix and stale file are arranged
 * before the build because the housekeeping starts during setup.
 */
package com.zenrivo.watermark.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.dialog.UpgradeDialog;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.template.TemplateData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import chen.yoyo.com.muclib.MobleAuthnHelper;
import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainFragmentActTest {
    /**
     * Started before and stopped after each test, so no answer from one test reaches another.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        // Permissions are granted before the backend starts, so the activity's location and
        // storage work can run during setup.
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Drives the activity through create, start and resume, which is when the housekeeping and
     * network calls begin.
     */
    private static MainFragmentAct home() {
        return Robolectric.buildActivity(MainFragmentAct.class).setup().get();
    }

    /**
     * Clicks a cell and reads the class of the next started intent. Each call consumes one queued
     * intent, so consecutive calls each see the screen opened by their own click.
     */
    private static String opened(MainFragmentAct home, int cellId) {
        home.findViewById(cellId).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    // Housekeeping on open (the weather where the device is, from the backend), the upgrade dialog for a newer backend version, the cells' screens.
    @Test
    public void homeKeepsHouseOffersUpgradeAndOpensEachCell() throws Exception {
        // A stale file placed in the share folder before the screen opens must be deleted by the
        // housekeeping.
        final File stale = new File(WApplication.getSharePhotoFile(), "old.jpg");
        TestSupport.writePhoto(stale, 8, 8, Color.GRAY);
        // Set as the last known GPS fix before the activity is built, because the weather request
        // made on open reads this position.
        Location shanghai = new Location(LocationManager.GPS_PROVIDER);
        shanghai.setLatitude(31.2);
        shanghai.setLongitude(121.5);
        shanghai.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, shanghai);

        MainFragmentAct home = home();
        // The upgrade answer arrives asynchronously, so the test polls until the latest dialog is
        // an UpgradeDialog. The title is then formatted with the version "1.1" from the backend.
        TestSupport.waitFor("upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.scr_upgrade_title, "1.1"),
                ((TextView) dialog.findViewById(R.id.tv_upgrade_title)).getText().toString());

        TestSupport.waitFor("share folder emptied", () -> !stale.exists());
        final LocalImageModel model = LocalImageModel.getInstance(home);
        TestSupport.waitFor("photo scan", () -> model.getScanImageState() == LocalImageModel.SCAN_PHOTO_SUCCESS);
        TestSupport.waitFor("templates loaded", () -> !TemplateData.instance().templateList().isEmpty());
        // The backend's weather answer for that position is expected to set weather type 2 and
        // temperature 27 in LocalImageModel's static fields.
        TestSupport.waitFor("the backend's weather there", () -> LocalImageModel.wWeatherType == 2);
        assertEquals(27, LocalImageModel.WTemperature);

        // Each cell opens a different screen: make, saved, settings and shop, in that order.
        assertEquals(SelectPhotoFramgentAct.class.getName(), opened(home, R.id.main_make));
        assertEquals(AishuiyinPhotoFramgentAct.class.getName(), opened(home, R.id.main_saved));
        assertEquals(SettingFragmentAct.class.getName(), opened(home, R.id.main_settings));
        assertEquals(ShopFragmentAct.class.getName(), opened(home, R.id.main_shop));

        // a home screen left before its upgrade answer comes shows no dialog
        int shown = ShadowDialog.getShownDialogs().size();
        // Built only through create and then finished, so the activity is gone before TestSupport
        // delivers the upgrade answer. The shown-dialog count must stay the same.
        Robolectric.buildActivity(MainFragmentAct.class).create().get().finish();
        TestSupport.upgradeAnswered();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // The login cell logs in, then out; its title follows.
    @Test
    public void loginCellLogsInAndOut() {
        MainFragmentAct home = home();
        View cell = home.findViewById(R.id.main_login);
        TextView title = (TextView) cell.findViewById(R.id.item_title);
        assertEquals(home.getString(R.string.login_or_register), title.getText().toString());

        cell.performClick();
        // The login result is posted to the main looper and only applied once the looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(MobleAuthnHelper.getInstance(home).haveOneStepLogined());
        // The title view is looked up again instead of reusing the earlier reference, so a cell
        // rebound after login is still the one read.
        title = (TextView) home.findViewById(R.id.main_login).findViewById(R.id.item_title);
        assertEquals(home.getString(R.string.is_logged_in), title.getText().toString());

        home.findViewById(R.id.main_login).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MobleAuthnHelper.getInstance(home).haveOneStepLogined());
        title = (TextView) home.findViewById(R.id.main_login).findViewById(R.id.item_title);
        assertEquals(home.getString(R.string.login_or_register), title.getText().toString());
    }

    // No ad comes, so the pager stays empty behind its placeholder and the grid keeps its five cells.
    @Test
    public void adSlotsKeepTheirPlaceholders() {
        MainFragmentAct home = home();
        // Runs pending main-thread work so any ad callback would already have landed; with none,
        // the placeholder stays visible and the pager adapter holds zero pages.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, home.placeHolder.getVisibility());
        assertEquals(0, home.adPager.getAdapter().getCount());
        RecyclerView grid = home.contentView;
        assertEquals(5, grid.getAdapter().getItemCount());
        // Only the children laid out on screen are checked; a cell either lacks the ad badge view
        // or hides it with GONE.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View badge = grid.getChildAt(i).findViewById(R.id.item_ad_decoration);
            assertTrue(badge == null || badge.getVisibility() == View.GONE);
        }
    }

    // The first Back only warns, the second exits.
    @Test
    public void backTwiceExits() {
        MainFragmentAct home = home();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only shows the exit toast and leaves the activity running.
        home.dispatchKeyEvent(back);
        assertEquals(home.getString(R.string.text_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        // A second Back dispatched without a wait finishes the activity and kills the app's own
        // process, which ShadowProcess records.
        home.dispatchKeyEvent(back);
        assertTrue(home.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
