/*
 * Renders template layers into a 600 by 400 ARGB bitmap with native graphics. The tests then check
 * that each hit test lands where DrawTemplateManger painted the matching control. The manager and
 * its canvas size are shared by layer and draw, so the hit geometry and the drawing use the same
 * dimensions. A pixel at a control's centre must equal the centre pixel of that control's button
 * bitmap.
 */
package com.zenrivo.watermark.ui.edit.data;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.template.WMTemplate;
import com.zenrivo.watermark.ui.edit.helper.DrawTemplateManger;
import com.zenrivo.watermark.ui.edit.helper.TemplateLayerConstructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateLayerTest {
    private final DrawTemplateManger manager = new DrawTemplateManger();

    private TemplateLayer layer(WMTemplate template) {
        // The layer is built for the same 600 by 400 size as the bitmap in draw and is put in
        // editing mode, where the controls are expected to be drawn.
        TemplateLayer layer = TemplateLayerConstructor.getInstance().newAndInitTemplateLayer(template, 600, 400, true);
        layer.setEditing(true);
        manager.canvasWidth = 600;
        manager.canvasHeight = 400;
        return layer;
    }

    private Bitmap draw(TemplateLayer layer) {
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        manager.drawTemplate(layer, bitmap, true);
        return bitmap;
    }

    /**
     * The centre pixel of a button bitmap is used as its fingerprint on the canvas.
     */
    private static int middle(Bitmap button) {
        return button.getPixel(button.getWidth() / 2, button.getHeight() / 2);
    }

    private static int at(Bitmap bitmap, float x, float y) {
        // Float coordinates are rounded to the nearest pixel.
        return bitmap.getPixel(Math.round(x), Math.round(y));
    }

    @Test
    public void controlsAreHitWhereTheManagerDrawsThem() throws Exception {
        WMTemplate stamp = TemplateData.parseTemplateFile(
                RuntimeEnvironment.getApplication().getAssets().open("template/t3_stamp/des"));
        stamp.setPath("template/t3_stamp");
        TemplateLayer layer = layer(stamp);
        EltGroup group = layer.getEltGrouplist().get(0);
        // A 30-degree turn about the point at indices 8 and 9 of getwDes checks that the hit tests
        // follow the rotated frame.
        group.postRotate(30, group.getwDes()[8], group.getwDes()[9]);
        Bitmap drawn = draw(layer);
        // The button centres come in x,y pairs: close at 0 to 1, colour at 2 to 3, and scale at 4
        // to 5.
        float[] b = group.getwDesBtnCenter();
        float[] d = group.getwDes();

        assertEquals(middle(manager.closeBtnBitmap), at(drawn, b[0], b[1]));
        assertTrue(layer.isClickClose(b[0], b[1]));
        assertEquals(middle(manager.colorBtnBitmap), at(drawn, b[2], b[3]));
        assertTrue(layer.isClickChangeColor(b[2], b[3]));
        assertEquals(middle(manager.scaleBtnBitmap), at(drawn, b[4], b[5]));
        assertTrue(layer.isClickRotate(b[4], b[5]));
        // The close button sits on the x of the frame point at indices 0 to 1, and the scale
        // button on the y at index 5.
        assertEquals(d[0], b[0], 0.01f);
        assertEquals(d[5], b[5], 0.01f);

        assertTrue(layer.isClickOnArea(d[8], d[9]));
        assertFalse(layer.isClickClose(d[8], d[9]));
        assertFalse(layer.isClickRotate(d[8], d[9]));
        assertFalse(layer.isClickChangeColor(d[8], d[9]));
        // A point 3 percent of the corner-to-centre distance beyond the corner, away from the
        // centre, misses the area.
        assertFalse(layer.isClickOnArea(d[0] - 3 * (d[8] - d[0]) / 100, d[1] - 3 * (d[9] - d[1]) / 100));
        assertFalse(layer.isClickColorPanel(b[2], b[3]));

        // A point a twentieth further out from the centre than the colour button still hits that
        // button. Tapping there opens the panel.
        float x = b[2] + (b[2] - d[8]) / 20, y = b[3] + (b[3] - d[9]) / 20;
        assertTrue(layer.isClickChangeColor(x, y));
        group.dispatchTouchEvent(x, y, MotionEvent.ACTION_DOWN);
        group.dispatchTouchEvent(x, y, MotionEvent.ACTION_UP);
        drawn = draw(layer);
        // The swatch centres come in x,y pairs, and the three are painted white, black and red.
        float[] swatches = group.getColorPanel().centers;
        int[] colours = {0xFFFFFFFF, 0xFF000000, 0xFFE53935};
        for (int i = 0; i < 3; i++) {
            assertEquals(colours[i], at(drawn, swatches[2 * i], swatches[2 * i + 1]));
            assertTrue(layer.isClickColorPanel(swatches[2 * i], swatches[2 * i + 1]));
        }
    }

    @Test
    public void aLayerOfSeveralAreasHasOneCloseButtonAtTheFrameCorner() {
        // An area template whose left and right are filled in by the format. The two copies use
        // 0.1 and 0.6, then 0.6 and 0.1.
        String area = "{\"type\":6,\"left\":%s,\"top\":0.3,\"right\":%s,\"bottom\":0.3,\"aspectRatio\":1,\"alpha\":1,"
                + "\"areaItem\":{\"items\":[{\"type\":1,\"textItem\":{\"text\":\"A\",\"color\":\"#FF0000\",\"fontheight\":0.8}}]}}";
        WMTemplate two = TemplateData.parseTemplateFile(new ByteArrayInputStream(("{\"name\":\"two\",\"items\":["
                + String.format(area, "0.1", "0.6") + "," + String.format(area, "0.6", "0.1") + "]}").getBytes()));
        TemplateLayer layer = layer(two);
        Bitmap drawn = draw(layer);
        // Only one close button is drawn, near the frame corner at (20, 20), and the second
        // group's own close position does not close.
        assertEquals(middle(manager.closeBtnBitmap), at(drawn, 20, 20));
        assertTrue(layer.isClickClose(20, 20));
        float[] second = layer.getEltGrouplist().get(1).getwDesBtnCenter();
        assertFalse(layer.isClickClose(second[0], second[1]));
        assertTrue(layer.isClickOnArea(layer.getEltGrouplist().get(1).getwDes()[8], layer.getEltGrouplist().get(1).getwDes()[9]));
        // After the hit test on the second area, groupIndex is 1.
        assertEquals(1, layer.groupIndex);

        // an area without items is left out
        WMTemplate holed = TemplateData.parseTemplateFile(new ByteArrayInputStream(("{\"name\":\"holed\",\"items\":["
                + String.format(area, "0.1", "0.6") + ",{\"type\":6,\"left\":0.6,\"top\":0.3,\"right\":0.1,"
                + "\"bottom\":0.3,\"aspectRatio\":1,\"alpha\":1,\"areaItem\":{}}]}").getBytes()));
        layer = layer(holed);
        draw(layer);
        // The area with an empty areaItem yields no group.
        assertEquals(1, layer.getEltGrouplist().size());
    }

    @Test
    public void aPlaceOfTwoLinesIsDrawnInsideItsElement() {
        // A place element of type 4 whose text holds two lines, A and B.
        WMTemplate place = TemplateData.parseTemplateFile(new ByteArrayInputStream(("{\"name\":\"place\",\"items\":["
                + "{\"type\":6,\"left\":0.1,\"top\":0.1,\"right\":0.1,\"bottom\":0.1,\"aspectRatio\":2,\"alpha\":1,"
                + "\"areaItem\":{\"items\":[{\"type\":4,\"extendAlignType\":1,\"geoItem\":{\"geoType\":1,"
                + "\"color\":\"#FF0000\",\"text\":\"A\\nB\",\"fontHeight\":0.3,\"maxLength\":60}}]}}]}").getBytes()));
        TemplateLayer layer = layer(place);
        draw(layer);
        EltGeo geo = (EltGeo) layer.getEltGrouplist().get(0).getGroupList().get(0);
        Bitmap b = geo.getBitmap();
        long below = 0;
        // The alpha of every pixel below textBaseline plus descent is summed; a positive sum means
        // drawing continues below that line.
        for (int y = (int) (geo.textBaseline + geo.fontMetrics.descent); y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                below += b.getPixel(x, y) >>> 24;
            }
        }
        assertTrue(below > 0);
        // Index 5 of the text bounds stays within index 5 of the element's frame.
        assertTrue(geo.getTextBoundDes()[5] <= geo.getwDes()[5]);
    }
}
