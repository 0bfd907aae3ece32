/*
 * Lists the five culture currencies, each backed by an item registry name. fromId trims and
 * lowercases its input, so " Gold_Crown " gives GOLD_CROWN, while null or unknown text falls back
 * to EMERALD_MARK.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum CultureCurrency {
    GOLD_CROWN("gold_crown", "Gold Crown", "minecraft:gold_ingot"),
    COPPER_SEAL("copper_seal", "Copper Seal", "minecraft:copper_ingot"),
    EMERALD_MARK("emerald_mark", "Emerald Mark", "minecraft:emerald"),
    IRON_SCRIP("iron_scrip", "Iron Scrip", "minecraft:iron_ingot"),
    AMETHYST_CREDIT("amethyst_credit", "Amethyst Credit", "minecraft:amethyst_shard");

    public final String id;
    public final String displayName;
    public final String itemId;

    CultureCurrency(String id, String displayName, String itemId) {
        this.id = id;
        this.displayName = displayName;
        this.itemId = itemId;
    }

    public static CultureCurrency fromId(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (CultureCurrency currency : values()) if (currency.id.equals(value)) return currency;
        return EMERALD_MARK;
    }
}
