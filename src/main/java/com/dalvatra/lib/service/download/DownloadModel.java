/*
 * Adds the record key, target file path and full content size to the resume record; saveModel
 * stores the whole object as EntityUtil text in the SPUtils store named by
 * DownloadService.PREF_DOWNLOAD_SP.
 */
package com.dalvatra.lib.service.download;

import com.blankj.utilcode.util.SPUtils;
import com.dalvatra.lib.net.model.FileDownloadModel;
import com.dalvatra.lib.util.EntityUtil;

/**
 * 下载记录，以文本保存在 "download" 配置中，同一 url 的下次下载从这里续传
 */
public class DownloadModel extends FileDownloadModel {
    /**
     * MD5 of the url, the key of the record.
     */
    private String saveKey;
    private String filePath;
    private long contentSize;

    public String getSaveKey() {
        return saveKey;
    }

    public void setSaveKey(String saveKey) {
        this.saveKey = saveKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    void saveModel() {
        // saveKey must be set first, as it is the storage key; a later save under the same key
        // replaces the record.
        SPUtils.getInstance(DownloadService.PREF_DOWNLOAD_SP).put(saveKey, EntityUtil.writeEntity(this));
    }
}
