/*
 * Wraps a list of SoftwareInventoryItem objects and, on save, stores each one through its own
 * insertOrUpdateSoftware call with the given Context, in list order.
 */
package com.hp.apmagent.model;

import android.content.Context;

import java.util.ArrayList;

public class SoftwareInventory {
    private static final String TAG = SoftwareInventory.class.getSimpleName();
    private ArrayList<SoftwareInventoryItem> softwareInventoryItemArrayList = null;

    public SoftwareInventory(ArrayList<SoftwareInventoryItem> arr) {
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // are seen by save.
        softwareInventoryItemArrayList = arr;
    }

    public void save(Context context) {
        // A null list throws NullPointerException here; an empty list saves nothing.
        for (SoftwareInventoryItem softwareInventoryItem : softwareInventoryItemArrayList) {
            softwareInventoryItem.insertOrUpdateSoftware(context);
        }
    }
}
