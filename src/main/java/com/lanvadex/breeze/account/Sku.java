/*
 * SKU generations whose names equal their constant identifiers, so valueOf(getName()) round-trips.
 */
package com.lanvadex.breeze.account;

public enum Sku
{
    SKU_PRE_2023("SKU_PRE_2023"),
    SKU_2023("SKU_2023"),
    SKU_2025("SKU_2025");

    private final String name;

    Sku(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
