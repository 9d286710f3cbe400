package com.zenrivo.watermark.ui.edit.helper;

import android.os.AsyncTask;

import com.zenrivo.watermark.interfaces.OnUpdateInterface;
import com.zenrivo.watermark.model.LocalImageModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the saved paintings in a folder off the main thread: files only, newest first, at most
 * LocalImageModel.GRAFFITI_MAX_NUM. The paths reach the listener's onUpdate on the main thread.
 * Every execute() starts a new scan, so one instance can be asked again for a fresh list.
 */
public class ScanLoadGraffitiFilesTask {

    public File dir;
    public OnUpdateInterface listener;

    public ScanLoadGraffitiFilesTask(File dir, OnUpdateInterface listener) {
        this.dir = dir;
        this.listener = listener;
    }

    public void execute() {
        new ScanTask().execute();
    }

    private class ScanTask extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        public ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> paths = new ArrayList<String>();
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) {
                return paths;
            }
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    long d = b.lastModified() - a.lastModified();
                    return d > 0 ? 1 : (d < 0 ? -1 : 0);
                }
            });
            for (File file : files) {
                if (paths.size() >= LocalImageModel.GRAFFITI_MAX_NUM) {
                    break;
                }
                if (file.isFile()) {
                    paths.add(file.getAbsolutePath());
                }
            }
            return paths;
        }

        @Override
        public void onPostExecute(ArrayList<String> paths) {
            if (listener != null) {
                listener.onUpdate(paths, 0);
            }
        }
    }
}
