/*
 * Tests template parsing, loading by language, and the my, custom and history lists that
 * TemplateData keeps alongside TemplateDatabase. Stored rows are checked by reading them back
 * through a new TemplateDatabase, so in-memory order and stored order can be compared separately.
 */
package com.zenrivo.watermark.template;

import com.zenrivo.watermark.TestSupport;
import com.zenrivo.watermark.db.TemplateDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TemplateDataTest {

    /**
     * Builds a minimal template: tag 100, the given language and an empty item list.
     */
    private static WMTemplate template(String name, int language) {
        WMTemplate t = new WMTemplate();
        t.setName(name);
        t.setLanguage(language);
        t.setTag(100);
        t.setItems(new ArrayList<TPItemBase>());
        return t;
    }

    /**
     * Maps templates to their names, so that order can be compared as a string.
     */
    private static List<String> names(List<WMTemplate> list) {
        List<String> names = new ArrayList<String>();
        for (WMTemplate t : list) {
            names.add(t.getName());
        }
        return names;
    }

    @Test
    public void parsesTemplateFilesAndLoadsOnlyTheLanguageAsked() throws Exception {
        WMTemplate stamp = TemplateData.parseTemplateFile(
                RuntimeEnvironment.getApplication().getAssets().open("template/t3_stamp/des"));
        assertEquals(3, stamp.getTag());
        // The stamp asset has an area whose first entry holds three images and whose second holds
        // the text Approved.
        assertEquals(3, stamp.getItems().get(0).getAreaItem().getItems().get(0).getImgItems().size());
        assertEquals("Approved", stamp.getItems().get(0).getAreaItem().getItems().get(1).getTextItem().getText());
        // Truncated JSON, an empty path and a file that does not exist yet all give null.
        assertNull(TemplateData.parseTemplateFile(new ByteArrayInputStream("{\"items\":[".getBytes())));
        assertNull(TemplateData.parseTemplateFile(""));
        File des = new File(RuntimeEnvironment.getApplication().getFilesDir(), "des");
        assertNull(TemplateData.parseTemplateFile(des.getPath()));
        try (FileOutputStream out = new FileOutputStream(des)) {
            out.write("{\"name\":\"own\",\"tag\":2,\"locked\":true}".getBytes());
        }
        // A file holding only name, tag and locked parses, and keeps its locked flag.
        assertTrue(TemplateData.parseTemplateFile(des.getPath()).isLocked());

        // Rows are written straight to the database before loading: my templates in languages 0, 1
        // and 2, plus one custom template in language 2.
        TemplateDatabase db = new TemplateDatabase();
        db.addMyTemplate(template("any", 0));
        db.addMyTemplate(template("english", 1));
        db.addMyTemplate(template("other", 2));
        db.addCustomTemplate(template("other custom", 2));
        final TemplateData data = new TemplateData();
        // Loading runs asynchronously for language 1, so the test waits for INITSUCCESS.
        data.startInit(1);
        TestSupport.waitFor("templates loaded", () -> data.getInitState() == TemplateData.INITSUCCESS);
        assertEquals(5, data.templateList().size());
        for (WMTemplate t : data.templateList()) {
            assertEquals(WMTemplate.KSTATE_SYS, t.getState());
            assertEquals("template/" + t.getName(), t.getPath());
            // Five built-in templates come from assets. Each has the system state and a path of
            // template/ plus its name, and only t4_travel is locked.
            assertEquals(t.getName().equals("t4_travel"), t.isLocked());
        }
        // Language 1 loads english and the language-0 row, newest first. The language-2 rows,
        // including the only custom one, are left out.
        assertEquals("[english, any]", names(data.myTemplaeList()).toString());
        assertEquals(0, data.customTemplaeList().size());
    }

    @Test
    public void myTemplatesKeepTheNewestFiveInListAndDatabase() {
        TemplateData data = new TemplateData();
        // Six adds with a cap of five: mine1 is dropped from both the list and the database.
        for (int i = 1; i <= 6; i++) {
            data.addMyTemplate(template("mine" + i, 0));
        }
        assertEquals("[mine6, mine5, mine4, mine3, mine2]", names(data.myTemplaeList()).toString());
        assertEquals("[mine6, mine5, mine4, mine3, mine2]", names(new TemplateDatabase().initMyTemplateList(0)).toString());

        // Using index 4 moves mine2 to the front of the in-memory list only.
        data.useMyTemplate(4);
        assertEquals("mine2", data.myTemplaeList().get(0).getName());
        // Deleting the list's own object removes mine6. A fresh object named mine5 removes nothing
        // from the list, leaving [mine2, mine5, mine4, mine3]. The database still holds mine5 in
        // insertion order, unchanged by the use.
        data.deleteMyTemplate(data.myTemplaeList().get(1));
        data.deleteMyTemplate(template("mine5", 0));
        assertEquals("[mine2, mine5, mine4, mine3]", names(data.myTemplaeList()).toString());
        assertEquals("[mine5, mine4, mine3, mine2]", names(new TemplateDatabase().initMyTemplateList(0)).toString());
    }

    @Test
    public void customTemplatesAndTheHistoryOfEditedTemplates() {
        TemplateData data = new TemplateData();
        final List<Integer> changes = new ArrayList<Integer>();
        data.enqueueListener(new TemplateData.TemplateDataCallback() {
            public void dataChange(int tag) {
                changes.add(tag);
            }

            public void initFinished() {
            }
        });
        WMTemplate first = template("custom_1", 0);
        first.setTag(101);
        data.addCustomTemplate(first);
        data.addCustomTemplate(template("custom_2", 0));
        // Change callbacks reach the listener only after the main looper runs. They arrive in add
        // order, with tags 101 and then 100.
        ShadowLooper.idleMainLooper();
        assertEquals("[101, 100]", changes.toString());
        data.useCustomTemplate(1);
        // Custom templates are listed newest first, so index 1 is custom_1 and using it brings it
        // to the front. Deleting index 1 then removes custom_2 from storage.
        assertSame(first, data.customTemplaeList().get(0));
        data.deleteCustomTemplate(1);
        assertEquals("[custom_1]", names(new TemplateDatabase().initCustomTemplateList(0)).toString());

        WMTemplate edited = template("t1_signature%_!7", 0);
        edited.setVersion(2);
        // The edited template is stored under its plain base name, and the object passed in keeps
        // its own name.
        data.addHistoryTemplate(edited);
        assertEquals("t1_signature%_!7", edited.getName());
        edited.setVersion(3);
        data.addHistoryTemplate(edited);
        WMTemplate fromList = template("t1_signature", 0);
        WMTemplate remembered = data.getHistoryTemplate(fromList);
        assertEquals("t1_signature", remembered.getName());
        // The second add replaced the first, so the lookup returns version 3 under the base name.
        assertEquals(3, remembered.getVersion());
        WMTemplate unedited = template("t2_weather_day", 0);
        // A template without history comes back as the same object, and so does a custom template,
        // even when its name matches a stored history entry.
        assertSame(unedited, data.getHistoryTemplate(unedited));
        WMTemplate customNamed = template("t1_signature", 0);
        customNamed.setState(WMTemplate.KSTATE_CUSTOM);
        assertSame(customNamed, data.getHistoryTemplate(customNamed));
    }
}
