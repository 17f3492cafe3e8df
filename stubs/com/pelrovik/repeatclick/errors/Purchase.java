// Stand-in for Google Play's in-app billing service: one purchase made through the IabHelper stand-in.
package com.pelrovik.repeatclick.errors;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
