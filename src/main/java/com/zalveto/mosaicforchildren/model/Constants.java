package com.zalveto.mosaicforchildren.model;

/**
 * Shared constant values for the app.
 */
public class Constants {
    //Tag used in Log.d()
    public static final String LOG_TAG = "mosaic1";
}
