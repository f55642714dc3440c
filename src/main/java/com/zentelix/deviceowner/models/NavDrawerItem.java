/*
 * Holds only a title; the no-argument constructor leaves it null until setTitle.
 */
package com.zentelix.deviceowner.models;

/**
 * One row of the navigation drawer.
 */
public class NavDrawerItem {
    private String title;

    public NavDrawerItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
