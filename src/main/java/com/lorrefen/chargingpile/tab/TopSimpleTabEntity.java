/*
 * Gives the tab layout a fixed title, set once in the constructor, and no icons at all.
 */
package com.lorrefen.chargingpile.tab;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * A title-only tab: both icons are 0.
 */
public class TopSimpleTabEntity implements CustomTabEntity {
    private String mTitle;

    public TopSimpleTabEntity(String title) {
        mTitle = title;
    }

    @Override
    public String getTabTitle() { return mTitle; }

    @Override
    public int getTabSelectedIcon() { return 0; }

    @Override
    public int getTabUnselectedIcon() { return 0; }
}
