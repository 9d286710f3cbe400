package com.zenrivo.watermark.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.kmfrog.dabase.data.DataCallback;
import com.kmfrog.dabase.exception.AppException;
import com.zenrivo.shop.data.ShopTemplateData;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.UriHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The template shop: one page per category (1 to 4) listing the shop's templates of that
 * category, and a last page with the downloaded ones. The catalogue comes from the backend and
 * is handed to each category page, with an ad entry after every four templates.
 */
public class ShopFragmentAct extends BaseActivity {

    public static final int CATEGORY_COUNT = 4;
    public static final int[] TITLES = {R.string.template_classfy_1, R.string.template_classfy_2,
            R.string.template_classfy_3, R.string.template_classfy_4, R.string.scr_shop_downloaded};

    public ViewPager viewPager;
    public Fragment[] fragments = new Fragment[CATEGORY_COUNT + 1];
    /**
     * The adapter each category page had when last refreshed, to spot a page whose view was made
     * again.
     */
    public Object[] pageAdapters = new Object[CATEGORY_COUNT];
    public List<ShopTemplateData> shopTemplates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_fragment_act);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.scr_shop_title);

        viewPager = (ViewPager) findViewById(R.id.vp_shop);
        viewPager.setOffscreenPageLimit(CATEGORY_COUNT);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position < CATEGORY_COUNT ? new TemplateListFragment() : new DownLoadedFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page restored by the fragment manager is not the one getItem would make.
                fragments[position] = (Fragment) super.instantiateItem(container, position);
                return fragments[position];
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                super.finishUpdate(container);
                handOnCatalogue();
            }

            @Override
            public int getCount() {
                return CATEGORY_COUNT + 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });

        UriHelper.shopTemplates(new DataCallback<List<ShopTemplateData>>() {
            @Override
            public void onSuccess(List<ShopTemplateData> data) {
                shopTemplates = data;
                handOnCatalogue();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Toast.makeText(getApplication(), R.string.scr_shop_load_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAppError(AppException error) {
                Toast.makeText(getApplication(), R.string.scr_shop_load_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Gives each category page its list once the catalogue is here, and shows the list again on a
     * page whose view was made anew (its adapter starts empty).
     */
    public void handOnCatalogue() {
        for (int i = 0; i < CATEGORY_COUNT; i++) {
            TemplateListFragment page = (TemplateListFragment) fragments[i];
            if (page == null) {
                continue;
            }
            if (shopTemplates != null && page.getShopTemplateList() == null) {
                page.setShopTemplateList(categoryList(i + 1));
            } else if (page.shopAdapter != null && page.shopAdapter != pageAdapters[i]) {
                page.update();
            }
            pageAdapters[i] = page.shopAdapter;
        }
    }

    /**
     * The templates of one category, with an ad placeholder at positions 4, 9, 14 and so on, where
     * the list page loads ads.
     */
    public List<ShopTemplateData> categoryList(int category) {
        List<ShopTemplateData> list = new ArrayList<ShopTemplateData>();
        for (ShopTemplateData data : shopTemplates) {
            if (data.getCategory() != category) {
                continue;
            }
            if (list.size() % 5 == 4) {
                ShopTemplateData ad = new ShopTemplateData();
                ad.setAd(true);
                list.add(ad);
            }
            list.add(data);
        }
        return list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getPageName() {
        return "shopFACT";
    }
}
