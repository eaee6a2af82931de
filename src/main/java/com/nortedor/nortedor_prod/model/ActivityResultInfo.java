/*
 * Holds a file's path, name and type, all null until set.
 */
package com.nortedor.nortedor_prod.model;

public class ActivityResultInfo {
    private String filePath;
    private String fileName;
    private String fileType;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    /**
     * This is the only setter for fileType, despite its name; getFileType reads back what it
     * stores.
     */
    public void setMediaType(String fileType) {
        this.fileType = fileType;
    }
}
