/*
 * A layout element that draws its children onto a canvas given by its caller rather than into a
 * bitmap of its own; EltGroup calls it this way for type 7 items. The first drawBitmap does a
 * plain frame 0 draw at the children's initial offsets. Later calls run layoutAndDraw, which
 * re-measures text-type children, positions them with TemplateLayerConstructor by the item's
 * alignment type, and replays the layout's stored scale, rotation and translation on each child
 * before drawing. Transform calls go to the layout through TElement and then to every child, and
 * cX/cY keep the last rotation pivot for that replay.
 */
package com.zenrivo.watermark.ui.edit.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.ui.edit.helper.TemplateLayerConstructor;

import java.util.ArrayList;

public class EltLinearLayout extends TElement {

    public ArrayList<TElement> groupList;

    public float cutWidth = 0;
    public float cutHeight = 0;

    /**
     * Pivot of the most recent postRotate, used by layoutAndDraw when replaying doScale and
     * doRotate; it is 0,0 until a rotation happens.
     */
    public float cX, cY;

    public EltLinearLayout(float width, float height) {
        super(width, height);
        groupList = new ArrayList<>();
    }

    public EltLinearLayout(float width, float height, float parentWidth, float parentHeight,
                           boolean canClose, boolean canRotate,
                           boolean canScale, boolean canMove, boolean canEdit) {
        super(width, height, parentWidth, parentHeight,
                canClose, canRotate,
                canScale, canMove, canEdit);
        groupList = new ArrayList<>();
    }

    /**
     * Item types 1, 4 and 3 are cast to EltText, EltGeo and EltTime and have their text bounds
     * rebuilt for the frame; any other type is left as it is.
     */
    public static void changeTextWidthTrue(TElement element, int index) {
        if (element != null && element.getItemBaseTP() != null) {
            switch (element.getItemBaseTP().getType()) {
                case 1:
                    EltText eltText = (EltText) element;
                    eltText.initTextBoundSrc(index);
                    break;
                case 4:
                    EltGeo eltGeo = (EltGeo) element;
                    eltGeo.initTextBoundSrc(index);
                    break;
                case 3:
                    EltTime eltTime = (EltTime) element;
                    eltTime.initTextBoundSrc(index);
                    break;
            }
        }
    }

    private void drawChildren(Canvas c) {
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (groupList == null) {
            return;
        }

        for (TElement element : groupList) {
            // If any child is an EltGeo, the method returns before drawing anything.
            if (element instanceof EltGeo) {
                return;
            }
        }

        for (TElement element : groupList) {
            if (element == null || element.getDrawBitmap(0) == null ||
                    element.getDrawBitmap(0).isRecycled()) {
                continue;
            }
            c.drawBitmap(element.getDrawBitmap(0), element.initTranslateX, element.initTranslateY, null);
        }
    }

    private void alignChild(TElement child) {
        if (child == null) {
            return;
        }
        // Re-applies the child's own offset, then moves it by the gap to the layout's offset; a
        // child at (10,5) in a layout at (40,20) gets initPostTranslate(10,5) and then
        // postTranslate(30,15).
        float oldX = child.initTranslateX;
        float oldY = child.initTranslateY;
        child.initPostTranslate(oldX, oldY);
        child.postTranslate(initTranslateX - oldX, initTranslateY - oldY);
    }

    private void alignChildren() {
        for (TElement element : groupList) {
            alignChild(element);
        }
    }

    private void layoutAndDraw(Canvas c, int index) {
        if (groupList == null) {
            return;
        }

        // Text-type children are measured for this frame first, so the positioning step works with
        // current bounds.
        for (TElement element : this.groupList) {
            changeTextWidthTrue(element, index);
        }

        TemplateLayerConstructor.changeLinearSubItemPosition(this.groupList, width, height, this.itemBase.getExtendAlignType());

        for (TElement element : groupList) {
            if (element instanceof EltGeo) {
                return;
            }
        }

        for (TElement element : groupList) {
            // The bitmap is fetched before the transforms below, and this same bitmap is the one
            // drawn.
            Bitmap bitmap = element.getDrawBitmap(index);

            if (element == null || bitmap == null) {
                continue;
            }

            // Each drawn child is scaled by 0.4 about the origin, aligned, then given the stored
            // doScale and doRotate about cX,cY and the stored translation, in that order; these
            // calls are applied again on every pass.
            element.postScale(0.4f, 0.4f, 0, 0);

            alignChild(element);

            element.postScale(doScale, doScale, cX, cY);
            element.postRotate(doRotate, cX, cY);
            element.postTranslate(doTranslateX, doTranslateY);

            if (bitmap.isRecycled()) {
                continue;
            }

            c.drawBitmap(bitmap, element.initTranslateX, element.initTranslateY, null);
        }
    }

