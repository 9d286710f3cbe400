/*
 * Handles file chores for saved photos, the gallery index and downloaded templates. Photo listing
 * reads the save folder from WApplication and keeps only non-empty .jpg/.png files, and
 * updateImgInPhone passes those paths to the media scanner through updateGallery. The deletion
 * helpers either clear a folder's plain files or remove a whole tree from the bottom up.
 * convertFileToTemplate wipes any earlier copy of a template folder before unpacking the zip into
 * it, so a repeated download never mixes old and new files.
 */
package com.zenrivo.watermark.utility;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.model.data.LocalImageInfo;
import com.zenrivo.watermark.template.TemplateData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers: saved photos, gallery updates, template folders and template zips.
 */
public class FileUtil {

    private static boolean isPhoto(File file) {
        // The name is lowercased first, so "IMG_1.JPG" matches as long as the suffix constants are
        // lowercase.
        String name = file.getName().toLowerCase();
        return name.endsWith(LocalImageInfo.JPG_SUFFIX) || name.endsWith(LocalImageInfo.PNG_SUFFIX);
    }

    // The photos of the save folder ("aishuiyin"); never null.
    public static List<PhotosBean> getAiSHuiYinFolderPhoto() {
        List<PhotosBean> list = new ArrayList<PhotosBean>();
        // listFiles returns null when the folder is missing or unreadable, and the check below
        // turns that into an empty list.
        File[] files = new File(WApplication.getSavePhotoPH()).listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders, other file types and zero-length files are left out.
                if (file.isFile() && file.length() > 0 && isPhoto(file)) {
                    list.add(PhotosBean.constructPhotoBean(file.getAbsolutePath(),
                            LocalImageInfo.SAVE_PHOTO_NAME, null));
                }
            }
        }
        return list;
    }

    // Name of the folder that holds the file, e.g. "Camera".
    public static String getParentName(String path) {
        File parent = new File(path).getParentFile();
        // A bare name such as "a.jpg" has no parent folder and gives the empty string.
        return parent == null ? "" : parent.getName();
    }

    // True for a null path, a missing file or an empty one.
    public static boolean fileEmpty(String path) {
        if (path == null) {
            return true;
        }
        File file = new File(path);
        return !file.exists() || file.length() == 0;
    }

    public static boolean fileExist(String dir, String name) {
        return new File(dir, name).exists();
    }

    // Deletes a photo and its gallery entry.
    public static void deletePhotoFile(String path) {
        if (path == null) {
            return;
        }
        // The result of delete is ignored, so the gallery row, matched by its DATA column, is
        // removed even when the file itself stayed.
        new File(path).delete();
        WApplication.wApplication.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + " = ?", new String[]{path});
    }

    public static void updateGallery(String path) {
        if (path == null) {
            return;
        }
        // With null MIME types the scanner works the type out from the file, and no completion
        // callback is given.
        MediaScannerConnection.scanFile(WApplication.wApplication, new String[]{path}, null, null);
    }

    public static void updateGallery(List<String> paths) {
        if (paths == null) {
            return;
        }
        // Null entries are dropped before the array is built; an input made only of nulls still
        // calls scanFile with an empty array.
        ArrayList<String> list = new ArrayList<String>();
        for (String path : paths) {
            if (path != null) {
                list.add(path);
            }
        }
        MediaScannerConnection.scanFile(WApplication.wApplication, list.toArray(new String[list.size()]), null, null);
    }

    // Makes sure the photos of the save folder are in the phone's image index.
    public static void updateImgInPhone() {
        ArrayList<String> paths = new ArrayList<String>();
        for (PhotosBean bean : getAiSHuiYinFolderPhoto()) {
            paths.add(bean.getFilePath());
        }
        // The scanner is not called when the save folder holds no photos.
        if (paths.size() > 0) {
            updateGallery(paths);
        }
    }

    // Deletes the files in dir (not dir itself).
    public static void deleteFilePathList(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only plain files are deleted; subfolders and their contents stay.
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    public static void deleteFolderAndFile(File file) {
        // Children are deleted before the folder itself, because File.delete fails on a directory
        // that is not empty.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteFolderAndFile(child);
                }
            }
        }
        file.delete();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public static String getMyTemplateThumbPaht(Context context) {
        return WApplication.getMyTemplateThumb();
    }

    // The folder TemplateData reads downloaded templates from, with a trailing separator.
    public static String downloadedTemplateDir() {
        return TemplateData.KTMPL_FILEFOLER;
    }

    // Where DownLoadUtil writes a template zip.
    public static String getDownloadTemplateZipFilePath(String id) {
        return Environment.getExternalStorageDirectory() + "/Download/i_watermarkdown//" + id + ".zip";
    }

    /**
     * Unpacks a template zip, whose root entries are the template folder's contents, into
     * downloadedTemplateDir() + id + "/". Entries that would land outside that folder are skipped.
     */
    public static void convertFileToTemplate(String zipPath, String id) {
        // Any earlier copy of this template is removed and the folder is recreated, so the result
        // holds only this zip's entries.
        File dir = new File(downloadedTemplateDir() + id + "/");
        if (dir.exists()) {
            deleteFolderAndFile(dir);
        }
        dir.mkdirs();
        ZipFile zip = null;
        try {
            // The canonical form gets a trailing separator so that a sibling folder such as
            // "12abc" does not pass the prefix test for the folder "12".
            String base = dir.getCanonicalPath() + File.separator;
            zip = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buf = new byte[4096];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                // For example, an entry named "../x.png" resolves next to the folder rather than
                // inside it, fails this prefix test and is not written.
                if (!out.getCanonicalPath().startsWith(base)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A zip need not list directory entries before the files inside them, so each
                // file's parent folders are created here.
                out.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    int read;
                    while ((read = in.read(buf)) != -1) {
                        os.write(buf, 0, read);
                    }
                } finally {
                    // Both streams are closed even when a copy fails; the IOException then reaches
                    // the outer catch, and the remaining entries are not unpacked.
                    os.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            // A failure leaves the folder partly filled, and the caller gets no sign of it because
            // the method returns nothing.
            e.printStackTrace();
        } finally {
            // The zip is closed whether or not unpacking finished, and an error while closing is
            // ignored.
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
