/*
 * Models one draggable element on an editing canvas: a width-by-height rectangle placed by an
 * android Matrix, with an optional bitmap, colour swatches and colour panel. The unmapped corners
 * and centre live in srcPoints. Each post* call updates the matrix, maps those points into
 * destPoints and copies the handle corners into btnCenters, which the hit tests read.
 * dispatchTouchEvent is the entry point: ACTION_DOWN picks one gesture kind from where the finger
 * lands, later MOVE and UP events apply it against the previous touch point, and UP resets it.
 * Subclasses hook in through initBitmap, refreshBitmap, onPointReleased and shouldDoAction, and
 * parentWidth/parentHeight must be set before rotate-scale drags or every such move is ignored.
 */
package com.zenrivo.watermark.ui.edit.data;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.template.TPItemBase;
import com.zenrivo.watermark.ui.ColorPanel;
import com.zenrivo.watermark.ui.edit.helper.TemplateUtils;
import com.zenrivo.watermark.utility.PhotoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Element base class.
 */
public class TElement {

    /**
     * 按钮半径(dip)
     */
    public static final int KBUTTON_RADIUS_DIP = 20;
    /**
     * Gesture kinds stored in eventKind; chosen once on ACTION_DOWN and kept until ACTION_UP.
     */
    public static final int KEVENTTYPE_DEFAULT = 0;
    public static final int KEVENTTYPE_DELETE = 1;
    public static final int KEVENTTYPE_TRANSLATE = 2;
    public static final int KEVENTTYPE_ROTATESCALE = 3;
    public static final int KEVENTTYPE_CHANGECOLOR = 4;

    public static final float VERIFY_ANGLE = 10.0f;

    public static final int PANNEL_CIRCLE_DISTANCE = WApplication.dip2px(50);
    public static final int PANNEL_CIRCLE_RADIUS = WApplication.dip2px(10);

    /**
     * Listed in the same corner-then-centre order as the point pairs in srcPoints and destPoints.
     */
    public static final int KPOINT_LEFT_TOP = 0;
    public static final int KPOINT_RIGHT_TOP = 1;
    public static final int KPOINT_RIGHT_BOTTOM = 2;
    public static final int KPOINT_LEFT_BOTTOM = 3;
    public static final int KPOINT_CENTER = 4;
    /**
     * ARGB colours parsed from the template item's strings by setItemBaseTP, which only appends to
     * this list and never clears it.
     */
    public List<Integer> colors = new ArrayList<>();

    /**
     * Models -- begin
     **/
    public TPItemBase itemBase;
    public Bitmap bitmap;
    // 'do' variables
    public float initTranslateX = 0;
    public float initTranslateY = 0;
    public float doTranslateX = 0;
    public float doTranslateY = 0;
    /**
     * Running product of the factors applied through postScale; doRotate sums the degrees from
     * postRotate and postRotateNoMap, and doTranslateX/Y sum the postTranslate offsets.
     */
    public float doScale = 1;
    public float doRotate = 0;
    public float positionX;
    public float positionY;
    // Dimension
    public float width = 0;
    public float height = 0;
    //按钮半径
    public float btnRadius = 0;
    //滑动更新角度
    public float lastDegree = 0;
    public float anchorX = 0;
    public float anchorY = 0;
    /**
     * Previous touch point; translate and scale deltas are measured from it, and
     * dispatchTouchEvent overwrites it after every accepted event.
     */
    public float lastTouchX = 0;
    public float lastTouchY = 0;
    /**
     * Ten floats holding the left-top, right-top, right-bottom and left-bottom corners and the
     * centre of rect as x,y pairs, before the matrix is applied.
     */
    public float[] srcPoints;
    /**
     * Same layout as srcPoints after mapping through matrix; [8],[9] is the on-screen centre used
     * as the pivot for rotate and scale.
     */
    public float[] destPoints;