    /**
     * Only size, parent size and the reference points change; any bitmap is left untouched.
     */
    public void changeBitmapSize(float width, float height, float parentWidth,
                                 float parentHeight, boolean recycle) {
        this.width = (int) width;
        this.height = (int) height;

        this.parentHeight = parentHeight;
        this.parentWidth = parentWidth;

        srcPoints = new float[]{0F, 0F, this.width, 0F, this.width, this.height, 0F, this.height,
                this.width / 2, this.height / 2};
        destPoints = srcPoints.clone();
    }

    public void drawBitmap(Canvas canvas, int index) {
        // Read before initBitmap sets initialized to true, so the first call can be told apart
        // from later ones.
        boolean wasInitialized = initialized;
        if (!wasInitialized) {
            initBitmap(canvas);
        }

        // a first draw without pending changes ends with initBitmap, any other draw lays the children out again
        if (wasInitialized || isNeedRefresh()) {
            refreshBitmap(canvas, index);
        }
    }

    public ArrayList<TElement> getGroupList() {
        return groupList;
    }

    public void initBitmap(Canvas canvas) {
        this.initialized = true;

        if (canvas == null) {
            return;
        }

        drawChildren(canvas);
    }

    /**
     * Resets the size and points, starts a new identity matrix, converts a 20dp button radius to
     * pixels, and places the button centres at the top-left and bottom-right corners.
     */
    public void initData(float width, float height) {
        this.width = width;
        this.height = height;

        this.srcPoints = new float[]{0F, 0F, this.width, 0F, this.width, this.height, 0F, this.height,
                this.width / 2, this.height / 2};
        this.destPoints = srcPoints.clone();

        this.matrix = new Matrix();
        this.btnRadius = WApplication.dip2px(20f);

        this.btnCenters = new float[]{0, 0, this.width, this.height};
    }

    /**
     * Clears the stored transforms that layoutAndDraw replays on the children.
     */
    public void initHandlerData() {
        doRotate = 0;
        doScale = 1;
        doTranslateX = 0;
        doTranslateY = 0;
    }

    /**
     * Only records the angle and remaps the buttons; the matrix, points and children stay as they
     * are until layoutAndDraw replays doRotate.
     */
    public void initPostRotate(float degree, float px, float py) {
        doRotate += degree;
        mapBtnPoints();
    }

    public void initPostScale(float scaleX, float scaleY, float px, float py) {
        matrix.postScale(scaleX, scaleY, px, py);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();

        for (TElement element : groupList) {
            element.postScale(scaleX, scaleY, px, py);
        }
    }

    @Override
    public void initPostTranslate(float dx, float dy) {
        // Replaces the stored offset, and alignChildren then moves every child onto it.
        this.initTranslateX = dx;
        this.initTranslateY = dy;
        matrix.postTranslate(dx, dy);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();

        alignChildren();
    }

    @Override
    public boolean isNeedRefresh() {
        // Rebuilt from the children on every call; an empty list gives false.
        needRefresh = false;

        for (TElement element : groupList) {
            if (element == null) {
                continue;
            }
            if (element.isNeedRefresh()) {
                needRefresh = true;
            }
        }

        return this.needRefresh;
    }

    @Override
    public void postRotate(float degree, float px, float py) {
        super.postRotate(degree, px, py);
        // Stores the pivot for the replay in layoutAndDraw.
        this.cX = px;
        this.cY = py;
        for (TElement element : groupList) {
            element.postRotate(degree, px, py);
        }
    }

    @Override
    public void postRotateNoMap(float degree, float px, float py) {
        super.postRotateNoMap(degree, px, py);
        for (TElement element : groupList) {
            element.postRotateNoMap(degree, px, py);
        }
    }

    @Override
    public void postScale(float scaleX, float scaleY, float px, float py) {
        super.postScale(scaleX, scaleY, px, py);
        for (TElement element : groupList) {
            element.postScale(scaleX, scaleY, px, py);
        }
    }

    @Override
    public void postTranslate(float dx, float dy) {
        super.postTranslate(dx, dy);
        for (TElement element : groupList) {
            element.postTranslate(dx, dy);
        }
    }

    @Override
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        // Drops the template reference along with the bitmap before the children are recycled and
        // the list is cleared.
        itemBase = null;

        for (TElement element : this.groupList) {
            element.recycle();
        }

        this.groupList = null;
    }


    @Override
    public void recycleBitmapOnly() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // Clearing initialized makes the next drawBitmap go through initBitmap again.
        initialized = false;

        for (TElement element : this.groupList) {
            element.recycleBitmapOnly();
        }
    }

    public void refreshBitmap(Canvas canvas, int index) {
        // A null canvas skips layout and drawing entirely.
        if (canvas == null) {
            return;
        }

        layoutAndDraw(canvas, index);
    }

    public void setGroupList(ArrayList<TElement> groupList) {
        this.groupList = groupList;
    }
}
