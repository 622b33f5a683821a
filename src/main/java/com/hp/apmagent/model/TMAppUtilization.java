/*
 * Wraps a list of TMAppUtilizationItem records. The constructor stores the given list reference as
 * the object's only state.
 */
package com.hp.apmagent.model;

import java.util.ArrayList;

public class TMAppUtilization {
    private static final String TAG = TMAppUtilization.class.getSimpleName();

    private ArrayList<TMAppUtilizationItem> TMAppUtilizationItemArrayList;

    public TMAppUtilization(ArrayList<TMAppUtilizationItem> TMAppUtilIms) {
        this.TMAppUtilizationItemArrayList = TMAppUtilIms;
    }


   }
