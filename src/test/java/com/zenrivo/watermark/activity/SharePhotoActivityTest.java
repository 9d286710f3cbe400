/*
 * Robolectric tests for the share screen. `setUp` writes two photo files into the share-photo
 * folder and puts their paths into `LocalImageModel`'s share list, which the screen reads for both
 * its photo grid and the streams it sends. `addTarget` registers activities with the shadow
 * package manager, and these make up the target grid. Targets must therefore be registered before
 * the activity is built or `SharePhotoModel.getShareAppList` is called. The tests cover the
 * targets the grid shows and their order, the intents a tap sends, the save-to-camera button and
 * when it is hidden, and the home menu, which clears the picker's selections.
 */
package com.zenrivo.watermark.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.model.SharePhotoModel;
import com.zenrivo.watermark.model.data.AppInfo;
import com.zenrivo.watermark.utility.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharePhotoActivityTest {
    private Application app;
    /**
     * Absolute paths in the order they were written; the stream assertions compare against this
     * order.
     */
    private final List<String> photos = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshDevice();
        // The default here is on, so the screen hides its save button; tests that need the button
        // turn it off.
        PreferenceUtil.get().setSaveAsCarmera(true);
        photos.clear();
        for (int i = 0; i < 2; i++) {
            // Timestamp-style names with the index appended give two distinct files in the share
            // folder.
            File file = new File(WApplication.getSharePhotoFile(), "20240101120000" + i + ".jpg");
            photos.add(TestSupport.writePhoto(file, 40, 30, 0xFF00AA00 + i).getAbsolutePath());
        }
        // The screen takes its photos from this singleton list, not from the files on disk.
        LocalImageModel.getInstance(app).getSharePhotoList().addAll(photos);
    }

    static void addTarget(String pkg, String cls, String label, String action) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = cls;
        info.nonLocalizedLabel = label;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(action);
        // Android resolves implicit `startActivity` intents only to filters that include
        // `CATEGORY_DEFAULT`.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The literal type is always well-formed, but `addDataType` declares a checked
            // exception, so it is rethrown unchecked.
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    /**
     * Reads the target names straight from the grid's adapter. Each item is an `AppInfo`.
     */
    static List<String> names(GridView grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((AppInfo) grid.getAdapter().getItem(i)).getAppName());
        }
        return names;
    }

    static void click(GridView grid, int position) {
        // Builds the cell with `getView` and passes `position` as both position and id, so the
        // item listener sees the same index either way.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void showsPhotosSharesSavesToCameraFolderAndGoesHome() throws Exception {
        addTarget("com.whatsapp", "com.whatsapp.ShareActivity", "WhatsApp", Intent.ACTION_SEND_MULTIPLE);
        addTarget("com.tencent.mm", "com.tencent.mm.ShareImgUI", "WeChat", Intent.ACTION_SEND_MULTIPLE);
        // Turned off so the save button is shown and can be clicked later in this test.
        PreferenceUtil.get().setSaveAsCarmera(false);
        SharePhotoActivity activity = Robolectric.buildActivity(SharePhotoActivity.class).setup().get();

        assertEquals(2, ((GridView) activity.findViewById(R.id.gv_photo)).getAdapter().getCount());
        GridView share = (GridView) activity.findViewById(R.id.gv_share);
        // The order is not the order of registration: the target registered second comes first,
        // then the first one, and the "More" entry is always last.
        assertEquals(Arrays.asList("WeChat", "WhatsApp", "More"), names(share));

        click(share, 1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity"), sent.getComponent());
        assertEquals("image/*", sent.getType());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(new File(photos.get(0))), Uri.fromFile(new File(photos.get(1)))), uris);

        // Position 2 is "More". It wraps the same send, with the same URIs, in a chooser, and the
        // inner intent has no component so the system can list every match.
        click(share, 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, inner.getAction());
        assertEquals(uris, inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(null, inner.getComponent());

        View save = activity.findViewById(R.id.ll_save_photo);
        assertEquals(View.VISIBLE, save.getVisibility());
        // After one click the label reads "Saved" and the view stops taking clicks.
        save.performClick();
        assertEquals("Saved", ((TextView) activity.findViewById(R.id.tv_save)).getText().toString());
        assertFalse(save.isClickable());
        // Copying happens in the background, so each copy in the camera folder is polled until its
        // length matches the source file.
        for (final String path : photos) {
            TestSupport.waitFor("copy in the camera folder", () -> {
                File copy = new File(WApplication.getSavePhotoPH(), new File(path).getName());
                return copy.length() == new File(path).length();
            });
        }

        // One photo is selected through each of the two selection lists. Going home must empty
        // both lists and clear `isSelectedInTuKu` on the bean that was added through the second
        // list.
        LocalImageModel.getInstance(app).addSelectedItem(PhotosBean.constructPhotoBean(photos.get(0), "x", null));
        PhotosBean saved = PhotosBean.constructPhotoBean(photos.get(1), "aishuiyin", null);
        LocalImageModel.getInstance(app).addSelectedItemByTUKU(saved);
        shadowOf(activity).clickMenuItem(R.id.menu_home_actionbar);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainFragmentAct.class.getName(), home.getComponent().getClassName());
        // Only the two flags are masked, so any other flags on the home intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                home.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(LocalImageModel.getInstance(app).getSelectList().isEmpty());
        assertTrue(LocalImageModel.getInstance(app).getTUKUselectList().isEmpty());
        assertFalse(saved.isSelectedInTuKu());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveButtonHiddenWhenSavedAutomaticallyOrFromSavedPhotos() {
        // With saving to camera on (from `setUp`), the button is gone and a `save_photo_auto`
        // toast is shown.
        SharePhotoActivity auto = Robolectric.buildActivity(SharePhotoActivity.class).setup().get();
        assertEquals(View.GONE, auto.findViewById(R.id.ll_save_photo).getVisibility());
        assertEquals(app.getString(R.string.save_photo_auto), ShadowToast.getTextOfLatestToast());
        assertEquals("Share", auto.getSupportActionBar().getTitle().toString());

        PreferenceUtil.get().setSaveAsCarmera(false);
        // The `fromAishuiyinFragmentAct` extra hides the button even with saving to camera off.
        Intent intent = new Intent(app, SharePhotoActivity.class).putExtra("fromAishuiyinFragmentAct", true);
        SharePhotoActivity fromSaved = Robolectric.buildActivity(SharePhotoActivity.class, intent).setup().get();
        assertEquals(View.GONE, fromSaved.findViewById(R.id.ll_save_photo).getVisibility());
        assertEquals("Share", fromSaved.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void shareTargetsFollowShareListOnEveryVisit() {
        addTarget("org.example.gallery", "org.example.gallery.Send", "Gallery", Intent.ACTION_SEND_MULTIPLE);
        addTarget("com.whatsapp", "com.whatsapp.ShareActivity", "WhatsApp", Intent.ACTION_SEND_MULTIPLE);
        addTarget("com.sina.weibo", "com.sina.weibo.A", "Weibo", Intent.ACTION_SEND_MULTIPLE);
        addTarget("com.sina.weibo", "com.sina.weibo.B", "Weibo Story", Intent.ACTION_SEND_MULTIPLE);
        addTarget("com.tencent.mm", "com.tencent.mm.ShareImgUI", "WeChat", Intent.ACTION_SEND_MULTIPLE);
        // Three calls in a row must give the same list, so entries do not pile up between visits.
        for (int visit = 0; visit < 3; visit++) {
            List<AppInfo> apps = SharePhotoModel.getInstance(app).getShareAppList();
            List<String> names = new ArrayList<String>();
            for (AppInfo info : apps) {
                names.add(info.getAppName());
            }
            // The first target registered is left out. Of the two activities in one package, only
            // one entry appears, and index 1 checks that it launches class `B`.
            assertEquals("visit " + visit, Arrays.asList("WeChat", "Weibo Story", "WhatsApp", "More"), names);
            assertEquals("com.sina.weibo.B", apps.get(1).getAppLauncherClassName());
            // The "More" entry has no package name.
            assertEquals(null, apps.get(3).getAppPkgName());
        }
    }

    // Single or several follows the photos being shared, not the picker's selection.
    @Test
    public void oneSharedPhotoGoesToSingleTargetsWhateverIsSelected() {
        addTarget("com.whatsapp", "com.whatsapp.ShareActivity", "WhatsApp", Intent.ACTION_SEND);
        addTarget("com.instagram.android", "com.instagram.Share", "Instagram", Intent.ACTION_SEND_MULTIPLE);
        for (String path : photos) {
            LocalImageModel.getInstance(app).addSelectedItem(PhotosBean.constructPhotoBean(path, "x", null));
        }
        // The picker still has both photos selected, but only one is left to share, and that count
        // decides the send type.
        LocalImageModel.getInstance(app).getSharePhotoList().remove(photos.get(1));
        SharePhotoActivity activity = Robolectric.buildActivity(SharePhotoActivity.class).setup().get();
        GridView share = (GridView) activity.findViewById(R.id.gv_share);
        // Only the `ACTION_SEND` target is listed; the target registered with
        // `ACTION_SEND_MULTIPLE` only is left out.
        assertEquals(Arrays.asList("WhatsApp", "More"), names(share));

        click(share, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        // For a single photo, `EXTRA_STREAM` holds one `Uri`, not a list.
        assertEquals(Uri.fromFile(new File(photos.get(0))), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
