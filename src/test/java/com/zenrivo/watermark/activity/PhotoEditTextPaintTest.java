/*
 * Robolectric tests that drive the photo editor through its own views. Each test writes photos to
 * device storage, opens the editor on them through TestSupport, then clicks bars and panels or
 * touches the canvas. Results are read from EditModel's per-photo EditData layers, the text
 * history in LocalImageModel and the bitmaps written out. After each UI action the main looper is
 * idled or TestSupport.waitFor is used, so posted work finishes before anything is checked. Static
 * editor state such as EditModel.editType, wTemplateLayer and isBatchEditAll carries across steps,
 * so the steps must run in the order written.
 */
package com.zenrivo.watermark.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.EditType;
import com.zenrivo.watermark.dialog.DialogBaseActivity;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.template.TPTextItem;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.ui.edit.data.EditData;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.utility.EraserUtils;
import com.zenrivo.watermark.utility.HistoryDataText;
import com.zenrivo.watermark.utility.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's text, paint, batch and render jobs, started from its bars and panels on
 * photos the test writes and selects as the picker does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PhotoEditTextPaintTest {

    /**
     * Opaque ARGB fill for every photo openEditor writes, so paint, text and watermark pixels can
     * be told apart from the background.
     */
    private static final int PHOTO = 0xFF3060A0;
    /**
     * The pad's stroke colour and the text colour at colour row 3 are both compared against this
     * value.
     */
    private static final int RED = Color.parseColor("#f44336");

    /**
     * Set by openEditor; every helper that reads the editor assumes it has already been called.
     */
    private PhotoEditActivity act;

    @Before
    public void fresh() {
        TestSupport.freshDevice();
    }

    /** Photos of the given sizes (w, h, ...) written and selected in the picker's way, then the editor. */
    private void openEditor(int... sizes) throws Exception {
        // Sizes come in width, height pairs, and integer division drops an odd trailing value. For
        // example, (600, 800, 800, 600) gives p0 at 600x800 and p1 at 800x600 under DCIM/Camera.
        File[] photos = new File[sizes.length / 2];
        for (int i = 0; i < photos.length; i++) {
            photos[i] = TestSupport.writePhoto(TestSupport.root("DCIM/Camera/p" + i + ".jpg"), sizes[2 * i], sizes[2 * i + 1], PHOTO);
        }
        act = TestSupport.openEditor(photos).get();
    }

    private EditData data(int i) {
        // Index i follows the order of the photos given to openEditor.
        return EditModel.getInstance(act).getEditData(i);
    }

    private static TPTextItem textItem(TemplateLayer layer) {
        // Follows the first entry at each level (template item, area item, text item), so it only
        // suits layers that hold at least one text item, such as those typeText makes.
        return layer.getwMTemplate().getItems().get(0).getAreaItem().getItems().get(0).getTextItem();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now; the final 0 is the
        // meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling runs the work the touch posted before the caller's next step or assertion.
        ShadowLooper.idleMainLooper();
    }

    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // The one intermediate move is at the midpoint. For (100, 200) to (300, 200) it passes
        // (200, 200), the pixel the paint test checks.
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    private AddTextFragment openTextPanel() {
        act.textBottom.textOneButton.performClick();
        ShadowLooper.idleMainLooper();
        // The cast assumes this button's panel is an AddTextFragment.
        return (AddTextFragment) act.textFragment;
    }

    private void typeText(String text) throws Exception {
        AddTextFragment panel = openTextPanel();
        panel.inputEdit.setText(text);
        panel.insertButton.performClick();
        // Insert closes the panel, so a null textFragment is the sign that the text layer has been
        // made.
        TestSupport.waitFor("text added", () -> act.textFragment == null);
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private PaintGraffitiFragment openPad() throws Exception {
        act.mainBottom.paintIcon.performClick();
        ShadowLooper.idleMainLooper();
        // Paint mode must be active before the add button opens the drawing pad.
        assertEquals(EditType.EDIT_PAINT, EditModel.editType);
        act.paintBottom.addButton.performClick();
        ShadowLooper.idleMainLooper();
        final PaintGraffitiFragment pad = (PaintGraffitiFragment) act.graffitiFragment;
        // Strokes need a bitmap to land on, so this waits until the pad has made canvasBitmap
        // instead of returning straight away.
        TestSupport.waitFor("drawing pad", () -> pad.canvasBitmap != null);
        return pad;
    }

    /** Watermark mode, the free template "t1_signature" from the list, back to the main bar. */
    private void addSignature() throws Exception {
        act.mainBottom.watermarkIcon.performClick();
        // The list is filled after the click, so this waits until it holds more than two
        // templates.
        TestSupport.waitFor("template list", () -> act.watermarkBottom.templates != null
                && act.watermarkBottom.templates.size() > 2);
        int index = 0;
        // Linear scan by name; it would run past the end of the list if "t1_signature" were
        // absent.
        while (!"t1_signature".equals(act.watermarkBottom.templates.get(index).getName())) {
            index++;
        }
        // The count taken before the click lets the wait below tell when the new watermark layer
        // has actually been added.
        final int before = data(0).getDrawTemplateManger().templateList.size();
        act.watermarkBottom.templatesListView.performItemClick(null, index, index);
        TestSupport.waitFor("watermark laid", () -> data(0).getDrawTemplateManger().templateList.size() > before);
        finishMode();
    }

    /** Pixels within 60 of the colour in each channel. */
    private static int count(Bitmap b, int color, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = b.getPixel(x, y);
                // Alpha is ignored and each channel must differ by less than 60, so a transparent
                // pixel with matching RGB would also count.
                if (Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    private void enterTextMode() {
        act.mainBottom.textIcon.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(EditType.EDIT_TEXT, EditModel.editType);
    }

    private void finishMode() {
        act.applyButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(EditType.EDIT_MAIN, EditModel.editType);
    }

    @Test
    public void typedTextIsLaidOnThePhotoAndTheChosenTextIsChanged() throws Exception {
        // Two photos; photo 0 is the portrait 600x800 one.
        openEditor(600, 800, 800, 600);
        enterTextMode();
        typeText("Hello");
        ArrayList<TemplateLayer> layers = data(0).getLayerDataList();
        assertEquals(1, layers.size());
        TemplateLayer hello = layers.get(0);
        assertEquals(EditType.EDIT_TEXT, hello.getLayerType());
        assertEquals("Hello", textItem(hello).getText());
        // The typed text is also stored at the front of the history list.
        assertEquals("Hello", LocalImageModel.getInstance(act).getwHistoryDataText().getHistoryListData().get(0));

        // tapping the text chooses it; the panel then shows it and changes it instead of adding one
        View canvas = act.canvasView;
        // The tap lands on the canvas centre, where the new text layer sits.
        touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        assertSame(hello, EditModel.wTemplateLayer);
        AddTextFragment panel = openTextPanel();
        assertEquals("Hello", panel.inputEdit.getText().toString());
        panel.inputEdit.setText("World");
        panel.insertButton.performClick();
        TestSupport.waitFor("text changed", () -> act.textFragment == null);
        // Still one layer: editing a chosen text replaces its words instead of adding another
        // layer.
        assertEquals(1, layers.size());
        assertEquals("World", textItem(hello).getText());
        // The choice is cleared once the change is applied, so the next insert adds a new layer.
        assertNull(EditModel.wTemplateLayer);

        typeText("Third");
        assertEquals(2, layers.size());
        TemplateLayer third = layers.get(1);
        assertEquals("Third", textItem(third).getText());
        // Colour row 3 stores "#f44336" on the layer just added.
        act.textBottom.colorListView.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        assertEquals("#f44336", textItem(third).getColor());
        // Font row 2 sets both the item's font index and the adapter's highlighted position.
        act.textBottom.fontListView.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, textItem(third).getFont());
        assertEquals(2, act.textBottom.fontAdapter.curPosition);
        // Styling the newer layer leaves the first text as it was.
        assertEquals("World", textItem(hello).getText());

        // the other photo tapped just before a tap on a text of this one, or before a font's
        // follow-up, is handled first: the photo left behind has no canvas bound to act on
        finishMode();
        act.indicatorList.performItemClick(null, 1, 1);
        // The touch on the old canvas is sent right after the indicator click, before the switch
        // to photo 1 finishes.
        touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        TestSupport.waitFor("second photo", () -> act.canvasView != null && act.canvasView != canvas);
        assertEquals(EditType.EDIT_MAIN, EditModel.editType);
        enterTextMode();
        typeText("Fourth");
        TemplateLayer fourth = data(1).getLayerDataList().get(0);
        // No looper idle between the font click and the switch back, so the font's follow-up and
        // the photo change overlap.
        act.textBottom.fontListView.performItemClick(null, 3, 3);
        act.indicatorList.performItemClick(null, 0, 0);
        TestSupport.waitFor("first photo again", () -> act.canvasView == canvas);
        assertEquals(3, textItem(fourth).getFont());
    }

    @Test
    public void textPanelListsTheHistoryDeletesThroughTheDialogAndReusesARow() throws Exception {
        openEditor(800, 600);
        HistoryDataText history = LocalImageModel.getInstance(act).getwHistoryDataText();
        // Added oldest first; the panel then lists them newest first, so t6 is row 0.
        for (int i = 1; i <= 6; i++) {
            history.add("t" + i);
        }
        enterTextMode();
        AddTextFragment panel = openTextPanel();
        assertEquals(6, panel.tipTextList.size());
        assertEquals("t6", panel.tipTextList.get(0).getText());
        // The history list is 180dp tall, measured in pixels with a tolerance of 1. At xhdpi the
        // density is 2, so this is 360.
        assertEquals(act.getResources().getDisplayMetrics().density * 180, panel.historyListView.getLayoutParams().height, 1);

        // the delete button of row 1 asks through the dialog screen; OK removes the entry
        View row = panel.historyAdapter.getView(1, null, panel.historyListView);
        row.findViewById(R.id.delete_img_btn).performClick();
        Intent ask = shadowOf(act).getNextStartedActivity();
        assertEquals(DialogBaseActivity.class.getName(), ask.getComponent().getClassName());
        // Robolectric does not launch the started activity, so the dialog is built from the
        // recorded intent.
        DialogBaseActivity dialog = Robolectric.buildActivity(DialogBaseActivity.class, ask).setup().get();
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isFinishing());
        assertEquals(Arrays.asList("t6", "t4", "t3", "t2", "t1"), history.getHistoryListData());
        assertEquals(5, panel.tipTextList.size());
        assertEquals("t4", panel.tipTextList.get(1).getText());

        // a history row puts its text on the photo and moves to the front
        panel.historyListView.performItemClick(null, 2, 2);
        TestSupport.waitFor("text from history", () -> act.textFragment == null);
        assertEquals("t3", textItem(data(0).getLayerDataList().get(0)).getText());
        assertEquals(Arrays.asList("t3", "t6", "t4", "t2", "t1"), history.getHistoryListData());
    }

    @Test
    public void paintingWithUndoRedoAndEraserIsSavedAsALayer() throws Exception {
        openEditor(800, 600);
        PaintGraffitiFragment pad = openPad();
        View view = pad.paintView;

        stroke(view, 100, 200, 300, 200);
        // (200, 200) is the midpoint of the stroke, and an untouched spot stays fully transparent.
        assertEquals(RED, pad.canvasBitmap.getPixel(200, 200));
        assertEquals(0, Color.alpha(pad.canvasBitmap.getPixel(50, 50)));
        click(R.id.tv_graffiti_undo);
        // Undo removes the whole stroke and redo brings it back.
        assertEquals(0, Color.alpha(pad.canvasBitmap.getPixel(200, 200)));
        click(R.id.tv_graffiti_redo);
        assertEquals(RED, pad.canvasBitmap.getPixel(200, 200));

        stroke(view, 100, 300, 300, 300);
        // The eraser button sets the shared EditModel.isEraser flag that the pad reads for the
        // next stroke.
        click(R.id.tv_graffiti_eraser);
        assertTrue(EditModel.isEraser);
        stroke(view, 150, 300, 250, 300);
        // The erase stroke from 150 to 250 clears the middle of the y=300 line but leaves x=110
        // and the y=200 line red.
        assertEquals(0, Color.alpha(pad.canvasBitmap.getPixel(200, 300)));
        assertEquals(RED, pad.canvasBitmap.getPixel(110, 300));
        assertEquals(RED, pad.canvasBitmap.getPixel(200, 200));

        click(R.id.tv_graffiti_save);
        // Saving closes the pad but stays in paint mode, leaving the new layer in editing.
        assertNull(act.graffitiFragment);
        assertEquals(EditType.EDIT_PAINT, EditModel.editType);
        ArrayList<TemplateLayer> layers = data(0).getLayerDataList();
        assertEquals(1, layers.size());
        assertEquals(EditType.EDIT_PAINT, layers.get(0).getLayerType());
        // the top bar's back arrow ends the painting's edit as the back key does
        assertTrue(layers.get(0).isEditing());
        act.homeUpView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(EditType.EDIT_MAIN, EditModel.editType);
        assertFalse(layers.get(0).isEditing());
        String path = LocalImageModel.getInstance(act).graffitiList.get(0);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(WApplication.getGraffitiFile(), new File(path).getParent());
        // The stroke drawn at pad pixel (200, 200) is found at (112, 12) in the saved file, an
        // offset of (88, 188) from the pad's canvas.
        assertEquals(RED, saved.getPixel(200 - 88, 200 - 188));
    }

    @Test
    public void batchLaysTheWatermarkOnEveryPhoto() throws Exception {
        openEditor(800, 600, 600, 800);
        act.batchButton.performClick();
        // The batch button toggles the shared flag; the first click turns it on.
        assertTrue(EditModel.isBatchEditAll);
        addSignature();
        TemplateLayer first = data(0).getLayerDataList().get(0);
        TemplateLayer second = data(1).getLayerDataList().get(0);
        assertEquals(EditType.EDIT_WATERMARK, second.getLayerType());
        assertEquals(first.getwMTemplate().getName(), second.getwMTemplate().getName());
        // The copy on the second photo is marked as coming from batch mode.
        assertTrue(second.isAddByBatchModel());

        act.batchButton.performClick();
        // A second click turns batch off, so the next watermark lands only on the current photo: 2
        // layers on photo 0, still 1 on photo 1.
        assertFalse(EditModel.isBatchEditAll);
        addSignature();
        assertEquals(2, data(0).getLayerDataList().size());
        assertEquals(1, data(1).getLayerDataList().size());
    }

    @Test
    public void renderDrawsEachPhotoWithItsLayersAtTheChosenQualityThenOpensSharing() throws Exception {
        // Quality 0 is chosen before the editor opens. Below, each output's short side comes out
        // at 640: 1200x900 becomes 853x640 and 600x800 becomes 640x853.
        PreferenceUtil.get().setPhotoDefinition(0);
        openEditor(1200, 900, 600, 800);
        // Batch is on only for the watermark; the text and paint added afterwards reach photo 0
        // alone, as the black and red counts of 0 on the other photo show.
        act.batchButton.performClick();
        addSignature();
        enterTextMode();
        typeText("Hello");
        finishMode();
        PaintGraffitiFragment pad = openPad();
        // Two long red strokes at y=100 and y=500 make sure the red count is well over the
        // threshold.
        stroke(pad.paintView, 100, 100, 600, 100);
        stroke(pad.paintView, 100, 500, 600, 500);
        click(R.id.tv_graffiti_save);
        finishMode();

        // Applying from the main bar renders every photo and then opens the share screen.
        act.applyButton.performClick();
        TestSupport.waitFor("share screen", () -> TestSupport.started(act, SharePhotoActivity.class));
        ArrayList<String> out = LocalImageModel.getInstance(act).getSharePhotoList();
        assertEquals(2, out.size());
        Bitmap edited = BitmapFactory.decodeFile(out.get(0));
        Bitmap other = BitmapFactory.decodeFile(out.get(1));
        assertEquals(853, edited.getWidth());
        assertEquals(640, edited.getHeight());
        assertEquals(640, other.getWidth());
        assertEquals(853, other.getHeight());
        // The black text pixels fall in rows 200 to 440; the white watermark pixels fall in the
        // bottom band of each output.
        assertTrue(count(edited, Color.BLACK, 0, 200, 853, 440) > 500);
        assertTrue(count(edited, RED, 0, 0, 853, 640) > 5000);
        assertTrue(count(edited, Color.WHITE, 0, 480, 853, 640) > 5000);
        assertTrue(count(other, Color.WHITE, 0, 640, 640, 853) > 5000);
        assertEquals(0, count(other, Color.BLACK, 0, 0, 640, 853) + count(other, RED, 0, 0, 640, 853));
        // After rendering, the saved template list holds exactly one entry.
        assertEquals(1, TemplateData.instance().myTemplaeList().size());

        // back in the editor the other photo shows its watermark at that photo's size again
        act.indicatorList.performItemClick(null, 1, 1);
        TestSupport.waitFor("second photo", () -> act.canvasView != null);
        // After rendering, the other photo's watermark group again uses that photo's own source
        // width as its parent width, within 0.5.
        assertEquals(data(1).getSrcImgWidth(), data(1).getLayerDataList().get(0).getEltGrouplist().get(0).getParentW(), 0.5);
    }

    /** One eraser stroke as the drawing pad feeds it; returns the bitmap. */
    private static Bitmap erase(EraserUtils eraser, Bitmap bitmap, float x0, float y0, float x1, float y1) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0);
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0);
        eraser.onTouchDown(down);
        eraser.onEraseImgForOnDraw(bitmap);
        // A dot stroke (same start and end) skips the move, so it gets down, two draws and an up.
        if (x0 != x1 || y0 != y1) {
            eraser.onTouchMove(move);
            eraser.onEraseImgForOnDraw(bitmap);
        }
        eraser.onEraseImgForOnDraw(bitmap);
        // The up event reuses the move event's end point.
        eraser.onTouchUp(move);
        return bitmap;
    }

    @Test
    public void eraserHistoryUndoesToTheStartRedoesAndDropsRedoAfterANewStroke() {
        Bitmap base = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        base.eraseColor(RED);
        EraserUtils eraser = new EraserUtils();
        eraser.setStrockWidth(10);
        // Starting from base leaves nothing to undo or redo.
        eraser.readyForEraser(base);
        assertFalse(eraser.backwardAble() || eraser.forwardAble());

        Bitmap live = erase(eraser, base.copy(Bitmap.Config.ARGB_8888, true), 10, 20, 90, 20);
        // Three strokes in turn: a line at y=20, a dot at (50, 50) and a line at y=70.
        erase(eraser, erase(eraser, live, 50, 50, 50, 50), 10, 70, 90, 70);
        assertEquals(0, Color.alpha(live.getPixel(50, 20)));
        // The 10-wide dot leaves its own centre pixel red.
        assertEquals(RED, live.getPixel(50, 50));
        assertEquals(0, Color.alpha(live.getPixel(50, 70)));

        // Each backward steps one entry back: first to the state after the dot, then to the state
        // after the y=20 line only, then to base, then null.
        eraser.backwardBitmap();
        Bitmap first = eraser.backwardBitmap();
        assertEquals(0, Color.alpha(first.getPixel(50, 20)));
        assertEquals(RED, first.getPixel(50, 70));
        assertSame(base, eraser.backwardBitmap());
        assertEquals(RED, base.getPixel(50, 20));
        assertNull(eraser.backwardBitmap());
        // After going back to base, forward returns the same bitmap object recorded after the
        // first stroke.
        assertSame(first, eraser.forwardBitmap());

        erase(eraser, first.copy(Bitmap.Config.ARGB_8888, true), 20, 10, 20, 90);
        // A new stroke after undoing drops the redo entries, leaving base, the first stroke and
        // the new vertical line at x=20.
        assertFalse(eraser.forwardAble());
        assertEquals(3, eraser.bitmapHistory.size());
        assertNotEquals(RED, eraser.bitmapHistory.get(2).getPixel(20, 50));

        // a new start has nothing to undo or redo
        eraser.readyForEraser(base);
        assertFalse(eraser.backwardAble() || eraser.forwardAble());
        erase(eraser, base.copy(Bitmap.Config.ARGB_8888, true), 10, 20, 90, 20);
        assertSame(base, eraser.backwardBitmap());
    }
}
