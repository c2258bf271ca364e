package com.zenvivio.model;

import java.util.ArrayList;

/**
 * A labelled product group with its options in catalog order.
 */
public class ProductInfo {
    public String label;
    public ArrayList<ProductDetail> subProducts = new ArrayList<ProductDetail>();
}
