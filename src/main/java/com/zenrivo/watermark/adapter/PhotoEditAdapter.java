package com.zenrivo.watermark.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.ui.edit.CanvasView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One page per photo being edited: the photo, fitted into the page less its margins, under a
 * CanvasView that draws that photo's layers. A page's canvas stays idle until
 * setCanvasProperty binds it to the photo's EditData.
 */
public class PhotoEditAdapter extends PagerAdapter {

    public Context context;
    public ArrayList<PhotosBean> photos;
    public ViewPager viewPager;
    public Handler wHandler;
    public LayoutInflater inflater;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;
    public SparseArray<CanvasView> canvasViews = new SparseArray<CanvasView>();

    public PhotoEditAdapter(Context context, ArrayList<PhotosBean> photos) {
        this.context = context;
        this.photos = photos;
        inflater = LayoutInflater.from(context);
        imageLoader = WApplication.imageLoader;
        displayOptions = new DisplayImageOptions.Builder().considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(R.layout.item_photo_edit_page, container, false);
        ImageView photoView = (ImageView) page.findViewById(R.id.iv_edit_photo);
        imageLoader.displayImage("file://" + photos.get(position).getFilePath(), photoView, displayOptions);
        FrameLayout canvasFrame = (FrameLayout) page.findViewById(R.id.fl_canvas);
        canvasFrame.addView(getCanvasView(position), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CanvasView canvasView = canvasViews.get(position);
        if (canvasView != null) {
            canvasView.recycleBitmapOnly();
            if (canvasView.getParent() != null) {
                ((ViewGroup) canvasView.getParent()).removeView(canvasView);
            }
            canvasViews.remove(position);
        }
        container.removeView((View) object);
    }

    /**
     * The page's canvas. It exists even before the page does, so the editor can bind it at once.
     */
    public CanvasView getCanvasView(int page) {
        CanvasView canvasView = canvasViews.get(page);
        if (canvasView == null) {
            canvasView = new CanvasView(context);
            canvasViews.put(page, canvasView);
        }
        return canvasView;
    }

    /**
     * Binds the page's canvas to the photo's edit data, so it draws the layers and takes touches.
     */
    public void setCanvasProperty(int page) {
        CanvasView canvasView = getCanvasView(page);
        canvasView.init(EditModel.getInstance(context).getEditData(page));
        canvasView.viewPager = viewPager;
        canvasView.wHandler = wHandler;
        canvasView.setVisibility(View.VISIBLE);
        canvasView.invalidate();
    }

    /**
     * Unbinds the canvas of the page being left; its edit data is freed meanwhile.
     */
    public void hideCavans(int page) {
        CanvasView canvasView = canvasViews.get(page);
        if (canvasView != null) {
            canvasView.setVisibility(View.INVISIBLE);
        }
    }

    public void recycle() {
        for (int i = 0; i < canvasViews.size(); i++) {
            canvasViews.valueAt(i).recycleBitmapOnly();
        }
        canvasViews.clear();
    }
}
