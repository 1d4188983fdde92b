/*
 * Attribute names that navigation links carry to hide themselves for listed SKUs or to require at
 * least one enabled feature id.
 */
package com.lanvadex.airspeed.servlet.ui;

public class Constants
{
    /** hide sku-list attr values */
    public static String BAMA_SKU_HIDE = "bama-sku-hide";
    public static String SKU_HIDE = "sku-hide";
    public static String FIDS_SHOW_ANY = "fids-show-any";
    public static String FIDS_SKU_SHOW_ANY = "fids-sku-show-any";
}
