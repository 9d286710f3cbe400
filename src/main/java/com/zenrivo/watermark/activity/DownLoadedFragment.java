/*
 * Lists the shop templates that have been downloaded. Each row shows the template's icon, name,
 * category label and an uninstall button. The fragment subscribes to the shared DownLoadUtil in
 * onCreate and unsubscribes in onDestroy. Every download or uninstall callback reloads the full
 * downloaded list into the adapter. A tap on uninstall only asks DownLoadUtil to remove the
 * template, and the list changes only when a callback arrives.
 */
package com.zenrivo.watermark.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.shop.data.ShopTemplateData;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.utility.DownLoadUtil;
import com.zenrivo.watermark.utility.DownLoadedTemplateManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Silences the lint warning for inflating with a null parent, which both the fragment view and
 * every row do.
 */
@SuppressLint("InflateParams")
public class DownLoadedFragment extends Fragment implements DownLoadUtil.ShopTemplateChangedListener {


    /**
     * Holds the application context taken in onCreate, not the activity, and passes it to the
     * adapter constructor.
     */
    public Context context;
    public ListView listView;
    public LayoutInflater layoutInflater;
    /**
     * Holds the rows loaded once in onCreateView; later refreshes replace the adapter's list and
     * leave this field as it was.
     */
    public List<ShopTemplateData> templates;
    public DownLoadAdapter adapter;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;

    /**
     * Shared singleton that reports downloads and uninstalls; this fragment is registered with it
     * from onCreate until onDestroy.
     */
    public DownLoadUtil downLoadUtil;

    @Override
    public boolean isDownList() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        downLoadUtil = DownLoadUtil.getInstance();
        downLoadUtil.addShopTemplateChangedListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        layoutInflater = inflater;
        View view = inflater.inflate(R.layout.downloaded_fg, null);
        imageLoader = WApplication.imageLoader;
        displayOptions = WApplication.get().photoSmallDisplayOptsDownloaded;
        listView = (ListView) view.findViewById(R.id.lv_list);
        // The first list comes from DownLoadedTemplateManager, while both callbacks at the end
        // reload from TemplateData's downloaded tag list.
        templates = new DownLoadedTemplateManager().getAll();
        adapter = new DownLoadAdapter(context, templates);
        listView.setAdapter(adapter);
        return view;
    }



    @Override
    public void onDestroy() {
        // Unregistering before the fragment goes away stops the singleton from keeping this
        // fragment as a listener and calling back into it.
        downLoadUtil.removeShopTemplateChangedListener(this);
        super.onDestroy();
    }

    public class DownLoadAdapter extends BaseAdapter implements View.OnClickListener {

        public List<ShopTemplateData> items;

        public DownLoadAdapter(Context context, List<ShopTemplateData> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows instead of failing on
            // size().
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public ShopTemplateData getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public class HolderView {
            public ImageView icon;
            public TextView uninstallButton;
            public TextView titleText;
            public TextView typeText;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the view-holder pattern: a newly inflated row caches its child views in its
            // tag, and a recycled row reads them back instead of calling findViewById again.
            HolderView holderView = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.downloaded_item, null);
                holderView = new HolderView();
                holderView.icon = (ImageView) convertView.findViewById(R.id.iv_theme_icon);
                holderView.uninstallButton = (TextView) convertView.findViewById(R.id.tv_uninstall);
                holderView.titleText = (TextView) convertView.findViewById(R.id.tv_title);
                holderView.typeText = (TextView) convertView.findViewById(R.id.tv_type);
                convertView.setTag(holderView);
            } else {
                holderView = (HolderView) convertView.getTag();
            }
            ShopTemplateData entityData = getItem(position);
            holderView.titleText.setText(entityData.getName());
            // Category codes 1 to 4 map to shopping, food, art and travel, each with its own label
            // and left-hand icon.
            switch (entityData.getCategory()) {
                case 1:
                    holderView.typeText.setText(R.string.template_classfy_1);
                    holderView.typeText.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.icon_shopping), null, null,
                            null);
                    break;
                case 2:
                    holderView.typeText.setText(R.string.template_classfy_2);
                    holderView.typeText.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.icon_food), null, null, null);
                    break;
                case 3:
                    holderView.typeText.setText(R.string.template_classfy_3);
                    holderView.typeText.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.icon_art), null, null, null);
                    break;
                case 4:
                    holderView.typeText.setText(R.string.template_classfy_4);
                    holderView.typeText.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.icon_travel), null, null, null);
                    break;
            }

            imageLoader.displayImage(entityData.getIconUrl(), holderView.icon, displayOptions);
            // Stores the row position on the button and sets it again on every bind, because a
            // recycled row can move, for example from position 0 to position 7, and onClick must
            // resolve the current item.
            holderView.uninstallButton.setTag(position);
            holderView.uninstallButton.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Reads back the position set in getView and hands that template to DownLoadUtil for
            // removal.
            ShopTemplateData entityData = getItem((Integer) v.getTag());
            downLoadUtil.removeShopTemplate(entityData);
        }

        /**
         * Swaps in a new list and tells the ListView to redraw.
         */
        public void updateList(List<ShopTemplateData> list) {
            items = list;
            notifyDataSetChanged();
        }

    }

    @Override
    public void downloadSucessed(ShopTemplateData shopTemplateData) {
        // The adapter is created only in onCreateView, so these callbacks need the view to exist.
        // Both callbacks ignore the template they are passed and reload the whole list.
        adapter.updateList(TemplateData.instance().getTemplateTagInfo().downloadedTagList());
    }

    @Override
    public void uninstall(ShopTemplateData shopTemplateData) {
        adapter.updateList(TemplateData.instance().getTemplateTagInfo().downloadedTagList());
    }

}
