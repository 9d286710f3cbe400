/*
 * Drives CombinePhotoTask end to end under Robolectric with native graphics, so real bitmaps are
 * decoded and encoded. Each test writes photos through TestSupport and selects them. It then calls
 * render, which sets the quality preference, starts the task, waits for its OnApply callback and
 * reads the bounds of each file in the model's share list. The save-as-camera preference is set
 * before select. When it is on, outputs go to the save folder and join the TUKU list; when it is
 * off, they go to the share folder and the TUKU list keeps its size.
 */
package com.zenrivo.watermark.ui.edit.helper;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.utility.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rendering rules of CombinePhotoTask, started as the editor starts it: the output size of each
 * photo quality, small photos, turned photos and where the files go.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CombinePhotoTaskTest {

    private Activity screen;
    private LocalImageModel model;
    /**
     * Outcome text written by the OnApply callback; null means the render has not reported yet,
     * which is what the wait in render polls for.
     */
    private String reported;

    @Before
    public void fresh() {
        TestSupport.freshDevice();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Photos (name, w, h, ...) written newest first and all selected in the picker's way. */
    private void select(Object... photos) throws Exception {
        // Arguments come in triples, so 9 values give 3 files; each is written under DCIM/Camera
        // and filled with one dark grey colour.
        File[] files = new File[photos.length / 3];
        for (int i = 0; i < files.length; i++) {
            files[i] = TestSupport.writePhoto(TestSupport.root("DCIM/Camera/" + photos[3 * i]),
                    (Integer) photos[3 * i + 1], (Integer) photos[3 * i + 2], Color.DKGRAY);
        }
        model = TestSupport.selectPhotos(files);
        // Edit data is built after the selection so it matches the list the task is given.
        EditModel.getInstance(screen).initEditDataList(screen);
    }

    /** Renders the selection with the given photo on screen; the output sizes in share-list order. */
    private List<String> render(int definition, int editIndex) throws Exception {
        PreferenceUtil.get().setPhotoDefinition(definition);
        // Cleared before each run so the wait below cannot pass on the previous render's result.
        reported = null;
        new CombinePhotoTask(screen, model.getSelectList(), editIndex, new OnApply() {
            public void onApplyComplete(int type) {
                reported = "done " + type;
            }

            public void onApplyComplete(int type, String path) {
            }

            public void onApplyErr(int type) {
                reported = "failed " + type;
            }
        }).execute();
        TestSupport.waitFor("render", () -> reported != null);
        // Type 0 through onApplyComplete is the only accepted outcome; an onApplyErr report fails
        // here and shows its type.
        assertEquals("done 0", reported);
        List<String> sizes = new ArrayList<>();
        for (String path : model.getSharePhotoList()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only width and height are read, so no pixel data is decoded.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            sizes.add(o.outWidth + "x" + o.outHeight);
        }
        return sizes;
    }

    @Test
    public void eachQualityCapsTheShorterSideAndSmallPhotosAreEnlarged() throws Exception {
        PreferenceUtil.get().setSaveAsCarmera(true);
        select("wide.jpg", 2000, 1500, "tall.jpg", 1200, 1800, "small.jpg", 500, 400);
        // Quality 0 sets the shorter side to 640. Tall 1200x1800 gives 640x960. Wide 2000x1500
        // gives 2000*640/1500 = 853.3, cut to 853. Small 500x400 is enlarged to 800x640. The
        // on-screen photo, tall at index 1, comes first.
        assertEquals(Arrays.asList("640x960", "853x640", "800x640"), render(0, 1));
        // Quality 1 caps the shorter side at 1248, so wide becomes 1664x1248 while tall, whose
        // shorter side is 1200, is left alone; small stays enlarged at every quality.
        assertEquals(Arrays.asList("1200x1800", "1664x1248", "800x640"), render(1, 1));
        // Quality 2 keeps large photos at their own size.
        assertEquals(Arrays.asList("1200x1800", "2000x1500", "800x640"), render(2, 1));
        for (String path : model.getSharePhotoList()) {
            assertEquals(WApplication.getSavePhotoPH(), new File(path).getParent());
            assertTrue(path.endsWith(".jpg"));
            // The first three TUKU entries hold this last render's files in reverse share order:
            // share index 0 matches TUKU index 2.
            assertEquals(path, model.getTUKUList().get(2 - model.getSharePhotoList().indexOf(path)).getFilePath());
        }
    }

    @Test
    public void turnedPhotosComeOutUprightAndPngStaysPngInTheShareFolder() throws Exception {
        PreferenceUtil.get().setSaveAsCarmera(false);
        select("turned.jpg", 800, 600, "flat.png", 300, 300, "odd.jpg", 1280, 1707);
        String turned = TestSupport.root("DCIM/Camera/turned.jpg").getPath();
        ExifInterface exif = new ExifInterface(turned);
        // The orientation tag is written after select, so the 800x600 pixels count as turned by 90
        // degrees and must come out portrait, as 640x853.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        int saved = model.getTUKUList().size();
        // Odd 1280x1707 scales to 640 by 853.5, also cut to 853; flat 300x300 is enlarged to
        // 640x640.
        assertEquals(Arrays.asList("640x853", "640x640", "640x853"), render(0, 0));
        // With save-as-camera off, the render adds nothing to the TUKU list.
        assertEquals(saved, model.getTUKUList().size());
        for (String path : model.getSharePhotoList()) {
            assertEquals(WApplication.getSharePhotoFile(), new File(path).getParent());
        }
        assertTrue(model.getSharePhotoList().get(1).endsWith(".png"));
    }
}
