package com.zenrivo.watermark.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.PhotosBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.superlab.ad.AdLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;

/**
 * Photo grid under date headers. Items are shown exactly as the list holds them, so a clicked
 * position indexes the same list. Consecutive items of one time folder share a header; the
 * marker beans (isAd) that close a group are shown as ad cells.
 */
public class GridViewHeadAdapter<T extends PhotosBean> extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    public Context context;
    public ArrayList<T> list;
    public int headerLayoutRes;
    public int itemLayoutRes;
    public int columnWidth;
    public StickyGridHeadersGridView gridView;
    /**
     * True on the picker, where the marker cells load an ad; false on the saved-photo gallery.
     */
    public boolean showAd;
    public LayoutInflater inflater;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;

    public GridViewHeadAdapter(Context context, ArrayList<T> list, int headerLayoutRes, int itemLayoutRes,
            int columnWidth, StickyGridHeadersGridView gridView, boolean showAd) {
        this.context = context;
        this.list = list;
        this.headerLayoutRes = headerLayoutRes;
        this.itemLayoutRes = itemLayoutRes;
        this.columnWidth = columnWidth;
        this.gridView = gridView;
        this.showAd = showAd;
        inflater = LayoutInflater.from(context);
        imageLoader = WApplication.imageLoader;
        displayOptions = WApplication.get().photoThumbOpts;
    }

    public static class ViewHolder {
        public ImageView image;
        /**
         * The selection mark; its background tells selected from not selected.
         */
        public View button;
        public int position;
    }

    public static class HeaderHolder {
        public TextView title;
    }

    /**
     * Keeps the given list object; a null list shows nothing.
     */
    public void setList(ArrayList<T> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        String timeFolder = getItem(position).getTimeFolderName();
        return timeFolder == null ? 0 : timeFolder.hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(headerLayoutRes, parent, false);
            holder = new HeaderHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_header_title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        holder.title.setText(getItem(position).getTimeFolderName());
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutRes, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.iv_photo);
            holder.button = convertView.findViewById(R.id.btn_select_mark);
            // Square cells of the column width the screen computed.
            holder.image.getLayoutParams().width = columnWidth;
            holder.image.getLayoutParams().height = columnWidth;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindItem(holder, position);
        return convertView;
    }

    /**
     * Picker selection; the saved-photo gallery overrides this.
     */
    public boolean isSelected(T bean) {
        return bean.isSelectedInMade();
    }

    public void bindItem(final ViewHolder holder, int position) {
        holder.position = position;
        T bean = getItem(position);
        if (bean.isAd()) {
            holder.button.setVisibility(View.GONE);
            imageLoader.cancelDisplayTask(holder.image);
            holder.image.setImageDrawable(null);
            if (showAd) {
                bindAd(holder, bean, position);
            }
            return;
        }
        holder.button.setVisibility(View.VISIBLE);
        holder.button.setBackgroundResource(isSelected(bean) ? R.drawable.photo_mark_selected_red_bg : R.drawable.photo_mask_red_sl_btn);
        imageLoader.displayImage("file://" + bean.getFilePath(), holder.image, displayOptions);
    }

    private void bindAd(final ViewHolder holder, final T bean, final int position) {
        if (bean.getAdInfo() != null) {
            Picasso.with(context).load(bean.getAdInfo().getIconUrl()).into(holder.image);
            return;
        }
        // One ad slot per marker cell, counted from the top of the list.
        int slot = 0;
        for (int i = 0; i < position; i++) {
            if (getItem(i).isAd()) {
                slot++;
            }
        }
        AdLoader.singleton().loadNativeIcon((FragmentActivity) context, slot, 1, new AdLoader.SimpleAdCallback() {
            @Override
            public void onAdReceived(AdLoader.AdInfo info, int source) {
                bean.setAdInfo(info);
                if (holder.position == position) {
                    Picasso.with(context).load(info.getIconUrl()).into(holder.image);
                }
            }
        });
    }

    /**
     * Redraws the visible cell of the photo at position[0], the list index of the
     * {list index, grid position} pair the model reports.
     */
    public void updateItemView(int[] position) {
        if (position == null || position[0] < 0 || position[0] >= getCount()) {
            return;
        }
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View child = gridView.getChildAt(i);
            ViewHolder holder = findHolder(child);
            if (holder != null && holder.position == position[0]) {
                bindItem(holder, position[0]);
            }
        }
    }

    /**
     * The grid may wrap each cell in a frame of its own, so the cell can be the child's child.
     */
    private ViewHolder findHolder(View view) {
        if (view.getTag() instanceof ViewHolder) {
            return (ViewHolder) view.getTag();
        }
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            Object tag = ((ViewGroup) view).getChildAt(0).getTag();
            if (tag instanceof ViewHolder) {
                return (ViewHolder) tag;
            }
        }
        return null;
    }
}
