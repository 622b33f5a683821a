package com.hp.lhagent.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * Keeps the given list by reference without copying it.
 */
public class SoftwareInventory 
{
	private static final String TAG = SoftwareInventory.class.getSimpleName();
	/**
	 * The software inventory item array list.
	 */
	private ArrayList<SoftwareInventoryItem> softwareInventoryItemArrayList;

	/**
	 * SoftwareInventory constructor.
	 *
	 * @param pSoftwareItemArrayList The software inventory item array list.
	 */
	public SoftwareInventory(ArrayList<SoftwareInventoryItem> pSoftwareItemArrayList) 
	{
		softwareInventoryItemArrayList = pSoftwareItemArrayList;
	}

	/**
	 * Store the software inventory into the database.
	 */
	public void save(Context context) 
	{
		// Items are written in list order through insertOrUpdateSoftware. An empty list writes
		// nothing, and a null list throws NullPointerException.
		for(SoftwareInventoryItem softwareInventoryItem: softwareInventoryItemArrayList) {
			softwareInventoryItem.insertOrUpdateSoftware(context);
		}
	}
}
