/*
 * Tests the photo editor with real native graphics. Photos are written to the camera folder and
 * opened through TestSupport, then the test drives the watermark tab list, the canvas and the
 * alpha seek bar, and reads back both the model (EditModel layers per photo, TemplateData) and
 * drawn pixels. Touch points are given in layer space and shifted by the canvas's layer offset
 * before dispatch. Element screens started for a result are built from their intents, and their
 * results are fed back to the editor by hand, as Android would. Every test starts from freshDevice
 * and tears the editor down through the stored controller.
 */
package com.zenrivo.watermark.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.bean.EditType;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.template.WMTemplate;
import com.zenrivo.watermark.ui.edit.CanvasView;
import com.zenrivo.watermark.ui.edit.data.EltGroup;
import com.zenrivo.watermark.ui.edit.data.EltLinearLayout;
import com.zenrivo.watermark.ui.edit.data.EltText;
import com.zenrivo.watermark.ui.edit.data.TElement;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PhotoEditActivityTest {
    /**
     * Positions in the classify list, used both as tab indices and as item positions clicked
     * there.
     */
    private static final int TAB_CUSTOM = 0, TAB_MINE = 1, TAB_1 = 2, TAB_2 = 3, TAB_3 = 4, TAB_4 = 5;

    /**
     * Kept so that the After method can pause, stop and destroy the editor even when a test fails
     * partway.
     */
    private ActivityController<PhotoEditActivity> controller;
    private PhotoEditActivity editor;

    @Before
    public void freshSingletons() {
        // EditModel, TemplateData and LocalImageModel are singletons or hold static fields, so
        // each test resets them before building its editor.
        TestSupport.freshDevice();
    }

    @After
    public void closeEditor() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Photos chosen in the picker (w, h, colour each), then the editor. */
    private void open(int... photos) throws Exception {
        // Arguments come in triples of width, height and colour, and any trailing partial triple
        // is ignored. For example, open(600, 400, RED, 300, 500, BLUE) writes p0.jpg at 600x400
        // red and p1.jpg at 300x500 blue.
        File[] files = new File[photos.length / 3];
        for (int i = 0; i < files.length; i++) {
            files[i] = TestSupport.writePhoto(TestSupport.root("DCIM/Camera/p" + i + ".jpg"),
                    photos[3 * i], photos[3 * i + 1], photos[3 * i + 2]);
        }
        controller = TestSupport.openEditor(files);
        editor = controller.get();
    }

    /**
     * Layers are stored per photo index, so layers on one photo never appear in another photo's
     * list.
     */
    private ArrayList<TemplateLayer> layers(int photo) {
        return EditModel.getInstance(editor).getEditData(photo).getLayerDataList();
    }

    private void tab(int index) throws Exception {
        // The watermark panel is only shown in EDIT_WATERMARK mode, so the watermark icon is
        // clicked first when the editor is in another mode.
        if (EditModel.editType != EditType.EDIT_WATERMARK) {
            editor.mainBottom.watermarkIcon.performClick();
        }
        TestSupport.waitFor("templates listed", () -> editor.watermarkBottom.templatesAdapter.getCount() > 0);
        click(editor.watermarkBottom.classifyListView, index);
        // Waits until the adapter's list is the very same object as the panel's templates list, a
        // reference check showing that the clicked tab's list has been handed to the adapter.
        TestSupport.waitFor("tab " + index, () -> editor.watermarkBottom.templatesAdapter.list == editor.watermarkBottom.templates);
    }

    /**
     * Linear search by template name that returns -1 when the name is absent.
     */
    private int position(String name) {
        ArrayList<WMTemplate> list = editor.watermarkBottom.templatesAdapter.list;
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    private static void click(AdapterView<?> list, int position) {
        // Clicks with a null view and uses the position as the id, which is enough for
        // OnItemClickListeners that read only the position.
        list.performItemClick(null, position, position);
    }

    /** Lays the template of the tab on the photo on screen; returns the new, focused layer. */
    private TemplateLayer lay(int tab, String name) throws Exception {
        tab(tab);
        // The photo index and layer count are captured before the click, so the wait can detect a
        // new layer on that same photo.
        final int photo = EditModel.getInstance(editor).curEditIndex;
        final int before = layers(photo).size();
        int pos = position(name);
        // Requiring a position above 0 rejects both a missing name (-1) and the first entry, which
        // on TAB_3 is a tagged non-template entry rather than a template.
        assertTrue(name + " listed", pos > 0);
        click(editor.watermarkBottom.templatesListView, pos);
        // Laying a template runs in the background behind the progress dialog, so both conditions
        // are polled.
        TestSupport.waitFor(name + " laid", () -> layers(photo).size() > before && !editor.progressDialog.isShowing());
        return editor.canvasView.getCurEditTemplateByWaterMark();
    }

    /** A gesture on the canvas through layer-space points: DOWN, MOVEs, UP at the last. */
    private void touch(float... points) {
        CanvasView c = editor.canvasView;
        // Layer-space coordinates are converted to view coordinates by adding the layer offset,
        // since the canvas's touch handling receives view coordinates.
        float ox = c.templateManager.templateLayerOffX, oy = c.templateManager.templateLayerOffY;
        // Pairs are x, y; the first pair is DOWN, the last pair is UP and those in between are
        // MOVEs. Event times are the array index in milliseconds. A single pair yields only a
        // DOWN, because the DOWN case is tested first.
        int last = points.length - 2;
        for (int i = 0; i <= last; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(0, i, action, points[i] + ox, points[i + 1] + oy, 0);
            c.dispatchTouchEvent(e);
            e.recycle();
            // Idles after every event so that work the canvas posts is done before the next event.
            ShadowLooper.idleMainLooper();
        }
    }

    private void tap(float x, float y) {
        // DOWN and UP at the same point, with no MOVE in between.
        touch(x, y, x, y);
    }

    private Bitmap shot() {
        CanvasView c = editor.canvasView;
        // Draws the whole canvas view into a fresh ARGB_8888 bitmap of its current size, so layout
        // must have given it a size.
        Bitmap b = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
        c.draw(new Canvas(b));
        return b;
    }

    /** The canvas as drawn, sampled at a layer-space point. */
    private int pixel(float x, float y) {
        CanvasView c = editor.canvasView;
        // Adds the layer offset and truncates to int. For example, layer point (10.7, 5.2) with
        // offset (20, 30) samples pixel (30, 35).
        return shot().getPixel((int) (x + c.templateManager.templateLayerOffX), (int) (y + c.templateManager.templateLayerOffY));
    }

    /** Summed alpha drawn inside the box of the layer's first area. */
    private long ink(TemplateLayer layer) {
        CanvasView c = editor.canvasView;
        Bitmap b = shot();
        // The box takes x from entries 0, 2, 4 and 6 and y from entries 1, 3, 5 and 7 of getwDes.
        // It starts at the smaller of entries 0 and 6 (x) and of entries 1 and 3 (y), and ends at
        // the larger of entries 2 and 4 (x) and of entries 5 and 7 (y).
        float[] d = layer.getEltGrouplist().get(0).getwDes();
        long sum = 0;
        for (int x = (int) Math.min(d[0], d[6]); x < (int) Math.max(d[2], d[4]); x++) {
            for (int y = (int) Math.min(d[1], d[3]); y < (int) Math.max(d[5], d[7]); y++) {
                // Sums the alpha of each sampled pixel, so a fully opaque pixel adds 255 and a
                // transparent one adds 0.
                sum += Color.alpha(b.getPixel(x + (int) c.templateManager.templateLayerOffX, y + (int) c.templateManager.templateLayerOffY));
            }
        }
        return sum;
    }

    /** JPEG colours within a few steps. */
    private static void assertColour(int expected, int actual) {
        // Compares each of the four bytes separately, from blue at shift 0 up to alpha at shift
        // 24, allowing up to 6 steps each. For example, expected 0xFF00FF00 against actual
        // 0xFF03FA01 passes. The failure message is the actual colour in hex.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), expected >>> shift & 0xFF, actual >>> shift & 0xFF, 6);
        }
    }

    /** Taps an element of the focused watermark; returns the screen it starts, set going. */
    private <T extends Activity> T tapElement(TElement element, Class<T> screen) {
        float[] c = center(element);
        tap(c[0], c[1]);
        ShadowLooper.idleMainLooper();
        // The element's screen is started for a result, so the intent is read from the for-result
        // queue. The activity is then built from that same intent, keeping the extras the editor
        // put in.
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The screen's result handed back to the editor, as Android does when it finishes. */
    private void back(Activity screen, int expected) {
        assertTrue(screen.isFinishing());
        assertEquals(expected, shadowOf(screen).getResultCode());
        // The screen's own intent is handed back so Robolectric can match it to the editor's
        // pending request. No data intent is passed, so only the result code reaches the editor's
        // result handler.
        shadowOf(editor).receiveResult(screen.getIntent(), expected, null);
        ShadowLooper.idleMainLooper();
    }

    private static float[] center(TElement g) {
        // Entries 8 and 9 of getwDes are used as the element's centre point.
        return new float[]{g.getwDes()[8], g.getwDes()[9]};
    }

    @Test
    public void opensWithSelectedPhotosAndEachKeepsItsLayers() throws Exception {
        open(600, 400, Color.RED, 300, 500, Color.BLUE);
        // One indicator entry per selected photo; 600x400 gives an aspect ratio of 1.5.
        assertEquals(2, editor.indicatorAdapter.getCount());
        CanvasView first = editor.canvasView;
        assertEquals(1.5f, (float) first.imgWidth / first.imgHeight, 0.01f);
        TemplateLayer layer = lay(TAB_1, "t1_signature");

        click(editor.indicatorList, 1);
        // the transparency dragged once the pager has moved on, before that photo is bound, changes nothing
        shadowOf(Looper.getMainLooper()).runOneTask();
        float alpha = layer.getwMTemplate().getItems().get(0).getAlpha();
        int h = editor.alphaSeekBar.getHeight();
        editor.alphaSeekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, h * 3 / 4f, 0));
        editor.alphaSeekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, h * 3 / 4f, 0));
        assertEquals(alpha, layer.getwMTemplate().getItems().get(0).getAlpha(), 0.001f);
        TestSupport.waitFor("second photo bound", () -> editor.canvasView != null && editor.canvasView != first);
        // The second photo is 300x500, so its canvas reports 300/500 = 0.6.
        assertEquals(0.6f, (float) editor.canvasView.imgWidth / editor.canvasView.imgHeight, 0.01f);
        assertTrue(layers(1).isEmpty());
        lay(TAB_3, "t3_stamp");

        click(editor.indicatorList, 0);
        // Returning to photo 0 reuses the first CanvasView object, and the wait also requires it
        // to be initialised again.
        TestSupport.waitFor("first photo bound again", () -> editor.canvasView == first && first.hasInit);
        assertEquals(1, layers(0).size());
        // The same layer object is kept, not a copy, and photo 1's stamp stays on photo 1.
        assertSame(layer, layers(0).get(0));
        assertEquals(1, layers(1).size());
        assertTrue(ink(layer) > 0);

        // a canvas let go of neither draws nor takes touches
        first.recycle();
        first.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        assertFalse(first.dispatchTouchEvent(down));
    }

    @Test
    public void watermarkTabsListTheirTemplatesAndLayOneLockedStaysLocked() throws Exception {
        open(600, 400, Color.GRAY);
        // while the templates are still being read, a tab keeps the entries shown and a tap takes one of them
        tab(TAB_MINE);
        ArrayList<WMTemplate> read = TemplateData.instance().wTplList;
        // Clearing wTplList makes the tab behave as though templates are still loading. The real
        // list is restored afterwards so later tabs work.
        TemplateData.instance().wTplList = null;
        click(editor.watermarkBottom.classifyListView, TAB_1);
        // Idles for 200 ms of looper time rather than waiting on a condition, since with no list
        // there is nothing new to poll for.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        click(editor.watermarkBottom.templatesListView, 0);
        ShadowLooper.idleMainLooper();
        // The entry tapped while loading opens the shop screen.
        assertTrue(TestSupport.started(editor, ShopFragmentAct.class));
        TemplateData.instance().wTplList = read;

        tab(TAB_3);
        ArrayList<WMTemplate> listed = editor.watermarkBottom.templatesAdapter.list;
        assertEquals(2, listed.size());
        // TAB_3 lists one entry tagged -100 before its single template.
        assertEquals(-100, listed.get(0).getTag());
        assertEquals("t3_stamp", listed.get(1).getName());
        tab(TAB_1);
        // TAB_1 has an entry tagged -101 at position 1 and four entries in all.
        assertEquals(-101, editor.watermarkBottom.templatesAdapter.list.get(1).getTag());
        assertEquals(4, editor.watermarkBottom.templatesAdapter.getCount());

        TemplateLayer layer = lay(TAB_3, "t3_stamp");
        // The laid template's name is the list template's name followed by "%_!" and a suffix, so
        // the layer holds its own copy rather than the listed template.
        assertTrue(layer.getwMTemplate().getName().startsWith("t3_stamp%_!"));
        assertTrue(layer.isEditing());
        assertEquals(View.VISIBLE, editor.alphaContainer.getVisibility());
        assertTrue(ink(layer) > 0);

        tab(TAB_4);
        int locked = position("t4_travel");
        // A locked template is not laid; an unlock dialog is offered instead.
        click(editor.watermarkBottom.templatesListView, locked);
        TestSupport.waitFor("unlock offered", () -> ShadowAlertDialog.getLatestAlertDialog() != null && editor.getString(
                R.string.core_unlock_template).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the unlock looks for an ad; when none is available, a toast says so, nothing
        // is unlocked and the layer count stays at one.
        TestSupport.waitFor("no ad", () -> editor.getString(R.string.core_no_ad).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TemplateData.tpHadUnlocked);
        assertEquals(1, layers(0).size());

        // Icon with temperature, then the day's text and the date, side by side within the area.
        EltGroup area = lay(TAB_2, "t2_weather_day").getEltGrouplist().get(0);
        ArrayList<TElement> row = ((EltLinearLayout) area.getGroupList().get(1)).getGroupList();
        float[] today = ((EltText) row.get(0)).getTextBoundDes(), date = ((EltText) row.get(1)).getTextBoundDes();
        // Checks right and left edges in order: icon right edge (entry 2) before today's left edge
        // (entry 0), today's right edge before the date's left edge, and the date's right edge
        // within the area's right edge plus 0.5.
        assertTrue(area.getGroupList().get(0).getwDes()[2] < today[0]);
        assertTrue(today[2] < date[0]);
        assertTrue(date[2] < area.getwDes()[2] + 0.5f);
    }

    @Test
    public void layersMoveTurnScaleRecolourCloseAndDeleteAll() throws Exception {
        open(600, 400, Color.GRAY);
        TemplateLayer stamp = lay(TAB_3, "t3_stamp");
        EltGroup g = stamp.getEltGrouplist().get(0);
        float[] c = center(g);
        // Drags the group by (-40, -30) in layer space; its centre must move by the same amount
        // within half a unit.
        touch(c[0], c[1], c[0] - 40, c[1] - 30, c[0] - 40, c[1] - 30);
        assertEquals(c[0] - 40, g.getwDes()[8], 0.5f);
        assertEquals(c[1] - 30, g.getwDes()[9], 0.5f);

        c = center(g);
        // Vector from the centre to the handle at entries 4 and 5 of getwDesBtnCenter. That handle
        // is dragged through a -30 degree rotation and 0.8 scale of the vector. For example, a
        // handle 100 units to the right moves to about (69.3, -40) from the centre.
        float vx = g.getwDesBtnCenter()[4] - c[0], vy = g.getwDesBtnCenter()[5] - c[1];
        double a = Math.toRadians(-30);
        float tx = c[0] + 0.8f * (float) (vx * Math.cos(a) - vy * Math.sin(a));
        float ty = c[1] + 0.8f * (float) (vx * Math.sin(a) + vy * Math.cos(a));
        touch(c[0] + vx, c[1] + vy, tx, ty, tx, ty);
        assertEquals(-30, g.doRotate, 0.5f);
        assertEquals(0.8f, g.doScale, 0.01f);
        // The handle itself ends under the finger, within one unit.
        assertEquals(tx, g.getwDesBtnCenter()[4], 1f);

        float[] img = center(g.getGroupList().get(0));
        // The stamp's picture draws white at its centre before recolouring.
        assertEquals(Color.WHITE, pixel(img[0], img[1]));
        float[] colour = g.getwDesBtnCenter();
        // Taps just inside the colour button at entries 2 and 3, offset by (+8, -8), which opens
        // the colour panel on that group.
        tap(colour[2] + 8, colour[3] - 8);
        assertTrue(g.isShowColorPanel());
        // The swatch centres are computed during drawing, so a draw must happen before they are
        // read.
        shot(); // the swatches are placed when the panel is drawn
        float[] swatches = g.getColorPanel().centers;
        // Entries 4 and 5 hold the third swatch's centre, which recolours the picture to
        // 0xFFE53935.
        tap(swatches[4], swatches[5]);
        assertEquals(0xFFE53935, pixel(img[0], img[1]));

        // The button at entries 0 and 1 closes the layer, removing it and clearing the focused
        // watermark.
        tap(g.getwDesBtnCenter()[0], g.getwDesBtnCenter()[1]);
        assertTrue(layers(0).isEmpty());
        assertEquals(null, editor.canvasView.getCurEditTemplateByWaterMark());

        lay(TAB_3, "t3_stamp");
        lay(TAB_1, "t1_signature");
        // Position 1 of TAB_1 is the entry tagged -101; clicking it removes every layer on the
        // photo and hides the alpha controls.
        click(editor.watermarkBottom.templatesListView, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(layers(0).isEmpty());
        assertEquals(View.GONE, editor.alphaContainer.getVisibility());
    }

    @Test
    public void verticalSeekBarSetsTheTransparency() throws Exception {
        open(600, 400, Color.GRAY);
        TemplateLayer stamp = lay(TAB_3, "t3_stamp");
        assertEquals("100%", editor.alphaText.getText().toString());
        float[] img = center(stamp.getEltGrouplist().get(0).getGroupList().get(0));
        assertEquals(255, Color.alpha(pixel(img[0], img[1])));
        int h = editor.alphaSeekBar.getHeight();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, h * 3 / 4f, 0);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, h * 3 / 4f, 0);
        // The seek bar runs top to bottom from 100% to 0%, so a touch at three quarters of its
        // height gives 25%.
        editor.alphaSeekBar.dispatchTouchEvent(down);
        editor.alphaSeekBar.dispatchTouchEvent(up);
        assertEquals("25%", editor.alphaText.getText().toString());
        assertEquals(0.25f, stamp.getwMTemplate().getItems().get(0).getAlpha(), 0.001f);
        // Alpha 0.25 of 255 is 63.75, which is drawn as 63.
        assertEquals(63, Color.alpha(pixel(img[0], img[1])));
    }

    @Test
    public void customTemplateFromPickedPictureThenMyTemplates() throws Exception {
        open(600, 400, Color.GRAY);
        tab(TAB_CUSTOM);
        // Entry 0 of the custom tab starts an ACTION_PICK for a picture.
        click(editor.watermarkBottom.templatesListView, 0);
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A zero-length file cannot be decoded, so it is refused with a toast and no custom
        // template is created.
        File empty = new File(Environment.getExternalStorageDirectory(), "DCIM/empty.jpg");
        empty.createNewFile();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        assertEquals(editor.getString(R.string.tip_photo_cannot_use), ShadowToast.getTextOfLatestToast());
        assertTrue(TemplateData.instance().customTemplaeList().isEmpty());

        File picture = TestSupport.writePhoto(new File(Environment.getExternalStorageDirectory(), "DCIM/logo.jpg"), 200, 100, Color.GREEN);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestSupport.waitFor("custom template laid", () -> layers(0).size() == 1 && !editor.progressDialog.isShowing());
        TemplateLayer custom = layers(0).get(0);
        // A template built from a picked picture is tagged 101. Its centre shows the picture's
        // green within JPEG tolerance, and it is also added to the custom list shown in the tab.
        assertEquals(101, custom.getwMTemplate().getTag());
        float[] c = center(custom.getEltGrouplist().get(0));
        assertColour(Color.GREEN, pixel(c[0], c[1]));
        assertEquals(1, TemplateData.instance().customTemplaeList().size());
        TestSupport.waitFor("custom listed", () -> editor.watermarkBottom.templatesAdapter.getCount() == 2);

        // Apply is clicked twice with the looper idled in between. The test then waits until
        // rendering has finished and the share screen has started.
        editor.applyButton.performClick();
        ShadowLooper.idleMainLooper();
        editor.applyButton.performClick();
        TestSupport.waitFor("rendered, share screen started", () -> TestSupport.started(editor, SharePhotoActivity.class));
        tab(TAB_MINE);
        assertEquals(2, editor.watermarkBottom.templatesAdapter.getCount());
        // After applying, the MINE tab lists the applied layout as a template tagged 100 at
        // position 1, and laying it adds a second layer.
        assertEquals(100, editor.watermarkBottom.templatesAdapter.getItem(1).getTag());
        click(editor.watermarkBottom.templatesListView, 1);
        TestSupport.waitFor("my template laid", () -> layers(0).size() == 2 && !editor.progressDialog.isShowing());
        assertTrue(ink(layers(0).get(1)) > 0);
    }

    @Test
    public void textAndTimeOfAWatermarkEditedThroughTheTextScreen() throws Exception {
        open(600, 400, Color.GRAY);
        TemplateLayer signature = lay(TAB_1, "t1_signature");
        long inkBefore = ink(signature);
        EditWaterMarkTextAct typing = tapElement(signature.getEltGrouplist().get(0).getGroupList().get(0), EditWaterMarkTextAct.class);
        assertEquals("My watermark", typing.inputEdit.getText().toString());
        typing.inputEdit.setText("Hi");
        typing.submitButton.performClick();
        // Result code 2002 carries the typed text back; the layer's text changes to "Hi" and less
        // is drawn within its area.
        back(typing, 2002);
        assertEquals("Hi", signature.getwMTemplate().getItems().get(0).getAreaItem().getItems().get(0).getTextItem().getText());
        assertTrue(ink(signature) < inkBefore);
        // The listed template keeps its original text, so the edit changed only the layer's copy.
        assertEquals("My watermark", editor.watermarkBottom.templatesAdapter.getItem(position("t1_signature"))
                .getItems().get(0).getAreaItem().getItems().get(0).getTextItem().getText());

        TemplateLayer timePlace = lay(TAB_1, "t1_time_place");
        TElement time = timePlace.getEltGrouplist().get(0).getGroupList().get(0);
        EditWaterMarkTextAct picking = tapElement(time, EditWaterMarkTextAct.class);
        // The earlier typed "Hi" shows up as history entry 1 in the text screen of another
        // template's time element, and picking it sets the time text.
        assertEquals(2, picking.historyAdapter.getCount());
        assertEquals("Hi", picking.tipItems.get(1).getText());
        click(picking.historyList, 1);
        back(picking, 2002);
        assertEquals("Hi", time.getItemBaseTP().getTimeItem().getText());
    }

    @Test
    public void pictureOfAWatermarkReplacedByAPickedImage() throws Exception {
        // Builds a downloaded template on disk: a folder holding a picture and a des JSON
        // description, plus a shop index entry placing it in category 2, which TAB_2 lists.
        File folder = new File(TemplateData.KTMPL_FILEFOLER, "dl_frame");
        TestSupport.writePhoto(new File(folder, "face.jpg"), 64, 64, Color.BLUE);
        writeText(new File(folder, "des"), "{\"name\":\"dl_frame\",\"tag\":2,\"items\":[{\"type\":6,\"left\":0.3,"
                + "\"top\":0.3,\"right\":0.3,\"bottom\":0.3,\"aspectRatio\":1,\"alpha\":1,\"translateable\":true,"
                + "\"areaItem\":{\"items\":[{\"type\":2,\"imgItem\":{\"path\":\"face.jpg\",\"editable\":true}}]}}]}");
        writeText(new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloaded_shop_templates.json"),
                "[{\"id\":\"dl_frame\",\"category\":2}]");
        open(600, 400, Color.GRAY);
        TemplateLayer frame = lay(TAB_2, "dl_frame");
        TElement picture = frame.getEltGrouplist().get(0).getGroupList().get(0);
        float[] c = center(picture);
        assertColour(Color.BLUE, pixel(c[0], c[1]));

        tap(c[0], c[1]);
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled pick clears the element waiting for a picture.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(null, EditModel.element);

        tap(c[0], c[1]);
        ShadowLooper.idleMainLooper();
        File chosen = TestSupport.writePhoto(new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg"), 90, 120, Color.YELLOW);
        // The same pick intent is answered again, which matches the request the second tap made.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        TestSupport.waitFor("picture replaced", () -> EditModel.element == null);
        assertTrue(picture.getItemBaseTP().getImgItem().getPath().startsWith("sdabs://"));
        assertColour(Color.YELLOW, pixel(c[0], c[1]));
    }

    private static void writeText(File file, String text) throws Exception {
        // Parent folders are created first, because the template folder may not exist on a fresh
        // device.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void placeOfAWatermarkFromHistoryTypedOrCurrentAddress() throws Exception {
        open(600, 400, Color.GRAY);
        LocalImageModel model = LocalImageModel.getInstance(editor);
        // Called before history is touched; entries added to the history then feed the location
        // screen.
        model.getwGeoInfo();
        model.getwHistoryDataLocate().add("Old Town");
        TemplateLayer timePlace = lay(TAB_1, "t1_time_place");
        TElement place = timePlace.getEltGrouplist().get(0).getGroupList().get(1);
        assertEquals(editor.getString(R.string.select_location), place.getItemBaseTP().getGeoItem().text);
        // Address and coordinates are delivered through the model's callbacks before the place
        // screen opens.
        model.AddrReady("5 Quay St");
        model.CoordinateReady(-0.5f, 51.25f);

        EditWaterMarkLocationActivity screen = tapElement(place, EditWaterMarkLocationActivity.class);
        // Three entries: the coordinates at 0, the current address at 1 and the stored "Old Town"
        // at 2.
        assertEquals(3, screen.historyAdapter.getCount());
        assertEquals("Old Town", screen.tipItems.get(2).getText());
        long inkBefore = ink(timePlace);
        click(screen.historyList, 2);
        // Result code 4002 returns the chosen place; the text changes, and so does what is drawn
        // in the layer.
        back(screen, 4002);
        assertEquals("Old Town", place.getItemBaseTP().getGeoItem().text);
        assertTrue(ink(timePlace) != inkBefore);

        screen = tapElement(place, EditWaterMarkLocationActivity.class);
        screen.inputEdit.setText("Pier 9");
        screen.submitButton.performClick();
        back(screen, 4002);
        assertEquals("Pier 9", place.getItemBaseTP().getGeoItem().text);
        // A typed place is put at the front of the location history.
        assertEquals("Pier 9", model.getwHistoryDataLocate().getHistoryListData().get(0));

        screen = tapElement(place, EditWaterMarkLocationActivity.class);
        assertEquals(LocalImageModel.wCoordinate, screen.tipItems.get(0).getText());
        click(screen.historyList, 1);
        back(screen, 4002);
        // Entry 1 is the current address, which replaces the typed place.
        assertEquals("5 Quay St", place.getItemBaseTP().getGeoItem().text);
    }

    @Test
    public void placeRetryWaitsForTheAddressOrTimesOut() throws Exception {
        // History is initialised directly, since this screen is opened on its own without the
        // editor.
        LocalImageModel.getInstance(RuntimeEnvironment.getApplication()).initHistory();
        EditWaterMarkLocationActivity screen = Robolectric.buildActivity(EditWaterMarkLocationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With no address known, entry 0 has type 4; tapping it starts a wait behind a progress
        // dialog.
        assertEquals(4, screen.tipItems.get(0).getType());
        click(screen.historyList, 0);
        assertTrue(screen.progressDialog.isShowing());
        // After five seconds of looper time with no address, the wait ends with a failure toast
        // and drops its progress dialog, leaving the field null.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(screen.getString(R.string.tip_get_location_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(null, screen.progressDialog);

        click(screen.historyList, 0);
        // An address arriving during a second wait fills entry 1 with type 2.
        screen.AddrReady("5 Quay St");
        ShadowLooper.idleMainLooper();
        assertEquals("5 Quay St", screen.tipItems.get(1).getText());
        assertEquals(2, screen.tipItems.get(1).getType());
    }
}
