/*
 * Runs the saved-photos screen end to end on a fresh device: it browses the grid, selects, shares
 * and deletes saved photos, then leaves through Home. Selections live in the shared
 * LocalImageModel singleton, which the share screen also reads. The assertions therefore follow
 * the same model through the grid, the share intent, the share screen's outgoing intent, the files
 * on disk and the media index.
 */
package com.zenrivo.watermark.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.model.LocalImageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenrivo.watermark.TestSupport.day;
import static com.zenrivo.watermark.TestSupport.paths;
import static com.zenrivo.watermark.TestSupport.photo;
import static com.zenrivo.watermark.TestSupport.root;
import static com.zenrivo.watermark.TestSupport.saved;
import static com.zenrivo.watermark.activity.SelectPhotoFramgentActTest.headers;
import static com.zenrivo.watermark.activity.SelectPhotoFramgentActTest.marked;
import static com.zenrivo.watermark.activity.SelectPhotoFramgentActTest.shown;
import static com.zenrivo.watermark.activity.SelectPhotoFramgentActTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AishuiyinPhotoFramgentActTest {

    @Test
    public void savedPhotosBrowseSelectShareDelete() throws Exception {
        // Resets shared state first, because LocalImageModel is a singleton and a leftover
        // selection or scan would change every list this test checks.
        TestSupport.freshDevice();
        String s0 = photo(saved("s0.jpg"), 0, 0, true);
        String s1 = photo(saved("s1.jpg"), 1, 0, true);
        String s2 = photo(saved("s2.jpg"), 2, 0, false);
        // The camera photo lies outside the saved folder, so the grid that follows must list only
        // s0, s1 and s2.
        photo(root("DCIM/Camera/c.jpg"), 0, 1, true);
        final AishuiyinPhotoFramgentAct act = Robolectric.buildActivity(AishuiyinPhotoFramgentAct.class).setup().get();
        // The grid is filled in the background, so the test polls until the adapter exists and the
        // progress dialog is gone before reading anything.
        TestSupport.waitFor("saved photos shown", () -> act.gridAdapter != null && !act.progressDialog.isShowing());
        LocalImageModel model = LocalImageModel.getInstance(act);

        assertEquals(Arrays.asList(s0, s1, s2), shown(act.gridAdapter));
        assertEquals(Arrays.asList(day(0), day(1), day(2)), headers(act.gridView));

        // Tapping position 1 twice selects and then deselects s1, so only s0 and s2 stay picked.
        // The model lists the latest pick first, which gives s2, s0.
        tap(act.gridView, 0);
        tap(act.gridView, 2);
        tap(act.gridView, 1);
        tap(act.gridView, 1);
        assertEquals(Arrays.asList(s2, s0), paths(model.getTUKUselectList()));
        // Marks are read from the grid's own views, so this checks that the display agrees with
        // the model's list.
        assertTrue(marked(act.gridView, 0));
        assertFalse(marked(act.gridView, 1));
        assertTrue(marked(act.gridView, 2));

        // The share menu copies the selection, in the same order, into the model's share list and
        // starts SharePhotoActivity with a boolean extra naming this screen.
        shadowOf(act).clickMenuItem(R.id.menu_share_actionbar);
        Intent share = shadowOf(act).getNextStartedActivity();
        assertEquals(SharePhotoActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("fromAishuiyinFragmentAct", false));
        assertEquals(Arrays.asList(s2, s0), model.getSharePhotoList());
        // Two share targets are registered, one answering single sends and one answering multiple
        // sends.
        SharePhotoActivityTest.addTarget("com.whatsapp", "com.whatsapp.ShareActivity", "WhatsApp", Intent.ACTION_SEND);
        SharePhotoActivityTest.addTarget("com.instagram.android", "com.instagram.Share", "Instagram", Intent.ACTION_SEND_MULTIPLE);
        SharePhotoActivity shareScreen = Robolectric.buildActivity(SharePhotoActivity.class, share).setup().get();
        GridView targets = (GridView) shareScreen.findViewById(R.id.gv_share);
        // With two photos selected, only the target that accepts ACTION_SEND_MULTIPLE is listed,
        // followed by the "More" entry.
        assertEquals(Arrays.asList("Instagram", "More"), SharePhotoActivityTest.names(targets));
        SharePhotoActivityTest.click(targets, 0);
        Intent sent = shadowOf(shareScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // The stream extra carries file URIs in selection order, s2 before s0.
        assertEquals(Arrays.asList(Uri.fromFile(new File(s2)), Uri.fromFile(new File(s0))),
                sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Deleting runs off the main thread, so the test polls for the files to disappear before
        // checking that the unselected s1 survives and the selection is cleared.
        shadowOf(act).clickMenuItem(R.id.menu_deletex_actionbar);
        TestSupport.waitFor("files deleted", () -> !new File(s0).exists() && !new File(s2).exists());
        assertTrue(new File(s1).exists());
        assertEquals(Arrays.asList(s1), shown(act.gridAdapter));
        assertTrue(model.getTUKUselectList().isEmpty());
        // The media index is updated separately from the file deletion and is polled on its own.
        TestSupport.waitFor("index updated", () -> !indexed().contains(s0));

        shadowOf(act).clickMenuItem(android.R.id.home);
        assertTrue(act.isFinishing());
    }

    /**
     * Reads every row of the external images table and takes column 0 of each row as the path that
     * the poll compares against s0.
     */
    private static List<String> indexed() {
        List<String> paths = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }
}
