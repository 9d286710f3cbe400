/*
 * Holds the edit state of one photo, keyed by index: three draw managers (graffiti, text,
 * template), the template layer list, source image and canvas sizes, and a save flag. Most methods
 * fan out to whichever managers are set and skip null ones. recycleBitmapOnly frees only bitmaps
 * and sets hasRecycleBitmapOnly, setCanvasAndImgSize clears that flag and pushes the sizes to the
 * managers, and recycle releases and nulls every manager and the layer list. WaterMarkEditBottom
 * sets needSave when a template is applied.
 */
package com.zenrivo.watermark.ui.edit.data;

import com.zenrivo.watermark.ui.edit.helper.DrawGraffitiManger;
import com.zenrivo.watermark.ui.edit.helper.DrawTemplateManger;
import com.zenrivo.watermark.ui.edit.helper.DrawTextManger;

import java.util.ArrayList;

public class EditData {
    public int index;

    public boolean hasInit = false;

    public boolean hasRecycleBitmapOnly = false;

    public ArrayList<TemplateLayer> layerDataList;

    public DrawGraffitiManger drawGraffitiManger;

    public DrawTextManger drawTextManger;

    public DrawTemplateManger drawTemplateManger;

    public float srcImgHeight;

    public float srcImgWidth;

    public float canvasHeight;

    public float canvasWidth;

    /**
     * Set to true by the template panel whenever a template is applied to the current photo.
     */
    public boolean needSave = false;

    public EditData(int index) {
        this.index = index;
    }

    /**
     * Forwards to each manager that is set, in the order text, graffiti, template.
     */
    public void changePhoto() {
        if (drawTextManger != null) {
            drawTextManger.changePhoto();
        }
        if (drawGraffitiManger != null) {
            drawGraffitiManger.changePhoto();
        }
        if (drawTemplateManger != null) {
            drawTemplateManger.changePhoto();
        }
    }

    public float getCanvasHeight() {
        return canvasHeight;
    }

    public float getCanvasWidth() {
        return canvasWidth;
    }

    public DrawGraffitiManger getDrawGraffitiManger() {
        return drawGraffitiManger;
    }

    public DrawTemplateManger getDrawTemplateManger() {
        return drawTemplateManger;
    }

    public DrawTextManger getDrawTextManger() {
        return drawTextManger;
    }

    public int getIndex() {
        return index;
    }

    public ArrayList<TemplateLayer> getLayerDataList() {
        return layerDataList;
    }

    public float getSrcImgHeight() {
        return srcImgHeight;
    }

    public float getSrcImgWidth() {
        return srcImgWidth;
    }

    /**
     * Walks each manager's templateList, so a manager that is set must also have a non-null
     * templateList.
     */
    public void initBitmap() {
        if (drawTemplateManger != null) {
            loadLayerBitmaps(drawTemplateManger.templateList);
        }
        if (drawTextManger != null) {
            loadLayerBitmaps(drawTextManger.templateList);
        }
        if (drawGraffitiManger != null) {
            loadLayerBitmaps(drawGraffitiManger.templateList);
        }
    }

    public boolean isNeedSave() {
        return needSave;
    }

    private void loadLayerBitmaps(ArrayList<TemplateLayer> templateList) {
        // Calls getBitmap on every group of every layer and discards the result; each layer's
        // group list must be non-null.
        for (TemplateLayer layer : templateList) {
            for (EltGroup elt : layer.getEltGrouplist()) {
                elt.getBitmap();            }
        }
    }

    /**
     * Each manager is recycled before its reference is dropped, and the layer list is cleared in
     * place, so any other holder of the same list sees it empty. Afterwards the getters return
     * null, changePhoto, initBitmap and setCanvasAndImgSize do nothing, and removeTemplare returns
     * false.
     */
    public void recycle() {
        if (drawGraffitiManger != null) {
            drawGraffitiManger.recycle();
        }
        drawGraffitiManger = null;
        if (drawTextManger != null) {
            drawTextManger.recycle();
        }
        drawTextManger = null;
        if (drawTemplateManger != null) {
            drawTemplateManger.recycle();
        }
        drawTemplateManger = null;
        if (layerDataList != null) {
            layerDataList.clear();
        }
        layerDataList = null;
    }

    /**
     * Unlike the other methods this has no null checks, so all three managers must be set before
     * it is called.
     */
    public void recycleBitmapOnly() {
        hasRecycleBitmapOnly = true;
        drawGraffitiManger.recycleBitmapOnly();
        drawTextManger.recycleBitmapOnly();
        drawTemplateManger.recycleBitmapOnly();
    }

    /**
     * Returns false when no template manager is set; otherwise the manager's result for that path.
     */
    public boolean removeTemplare(String path) {
        if (drawTemplateManger != null) {
            return drawTemplateManger.removeTemplate(path);
        }
        return false;
    }

    public void setAllTemplateModify() {
        if (layerDataList != null) {
            for (TemplateLayer tlayer : layerDataList) {
                // Only layers added in batch mode are marked modified; a null layer list is a
                // no-op.
                if(tlayer.isAddByBatchModel()) {
                    tlayer.setModify(true);
                }
            }
        }
    }

    /**
     * The float sizes are truncated to int for each manager, so 1079.6 becomes 1079; arguments are
     * passed as canvas width, canvas height, image width, image height.
     */
    public void setCanvasAndImgSize() {
        hasRecycleBitmapOnly = false;
        if (drawGraffitiManger != null) {
            drawGraffitiManger.setCanvasAndImgSize((int) canvasWidth, (int) canvasHeight, (int) srcImgWidth, (int) srcImgHeight);
        }
        if (drawTemplateManger != null) {
            drawTemplateManger.setCanvasAndImgSize((int) canvasWidth, (int) canvasHeight, (int) srcImgWidth, (int) srcImgHeight);
        }
        if (drawTextManger != null) {
            drawTextManger.setCanvasAndImgSize((int) canvasWidth, (int) canvasHeight, (int) srcImgWidth, (int) srcImgHeight);
        }
    }

    public void setCanvasHeight(float canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    public void setCanvasWidth(float canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public void setDrawGraffitiManger(DrawGraffitiManger drawGraffitiManger) {
        this.drawGraffitiManger = drawGraffitiManger;
    }

    public void setDrawTemplateManger(DrawTemplateManger drawTemplateManger) {
        this.drawTemplateManger = drawTemplateManger;
    }

    public void setDrawTextManger(DrawTextManger drawTextManger) {
        this.drawTextManger = drawTextManger;
    }

    public void setLayerDataList(ArrayList<TemplateLayer> layerDataList) {
        this.layerDataList = layerDataList;
    }

    public void setNeedSave(boolean needSave) {
        this.needSave = needSave;
    }

    public void setSrcImgHeight(float srcImgHeight) {
        this.srcImgHeight = srcImgHeight;
    }

    public void setSrcImgWidth(float srcImgWidth) {
        this.srcImgWidth = srcImgWidth;
    }
}
