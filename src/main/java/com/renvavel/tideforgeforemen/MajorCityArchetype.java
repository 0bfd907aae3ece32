/*
 * Defines the six kinds of major city. Each has a saved string id, a display name, an atlas radius
 * that decides which mobs count as inside the city, two descriptive texts and a structure id.
 * fromId turns a saved id back into a constant and falls back to CROWN_CAPITAL for an unknown or
 * null id, so this field never stops a record from loading.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.resources.ResourceLocation;

public enum MajorCityArchetype {
    CROWN_CAPITAL("crown_capital", "Crown Capital", 160,
            "Towns & Towers village roads, meeting points, and profession houses",
            "Palace ward · market ring · MCA family quarter · Create transit works",
            new ResourceLocation("towns_and_towers", "village_classic")),
    FLOATING_HARBOR("floating_harbor", "Floating Harbor", 176,
            "Towns & Towers ocean village ships and docks",
            "Mothership hall · floating market · air and sea docks · storm refuge",
            new ResourceLocation("towns_and_towers", "village_ocean")),
    ABYSSAL_ARCHIVE("abyssal_archive", "Abyssal Archive", 160,
            "YUNG's Better Ocean Monument and Ad Astra pressure progression",
            "Monument forum · sealed glass wards · research vault · submarine harbor",
            new ResourceLocation("betteroceanmonuments", "ocean_monument")),
    UNDERCITY("undercity", "Deepstone Undercity", 144,
            "Vanilla ancient-city caverns and Create logistics",
            "Cavern throne · rail foundry · refugee quarter · guarded deep archive",
            new ResourceLocation("minecraft", "ancient_city")),
    FORTRESS_CITADEL("fortress_citadel", "Fortress Citadel", 144,
            "Towns & Towers outposts with TaCZ and Superb Warfare defenders",
            "Command keep · civilian shelter · armory district · air-defense terrace",
            new ResourceLocation("towns_and_towers", "pillager_outpost_ocean")),
    COSMODROME("cosmodrome", "Astral Cosmodrome", 176,
            "Ad Astra launch systems, Create logistics, and MFFS safety",
            "Mission control · launch rail · habitat ward · protected research campus",
            new ResourceLocation("minecraft", "village_plains"));

    /**
     * This value is what MajorCityRecord.save writes, so changing it makes existing saves load as
     * CROWN_CAPITAL.
     */
    public final String id;
    /**
     * Also used as the city name when a record is built with a null or blank name.
     */
    public final String displayName;
    /**
     * Radius in blocks around the city center; LegendaryNpcCoordinator compares a mob's squared
     * distance against the square of this value.
     */
    public final int atlasRadius;
    public final String existingFoundation;
    public final String districtProgram;
    public final ResourceLocation compassStructure;

    MajorCityArchetype(String id, String displayName, int atlasRadius, String foundation,
                       String districts, ResourceLocation structure) {
        this.id = id;
        this.displayName = displayName;
        this.atlasRadius = atlasRadius;
        this.existingFoundation = foundation;
        this.districtProgram = districts;
        this.compassStructure = structure;
    }

    /**
     * Scans the six constants in order. A null id matches none of them, because equals(null) is
     * false.
     */
    public static MajorCityArchetype fromId(String id) {
        for (MajorCityArchetype value : values()) if (value.id.equals(id)) return value;
        return CROWN_CAPITAL;
    }
}
