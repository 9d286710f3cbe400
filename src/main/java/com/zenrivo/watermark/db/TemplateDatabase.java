package com.zenrivo.watermark.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.template.WMTemplate;

import java.util.ArrayList;

/**
 * SQLite store of templates: the last-edited copy of each template by name (history), the
 * user's "my templates" and the custom (own picture) templates. Each row keeps the whole
 * template as JSON.
 */
public class TemplateDatabase {

    private static final String DB_NAME = "template.db";
    private static final int DB_VERSION = 1;
    private static final String T_HISTORY = "history_template";
    private static final String T_MY = "my_template";
    private static final String T_CUSTOM = "custom_template";

    private static class Helper extends SQLiteOpenHelper {
        Helper() {
            super(WApplication.wApplication, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + T_HISTORY
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, content TEXT)");
            db.execSQL("CREATE TABLE " + T_MY
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, language INTEGER, content TEXT)");
            db.execSQL("CREATE TABLE " + T_CUSTOM
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, language INTEGER, content TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Helper helper;

    // Opened on first use, so creating this object does no I/O.
    private synchronized SQLiteDatabase db() {
        if (helper == null) {
            helper = new Helper();
        }
        return helper.getWritableDatabase();
    }

    private static ContentValues values(WMTemplate template) {
        ContentValues values = new ContentValues();
        values.put("name", template.getName());
        values.put("content", JSON.toJSONString(template));
        return values;
    }

    // Newest first; language 0 templates are shown for every language.
    private synchronized ArrayList<WMTemplate> load(String table, int language) {
        ArrayList<WMTemplate> list = new ArrayList<WMTemplate>();
        Cursor cursor = db().query(table, new String[]{"content"}, "language = 0 OR language = ?",
                new String[]{String.valueOf(language)}, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                WMTemplate template = parse(cursor.getString(0));
                if (template != null) {
                    list.add(template);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static WMTemplate parse(String content) {
        try {
            return JSON.parseObject(content, WMTemplate.class);
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized void insert(String table, WMTemplate template) {
        ContentValues values = values(template);
        values.put("language", template.getLanguage());
        db().insert(table, null, values);
    }

    private synchronized void update(String table, WMTemplate template) {
        db().update(table, values(template), "name = ?", new String[]{template.getName()});
    }

    private synchronized void delete(String table, WMTemplate template) {
        if (template == null) {
            return;
        }
        db().delete(table, "name = ?", new String[]{template.getName()});
    }

    public ArrayList<WMTemplate> initMyTemplateList(int language) {
        return load(T_MY, language);
    }

    public ArrayList<WMTemplate> initCustomTemplateList(int language) {
        return load(T_CUSTOM, language);
    }

    // Stores the history copy of a template, replacing an older one of the same name.
    public synchronized void addTemplate(WMTemplate template) {
        db().insertWithOnConflict(T_HISTORY, null, values(template), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized WMTemplate getWMTemplate(String name) {
        if (name == null) {
            return null;
        }
        Cursor cursor = db().query(T_HISTORY, new String[]{"content"}, "name = ?",
                new String[]{name}, null, null, null);
        try {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public void addMyTemplate(WMTemplate template) {
        insert(T_MY, template);
    }

    public void updateMyTemplate(WMTemplate template) {
        update(T_MY, template);
    }

    public void deleteMyTemplate(WMTemplate template) {
        delete(T_MY, template);
    }

    public synchronized void deleteAllFromMyTemplate() {
        db().delete(T_MY, null, null);
    }

    public void addCustomTemplate(WMTemplate template) {
        insert(T_CUSTOM, template);
    }

    public void updateCustomTemplate(WMTemplate template) {
        update(T_CUSTOM, template);
    }

    public void deletCustomTemplaet(WMTemplate template) {
        delete(T_CUSTOM, template);
    }

    public synchronized void deleteAllFromCustomTemplate() {
        db().delete(T_CUSTOM, null, null);
    }
}
