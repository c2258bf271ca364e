package com.zenvivio.model;

/**
 * One purchasable option: its length in days, whether it is an upgrade, and its store product id.
 */
public class ProductDetail {
    public int duration_days;
    public boolean is_upgrade;
    public String google_iab;
}
