package com.zenrivo.watermark.bean;

import java.util.List;

/**
 * The photos of one folder.
 */
public class PhotoFolderBean {
    private List<PhotosBean> photoList;

    public List<PhotosBean> getPhotoList() {
        return photoList;
    }
}
