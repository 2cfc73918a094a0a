/*
 * Immutable holder for one content row, built once by AtlasDatabase and read only through its
 * getters.
 */
package com.aldenix.digitalatlas.lungs;

/**
 * One row of content: a library row carries a title and the base URL of the downloads, an item
 * row a title, an image file name and a folder name.
 */
public class AtlasItem {

    /**
     * Fields that a row kind does not use are null: library rows have no image or folder name, and
     * item rows have no base URL.
     */
    private final String title, imageName, folderName, baseUrl;

    public AtlasItem(String title, String imageName, String folderName, String baseUrl) {
        this.title = title;
        this.imageName = imageName;
        this.folderName = folderName;
        this.baseUrl = baseUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImageName() {
        return imageName;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
