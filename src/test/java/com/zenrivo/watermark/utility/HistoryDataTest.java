/*
 * Checks the text and place histories held by LocalImageModel. The newest entry comes first and at
 * most 20 are kept. An entry added again moves to the front instead of being added twice, and
 * setHistoryToFirst moves an entry by its index. Both lists must survive a rebuilt model. restart
 * imitates a new app run by dropping the model singleton and reloading the history.
 */
package com.zenrivo.watermark.utility;

import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.model.LocalImageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class HistoryDataTest {

    private static LocalImageModel restart() {
        // Clearing the static instance makes getInstance build a new model, so initHistory can
        // only show what was stored.
        LocalImageModel.instance = null;
        LocalImageModel model = LocalImageModel.getInstance(RuntimeEnvironment.getApplication());
        model.initHistory();
        return model;
    }

    private static List<String> expected(int newest, int oldest) {
        List<String> list = new ArrayList<String>();
        // Counts down, so expected(21, 2) gives entries 21 to 2, twenty names, newest first.
        for (int i = newest; i >= oldest; i--) {
            list.add("entry " + i);
        }
        return list;
    }

    @Test
    public void textHistoryNewestFirstCappedDeletableAndKept() throws Exception {
        HistoryDataText texts = restart().getwHistoryDataText();
        for (int i = 0; i < 22; i++) {
            texts.add("entry " + i);
        }
        // 22 adds keep only the 20 newest, so entries 0 and 1 are gone.
        assertEquals(expected(21, 2), texts.getHistoryListData());

        // Entry 5 is already present, so it moves to the front and the size stays 20.
        texts.add("entry 5");
        texts.setHistoryToFirst(texts.getHistoryListData().indexOf("entry 9"));
        assertEquals(20, texts.getHistoryListData().size());
        assertEquals(Arrays.asList("entry 9", "entry 5", "entry 21"), texts.getHistoryListData().subList(0, 3));

        final int[] deleted = new int[1];
        texts.enqueueListener(new HistoryDataText.TextHistoryDataCallback() {
            @Override
            public void deleteSuccess() {
                deleted[0]++;
            }

            @Override
            public void InitFinished() {
            }
        });
        texts.delete("entry 21");
        texts.delete("never typed");
        // The notice comes asynchronously; the wait ends as soon as one deleteSuccess has been
        // counted.
        TestSupport.waitFor("delete notice", () -> deleted[0] == 1);
        assertFalse(texts.getHistoryListData().contains("entry 21"));
        List<String> before = new ArrayList<String>(texts.getHistoryListData());

        // No save call is made for the text history, yet the rebuilt model must show the same
        // list.
        assertEquals(before, restart().getwHistoryDataText().getHistoryListData());
    }

    @Test
    public void placeHistoryNewestFirstCappedAndKeptOnceSaved() {
        HistoryDataLocate places = restart().getwHistoryDataLocate();
        for (int i = 0; i < 21; i++) {
            places.add("entry " + i);
        }
        places.add("entry 3");
        places.setHistoryToFirst(places.getHistoryListData().indexOf("entry 7"));
        // 21 adds keep entries 20 to 1. Re-adding entry 3 and then moving entry 7 to the front
        // puts 7 and 3 ahead of the rest.
        List<String> want = expected(20, 1);
        want.remove("entry 3");
        want.remove("entry 7");
        want.add(0, "entry 3");
        want.add(0, "entry 7");
        assertEquals(want, places.getHistoryListData());

        // This history is saved explicitly before the restart, unlike the text history above.
        places.save();
        assertEquals(want, restart().getwHistoryDataLocate().getHistoryListData());
    }
}
