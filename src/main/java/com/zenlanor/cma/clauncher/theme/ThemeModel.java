/*
 * A serializable bean of theme details (title, author, category, date, description and a download
 * count), each field read and written through its own getter and setter.
 */
package com.zenlanor.cma.clauncher.theme;

import java.io.Serializable;

/**
 * 主题详情，作为Intent的"model"传递
 */
public class ThemeModel implements Serializable {
    /**
     * Fixed, so serialized models still read back after compatible field changes; changing it
     * makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String author;
    private String category;
    private String date;
    private String description;
    /**
     * A primitive int, so it is 0 until set, while the string fields start as null.
     */
    private int downloads;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }
}
