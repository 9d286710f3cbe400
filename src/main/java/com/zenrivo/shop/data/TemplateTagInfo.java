package com.zenrivo.shop.data;

import com.alibaba.fastjson.JSON;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.utility.AsynchronousHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The shop templates that are downloaded, oldest first, kept in a JSON file across launches. The
 * list is read and changed on the main thread; the file is read and written on the user thread.
 */
public class TemplateTagInfo {

    public interface TemplateTagsCallback {
        void initFinished();
    }

    public static final String FILE_NAME = "downloaded_shop_templates.json";

    public TemplateTagsCallback callback;
    public List<ShopTemplateData> tagList = new ArrayList<ShopTemplateData>();

    public TemplateTagInfo(TemplateTagsCallback callback) {
        this.callback = callback;
    }

    private static File file() {
        return new File(WApplication.get().getFilesDir(), FILE_NAME);
    }

    /**
     * Loads the stored list in the background, then calls initFinished() once on the main
     * thread, also when nothing could be read.
     */
    public void init() {
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                final List<ShopTemplateData> loaded = new ArrayList<ShopTemplateData>();
                File file = file();
                if (file.exists()) {
                    try {
                        InputStream in = new FileInputStream(file);
                        byte[] bytes = new byte[(int) file.length()];
                        int off = 0;
                        int n;
                        while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                            off += n;
                        }
                        in.close();
                        List<ShopTemplateData> list = JSON.parseArray(new String(bytes, 0, off, "UTF-8"), ShopTemplateData.class);
                        if (list != null) {
                            for (ShopTemplateData data : list) {
                                if (data != null && data.getId() != null) {
                                    loaded.add(data);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                AsynchronousHandler.handlerMainThread().post(new Runnable() {
                    @Override
                    public void run() {
                        // Templates added while the file was being read come after the stored ones.
                        List<ShopTemplateData> added = new ArrayList<ShopTemplateData>(tagList);
                        tagList.clear();
                        tagList.addAll(loaded);
                        for (ShopTemplateData data : added) {
                            if (indexOf(data.getId()) < 0) {
                                tagList.add(data);
                            }
                        }
                        if (!added.isEmpty()) {
                            save();
                        }
                        callback.initFinished();
                    }
                });
            }
        });
    }

    /**
     * The live list; never null.
     */
    public List<ShopTemplateData> downloadedTagList() {
        return tagList;
    }

    public void addTag(ShopTemplateData data) {
        if (indexOf(data.getId()) >= 0) {
            return;
        }
        tagList.add(data);
        save();
    }

    public void delTag(ShopTemplateData data) {
        int index = indexOf(data.getId());
        if (index < 0) {
            return;
        }
        tagList.remove(index);
        save();
    }

    private int indexOf(String id) {
        for (int i = 0; i < tagList.size(); i++) {
            if (tagList.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // Writes a snapshot of the list; a temporary file keeps the old list whole if writing fails.
    private void save() {
        final String json = JSON.toJSONString(tagList);
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                File file = file();
                File tmp = new File(file.getPath() + ".tmp");
                try {
                    OutputStream out = new FileOutputStream(tmp);
                    out.write(json.getBytes("UTF-8"));
                    out.close();
                    if (!tmp.renameTo(file)) {
                        tmp.delete();
                    }
                } catch (Exception e) {
                    tmp.delete();
                }
            }
        });
    }
}
