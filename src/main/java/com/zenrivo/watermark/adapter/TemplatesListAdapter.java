package com.zenrivo.watermark.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.template.WMTemplate;
import com.zenrivo.watermark.ui.edit.data.EltGroup;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.ui.edit.helper.TemplateLayerConstructor;
import com.zenrivo.watermark.ui.edit.helper.WMTemplateCloneHelper;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Templates of the chosen classification. Entries with tag -102, -101 and -100 are the "add
 * custom", "remove all" and "shop" actions. A saved ("my") template shows its saved thumbnail;
 * the others are drawn once into a small preview. Locked templates carry a lock badge until
 * templates are unlocked.
 */
public class TemplatesListAdapter extends BaseAdapter {

    public ArrayList<WMTemplate> list;
    public LayoutInflater inflater;
    public ImageLoader imageLoader;
    public int previewSize;
    public HashMap<String, Bitmap> previews = new HashMap<String, Bitmap>();

    public TemplatesListAdapter(Context context, ArrayList<WMTemplate> list, HorizontalListView listView) {
        this.list = list;
        inflater = LayoutInflater.from(context);
        imageLoader = WApplication.imageLoader;
        previewSize = WApplication.dip2px(72);
    }

    public void setList(ArrayList<WMTemplate> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public WMTemplate getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class HolderView {
        public ImageView preview;
        public TextView actionText;
        public TextView lockText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderView holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_template, parent, false);
            holder = new HolderView();
            holder.preview = (ImageView) convertView.findViewById(R.id.iv_template);
            holder.actionText = (TextView) convertView.findViewById(R.id.tv_template_action);
            holder.lockText = (TextView) convertView.findViewById(R.id.tv_template_lock);
            convertView.setTag(holder);
        } else {
            holder = (HolderView) convertView.getTag();
        }
        WMTemplate template = getItem(position);
        imageLoader.cancelDisplayTask(holder.preview);
        holder.preview.setTag(null);
        holder.preview.setImageDrawable(null);
        holder.lockText.setVisibility(View.GONE);
        switch (template.getTag()) {
            case -102:
                showAction(holder, R.string.scr_tp_add_custom);
                break;
            case -101:
                showAction(holder, R.string.scr_tp_remove_all);
                break;
            case -100:
                showAction(holder, R.string.scr_tp_shop);
                break;
            default:
                holder.actionText.setVisibility(View.GONE);
                holder.preview.setVisibility(View.VISIBLE);
                if (template.isLocked() && !TemplateData.tpHadUnlocked) {
                    holder.lockText.setVisibility(View.VISIBLE);
                }
                showPreview(template, holder.preview);
                break;
        }
        return convertView;
    }

    private void showAction(HolderView holder, int textRes) {
        holder.preview.setVisibility(View.GONE);
        holder.actionText.setVisibility(View.VISIBLE);
        holder.actionText.setText(textRes);
    }

    private void showPreview(final WMTemplate template, final ImageView view) {
        if (template.getState() == WMTemplate.KSTATE_OWN) {
            // Saved with the template when it was made (CombinePhotoTask.saveThumbnail).
            imageLoader.displayImage("file://" + WApplication.getMyTemplateThumb() + "/" + template.getName() + "/big", view);
            return;
        }
        final String key = template.getState() + ":" + template.getPath() + ":" + template.getName();
        if (previews.containsKey(key)) {
            view.setImageBitmap(previews.get(key));
            return;
        }
        view.setTag(key);
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                final Bitmap preview = drawPreview(template);
                AsynchronousHandler.handlerMainThread().post(new Runnable() {
                    @Override
                    public void run() {
                        previews.put(key, preview);
                        if (key.equals(view.getTag())) {
                            view.setImageBitmap(preview);
                        }
                    }
                });
            }
        });
    }

    /**
     * Draws a copy of the template on a grey square, the way "my" template thumbnails are made.
     * Returns null when the template cannot be drawn.
     */
    private Bitmap drawPreview(WMTemplate template) {
        try {
            WMTemplate copy = WMTemplateCloneHelper.cloneWMTemplate(template);
            TemplateLayer layer = TemplateLayerConstructor.getInstance().newAndInitTemplateLayer(copy,
                    previewSize, previewSize, false);
            Bitmap bitmap = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF808080);
            Canvas canvas = new Canvas(bitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            for (EltGroup group : layer.getEltGrouplist()) {
                if (group != null) {
                    canvas.drawBitmap(group.getDrawBitmap(), group.getwMatrix(), null);
                    group.recycle();
                }
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
