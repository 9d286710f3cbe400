/*
 * Robolectric tests for the template shop and the bookkeeping behind its downloads. The shop
 * fetches its catalogue from the backend and sorts it into category pages. Downloading a card
 * installs the template into `TemplateData`'s editor list and records it in `TemplateTagInfo`;
 * uninstalling, either from the downloaded page or from the card, undoes all three. Other tests
 * call `DownLoadUtil.clickView` directly with broken catalogue entries, and check that
 * `TemplateTagInfo` keeps one entry per id across reloads. `setUp` resets the device and starts a
 * fresh backend, and `tearDown` stops it.
 */
package com.zenrivo.watermark.activity;

import android.view.View;
import android.widget.TextView;

import com.kmfrog.dabase.data.DataCallback;
import com.kmfrog.dabase.exception.AppException;
import com.zenrivo.shop.data.ShopTemplateData;
import com.zenrivo.shop.data.TemplateTagInfo;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.UriHelper;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.template.WMTemplate;
import com.zenrivo.watermark.utility.DownLoadUtil;
import com.zenrivo.watermark.utility.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShopFragmentActTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<String> names(List<ShopTemplateData> list) {
        List<String> names = new ArrayList<String>();
        for (ShopTemplateData data : list) {
            names.add(data.getName());
        }
        return names;
    }

    /**
     * Finds an editor template by name with a linear scan. Null means "not installed", which is
     * how the tests check installs and uninstalls.
     */
    private static WMTemplate editorTemplate(String name) {
        for (WMTemplate template : TemplateData.instance().templateList()) {
            if (name.equals(template.getName())) {
                return template;
            }
        }
        return null;
    }

    /**
     * The cell's action button; its text tracks state, such as "Download", "Uninstall" or a
     * percentage while downloading.
     */
    private static TextView status(View cell) {
        return (TextView) cell.findViewById(R.id.tv_status);
    }

    @Test
    public void listsCategoriesDownloadsCancelsAndUninstalls() throws Exception {
        // Editor templates must finish loading before the shop opens, so that installs and
        // removals act on a loaded list.
        WApplication.get().initTemplateDataAndFontData();
        TestSupport.waitFor("templates", () -> TemplateData.instance().getInitState() == TemplateData.INITSUCCESS);
        final ShopFragmentAct shop = Robolectric.buildActivity(ShopFragmentAct.class).setup().get();
        TestSupport.waitFor("catalogue", () -> shop.shopTemplates != null);

        // Expects four category pages in order, with the third one empty. The shop's fragment
        // array also holds the downloaded page at index 4.
        List<List<String>> pages = new ArrayList<List<String>>();
        for (int i = 0; i < ShopFragmentAct.CATEGORY_COUNT; i++) {
            pages.add(names(((TemplateListFragment) shop.fragments[i]).getShopTemplateList()));
        }
        assertEquals(Arrays.asList(Arrays.asList("Sale Tag"), Arrays.asList("Bon Appetit"),
                Arrays.<String>asList(), Arrays.asList("Trip Log")), pages);
        TemplateListFragment sales = (TemplateListFragment) shop.fragments[0];
        TemplateListFragment travel = (TemplateListFragment) shop.fragments[3];
        // Grid cells exist only after layout, so the test waits for both grids to have children.
        TestSupport.waitFor("cards shown", () -> sales.gridView.getChildCount() > 0 && travel.gridView.getChildCount() > 0);
        View saleCell = sales.gridView.getChildAt(0);
        View travelCell = travel.gridView.getChildAt(0);
        assertEquals("Sale Tag", ((TextView) saleCell.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, saleCell.findViewById(R.id.iv_new_tag).getVisibility());
        assertEquals(View.VISIBLE, travelCell.findViewById(R.id.iv_new_tag).getVisibility());
        assertEquals("Download", status(saleCell).getText().toString());

        // Both downloads run at once, and the wait ends only when both names are in the editor
        // list.
        status(saleCell).performClick();
        status(travelCell).performClick();
        TestSupport.waitFor("installed", () -> editorTemplate("Sale Tag") != null && editorTemplate("Trip Log") != null);
        // The tag is the page index plus one: the sale card from page 0 gets tag 1, and the travel
        // card from page 3 gets tag 4.
        assertEquals(1, editorTemplate("Sale Tag").getTag());
        assertEquals(4, editorTemplate("Trip Log").getTag());
        assertEquals("Uninstall", status(saleCell).getText().toString());
        assertEquals("Uninstall", status(travelCell).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith(" downloaded"));
        // Each download is unpacked into a folder under `downloadedTemplateDir()` named by the
        // template id; id 1001 is the sale template.
        assertTrue(new File(FileUtil.downloadedTemplateDir() + "1001", "des").isFile());

        shop.viewPager.setCurrentItem(3);
        // Moves to the downloaded page, passing through page 3 on the way.
        shop.viewPager.setCurrentItem(4);
        DownLoadedFragment downloaded = (DownLoadedFragment) shop.fragments[4];
        assertEquals(2, downloaded.listView.getAdapter().getCount());
        // Because the two downloads raced, the row order is not fixed, so the sale row is found by
        // id.
        int saleRow = downloaded.adapter.getItem(0).getId().equals("1001") ? 0 : 1;
        View row = downloaded.adapter.getView(saleRow, null, downloaded.listView);
        assertEquals("Sale Tag", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // The type column shows the category label; category 1 uses `template_classfy_1`.
        assertEquals(shop.getString(R.string.template_classfy_1), ((TextView) row.findViewById(R.id.tv_type)).getText().toString());
        // One uninstall removes the row, the editor template and the unpacked folder.
        row.findViewById(R.id.tv_uninstall).performClick();
        assertEquals(1, downloaded.listView.getAdapter().getCount());
        assertNull(editorTemplate("Sale Tag"));
        assertFalse(new File(FileUtil.downloadedTemplateDir() + "1001").exists());
        shop.viewPager.setCurrentItem(0);
        // The sale card goes back to "Download" once its page is shown again.
        TestSupport.waitFor("sale card shows Download", () -> "Download".equals(status(sales.gridView.getChildAt(0)).getText().toString()));

        // On an installed card, the button uninstalls. Its text flips straight away, while the
        // downloaded list catches up later.
        status(travelCell).performClick();
        assertEquals("Download", status(travelCell).getText().toString());
        TestSupport.waitFor("uninstalled from the shop", () -> downloaded.listView.getAdapter().getCount() == 0);
        assertNull(editorTemplate("Trip Log"));
        assertFalse(new File(FileUtil.downloadedTemplateDir() + "1003").exists());

        TemplateListFragment food = (TemplateListFragment) shop.fragments[1];
        // The card is built through the adapter, so it works even if page 1 has never been laid
        // out.
        final TextView foodStatus = status(food.shopAdapter.getView(0, null, food.gridView));
        // The first click starts a download and shows "0.0%" at once. The second click cancels it,
        // so no task, tag or editor template is left behind.
        foodStatus.performClick();
        assertEquals("0.0%", foodStatus.getText().toString());
        foodStatus.performClick();
        TestSupport.waitFor("button reset", () -> "Download".equals(foodStatus.getText().toString()));
        assertTrue(DownLoadUtil.getInstance().downloadTasks.isEmpty());
        assertTrue(TemplateData.instance().getTemplateTagInfo().downloadedTagList().isEmpty());
        assertNull(editorTemplate("Bon Appetit"));

        // a category of ten: the ad cells at 4 and 9 get no ad and go, every template stays
        List<String> ten = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            ShopTemplateData data = tag("20" + i, "T" + i);
            data.setCategory(3);
            shop.shopTemplates.add(data);
            ten.add("T" + i);
        }
        TemplateListFragment third = (TemplateListFragment) shop.fragments[2];
        // `categoryList(3)` gathers the ten added entries, and `setShopTemplateList` adds ad
        // cells, placed at positions 4 and 9 here.
        third.setShopTemplateList(shop.categoryList(3));
        assertTrue(third.getShopTemplateList().get(4).isAd() && third.getShopTemplateList().get(9).isAd());
        third.shopAdapter.getView(4, null, third.gridView);
        third.shopAdapter.getView(9, null, third.gridView);
        // Runs the main looper's queued work before the list is checked again.
        ShadowLooper.idleMainLooper();
        assertEquals(ten, names(third.getShopTemplateList()));
    }

    @Test
    public void downloadSucceedsOnlyWhenAllBytesArrive() throws Exception {
        final List<ShopTemplateData> catalogue = new ArrayList<ShopTemplateData>();
        // The catalogue is fetched directly. The error callbacks do nothing, so a failed fetch
        // shows up as a timeout in the wait below.
        UriHelper.shopTemplates(new DataCallback<List<ShopTemplateData>>() {
            @Override
            public void onSuccess(List<ShopTemplateData> data) {
                catalogue.addAll(data);
            }

            @Override
            public void onFailure(Throwable throwable) {
            }

            @Override
            public void onAppError(AppException error) {
            }
        });
        TestSupport.waitFor("catalogue", () -> !catalogue.isEmpty());
        ShopTemplateData shortStream = catalogue.get(0);
        // The expected size is now one byte more than the served file, so the byte count cannot
        // match at the end of the transfer.
        shortStream.setSize(shortStream.getSize() + 1);
        ShopTemplateData missing = catalogue.get(1);
        // Points the second entry at a file the server does not have.
        missing.setDownloadUrl(server.getBaseUrl() + "shop/999.zip");

        for (ShopTemplateData data : Arrays.asList(shortStream, missing)) {
            // Cleared each time round, so the wait sees this entry's failure toast and not the
            // previous one.
            ShadowToast.reset();
            final TextView button = new TextView(RuntimeEnvironment.getApplication());
            // A fresh `TextView` serves as the button. After the failure it must read "Download"
            // again, with the id not in `downloadedIds` and no task left.
            DownLoadUtil.getInstance().clickView(data, button);
            TestSupport.waitFor("failure of " + data.getName(), () -> ShadowToast.getLatestToast() != null);
            assertEquals("Template " + data.getName() + " download failed", ShadowToast.getTextOfLatestToast().toString());
            assertEquals("Download", button.getText().toString());
            assertFalse(DownLoadUtil.getInstance().downloadedIds.contains(data.getId()));
            assertTrue(DownLoadUtil.getInstance().downloadTasks.isEmpty());
        }
        assertTrue(TemplateData.instance().getTemplateTagInfo().downloadedTagList().isEmpty());
    }

    private static ShopTemplateData tag(String id, String name) {
        ShopTemplateData data = new ShopTemplateData();
        data.setId(id);
        data.setName(name);
        return data;
    }

    private static List<String> ids(TemplateTagInfo info) {
        List<String> ids = new ArrayList<String>();
        for (ShopTemplateData data : info.downloadedTagList()) {
            ids.add(data.getId());
        }
        return ids;
    }

    /**
     * Builds a new `TemplateTagInfo`, whose callback sets `done` when `init()` has finished
     * loading the stored list. The optional `addTag` runs before that point, testing an add made
     * while the load is still going.
     */
    private static TemplateTagInfo restart(String addedWhileLoading) throws Exception {
        final boolean[] done = new boolean[1];
        TemplateTagInfo info = new TemplateTagInfo(() -> done[0] = true);
        info.init();
        if (addedWhileLoading != null) {
            info.addTag(tag(addedWhileLoading, "added while loading"));
        }
        TestSupport.waitFor("downloaded list loaded", () -> done[0]);
        return info;
    }

    @Test
    public void downloadedListKeepsOneEntryPerIdAcrossRestarts() throws Exception {
        TemplateTagInfo info = restart(null);
        info.addTag(tag("11", "a"));
        info.addTag(tag("12", "b"));
        // A repeated id is ignored and the first entry is kept; the next restart still reads the
        // name "a".
        info.addTag(tag("11", "a again"));
        info.addTag(tag("13", "c"));
        // `delTag` removes by id; here it is given a different object that has the same id.
        info.delTag(tag("12", "other object, same id"));
        assertEquals(Arrays.asList("11", "13"), ids(info));

        TemplateTagInfo again = restart("14");
        // The entry added while loading survives and comes after the stored ones, and a plain
        // restart afterwards still shows all three, so it was written back as well.
        assertEquals(Arrays.asList("11", "13", "14"), ids(again));
        assertEquals("a", again.downloadedTagList().get(0).getName());
        assertEquals(Arrays.asList("11", "13", "14"), ids(restart(null)));
    }
}
