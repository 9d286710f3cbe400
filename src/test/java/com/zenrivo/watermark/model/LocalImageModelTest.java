package com.zenrivo.watermark.model;

import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.activity.SelectPhotoFramgentActTest;
import com.zenrivo.watermark.bean.PhotosBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenrivo.watermark.activity.SelectPhotoFramgentActTest.photo;
import static com.zenrivo.watermark.activity.SelectPhotoFramgentActTest.root;
import static com.zenrivo.watermark.activity.SelectPhotoFramgentActTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalImageModelTest {

    private LocalImageModel model;

    @Before
    public void setUp() {
        SelectPhotoFramgentActTest.setUpDevice();
        model = LocalImageModel.getInstance(RuntimeEnvironment.getApplication());
    }

    private void scan() throws Exception {
        model.scanImage();
        TestSupport.waitFor("scan", () -> model.getScanImageState() == LocalImageModel.SCAN_PHOTO_SUCCESS);
    }

    private static List<String> paths(List<PhotosBean> beans) {
        List<String> paths = new ArrayList<>();
        for (PhotosBean bean : beans) {
            paths.add(bean.getFilePath());
        }
        return paths;
    }

    @Test
    public void scanTakesIndexedAndTopLevelPhotosAndSavedFilesButNoEmptyOrOtherFiles() throws Exception {
        String a = photo(root("DCIM/Camera/a.jpg"), 1, 0, true);
        File empty = root("DCIM/Camera/empty.jpg");
        empty.createNewFile();
        SelectPhotoFramgentActTest.index(empty);
        String b = photo(root("B.PNG"), 0, 0, false);
        photo(root("notes.txt"), 0, 0, false);
        photo(root("Pictures/unindexed.jpg"), 0, 0, false);
        String s0 = photo(saved("s0.jpg"), 2, 0, true);
        String s1 = photo(saved("s1.jpg"), 0, 5, false);
        scan();

        assertEquals(Arrays.asList(b, s1, a, s0), paths(model.getAllList()));
        assertEquals(Arrays.asList(s1, s0), paths(model.getTUKUList()));
        assertEquals(Arrays.asList(a), paths(model.localImageInfo.getImagesPath("Camera")));
    }

    @Test
    public void deletingSavedPhotosDropsThemFromThePickerSelection() throws Exception {
        String s0 = photo(saved("s0.jpg"), 0, 0, true);
        String s1 = photo(saved("s1.jpg"), 1, 0, true);
        scan();
        PhotosBean first = model.getTUKUList().get(0);
        model.addSelectedItem(first);
        model.addSelectedItem(model.getTUKUList().get(1));
        model.addSelectedItemByTUKU(first);

        model.deleteSelectedListByTUKU();
        TestSupport.waitFor("file deleted", () -> !new File(s0).exists());
        assertEquals(Arrays.asList(s1), paths(model.getSelectList()));
        assertEquals(Arrays.asList(s1), paths(model.getAllList()));
        assertEquals(Arrays.asList(s1), paths(model.getTUKUList()));
        assertTrue(model.getTUKUselectList().isEmpty());
    }
}
