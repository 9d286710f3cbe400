/*
 * A group element that composes its child elements into one ARGB_8888 bitmap and passes each
 * transform on to them. Children whose item type is 7 are handled as EltLinearLayout and draw
 * straight onto the group's canvas. Other children are drawn from their own bitmaps at their
 * initTranslateX/initTranslateY offsets. getDrawBitmap creates and draws the bitmap on first use
 * through initBitmap, then redraws whenever a child reports it needs refreshing; onPointReleased
 * redraws for a new frame index. Transform methods update the group's matrix and mapped points
 * first, then apply the same transform to the children so they stay aligned with the group.
 */
package com.zenrivo.watermark.ui.edit.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import com.zenrivo.watermark.template.TPItemBase;
import com.zenrivo.watermark.utility.PhotoUtil;

import java.util.ArrayList;

public class EltGroup extends TElement {

    /**
     * Children in draw order, so later entries are painted over earlier ones; the drawing and
     * refresh checks skip null entries.
     */
    public ArrayList<TElement> groupList;
    public TPItemBase areaItemTP;

    public float cutWidth = 0;
    public float cutHeight = 0;

    /**
     * Frame index of the last redraw done by onPointReleased; it starts at 0, so releasing at
     * index 0 on a new group draws nothing new.
     */
    public int frameIndex;

    /**
     * Paints every child for frame 0 onto the group's bitmap and does nothing if that bitmap is
     * missing or recycled; drawing only adds pixels, so initBitmap erases the bitmap before
     * calling this.
     */
    private void drawChildren() {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        Canvas canvas = new Canvas(bitmap);

        // Clears no flags and sets anti-aliasing plus bitmap filtering for every draw made through
        // this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        if (groupList == null) {
            return;
        }