    public Matrix matrix;
    public RectF rect;
    /**
     * Six floats: the delete handle at left-top, the colour handle at right-top and the
     * rotate-scale handle at right-bottom, copied from destPoints by mapBtnPoints.
     */
    public float[] btnCenters;
    public float initDegree = 0;
    public int translateDirection = 0;
    public boolean initialized = false;

    public boolean needRefresh = false;
    /**
     * Models -- end
     **/

    /**
     * Views -- begin
     **/
    //是否可关闭删除
    public boolean canClose = true;
    //是否可旋转
    public boolean canRotate = true;
    //是否可缩放
    public boolean canScale = true;
    //是否可移动
    public boolean canMove = true;
    //编辑
    public boolean canEdit = false;
    public boolean degreeInited = false;

    public ColorPanel colorPanel;
    public boolean showColorPanel;
    public boolean canChangeColor = false;
    public boolean colorChanging;
    /**
     * Swatch index hit on ACTION_DOWN while the panel was shown, or -1 for none; consumed on the
     * next non-down event.
     */
    public int touchedIndex = -1;


    /**
     * Views -- end
     **/

    /**
     * 触摸事件记录器
     */
    public int eventKind;


    /**
     * Canvas bounds; rotate-scale moves at or beyond them are ignored, and while they are still 0
     * that is every such move.
     */
    public float parentWidth;
    public float parentHeight;

    public float wCh;

    public TElement(float width, float height, float positionX, float positionY,
                    boolean canClose, boolean canRotate, boolean canScale, boolean canMove, boolean canEdit, boolean canChangeColor) {
        this(width, height, positionX, positionY,
                canClose, canRotate, canScale, canMove, canEdit);
        this.canChangeColor = canChangeColor;
    }

    public TElement(float width, float height, float positionX,
                    float positionY, boolean canClose, boolean canRotate, boolean canScale, boolean canMove, boolean canEdit) {
        this(width, height);
        this.canClose = canClose;
        this.canRotate = canRotate;
        this.canScale = canScale;
        this.canMove = canMove;
        this.canEdit = canEdit;
        this.positionY = positionY;
        this.positionX = positionX;
    }

    /**
     * Returns the ColorPanel's clickPanel result, or -1 when no panel is attached, which
     * dispatchTouchEvent reads as no swatch hit.
     */
    public int hitColorPanel(float x, float y) {
        if (colorPanel == null) {
            return -1;
        }
        return colorPanel.clickPanel(x, y);
    }

    /**
     * Builds the unmapped rectangle at the origin, an identity matrix and the point arrays;
     * position and flag fields keep their defaults here.
     */
    public TElement(float width, float height) {
        this.width = width;
        this.height = height;
        rect = new RectF(0, 0, width, height);
        initState();
    }

    /**
     * Rotation and scale both pivot on the mapped centre, read once before either is applied.
     */
    private void handleRotateScale(float realX, float realY) {
        if (canRotate || canScale) {
            // 处理旋转问题
            float degree = 0;

            //判断点是是否在画布内

            float centerX = destPoints[8];
            float centerY = destPoints[9];
            // Moves outside the open canvas bounds are dropped without touching lastDegree, so the
            // next valid move rotates by the whole angle swept since the last accepted one.
            if (realX <= 0 || realX >= parentWidth || realY <= 0 || realY >= parentHeight) {
                return;
            }

            if (canRotate) {
                float x = realX - centerX;
                float y = realY - centerY;
                double distance = Math.sqrt(x * x + y * y);
                // asin gives -90..90; the branches below turn it into a 0..360 angle from the
                // positive x axis, e.g. x=-1,y=1 gives 45 and becomes 135, x=-1,y=-1 gives -45 and
                // becomes 225, x=1,y=-1 becomes 315. A touch exactly on the centre makes 0/0,
                // which is NaN, and degree stays 0.
                float asinDegree = (float) (Math.asin(y / distance) * 180 / Math.PI);
                //按象限换算为 0-360 度
                if (!Float.isNaN(asinDegree)) {
                    if (x >= 0 && y >= 0) {
                        degree = asinDegree;
                    } else if (x < 0 && y >= 0) {
                        degree = 180 - asinDegree;
                    } else if (x >= 0 && y < 0) {
                        degree = 360 + asinDegree;
                    } else if (x < 0 && y < 0) {
                        degree = 180 - asinDegree;
                    }
                }

                // With scaling on, the points are not remapped here because postScale below remaps
                // them from the combined matrix.
                if (canScale) {
                    postRotateNoMap(degree - lastDegree, centerX, centerY);
                } else {
                    postRotate(degree - lastDegree, centerX, centerY);
                }
                lastDegree = degree;
            }


            // 处理缩放
            if (canScale) {
                float newDistance = TemplateUtils.getDistanceOfTwoPoints(realX, realY, centerX, centerY);
                float oldDistance = TemplateUtils.getDistanceOfTwoPoints(lastTouchX, lastTouchY, centerX, centerY);
                // Ratio of the finger's distance from the centre now to its distance at the
                // previous event, e.g. 150/100 scales by 1.5; applied on every move, the factors
                // multiply up to the total stretch since the drag began.
                float scale = newDistance / oldDistance;
                postScale(scale, scale, centerX, centerY);
            }
        }
    }

