/*
 * Robolectric tests of the photo scanner on a fresh device. Files are created under the storage
 * root and the saved-photo folder with TestSupport helpers, some of them indexed, and scanPhotos
 * runs a scan. The resulting lists are compared as ordered path lists.
 */
package com.zenrivo.watermark.model;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.model.data.LocalImageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import static com.zenrivo.watermark.TestSupport.paths;
import static com.zenrivo.watermark.TestSupport.photo;
import static com.zenrivo.watermark.TestSupport.root;
import static com.zenrivo.watermark.TestSupport.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalImageModelTest {

    @Before
    public void setUp() {
        // The expected lists assume the device holds only the files each test creates.
        TestSupport.freshDevice();
    }

    @Test
    public void scanTakesIndexedAndTopLevelPhotosAndSavedFilesButNoEmptyOrOtherFiles() throws Exception {
        String a = photo(root("DCIM/Camera/a.jpg"), 1, 0, true);
        // A zero-byte file that is indexed anyway; it must appear in no list.
        File empty = root("DCIM/Camera/empty.jpg");
        empty.createNewFile();
        TestSupport.index(empty);
        // An unindexed .PNG at the storage root counts as a photo.
        String b = photo(root("B.PNG"), 0, 0, false);
        // Neither a non-image at the root nor an unindexed image in a subfolder is taken.
        photo(root("notes.txt"), 0, 0, false);
        photo(root("Pictures/unindexed.jpg"), 0, 0, false);
        String s0 = photo(saved("s0.jpg"), 2, 0, true);
        String s1 = photo(saved("s1.jpg"), 0, 5, false);
        LocalImageModel model = TestSupport.scanPhotos();

        // The all list mixes root, saved and indexed photos. The TUKU list holds only saved files,
        // and the Camera folder list holds only the indexed camera photo.
        assertEquals(Arrays.asList(b, s1, a, s0), paths(model.getAllList()));
        assertEquals(Arrays.asList(s1, s0), paths(model.getTUKUList()));
        assertEquals(Arrays.asList(a), paths(model.localImageInfo.getImagesPath("Camera")));

        // A later scan, with a storage root that can't be listed, starts afresh.
        ShadowEnvironment.setExternalStorageDirectory(root("gone").toPath());
        // The scan state is reset so the same model will scan again. After the rescan the root
        // photo b is gone while the rest stay, so the lists are rebuilt rather than appended to.
        model.scanImageState = LocalImageModel.SCAN_PHOTO_NONE;
        TestSupport.scanPhotos();
        assertEquals(Arrays.asList(s1, a, s0), paths(model.getAllList()));
        // The folder list is the saved folder, the recent-pictures entry, then Camera.
        assertEquals(Arrays.asList(LocalImageInfo.SAVE_PHOTO_NAME, model.context.getString(R.string.recent_picture), "Camera"),
                model.showFolderList());
    }

    @Test
    public void deletingSavedPhotosDropsThemFromThePickerSelection() throws Exception {
        String s0 = photo(saved("s0.jpg"), 0, 0, true);
        String s1 = photo(saved("s1.jpg"), 1, 0, true);
        LocalImageModel model = TestSupport.scanPhotos();
        PhotosBean first = model.getTUKUList().get(0);
        // Both saved photos are picked in the general selection, and the first is also picked in
        // the TUKU selection, so only s0 is deleted.
        model.addSelectedItem(first);
        model.addSelectedItem(model.getTUKUList().get(1));
        model.addSelectedItemByTUKU(first);

        model.deleteSelectedListByTUKU();
        // The file is removed asynchronously. The in-memory lists drop s0 as well, and the TUKU
        // selection ends up empty.
        TestSupport.waitFor("file deleted", () -> !new File(s0).exists());
        assertEquals(Arrays.asList(s1), paths(model.getSelectList()));
        assertEquals(Arrays.asList(s1), paths(model.getAllList()));
        assertEquals(Arrays.asList(s1), paths(model.getTUKUList()));
        assertTrue(model.getTUKUselectList().isEmpty());
    }
}
