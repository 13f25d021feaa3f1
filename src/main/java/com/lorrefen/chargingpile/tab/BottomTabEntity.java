/*
 * Supplies a bottom tab's title and its selected and unselected icon resources to the tab layout,
 * returning exactly the three values given to the constructor.
 */
package com.lorrefen.chargingpile.tab;

import com.flyco.tablayout.listener.CustomTabEntity;

public class BottomTabEntity implements CustomTabEntity {
    private String mTitle;
    private int mSelectedIcon, mUnselectedIcon;

    public BottomTabEntity(String title, int selectedIcon, int unselectedIcon) {
        mTitle = title;
        mSelectedIcon = selectedIcon;
        mUnselectedIcon = unselectedIcon;
    }

    @Override
    public String getTabTitle() { return mTitle; }

    @Override
    public int getTabSelectedIcon() { return mSelectedIcon; }

    @Override
    public int getTabUnselectedIcon() { return mUnselectedIcon; }
}
