/*
 * Holds a city for an indexable list. The library reads and writes the index field through mName,
 * so setFieldIndexBy replaces the name. The pinyin it computes is stored in mPinyin. mProvince is
 * only set from outside.
 */
package com.lorrefen.chargingpile.data;

import me.yokeyword.indexablerv.IndexableEntity;

/**
 * A city (or "district，city") of the city picker, indexed by its name.
 */
public class CityEntity implements IndexableEntity {
    private String mName;
    private String mProvince;
    private String mPinyin;

    public String getName() { return mName; }

    public void setName(String name) { mName = name; }

    public void setProvince(String province) { mProvince = province; }

    @Override
    public String getFieldIndexBy() { return mName; }

    @Override
    public void setFieldIndexBy(String indexField) { mName = indexField; }

    @Override
    public void setFieldPinyinIndexBy(String pinyin) { mPinyin = pinyin; }
}
