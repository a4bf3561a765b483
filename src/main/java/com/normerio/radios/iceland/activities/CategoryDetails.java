package com.normerio.radios.iceland.activities;

// Plays a station of a category; it differs from MainActivity only in its source type.
public class CategoryDetails extends MainActivity {
    @Override
    protected int getSourceType() {
        return 2;
    }
}
