package com.zenrivo.watermark.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.adapter.ColorListAdapter;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.ui.edit.data.EditData;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.ui.edit.helper.OnApply;
import com.zenrivo.watermark.ui.edit.helper.TemplateLayerConstructor;
import com.zenrivo.watermark.utility.EraserUtils;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A pad for drawing a graffiti: a brush in the chosen colour, or the eraser while
 * EditModel.isEraser is set, with undo and redo through EraserUtils' history. "Save" stores the
 * drawn part as a PNG in the graffiti folder, puts it on the current photo as a paint layer and
 * reports the file with onApplyComplete(1, path); "Cancel" closes the pad.
 */
public class PaintGraffitiFragment extends Fragment implements View.OnClickListener {

    public Context context;
    public PaintView paintView;
    public TextView eraserButton;
    public ColorListAdapter colorAdapter;
    public EraserUtils eraser;
    public Bitmap canvasBitmap;
    public final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The area the brush has touched, which is what gets saved.
     */
    public final RectF paintedBounds = new RectF();

    public PaintGraffitiFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setStrokeJoin(Paint.Join.ROUND);
        brush.setStrokeWidth(WApplication.dip2px(6));
        brush.setColor(Color.parseColor(ColorListAdapter.COLORS[3]));
        eraser = new EraserUtils();
        eraser.setStrockWidth(WApplication.dip2px(20));
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paint_graffiti_fg, null);
        // Touches on the panel stay here instead of reaching the editor below.
        view.setClickable(true);
        paintView = new PaintView(context);
        paintView.fragment = this;
        ((FrameLayout) view.findViewById(R.id.fl_graffiti_pad)).addView(paintView);
        eraserButton = (TextView) view.findViewById(R.id.tv_graffiti_eraser);
        eraserButton.setOnClickListener(this);
        view.findViewById(R.id.tv_graffiti_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_graffiti_undo).setOnClickListener(this);
        view.findViewById(R.id.tv_graffiti_redo).setOnClickListener(this);
        view.findViewById(R.id.tv_graffiti_save).setOnClickListener(this);

        HorizontalListView colorList = (HorizontalListView) view.findViewById(R.id.lv_graffiti_colors);
        colorAdapter = new ColorListAdapter(context);
        colorList.setAdapter(colorAdapter);
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                brush.setColor(Color.parseColor(colorAdapter.getColorString(position)));
                EditModel.isEraser = false;
                refreshEraserButton();
            }
        });
        refreshEraserButton();
        return view;
    }

    public void refreshEraserButton() {
        eraserButton.setText(EditModel.isEraser ? R.string.scr_graffiti_brush : R.string.scr_graffiti_eraser);
    }

    /**
     * Starts an empty transparent drawing of the pad's size; it is the first entry of the history.
     */
    public void initCanvas(int width, int height) {
        if (canvasBitmap != null || width <= 0 || height <= 0) {
            return;
        }
        Bitmap base = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        eraser.readyForEraser(base);
        canvasBitmap = base.copy(Bitmap.Config.ARGB_8888, true);
        eraser.currentBitmap = canvasBitmap;
    }

    public void onPadTouch(MotionEvent event) {
        if (canvasBitmap == null) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                eraser.onTouchDown(event);
                // with nothing drawn this only moves the stroke's start to the touch-down point
                eraser.onEraseImgForOnDraw(canvasBitmap);
                break;
            case MotionEvent.ACTION_MOVE:
                eraser.onTouchMove(event);
                if (!EditModel.isEraser) {
                    // The brush draws the segment itself; the eraser then only advances its point.
                    new Canvas(canvasBitmap).drawLine(eraser.prevX, eraser.prevY, eraser.currX, eraser.currY, brush);
                    float pad = brush.getStrokeWidth();
                    paintedBounds.union(eraser.currX - pad, eraser.currY - pad, eraser.currX + pad, eraser.currY + pad);
                    paintedBounds.union(eraser.prevX - pad, eraser.prevY - pad, eraser.prevX + pad, eraser.prevY + pad);
                    eraser.drawing = false;
                }
                eraser.onEraseImgForOnDraw(canvasBitmap);
                break;
            case MotionEvent.ACTION_UP:
                eraser.onEraseImgForOnDraw(canvasBitmap);
                eraser.onTouchUp(event);
                break;
        }
        paintView.invalidate();
    }

    /**
     * Shows a state from the history; drawing goes on in a mutable copy of it.
     */
    private void showHistory(Bitmap state) {
        if (state == null) {
            return;
        }
        canvasBitmap = state.copy(Bitmap.Config.ARGB_8888, true);
        eraser.currentBitmap = canvasBitmap;
        paintView.invalidate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_graffiti_cancel:
                ((PhotoEditActivity) getActivity()).removeGraffitFragment();
                break;
            case R.id.tv_graffiti_undo:
                showHistory(eraser.backwardBitmap());
                break;
            case R.id.tv_graffiti_redo:
                showHistory(eraser.forwardBitmap());
                break;
            case R.id.tv_graffiti_eraser:
                EditModel.isEraser = !EditModel.isEraser;
                refreshEraserButton();
                break;
            case R.id.tv_graffiti_save:
                save();
                break;
        }
    }

    /**
     * Nothing drawn means nothing to add, so the pad just closes.
     */
    private void save() {
        OnApply onApply = (OnApply) getActivity();
        Rect bounds = new Rect();
        paintedBounds.roundOut(bounds);
        if (canvasBitmap == null || !bounds.intersect(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight())) {
            ((PhotoEditActivity) getActivity()).removeGraffitFragment();
            return;
        }
        try {
            Bitmap graffiti = Bitmap.createBitmap(canvasBitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
            String path = new File(WApplication.getGraffitiFile(), System.currentTimeMillis() + ".png").getAbsolutePath();
            FileOutputStream out = new FileOutputStream(path);
            graffiti.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            // The layer is added to the current photo before the editor is told, as with text.
            EditData editData = EditModel.getInstance(context).getCurEditData();
            TemplateLayer layer = TemplateLayerConstructor.getInstance().newAndInitTemplateLayerForGraffiti(path,
                    graffiti.getWidth(), graffiti.getHeight(), editData.getSrcImgWidth(),
                    editData.getSrcImgHeight(), PhotoEditActivity.curPagePos);
            editData.getDrawGraffitiManger().addTemplateLayer(layer, true);
            editData.setNeedSave(true);
            onApply.onApplyComplete(1, path);
        } catch (Exception e) {
            onApply.onApplyErr(1);
        }
    }

    @Override
    public void onDestroy() {
        EditModel.isEraser = false;
        super.onDestroy();
    }

    /**
     * Shows the drawing and passes touches to the fragment.
     */
    public static class PaintView extends View {

        public PaintGraffitiFragment fragment;

        public PaintView(Context context) {
            super(context);
        }

        public PaintView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            fragment.initCanvas(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (fragment.canvasBitmap != null) {
                canvas.drawBitmap(fragment.canvasBitmap, 0, 0, null);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            fragment.onPadTouch(event);
            return true;
        }
    }
}