    /**
     * Moves by the offset since the previous event, so consecutive moves add up to the whole drag.
     */
    private void handleTranslate(float touchX, float touchY) {
        // 处理位移
        float dx = touchX - lastTouchX;
        float dy = touchY - lastTouchY;
        postTranslate(dx, dy);
    }

    private void initState() {
        //初始化数组
        resetPoints();
        matrix = new Matrix();
        btnRadius = WApplication.dip2px(KBUTTON_RADIUS_DIP);
    }

    /**
     * Rebuilds srcPoints from rect, copies them unmapped into destPoints and resets btnCenters to
     * the unmapped corners; callers map them through matrix afterwards.
     */
    private void resetPoints() {
        srcPoints = new float[10];
        srcPoints[0] = rect.left;
        srcPoints[1] = rect.top;

        srcPoints[2] = rect.right;
        srcPoints[3] = rect.top;

        srcPoints[4] = rect.right;
        srcPoints[5] = rect.bottom;

        srcPoints[6] = rect.left;
        srcPoints[7] = rect.bottom;

        srcPoints[8] = (rect.right + rect.left) / 2;
        srcPoints[9] = (rect.bottom + rect.top) / 2;

        destPoints = srcPoints.clone();


        btnCenters = new float[6];
        //左上
        btnCenters[0] = rect.left;
        btnCenters[1] = rect.top;
        //右上
        btnCenters[2] = rect.right;
        btnCenters[3] = rect.top;
        //右下
        btnCenters[4] = rect.right;
        btnCenters[5] = rect.bottom;
    }

