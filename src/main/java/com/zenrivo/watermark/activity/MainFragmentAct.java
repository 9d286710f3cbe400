/*
 * Builds the home screen: a pager of native stream ads above a two-column grid of entry icons
 * (shop, settings, make, saved, login), with one native icon ad possibly inserted into the grid.
 * onCreate runs initData for image scanning, background cleanup and an upgrade check, then fills
 * the parallel lists items and itemIds, sets up the views and requests ads. Ad callbacks change
 * viewCache or the two lists and then tell the matching adapter to redraw. Grid clicks are routed
 * by view id through clickListener to other screens, the shop or login. A back press opens a
 * two-second window in which a second press exits the app.
 */
package com.zenrivo.watermark.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import chen.yoyo.com.muclib.MobleAuthnHelper;
import chen.yoyo.com.muclib.SimpleLoginCallback;
import chen.yoyo.com.muclib.bean.UserBean;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.UriHelper;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.data.bean.UpgradeInfo;
import com.zenrivo.watermark.dialog.UpgradeDialog;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.zenrivo.watermark.utility.FileUtil;
import com.zenrivo.watermark.utility.Utility;
import com.kmfrog.dabase.data.DataCallback;
import com.squareup.picasso.Picasso;
import com.superlab.ad.AdLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragmentAct extends BaseActivity {
    public static final String TAG = "MainFragmentAct";
    /**
     * Language code passed to the one-step login call in clickListener.
     */
    public static final int LANGUAGE = 1;

    public Context context;
    /**
     * Timer whose thread clears exitPending after the exit window; it is cancelled in onDestroy.
     */
    public Timer exitTimer = new Timer();
    public boolean exitPending = false;
    public RecyclerView contentView;
    /**
     * Parallel to viewIds: entry i uses icon iconResIds[i] and click id viewIds[i]. Both arrays
     * have five entries, and the login entry is the last.
     */
    public int[] iconResIds = new int[]{R.drawable.ic_shop, R.drawable.ic_settings, R.drawable.ic_make, R.drawable.ic_saved, R.drawable.ic_saved};
    public int[] viewIds = new int[]{R.id.main_shop, R.id.main_settings, R.id.main_make, R.id.main_saved, R.id.main_login};
    /**
     * items and itemIds stay in step: every insert or removal touches the same index in both,
     * because the adapter reads a cell's data from one and its id and view type from the other.
     */
    public List<MainItem> items;
    public List<Integer> itemIds;
    /**
     * Native stream ad views keyed by adIndex, read by the pager adapter.
     */
    public SparseArray<View> viewCache;
    public ImageView placeHolder;
    public TimerTask exitTask;
    public ViewPager adPager;
    /**
     * Number of stream ads requested for the pager, each with its own index from 0 to AD_LIMIT -
     * 1.
     */
    public static final int AD_LIMIT = 2;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }

    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WApplication.get().addActivity(this);
        setContentView(R.layout.splash_layout);
        context = this;
        // initData runs first. The item lists must be filled before initViews because the grid
        // adapter reads them, and viewCache must exist before the pager adapter asks for its size.
        initData();
        items = new ArrayList<>();
        itemIds = new ArrayList<>();
        for (int i = 0; i < iconResIds.length; i++) {
            MainItem item = new MainItem();
            item.iconResId = iconResIds[i];
            items.add(item);
            itemIds.add(viewIds[i]);
        }
        viewCache = new SparseArray<>();
        initViews();
        // Ads are requested after initViews because their callbacks notify the adapters of adPager
        // and contentView.
        loadAds();

        FileUtil.updateImgInPhone();
    }

    @Override
    public void onDestroy() {
        WApplication.get().finishActivity(this);
        // Stops the timer thread so a pending exitTask cannot run after the screen is gone.
        exitTimer.cancel();

        super.onDestroy();
    }

    @Override
    public void setStatusBarColor() {

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
        MobclickAgent.onPause(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(getPageName());
        MobclickAgent.onResume(this);
    }


    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // A second back press within two seconds exits the app.
    private void handleBackPress() {
        // The first press sets the flag and schedules its reset after 2000 ms. For example,
        // presses at 0 s and 1.5 s exit the app, while presses at 0 s and 2.5 s only show the
        // toast twice.
        if (!exitPending) {
            exitPending = true;
            Toast.makeText(context, R.string.text_exit_app, Toast.LENGTH_SHORT)
                    .show();
            if (exitTimer != null) {
                // Any earlier reset task is cancelled so that only one is pending.
                if (exitTask != null) {
                    exitTask.cancel();
                }
                exitTask = new java.util.TimerTask() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                };
                exitTimer.schedule(exitTask, 2000);
            }
        } else {
            exitPending = false;

            // A second press inside the window clears the flag and closes the app's activities
            // before exiting.
            WApplication.get().AppExit();
            Utility.exitEoeMarket(this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of back is consumed; its key-up and all other keys go to the default
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // exit the app.
            handleBackPress();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void initData() {
        LocalImageModel.getInstance(context).scanImage();
        try {
            // Failures while loading template and font data are caught so the screen still opens.
            WApplication.get().initTemplateDataAndFontData();

        } catch (Exception ex) {

        }


        // Deleting the files in the share photo directory runs on the user handler thread, off the
        // UI thread.
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                WApplication.getSavePhotoPH();
                FileUtil.deleteFilePathList(new File(WApplication.getSharePhotoFile()));
            }
        });


        LocalImageModel.getInstance(context).initHistory();
        LocalImageModel.getInstance(context).initWeatherAndGeo();
        UriHelper.upgrade(new DataCallback<UpgradeInfo>() {
            @Override
            public void onSuccess(UpgradeInfo upgradeInfo) {
                // The dialog appears only when the server's version code is strictly greater than
                // the installed one, and only while this screen is still open.
                if (upgradeInfo.getVersionCode() > WApplication.getVersionCode() && !isFinishing() && !isDestroyed()) {
                    new UpgradeDialog(MainFragmentAct.this, upgradeInfo).show();

                }
            }
        });
    }

    private void initViews() {
        placeHolder = (ImageView) findViewById(R.id.main_place_holder);

        adPager = (ViewPager) findViewById(R.id.main_ad_pager);
        contentView = (RecyclerView) findViewById(R.id.main_content);
        // Two columns; GridSpacingDecoration's even/odd offset logic relies on this span count.
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        contentView.setLayoutManager(manager);
        adPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count is the number of ads received so far. Until one arrives the pager
                // has no pages and the placeholder stays visible.
                return viewCache.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // viewCache is keyed by adIndex; the pages show the ads received so far in that
                // order.
                View view = viewCache.valueAt(position);
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                if (view == null) {
                    view = new View(MainFragmentAct.this);
                } else {
                    // A view can have only one parent, so a cached ad view still held by an old
                    // container is released by clearing that container before it is added here. A
                    // parent that is not a ViewGroup makes the page an empty view instead.
                    ViewParent parent = view.getParent();
                    if (parent != null) {
                        if (parent instanceof ViewGroup)
                            ((ViewGroup) parent).removeAllViews();

                        else
                            view = new View(MainFragmentAct.this);
                    }
                }
                container.addView(view, params);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so a
                // newly received ad appears in its key order.
                return POSITION_NONE;
            }
        });
        contentView.addItemDecoration(new GridSpacingDecoration());
        contentView.setAdapter(new MainAdapter());
    }

    @Override
    public String getPageName() {
        return "splash";
    }

    private void loadAds() {
        for (int i = 0; i < AD_LIMIT; i++) {
            // Each request carries its index i, which comes back as adIndex in onAdReceived and
            // becomes the viewCache key.
            AdLoader.singleton().loadNativeStream(this, i, AD_LIMIT, new AdLoader.SimpleAdCallback() {
                @Override
                public void onAdReceived(AdLoader.AdInfo info, int adIndex) {
                    View view = info.getPrimaryViewOfWidth(null, adPager, 0);
                    if (view != null) {
                        // The ad view is detached from any earlier parent because instantiateItem
                        // will add it to the pager.
                        ViewParent parent = view.getParent();
                        if (parent != null && parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(view);
                        }
                        // The placeholder is hidden when the first ad view arrives, and nothing
                        // here shows it again.
                        if (placeHolder.getVisibility() == View.VISIBLE)
                            placeHolder.setVisibility(View.GONE);

                        viewCache.put(adIndex, view);

                        adPager.getAdapter().notifyDataSetChanged();

                    }
                }


                @Override
                public void onAdFailed() {
                    // The pager is refreshed on failure too, so it reflects whatever ads did
                    // arrive.
                    adPager.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onAdClicked(int adIndex) {
                }
            });
        }

        // Trims entries beyond the five built-in ones, taking them from index 1 where icon ads are
        // inserted. With the initial five items, count - 5 is 0 and nothing is removed.
        int count = items.size();
        for (int i = 0; i < count - iconResIds.length; i++) {
            items.remove(1);
            itemIds.remove(1);
        }
        for (int i = 0; i < 1; i++) {
            // One icon ad is requested, with index 0.
            AdLoader.singleton().loadNativeIcon(this, i, 1, new AdLoader.SimpleAdCallback() {
                @Override
                public void onAdReceived(AdLoader.AdInfo info, int adIndex) {
                    MainItem item = new MainItem();
                    item.adInfo = info;
                    item.isAd = true;
                    // The ad goes to grid position 1, after the shop entry. Its id is 0, so
                    // getItemViewType gives type 0 and no case in clickListener matches it.
                    items.add(1, item);
                    itemIds.add(1, 0);
                    contentView.getAdapter().notifyDataSetChanged();

                }

                @Override
                public void onAdFailed() {
                    contentView.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onAdClicked(int adIndex) {
                    // The ad for index adIndex sits at position adIndex + 1. For example, adIndex
                    // 0 removes position 1, but only while that slot still holds an ad.
                    int size = items.size();
                    if (size > adIndex + 1) {
                        MainItem item = items.get(adIndex + 1);
                        if (item.isAd) {
                            items.remove(adIndex + 1);
                            itemIds.remove(adIndex + 1);
                            contentView.getAdapter().notifyDataSetChanged();
                        }
                    }

                }
            });
        }
    }


    /**
     * One grid cell: either a built-in entry with an icon resource or an ad entry holding its
     * AdInfo.
     */
    public class MainItem {
        public int iconResId;
        public boolean isAd;
        public AdLoader.AdInfo adInfo;
    }

    public class MainAdapter extends RecyclerView.Adapter {
        /**
         * Icon height measured at position 0 in onBindViewHolder, used as the square size for ad
         * icon images.
         */
        public int itemHeight;

        public class IconViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public ImageView adDecoration;

            public IconViewHolder(View itemView) {
                super(itemView);
            }

            public void bind(int position) {
                final MainItem item = items.get(position);

                // Holders are reused, so the ad badge is set on every bind: shown for ad cells,
                // hidden for the others.
                adDecoration.setVisibility(item.isAd ? View.VISIBLE : View.GONE);
                if (item.isAd) {
                    Picasso.with(getApplicationContext()).load(item.adInfo.getIconUrl())
                            .resize(itemHeight, itemHeight)
                            .into(icon);

                    ViewParent parent = icon.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) parent;
                        // The ad's primary view is attached at 1x1 pixels beside the icon, while
                        // the visible image is the icon loaded by Picasso.
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);

                        View view = item.adInfo.getPrimaryViewOfWidth(null, viewGroup, 0);
                        if (view != null) {
                            ViewParent adViewParent = view.getParent();

                            if (adViewParent != null && adViewParent instanceof ViewGroup) {
                                ((ViewGroup) adViewParent).removeView(view);
                            }
                            viewGroup.addView(view, params);
                        }
                    }
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.adInfo.reportAdClickAndOpenLandingPage();
                        }
                    });
                } else {
                    icon.setImageResource(item.iconResId);
                    // The click id comes from itemIds so that the switch in clickListener can
                    // route the tap; ad cells use their own listener instead.
                    icon.setId(itemIds.get(position));
                    icon.setOnClickListener(clickListener);
                }
            }
        }

        public class LoginViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView icon;

            public LoginViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.item_title);
                icon = (ImageView) itemView.findViewById(R.id.item_icon);
            }

            public void bind(int position) {
                MobleAuthnHelper helper = MobleAuthnHelper.getInstance(MainFragmentAct.this);
                // The whole cell carries the login id, so a click anywhere on it reaches the
                // main_login case.
                itemView.setId(itemIds.get(position));
                // The title reflects the current login state; notifyDataSetChanged after login or
                // logout rebinds it.
                if (helper.haveOneStepLogined()) {
                    title.setText(R.string.is_logged_in);
                } else {
                    title.setText(R.string.login_or_register);
                }
                itemView.setOnClickListener(clickListener);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            // Type 0 covers icon cells, both built-in and ads; any other type is the login cell,
            // as decided by getItemViewType.
            if (viewType == 0) {
                View itemView = inflater.inflate(R.layout.layout_main_content_item, null);
                IconViewHolder holder = new IconViewHolder(itemView);
                holder.icon = (ImageView) itemView.findViewById(R.id.item_icon);
                holder.adDecoration = (ImageView) itemView.findViewById(R.id.item_ad_decoration);
                return holder;
            } else {
                View itemView = inflater.inflate(R.layout.layout_main_content_item_2, parent, false);
                return new LoginViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof IconViewHolder) {
                IconViewHolder vh = (IconViewHolder) holder;
                vh.bind(position);
                // Measured after binding, so itemHeight holds the first cell's icon height for
                // later binds.
                if (position == 0) {
                    vh.icon.measure(0, 0);
                    itemHeight = vh.icon.getMeasuredHeight();
                }
            } else if (holder instanceof LoginViewHolder) {
                ((LoginViewHolder) holder).bind(position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the main_login id gets the login layout; ad entries with id 0 get type 0.
            return itemIds.get(position) == R.id.main_login ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * -1 means the value is not computed yet. The first getItemOffsets call computes it once
         * and keeps it.
         */
        public int spacing = -1;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (spacing == -1) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                View child = parent.getChildAt(0);
                child.measure(0, 0);
                // Spacing is a quarter of the width left after padding and two cells. For example,
                // with width 1080, no padding and a child 400 wide: (1080 - 0 - 0 - 800) / 4 = 70.
                spacing = (metrics.widthPixels - view.getPaddingLeft() - view.getPaddingRight() - child.getMeasuredWidth() * 2) / 4;
            }
            int pos = parent.getChildLayoutPosition(view);

            // The left column (even position) gets a right offset and the right column a left
            // offset, so the gap between columns is 2 * spacing, e.g. 140 px.
            switch (pos % 2) {
                case 0:
                    outRect.right = spacing;
                    break;
                case 1:
                    outRect.left = spacing;
                    break;
            }

            // Positions 0 and 1 form the first row; every later row gets twice the spacing above
            // it.
            if (pos >= 2) {
                outRect.top = spacing * 2;
            }
        }
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Icons and the login cell get their ids from itemIds during binding, and this switch
            // maps each id to its action.
            switch (v.getId()) {
                case R.id.main_make:
                    startSelectPhotoActivity();
                    break;
                case R.id.main_saved:
                    startAishuiyinActivity();
                    break;
                case R.id.main_settings:
                    startSettingActivity();
                    break;
                case R.id.main_shop:
                    Utility.gotoShop(context);
                    break;
                case R.id.main_login:
                    MobleAuthnHelper helper = MobleAuthnHelper.getInstance(MainFragmentAct.this);
                    // When logged in, a tap logs out and rebinds so the login title changes.
                    // Otherwise one-step login starts, and the grid refreshes only if it succeeds.
                    if (helper.haveOneStepLogined()) {
                        helper.logout();
                        contentView.getAdapter().notifyDataSetChanged();
                    } else {
                        helper.oneStepLoginWithType(MainFragmentAct.this, WApplication.getChannel(), WApplication.getVersionCode(),
                                LANGUAGE, new SimpleLoginCallback() {
                                    @Override
                                    public void onComplete(boolean success, String message, UserBean user) {
                                        if (success) {
                                            contentView.getAdapter().notifyDataSetChanged();
                                        }
                                    }
                                });
                    }
                    break;

            }
        }
    };


    private void startSelectPhotoActivity() {
        Intent photoIntent = new Intent(context, SelectPhotoFramgentAct.class);
        context.startActivity(photoIntent);
    }

    private void startAishuiyinActivity() {
        Intent aishuiyinIntent = new Intent(context, AishuiyinPhotoFramgentAct.class);
        context.startActivity(aishuiyinIntent);
    }


    private void startSettingActivity() {
        Intent settingIntent = new Intent(context, SettingFragmentAct.class);
        context.startActivity(settingIntent);
    }
}
