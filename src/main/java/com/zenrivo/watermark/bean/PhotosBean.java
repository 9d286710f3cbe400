package com.zenrivo.watermark.bean;

import com.superlab.ad.AdLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One cell of a photo grid: a photo, or a marker that closes a time group and may hold an ad.
 */
public class PhotosBean {
    private String filePath;
    // Name of the photo's folder, e.g. "Camera" or "aishuiyin".
    private String headName;
    // Day of the photo, "yyyy-MM-dd", so that the names sort by time.
    private String timeFolderName;
    private boolean selectedInMade;
    private boolean selectedInTuKu;
    private boolean ad;
    private AdLoader.AdInfo adInfo;

    /**
     * A photo. A null timeFolderName is taken from the file's last-modified day.
     */
    public static PhotosBean constructPhotoBean(String filePath, String headName, String timeFolderName) {
        PhotosBean bean = new PhotosBean();
        bean.filePath = filePath;
        bean.headName = headName;
        if (timeFolderName == null) {
            long time = (filePath == null) ? 0 : new File(filePath).lastModified();
            timeFolderName = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
        }
        bean.timeFolderName = timeFolderName;
        return bean;
    }

    /**
     * A marker (ad cell) at the end of the given group; it has no file.
     */
    public static PhotosBean constructPhotoBean(String headName, String timeFolderName) {
        PhotosBean bean = new PhotosBean();
        bean.headName = headName;
        bean.timeFolderName = timeFolderName;
        bean.ad = true;
        return bean;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getHeadName() {
        return headName;
    }

    public String getTimeFolderName() {
        return timeFolderName;
    }

    public boolean isSelectedInMade() {
        return selectedInMade;
    }

    public void setSelectedInMade(boolean selectedInMade) {
        this.selectedInMade = selectedInMade;
    }

    public boolean isSelectedInTuKu() {
        return selectedInTuKu;
    }

    public void setSelectedInTuKu(boolean selectedInTuKu) {
        this.selectedInTuKu = selectedInTuKu;
    }

    public boolean isAd() {
        return ad;
    }

    public AdLoader.AdInfo getAdInfo() {
        return adInfo;
    }

    public void setAdInfo(AdLoader.AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    // CombinePhotoTask calls this to free memory before rendering; a bean holds no bitmap.
    public void recycle() {
    }
}