        for (TElement element : groupList) {
            if (element == null || element.getItemBaseTP() == null) {
                continue;
            }

            // Type 7 children are cast to EltLinearLayout, which draws into the canvas itself
            // instead of handing back a bitmap.
            if (element.getItemBaseTP().getType() == 7) {
                EltLinearLayout linearLayout
                        = ((EltLinearLayout) element);
                linearLayout.drawBitmap(canvas, 0);
            } else {
                Bitmap bitmap = element.getDrawBitmap(0);
                if (bitmap == null || bitmap.isRecycled()) {
                    continue;
                }
                // The child lands at its own initTranslateX/initTranslateY inside the group
                // bitmap.
                canvas.drawBitmap(bitmap, element.initTranslateX, element.initTranslateY, null);
            }
        }
    }

    private void translateChild(TElement child) {
        if (child == null) {
            return;
        }
        // Shifts the child by the group's initial offset, so a child placed relative to the group
        // keeps that placement inside the parent.
        child.postTranslate(initTranslateX, initTranslateY);
    }

    /**
     * Runs after initPostTranslate has stored the group offset; linear layouts get
     * initPostTranslate so they record the offset and realign their own children, and all other
     * children get postTranslate.
     */
    private void translateChildren() {
        for (TElement element : groupList) {
            if (element.getItemBaseTP().getType() == 7) {
                EltLinearLayout linearLayout
                        = ((EltLinearLayout) element);
                linearLayout.initPostTranslate(initTranslateX, initTranslateY);
            } else {
                translateChild(element);
            }
        }
    }

    /**
     * Same drawing pass as drawChildren but for the given frame index, and without installing the
     * anti-alias draw filter.
     */
    private void drawChildrenAt(int index) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        Canvas canvas = new Canvas(bitmap);

        if (groupList == null) {
            return;
        }

        for (TElement element : groupList) {

            if (element.getItemBaseTP().getType() == 7) {
                EltLinearLayout linearLayout
                        = ((EltLinearLayout) element);
                linearLayout.drawBitmap(canvas, index);
            } else {
                Bitmap bitmap = element.getDrawBitmap(index);
                if (bitmap == null || bitmap.isRecycled()) {
                    continue;
                }
                canvas.drawBitmap(bitmap, element.initTranslateX, element.initTranslateY, null);
            }
        }
    }

    public EltGroup(float width, float height) {
        super(width, height);
        groupList = new ArrayList<>();
    }

    public EltGroup(float width, float height, float parentWidth, float parentHeight,
                    boolean canClose, boolean canRotate,
                    boolean canScale, boolean canMove, boolean canEdit, boolean canChangeColor) {
        super(width, height, parentWidth, parentHeight,
                canClose, canRotate,
                canScale, canMove, canEdit, canChangeColor);
        groupList = new ArrayList<TElement>();
    }


    /**
     * Sizes are truncated to int; for 200x100, srcPoints becomes the four corners clockwise from
     * top-left plus the centre, {0,0,200,0,200,100,0,100,100,50}. With recycle true the bitmap is
     * recycled but the field keeps it, so initBitmap and refreshBitmap see it as recycled and
     * create a new one. destPoints is reset to an unmapped copy.
     */
    public void changeBitmapSize(float width, float height ,float parentWidth ,
                                 float parentHeight, boolean recycle ) {
        this.width = (int) width;
        this.height = (int) height;

        this.parentHeight = parentHeight;
        this.parentWidth = parentWidth;

        if (!recycle) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap = PhotoUtil.getScaledBitmap(bitmap, (int) this.width, (int) this.height);
            } else {
                bitmap = Bitmap.createBitmap((int) this.width, (int) this.height, Bitmap.Config.ARGB_8888);
            }
        } else {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        srcPoints = new float[]{0F, 0F, this.width, 0F, this.width, this.height, 0F, this.height,
                this.width / 2, this.height / 2};
        destPoints = srcPoints.clone();
    }

    @Override
    public void onPointReleased(int index) {
        // With frameIndex 0, a release at 2 redraws frame 2 and stores 2; a second release at 2
        // does nothing.
        if (frameIndex != index) {
            refreshBitmap(index);
            this.frameIndex = index;
        }
    }

    public TPItemBase getAreaItemTP() {
        return areaItemTP;
    }

    /**
     * The first call builds and draws frame 0 through initBitmap; after that, isNeedRefresh polls
     * the children and triggers refreshBitmap when any child changed.
     */
    public Bitmap getDrawBitmap() {

        if (!initialized) {
            initBitmap();
        }
        if (isNeedRefresh()) {
            refreshBitmap();
        }

        return bitmap;
    }

    public ArrayList<TElement> getGroupList() {
        return groupList;
    }

    @Override
    public void initBitmap() {
        this.initialized = true;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.eraseColor(Color.TRANSPARENT);
        } else {
            // Bitmap.createBitmap throws on a zero dimension, so if either side is 0, both fall
            // back to 10.
            if (width == 0 || height == 0) {
                this.width = 10;
                this.height = 10;
            }
            bitmap = Bitmap.createBitmap((int) width, (int) this.height, Bitmap.Config.ARGB_8888);
        }

        drawChildren();
    }

    /**
     * Only type 7 children follow this rotation through their own initPostRotate; other children
     * are left as they are.
     */
    public void initPostRotate(float degree, float px, float py) {
        doRotate += degree;
        matrix.postRotate(degree, px, py);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();

        for (TElement element : groupList) {
            if (element.getItemBaseTP().getType() == 7) {
                EltLinearLayout linearLayout
                        = ((EltLinearLayout) element);
                linearLayout.initPostRotate(degree, px, py);
            }
        }
    }

    /**
     * Unlike postScale, this leaves doScale unchanged.
     */
    public void initPostScale(float scaleX, float scaleY, float px, float py) {
        matrix.postScale(scaleX, scaleY, px, py);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();

        for (TElement element : groupList) {
            if (element.getItemBaseTP().getType() == 7) {
                EltLinearLayout linearLayout
                        = ((EltLinearLayout) element);
                linearLayout.initPostScale(scaleX, scaleY, px, py);
            } else {
                element.postScale(scaleX, scaleY, px, py);
            }
        }
    }

    @Override
    public void initPostTranslate(float dx, float dy) {
        // The offset replaces any earlier one rather than adding to it, and translateChildren
        // reads it next.
        this.initTranslateX = dx;
        this.initTranslateY = dy;
        matrix.postTranslate(dx, dy);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();

        translateChildren();
    }

    @Override
    public boolean isNeedRefresh() {

        // Recomputed from the children on every call without stopping early, so each child's
        // isNeedRefresh runs; an empty list gives false.
        needRefresh = false;

        for (TElement element : groupList) {
            if (element == null) {
                continue;
            }
            if (element.isNeedRefresh()) {
                needRefresh = true;
            }
        }

        return needRefresh;
    }

    @Override
    public void postRotate(float degree, float px, float py) {
        doRotate += degree;
        matrix.postRotate(degree, px, py);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();

        for (TElement element : groupList) {
            element.postRotate(degree, px, py);
        }
    }

    @Override
    public void postRotateNoMap(float degree, float px, float py) {
        // The matrix changes but destPoints and the button points are not remapped, so they keep
        // the old positions until a later mapping call.
        doRotate += degree;
        matrix.postRotate(degree, px, py);

        for (TElement element : groupList) {
            element.postRotateNoMap(degree, px, py);
        }
    }

    @Override
    public void postScale(float scaleX, float scaleY, float px, float py) {
        // Only scaleX is tracked; scaling by 2 and then by 0.5 leaves doScale at 1.
        doScale *= scaleX;
        matrix.postScale(scaleX, scaleY, px, py);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();

        for (TElement element : groupList) {
            element.postScale(scaleX, scaleY, px, py);
        }


    }

    @Override
    public void postTranslate(float dx, float dy) {

        // Entries 8 and 9 of destPoints are the mapped centre point.
        float px = destPoints[8];
        float py = destPoints[9];

        // The whole move is dropped, not clamped, if the centre would leave the area from 0 to
        // parentWidth and 0 to parentHeight. For example, a centre at (5,50) with dx -10 would
        // reach -5, so nothing moves; the check uses the delta before the direction lock.
        if ((px + dx < 0 || py + dy < 0 || px + dx > parentWidth || py + dy > parentHeight)) {
            return;
        }

        // 平移方向定死
        switch (this.translateDirection) {
            case 1:
                dy = 0;
                break;
            case 2:
                dx = 0;
                break;
            default:
                break;
        }
        doTranslateX += dx;
        doTranslateY += dy;


        matrix.postTranslate(dx, dy);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();

        // Children receive the locked delta, so they move exactly as the group did.
        for (TElement element : groupList) {
            element.postTranslate(dx, dy);
        }
    }

    @Override
    public void recycle() {
        // Full teardown: frees the bitmap, drops the template, recycles every child and leaves
        // groupList null.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        areaItemTP = null;

        if (this.groupList != null) {
            for (TElement element : groupList) {
                element.recycle();
            }
        }
        this.groupList = null;
    }


    @Override
    public void recycleBitmapOnly() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // Clearing initialized makes the next getDrawBitmap rebuild through initBitmap; children
        // and template are kept.
        initialized = false;

        if (this.groupList != null) {
            for (TElement element : groupList) {
                element.recycleBitmapOnly();
            }
        }
    }

    @Override
    public void refreshBitmap(int index) {
        // Reuses the bitmap by clearing it, or creates one at the current size; unlike initBitmap
        // there is no fallback for a zero size here.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.eraseColor(Color.TRANSPARENT);
        } else {
            bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        }

        drawChildrenAt(index);
    }

    public void setAreaItemTP(TPItemBase areaItemSampleTP) {
        this.areaItemTP = areaItemSampleTP;
    }

    public void setGroupList(ArrayList<TElement> groupList) {
        this.groupList = groupList;
    }
}