    /**
     * 根据输入bitmap的大小重新刷新图标数据
     */
    public void changeBitmap(float w, float h, float positionX, float positionY, boolean recycleOnly) {
        // The matrix is kept, and the points resetPoints rebuilds from the new rect are mapped
        // through it.
        width = w;
        height = h;
        rect.set(0, 0, width, height);
        this.positionX = positionX;
        this.positionY = positionY;
        // With recycleOnly the old bitmap is recycled but the field keeps the reference; otherwise
        // a blank ARGB bitmap is made, or the current one is rescaled to the new size truncated to
        // whole pixels.
        if (!recycleOnly) {
            if (bitmap == null || bitmap.isRecycled()) {
                //新建
                bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = PhotoUtil.getScaledBitmap(bitmap, (int) width, (int) height);
            }
        } else {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        resetPoints();
        matrix.mapPoints(destPoints, srcPoints);
        // Handles whose feature flags are off keep the unmapped rect corners that resetPoints
        // wrote.
        mapBtnPoints();
    }

    /**
     * Returns false only for a move that shouldDoAction rejects; that move neither runs the
     * gesture nor updates lastTouch, so the next accepted move covers the skipped distance.
     */
    public boolean dispatchTouchEvent(float x, float y, int event) {
        //init event
        if (event == MotionEvent.ACTION_DOWN) {
            //clean
            if (showColorPanel && (touchedIndex = hitColorPanel(x, y)) != -1) {
                colorChanging = false;
                eventKind = KEVENTTYPE_CHANGECOLOR;
                showColorPanel = false;
            } else if (canClose && isDeleteEvent(x, y)) {
                showColorPanel = false;
                eventKind = KEVENTTYPE_DELETE;
            } else if (isRotateAndScaleEvent(x, y)) {
                showColorPanel = false;
                // Seeds lastDegree with the finger's current angle so the first move rotates only
                // by the change from this point.
                this.initLastDegree(x, y);
                eventKind = KEVENTTYPE_ROTATESCALE;
            } else if (canMove && isTranslateEvent(x, y)) {
                showColorPanel = false;
                eventKind = KEVENTTYPE_TRANSLATE;
            } else if (canChangeColor && isChangeColorEvent(x, y)) {
                eventKind = KEVENTTYPE_CHANGECOLOR;
                colorChanging = true;
            } else {
                showColorPanel = false;
                eventKind = KEVENTTYPE_DEFAULT;
            }

            lastTouchX = x;
            lastTouchY = y;
        }

        // subclasses may reject move events
        if (!shouldDoAction(x, y) && event == MotionEvent.ACTION_MOVE) {
            return false;
        }

        // DOWN only selects the gesture; every effect happens on the following MOVE or UP.
        if (event != MotionEvent.ACTION_DOWN) {
            switch (eventType()) {
                case KEVENTTYPE_DELETE: {
                    //删除
                }
                break;
                case KEVENTTYPE_ROTATESCALE: {
                    //旋转缩放
                    handleRotateScale(x, y);
                }
                break;
                case KEVENTTYPE_TRANSLATE: {
                    handleTranslate(x, y);
                }
                break;
                case KEVENTTYPE_CHANGECOLOR: {
                    //切换颜色面板,或者选中颜色
                    if (colorChanging) {
                        colorChanging = false;
                        showColorPanel = !showColorPanel;
                    }

                    // A swatch picked on DOWN is reported to subclasses once, then cleared.
                    if (touchedIndex != -1) {
                        onPointReleased(touchedIndex);
                        touchedIndex = -1;
                    }
                }
                break;
                default:
                    break;
            }
        }
        // UP clears eventKind after its handler ran, so a tap without moves still toggles the
        // colour panel or picks a swatch.
        if (event == MotionEvent.ACTION_UP) {
            eventKind = KEVENTTYPE_DEFAULT;
        }
        lastTouchX = x;
        lastTouchY = y;
        return true;
    }

    /**
     * Subclass hook that receives the chosen swatch index; empty here.
     */
    public void onPointReleased(int index) {

    }

    public int eventType() {
        return this.eventKind;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ColorPanel getColorPanel() {
        return colorPanel;
    }

    public List<Integer> getColors() {
        return colors;
    }

    /**
     * The first call marks the element initialised and refreshes only if needRefresh is set; later
     * calls refresh every time. recycleBitmapOnly and setInit clear initialized, so the next call
     * starts over.
     */
    public Bitmap getDrawBitmap(int index) {
        boolean wasInitialized = this.initialized;
        if (!wasInitialized) {
            initBitmap();
        }

        if (wasInitialized || this.needRefresh) {
            refreshBitmap(index);
        }

        return this.bitmap;
    }

    public TPItemBase getItemBaseTP() {
        return this.itemBase;
    }

    public float getParentH() {
        return this.parentHeight;
    }

    public float getParentW() {
        return this.parentWidth;
    }

    public int getTranslateDrt() {
        return this.translateDirection;
    }

    public float getwBtnRadius() {
        return this.btnRadius;
    }

    public float[] getwDes() {
        return this.destPoints;
    }

    public float[] getwDesBtnCenter() {
        return this.btnCenters;
    }

    public float getwHeight() {
        return this.height;
    }

    public Matrix getwMatrix() {
        return matrix;
    }

    public float[] getwSrc() {
        return srcPoints;
    }

    public float getwWidth() {
        return this.width;
    }

    public void initBitmap() {
        this.initialized = true;
    }

    /**
     * Same quadrant mapping as handleRotateScale; for a touch exactly at the centre lastDegree
     * keeps its old value. initDegree captures only the first angle ever computed.
     */
    public void initLastDegree(float x, float y) {
        float centerX = destPoints[8];
        float centerY = destPoints[9];
        float x1 = x - centerX;
        float y1 = y - centerY;
        double distance = Math.sqrt(x1 * x1 + y1 * y1);
        float degree = (float) (Math.asin(y1 / distance) * 180 / Math.PI);
        //按象限换算为 0-360 度
        if (!Float.isNaN(degree)) {
            if (((x1 >= 0) && (y1 >= 0))) {
                this.lastDegree = degree;
            } else if (((x1 < 0) && (y1 >= 0))) {
                lastDegree = 180 - degree;
            } else if (((x1 >= 0) && (y1 < 0))) {
                lastDegree = 360 + degree;
            } else if (((x1 < 0) && (y1 < 0))) {
                lastDegree = 180 - degree;
            }
        }
        if (!degreeInited) {
            degreeInited = true;
            initDegree = lastDegree;
        }
    }

    /**
     * Records the offset in initTranslateX/Y instead of the doTranslate totals, then maps the
     * points and handles.
     */
    public void initPostTranslate(float tx, float ty) {
        initTranslateX = tx;
        initTranslateY = ty;
        matrix.postTranslate(tx, ty);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();
    }

    public boolean isCanChangeColor() {
        return canChangeColor;
    }

    public boolean isCanClose() {
        return this.canClose;
    }

    public boolean isCanEdit() {
        return this.canEdit;
    }

    public boolean isCanMove() {
        return this.canMove;
    }

    public boolean isCanRotate() {
        return this.canRotate;
    }

    public boolean isCanScale() {
        return this.canScale;
    }

    public boolean isChangeColorEvent(float x, float y) {
        float centerX = btnCenters[2];
        float centerY = btnCenters[3];

        // Inclusive square of side 2*btnRadius around the right-top handle, not a circle;
        // isDeleteEvent and isRotateAndScaleEvent apply the same test to their corners.
        if (centerX - btnRadius <= x && centerX + btnRadius >= x
                && centerY + btnRadius >= y && centerY - btnRadius <= y) {
            return true;
        }
        return false;
    }

    public boolean isDeleteEvent(float x, float y) {
        float centerX = btnCenters[0];
        float centerY = btnCenters[1];

        if (centerX - btnRadius <= x && centerX + btnRadius >= x
                && centerY + btnRadius >= y && centerY - btnRadius <= y) {
            return true;
        }
        return false;
    }

    public boolean isNeedRefresh() {
        return this.needRefresh;
    }

    public boolean isRotateAndScaleEvent(float x, float y) {
        float centerX = btnCenters[4];
        float centerY = btnCenters[5];

        if (centerX - btnRadius <= x && centerX + btnRadius >= x
                && centerY + btnRadius >= y && centerY - btnRadius <= y) {
            return true;
        }
        return false;
    }

    public boolean isShowColorPanel() {
        return this.showColorPanel;
    }

    public boolean isTranslateEvent(float x, float y) {
        //触控点在bitmap上面
        if (TemplateUtils.rectContain(x, y,
                destPoints[0], destPoints[1], destPoints[2],
                destPoints[3], destPoints[4], destPoints[5], destPoints[6], destPoints[7])) {
            return true;
        }
        return false;
    }

    /**
     * The delete handle always follows the left-top corner; the other two follow their corners
     * only while their feature is enabled.
     */
    public void mapBtnPoints() {
        btnCenters[0] = destPoints[0];
        btnCenters[1] = destPoints[1];

        if (canRotate || canScale) {
            if (btnCenters.length > 5) {
                btnCenters[4] = destPoints[4];
                btnCenters[5] = destPoints[5];
            }
        }
        if (canChangeColor) {
            btnCenters[2] = destPoints[2];
            btnCenters[3] = destPoints[3];
        }
    }

    public void postRotate(float degrees, float px, float py) {
        doRotate += degrees;
        matrix.postRotate(degrees, px, py);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();
    }

    /**
     * Leaves destPoints and btnCenters stale until a later mapping call such as postScale.
     */
    public void postRotateNoMap(float degrees, float px, float py) {
        doRotate += degrees;
        matrix.postRotate(degrees, px, py);
    }

    public void postScale(float sx, float sy, float px, float py) {
        doScale *= sx;
        matrix.postScale(sx, sy, px, py);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();
    }

    public void postTranslate(float tx, float ty) {
        doTranslateX += tx;
        doTranslateY += ty;
        matrix.postTranslate(tx, ty);
        matrix.mapPoints(destPoints, srcPoints);
        mapBtnPoints();
    }

    /**
     * Also drops the template item, unlike recycleBitmapOnly, which keeps it and clears
     * initialized instead.
     */
    public void recycle() {
        itemBase = null;
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    public void recycleBitmapOnly() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        initialized = false;
    }

    public void refreshBitmap() {
        refreshBitmap(0);
    }

    /**
     * The base refresh only clears needRefresh; index is passed through for subclasses.
     */
    public void refreshBitmap(int index) {
        this.needRefresh = false;
    }

    /**
     * This method and the other rotateMore, scaleMore and translateMore methods change
     * only the matrix. The do* totals and the mapped points stay as they were.
     */
    public void rotateMore(float degrees) {
        matrix.postRotate(degrees);
    }

    public void rotateMore(float degrees, float px, float py) {
        matrix.postRotate(degrees, px, py);
    }

    public void scaleMore(float s) {
        matrix.postScale(s, s);
    }

    public void scaleMore(float s, float px, float py) {
        matrix.postScale(s, s, px, py);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setCanChangeColor(boolean canChangeColor) {
        this.canChangeColor = canChangeColor;
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public void setColorPanel(ColorPanel colorPanel) {
        this.colorPanel = colorPanel;

    }

    public void setInit() {
        this.initialized = false;
    }

    /**
     * Throws if itemBase is null; each colour string goes through Color.parseColor, which throws
     * IllegalArgumentException for an unknown format. Repeated calls append again, so swatches can
     * repeat.
     */
    public void setItemBaseTP(TPItemBase itemBase) {

        this.itemBase = itemBase;
        List<String> rgbaList = itemBase.getColors();
        if (rgbaList != null) {
            for (int i = 0; i < rgbaList.size(); i++) {
                colors.add(Color.parseColor(rgbaList.get(i)));
            }
        }
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public void setParentH(float parentHeight) {
        this.parentHeight = parentHeight;
    }

    public void setParentW(float parentWidth) {
        this.parentWidth = parentWidth;
    }

    public void setTranslateDrt(int drt) {
        this.translateDirection = drt;
    }

    public void setwBtnRadius(float radius) {
        this.btnRadius = radius;
    }

    /**
     * Replaces the array by reference; it must keep the ten-float layout because mapping, hit
     * tests and the rotation pivot index it directly.
     */
    public void setwDes(float[] points) {
        this.destPoints = points;
    }

    public void setwDesBtnCenter(float[] centers) {
        this.btnCenters = centers;
    }

    public void setwHeight(float height) {
        this.height = height;
    }

    /**
     * Swapping the matrix does not remap destPoints or btnCenters; the next post* call does.
     */
    public void setwMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setwWidth(float width) {
        this.width = width;
    }

    /**
     * Subclass gate: returning false makes dispatchTouchEvent reject a move at that point.
     */
    public boolean shouldDoAction(float x, float y) {
        return true;
    }

    public void translateMore(float tx, float ty) {
        matrix.postTranslate(tx, ty);
    }

}
