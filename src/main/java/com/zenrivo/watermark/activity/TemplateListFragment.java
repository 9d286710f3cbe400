/*
 * Shows a grid of shop templates in which some entries are ad slots filled by the ad loader, while
 * the rest show an icon, a name, a new tag and a download status button. The owner pushes data
 * through setShopTemplateList or update, and both hand the list to ShopAdapter, which starts empty
 * because onCreateView creates it with a null list. DownLoadUtil supplies the status text and
 * handles status taps, and the fragment listens to it for template changes from onCreate to
 * onDestroy. Each cell's status view carries its current item as a tag, which both the click
 * handler and the delayed ad callback read.
 */
package com.zenrivo.watermark.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivo.shop.data.ShopTemplateData;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.utility.DownLoadUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.superlab.ad.AdLoader;

import java.util.List;

/**
 * 模板列表Fragment
 */
@SuppressLint("InflateParams")
public class TemplateListFragment extends Fragment implements DownLoadUtil.ShopTemplateChangedListener {

    public DisplayMetrics displayMetrics;
    public Context appContext;
    public GridView gridView;
    public ShopAdapter shopAdapter;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;
    /**
     * Kept from onCreateView; getView inflates new cells with it.
     */
    public LayoutInflater inflater;
    /**
     * Used as the icon height of every cell and as the width for ad icons.
     */
    public int itemWidth;
    public DownLoadUtil downLoadUtil;

    /**
     * The latest list given to setShopTemplateList; update() hands it to the adapter again.
     */
    public List<ShopTemplateData> templateList;

    public List<ShopTemplateData> getShopTemplateList() {
        return templateList;
    }

    public class ShopAdapter extends BaseAdapter implements View.OnClickListener {
        public List<ShopTemplateData> list;

        public ShopAdapter(Context context, List<ShopTemplateData> shopTemplates) {
            super();
            list = shopTemplates;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, which is the state before any data arrives.
            return list == null ? 0 : list.size();
        }

