/*
 * Reuses HistoryDataLocate's load, store and addFirst under the key "text" in the same preferences
 * file, so both histories share one storage format. Listeners get InitFinished after each init and
 * deleteSuccess after a delete that removed an entry. Each dispatch loops over a copy of the
 * listener list, so a listener can dequeue itself while being called.
 */
package com.zenrivo.watermark.utility;

import java.util.ArrayList;

/**
 * The watermark texts the user typed, newest first, at most maxCount. Every change is written
 * out at once; listeners are told on the main thread.
 */
public class HistoryDataText {

    public interface TextHistoryDataCallback {
        void deleteSuccess();

        void InitFinished();
    }

    private static final String KEY = "text";

    private final ArrayList<String> list = new ArrayList<String>();
    private final ArrayList<TextHistoryDataCallback> listeners = new ArrayList<TextHistoryDataCallback>();
    private int maxCount;

    public void init(int maxCount) {
        this.maxCount = maxCount;
        list.clear();
        HistoryDataLocate.load(KEY, list);
        // When init runs on the main thread, posting the callback lets a listener enqueued right
        // after init still receive InitFinished.
        AsynchronousHandler.handlerMainThread().post(new Runnable() {
            @Override
            public void run() {
                for (TextHistoryDataCallback listener : new ArrayList<TextHistoryDataCallback>(listeners)) {
                    listener.InitFinished();
                }
            }
        });
    }

    public ArrayList<String> getHistoryListData() {
        return list;
    }

    public void setHistoryToFirst(int index) {
        if (index >= 0 && index < list.size()) {
            // An index out of range stores nothing.
            HistoryDataLocate.addFirst(list, list.get(index), maxCount);
            HistoryDataLocate.store(KEY, list);
        }
    }

    public void add(String text) {
        HistoryDataLocate.addFirst(list, text, maxCount);
        HistoryDataLocate.store(KEY, list);
    }

    // Started from the delete dialog.
    public void delete(String text) {
        // remove drops only the first equal entry; a text that is not in the list stores nothing
        // and notifies no one.
        if (!list.remove(text)) {
            return;
        }
        HistoryDataLocate.store(KEY, list);
        AsynchronousHandler.handlerMainThread().post(new Runnable() {
            @Override
            public void run() {
                for (TextHistoryDataCallback listener : new ArrayList<TextHistoryDataCallback>(listeners)) {
                    listener.deleteSuccess();
                }
            }
        });
    }

    public void enqueueListener(TextHistoryDataCallback listener) {
        listeners.add(listener);
    }

    public void dequeueListener(TextHistoryDataCallback listener) {
        listeners.remove(listener);
    }
}
