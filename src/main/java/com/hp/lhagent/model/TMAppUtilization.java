/*
 * Holds the list of app utilization items passed to its constructor, stored as given rather than
 * copied.
 */
package com.hp.lhagent.model;

import java.util.ArrayList;

public class TMAppUtilization  {

   //Log Tag
    private static final String TAG = TMAppUtilization.class.getSimpleName();
    private ArrayList<TMAppUtilizationItem> TMAppUtilizationItemArrayList;

    public TMAppUtilization(ArrayList<TMAppUtilizationItem> TMAppUtilizationItems){
        TMAppUtilizationItemArrayList = TMAppUtilizationItems;
    }
}