        @Override
        public ShopTemplateData getItem(int pos) {
            return list.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Cells are reused. A new cell gets its holder and an icon height of itemWidth, while
            // a recycled cell keeps both and is only rebound.
            HolderView holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.theme_item, null);
                holder = new HolderView();
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.newTagView = (ImageView) convertView.findViewById(R.id.iv_new_tag);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = itemWidth;
                holder.iconView.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (HolderView) convertView.getTag();
            }
            holder.bind(position);
            return convertView;
        }

        /**
         * The whole list is replaced, so the grid is invalidated rather than just notified of
         * changed data.
         */
        public void updateList(List<ShopTemplateData> lists) {
            list = lists;
            notifyDataSetInvalidated();
        }

        @Override
        public void onClick(View view) {
            // bind sets the tag to the item the cell shows, and clickView receives that item with
            // the status view.
            ShopTemplateData data = (ShopTemplateData) view.getTag();
            downLoadUtil.clickView(data, (TextView) view);
        }

        public class HolderView {
            public ImageView iconView;
            public TextView titleView;
            public ImageView newTagView;
            public TextView statusView;
            /**
             * The ad primary view this holder last added to the icon's parent, kept so the next ad
             * can replace it.
             */
            public View adView;

            public void bind(int position) {
                final ShopTemplateData data = getItem(position);
                // For an ad entry, the new tag and the status are hidden until an ad arrives, and
                // the status tag marks which entry the request belongs to.
                if (data.isAd()) {
                    newTagView.setVisibility(View.GONE);
                    statusView.setVisibility(View.GONE);
                    statusView.setTag(data);
                    // The ad index is (position - 4) / 5 by integer division: positions 4, 9 and
                    // 14 give 0, 1 and 2.
                    AdLoader.singleton().loadNativeIcon(getActivity(), (position - 4) / 5, 1, new AdLoader.SimpleAdCallback() {
                        @Override
                        public void onAdFailed() {
                            // Removes this ad's own entry, wherever earlier removals moved it.
                            list.remove(data);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onAdReceived(final AdLoader.AdInfo info, int source) {

                            // The cell may show another item by now.
                            if (statusView.getTag() != data) {
                                return;
                            }
                            newTagView.setVisibility(View.GONE);
                            statusView.setVisibility(View.VISIBLE);
                            // A target height of 0 lets Picasso keep the icon's aspect ratio at
                            // width itemWidth.
                            Picasso.with(appContext).load(info.getIconUrl()).resize(itemWidth, 0).into(iconView);
                            titleView.setText(info.getTitle());
                            statusView.setText(info.getAction());
                            ViewParent parent = iconView.getParent();
                            View contentView;
                            if (parent != null && parent instanceof ViewGroup) {
                                // The ad's primary view is added to the icon's parent at 1x1
                                // pixels, in place of one an earlier ad added.
                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1, 1);
                                ViewGroup vg = (ViewGroup) parent;
                                contentView = info.getPrimaryViewOfWidth(null, vg, 0);
                                if (adView != null) {
                                    vg.removeView(adView);
                                }
                                adView = contentView;
                                vg.addView(contentView, lp);
                            }

                            // Both the icon and the status text report the ad click and open its
                            // landing page.
                            iconView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    info.reportAdClickAndOpenLandingPage();
                                }
                            });
                            statusView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    info.reportAdClickAndOpenLandingPage();
                                }
                            });

                        }
                    });
                } else {
                    statusView.setVisibility(View.VISIBLE);
                    // A cell that showed an ad keeps no landing page on its icon.
                    iconView.setOnClickListener(null);
                    iconView.setClickable(false);
                    // DownLoadUtil decides the status text for this template.
                    downLoadUtil.displayDownLoad(data, statusView);
                    imageLoader.displayImage(data.getIconUrl(), iconView, displayOptions);
                    if (data.isNewTp()) {
                        newTagView.setVisibility(View.VISIBLE);
                    } else {
                        newTagView.setVisibility(View.GONE);
                    }
                    titleView.setText(data.getName());
                    // The tag is updated before the click listener is set, so onClick and any
                    // pending ad callback see this item.
                    statusView.setTag(data);
                    statusView.setOnClickListener(ShopAdapter.this);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenW = displayMetrics.widthPixels;
        // Half the screen width after removing 30dp: at 1080 pixels and density 3, this is (1080 -
        // 90) / 2 = 495.
        itemWidth = (int) (screenW - displayMetrics.density * 30.0F) / 2;
        imageLoader = WApplication.imageLoader;
        displayOptions = WApplication.get().photoDisplayOptsShop;
        downLoadUtil = DownLoadUtil.getInstance();
        // Registered here and removed in onDestroy; between the two, template changes refresh the
        // grid.
        downLoadUtil.addShopTemplateChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.theme_list_fg, null);
        gridView = (GridView) rootView.findViewById(R.id.gv_list);
        shopAdapter = new ShopAdapter(appContext, null);
        gridView.setAdapter(shopAdapter);
        return rootView;
    }

    @Override
    public void onDestroy() {
        downLoadUtil.removeShopTemplateChangedListener(this);
        super.onDestroy();
    }

    /**
     * Before onCreateView has built the adapter, the list is only stored, and update() can apply
     * it later.
     */
    public void setShopTemplateList(List<ShopTemplateData> list) {
        templateList = list;
        if (shopAdapter != null) {
            shopAdapter.updateList(list);
        }
    }

    @Override
    public void uninstall(ShopTemplateData uninstallData) {
        // Every page refreshes, since a card of any category may show the removed template.
        shopAdapter.notifyDataSetChanged();
    }

    @Override
    public void downloadSucessed(ShopTemplateData data) {

    }

    @Override
    public boolean isDownList() {
        return false;
    }

    public void update() {
        if (null != shopAdapter) {
            shopAdapter.updateList(templateList);
        }
    }
}
