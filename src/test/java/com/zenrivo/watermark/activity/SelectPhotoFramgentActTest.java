/*
 * Robolectric tests of the photo picker. Photos are written through TestSupport, the picker is
 * started and waited on until its grid adapter exists and its progress dialog is hidden. Folder
 * choices, selection taps, camera results and the next and back buttons are then driven. Results
 * are checked against the grid's non-ad items, its day headers, the selection strip and
 * LocalImageModel's select list. The grid helpers locate cells through the tags on the laid-out
 * children, so they only see cells that are currently on screen.
 */
package com.zenrivo.watermark.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.activity.helper.SelectPhotoFragmentActHelper;
import com.zenrivo.watermark.adapter.GridViewHeadAdapter;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.utility.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenrivo.watermark.TestSupport.day;
import static com.zenrivo.watermark.TestSupport.photo;
import static com.zenrivo.watermark.TestSupport.root;
import static com.zenrivo.watermark.TestSupport.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SelectPhotoFramgentActTest {

    /**
     * Ad entries are skipped, so the result is the photo paths in grid order.
     */
    static List<String> shown(GridViewHeadAdapter<PhotosBean> adapter) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.getItem(i).isAd()) {
                paths.add(adapter.getItem(i).getFilePath());
            }
        }
        return paths;
    }

    /**
     * Header rows carry their TextView as the tag; only laid-out children are scanned, so headers
     * scrolled out of view are not counted.
     */
    static List<String> headers(GridView grid) {
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() instanceof TextView) {
                titles.add(((TextView) grid.getChildAt(i).getTag()).getText().toString());
            }
        }
        return titles;
    }

    static View cell(GridView grid, int listIndex) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            // The ViewHolder's position is the adapter's list index, which can differ from the
            // grid position once headers are mixed in.
            if (tag instanceof GridViewHeadAdapter.ViewHolder && ((GridViewHeadAdapter.ViewHolder) tag).position == listIndex) {
                return grid.getChildAt(i);
            }
        }
        // fail throws, so the return below is never reached.
        fail("no cell shown for item " + listIndex);
        return null;
    }

    /** The user taps the cell of the list item. */
    static void tap(GridView grid, int listIndex) {
        View cell = cell(grid, listIndex);
        // The grid position is taken from the view itself, because headers make it differ from the
        // list index.
        int position = grid.getPositionForView(cell);
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Whether the cell's mark shows it selected. */
    static boolean marked(GridView grid, int listIndex) {
        View mark = ((GridViewHeadAdapter.ViewHolder) cell(grid, listIndex).getTag()).button;
        // Selection is read from the resource the mark's background was created from, the red
        // selected drawable.
        return shadowOf(mark.getBackground()).getCreatedFromResId() == R.drawable.photo_mark_selected_red_bg;
    }

    private SelectPhotoFramgentAct open() throws Exception {
        final SelectPhotoFramgentAct act = Robolectric.buildActivity(SelectPhotoFramgentAct.class).setup().get();
        // Loading is done only when the adapter exists and the progress dialog has closed.
        TestSupport.waitFor("photos shown", () -> act.gridAdapter != null && !act.progressDialog.isShowing());
        return act;
    }

    private List<String> selected() {
        return TestSupport.paths(LocalImageModel.getInstance(RuntimeEnvironment.getApplication()).getSelectList());
    }

    private String strip(SelectPhotoFramgentAct act) {
        // Count text and thumbnail count side by side, e.g. "4/5 4".
        return act.photoSelectUi.countText.getText() + " " + act.photoSelectUi.thumbContainer.getChildCount();
    }

    /** The user opens the folder list and taps a folder. */
    private static void choose(SelectPhotoFramgentAct act, int folder) {
        act.categoryButton.performClick();
        pick(act, folder);
    }

    private static void pick(SelectPhotoFramgentAct act, int folder) {
        ListView list = act.popupListView;
        // The row view is built through the adapter so the click has a view to pass along with the
        // position.
        list.performItemClick(list.getAdapter().getView(folder, null, list), folder, folder);
    }

    @Before
    public void setUp() {
        TestSupport.freshDevice();
    }

    @Test
    public void pickerShowsDevicePhotosByDateAndSwitchesFolders() throws Exception {
        String c0 = photo(root("DCIM/Camera/c0.jpg"), 0, 0, true);
        String top = photo(root("top.jpg"), 0, 5, false);
        String s0 = photo(root("Pictures/Shots/s0.jpg"), 1, 0, true);
        String c1 = photo(root("DCIM/Camera/c1.jpg"), 2, 0, true);
        String a0 = photo(saved("a0.jpg"), 3, 0, true);
        SelectPhotoFramgentAct act = open();

        // The grid lists every photo in the order they were written, with one header for each of
        // the four days.
        assertEquals(Arrays.asList(c0, top, s0, c1, a0), shown(act.gridAdapter));
        assertEquals(Arrays.asList(day(0), day(1), day(2), day(3)), headers(act.gridView));
        String rootName = Environment.getExternalStorageDirectory().getName();
        // Folder order is the saved folder, recent, then the device folders, with the storage root
        // last.
        assertEquals(Arrays.asList("aishuiyin", act.getString(R.string.recent_picture), "Camera", "Shots", rootName),
                LocalImageModel.getInstance(act).showFolderList());

        act.categoryButton.performClick();
        assertTrue(act.categoryPopup.isShowing());
        assertEquals(5, act.popupListView.getAdapter().getCount());
        // Row 3 is "Shots"; choosing it also closes the popup.
        pick(act, 3);
        TestSupport.waitFor("Shots shown", () -> shown(act.gridAdapter).equals(Arrays.asList(s0)));
        assertEquals("Shots", act.categoryText.getText().toString());
        assertFalse(act.categoryPopup.isShowing());
        assertFalse(act.progressDialog.isShowing());

        choose(act, 2);
        TestSupport.waitFor("Camera shown", () -> shown(act.gridAdapter).equals(Arrays.asList(c0, c1)));
        assertEquals(Arrays.asList(day(0), day(2)), headers(act.gridView));
        // The camera folder's cell count is recorded so that reopening the folder later can be
        // checked for the same count.
        int cells = act.gridAdapter.getCount();

        choose(act, 0);
        TestSupport.waitFor("saved shown", () -> shown(act.gridAdapter).equals(Arrays.asList(a0)));
        choose(act, 2);
        TestSupport.waitFor("Camera shown again", () -> shown(act.gridAdapter).equals(Arrays.asList(c0, c1)));
        assertEquals(cells, act.gridAdapter.getCount());
        // After moving between folders, this list still holds a single entry.
        assertEquals(1, LocalImageModel.getInstance(act).getTUKUList().size());
    }

    @Test
    public void selectionFollowsTapsUpToFiveThenOffersUnlock() throws Exception {
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            photos.add(photo(root("DCIM/Camera/p" + i + ".jpg"), 0, i, true));
        }
        SelectPhotoFramgentAct act = open();
        assertEquals("0/5 0", strip(act));

        // Tapping the first five fills the limit; the fifth selection also shows the unlock offer.
        for (int i = 0; i < 5; i++) {
            tap(act.gridView, i);
        }
        assertEquals(photos.subList(0, 5), selected());
        assertEquals("5/5 5", strip(act));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals(act.getString(R.string.core_unlock_batch), shadowOf(offer).getMessage().toString());
        offer.dismiss();

        // A sixth tap is refused: the selection stays the same, the cell stays unmarked and a
        // toast names the limit of 5.
        tap(act.gridView, 5);
        assertEquals(photos.subList(0, 5), selected());
        assertTrue(marked(act.gridView, 4));
        assertFalse(marked(act.gridView, 5));
        assertEquals(act.getString(R.string.tip_selected_more_than_five, 5), ShadowToast.getTextOfLatestToast());
        offer = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the offer gives a no-ad toast, leaving batchCount at 5 and the batch still
        // locked.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(act.getString(R.string.core_no_ad), ShadowToast.getTextOfLatestToast());
        assertEquals(5, LocalImageModel.getInstance(act).batchCount);
        assertFalse(PreferenceUtil.get().isBatchUnLock());

        // Deselecting the first photo frees a slot, and the sixth photo then joins at the end.
        tap(act.gridView, 0);
        assertEquals("4/5 4", strip(act));
        tap(act.gridView, 5);
        assertEquals(Arrays.asList(photos.get(1), photos.get(2), photos.get(3), photos.get(4), photos.get(5)), selected());
        assertEquals("5/5 5", strip(act));

        // Tapping the first thumbnail removes p1 from the selection and also clears its mark in
        // the grid.
        act.photoSelectUi.thumbContainer.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(photos.subList(2, 6), selected());
        assertEquals("4/5 4", strip(act));
        assertFalse(marked(act.gridView, 1));
    }

    @Test
    public void cameraShotJoinsGridAndSelection() throws Exception {
        String old = photo(root("Pictures/Shots/old.jpg"), 1, 0, true);
        SelectPhotoFramgentAct act = open();

        act.findViewById(R.id.btn_camera).performClick();
        Intent request = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // A cancelled camera result leaves the grid unchanged.
        shadowOf(act).receiveResult(request, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(old), shown(act.gridAdapter));

        act.findViewById(R.id.btn_camera).performClick();
        request = shadowOf(act).getNextStartedActivityForResult().intent;
        // The shot is written to the camera path before the OK result arrives, so the picker finds
        // a file there.
        String shot = photo(new File(SelectPhotoFragmentActHelper.getCameraPhotoPath()), 0, 0, false);
        shadowOf(act).receiveResult(request, Activity.RESULT_OK, null);

        TestSupport.waitFor("shot shown", () -> shown(act.gridAdapter).equals(Arrays.asList(shot)));
        // The picker switches to the Camera folder, showing and selecting only the shot.
        assertEquals("Camera", act.categoryText.getText().toString());
        assertEquals(Arrays.asList(shot), selected());
        assertEquals("1/5 1", strip(act));

        choose(act, 1);
        TestSupport.waitFor("recent shown", () -> act.categoryText.getText().toString().equals(act.getString(R.string.recent_picture))
                && !act.progressDialog.isShowing());
        // The earlier photo is still listed under the recent folder.
        assertTrue(shown(act.gridAdapter).contains(old));
    }

    @Test
    public void cameraShotIntoShownFullCameraFolderTakesLastSlot() throws Exception {
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            photos.add(photo(root("DCIM/Camera/p" + i + ".jpg"), 1, i, true));
        }
        SelectPhotoFramgentAct act = open();
        // Row 2 is Camera, holding exactly the five photos written.
        choose(act, 2);
        TestSupport.waitFor("Camera shown", () -> act.categoryText.getText().toString().equals("Camera")
                && !act.progressDialog.isShowing());
        for (int i = 0; i < 5; i++) {
            tap(act.gridView, i);
        }
        List<String> before = selected();

        act.findViewById(R.id.btn_camera).performClick();
        Intent request = shadowOf(act).getNextStartedActivityForResult().intent;
        String shot = photo(new File(SelectPhotoFragmentActHelper.getCameraPhotoPath()), 0, 0, false);
        shadowOf(act).receiveResult(request, Activity.RESULT_OK, null);

        TestSupport.waitFor("shot shown", () -> shown(act.gridAdapter).size() == 6);
        assertEquals(shot, shown(act.gridAdapter).get(0));
        // With five already selected, the shot replaces the last selection: the first four remain
        // and the shot is added at the end.
        List<String> expected = new ArrayList<>(before.subList(0, 4));
        expected.add(shot);
        assertEquals(expected, selected());
        assertEquals("5/5 5", strip(act));
    }

    @Test
    public void nextOpensEditorWithSelectionAndBackLeaves() throws Exception {
        String p = photo(root("DCIM/Camera/p.jpg"), 0, 0, true);
        SelectPhotoFramgentAct act = open();

        act.nextButton.performClick();
        // With nothing selected, next only shows the tip toast and starts no activity.
        assertEquals(act.getString(R.string.text_photo_sl_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());

        tap(act.gridView, 0);
        act.nextButton.performClick();
        assertEquals(PhotoEditActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList(p), selected());

        act.homeUpButton.performClick();
        // Back finishes the picker but keeps the selection in LocalImageModel.
        assertTrue(act.isFinishing());
        assertEquals(Arrays.asList(p), selected());
    }
}
