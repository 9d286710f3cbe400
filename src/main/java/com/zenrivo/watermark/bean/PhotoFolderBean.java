package com.zenrivo.watermark.bean;

import java.util.List;

/**
 * One photo folder: its name and its photos.
 */
public class PhotoFolderBean {
    private String folderName;
    private List<PhotosBean> photoList;

    public PhotoFolderBean(String folderName, List<PhotosBean> photoList) {
        this.folderName = folderName;
        this.photoList = photoList;
    }

    public String getFolderName() {
        return folderName;
    }

    public List<PhotosBean> getPhotoList() {
        return photoList;
    }
}
