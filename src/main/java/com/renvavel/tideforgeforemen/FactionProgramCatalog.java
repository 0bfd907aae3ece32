/*
 * Keeps a fixed catalog of faction programs, each an Entry record of descriptive text plus lists
 * of mod ids, signature builds and style ids. The list is built once during class initialization
 * by calling the private factory for each program. Each Entry constructor validates its fields and
 * stores unmodifiable lists, so a malformed entry fails class loading rather than surfacing later.
 * Callers read the public list directly or look a program up by id with a linear scan, and nothing
 * here changes shared state after initialization.
 */
package com.renvavel.tideforgeforemen;

import java.util.List;
import java.util.Optional;

/** Cross-mod faction charters: each program maps lorebound custom behavior to the cooperative systems it can actually orchestrate. */
public final class FactionProgramCatalog {
    /**
     * One faction program: identity text (id, name, temperament, motto), three prose descriptions
     * of behavior, interaction and economy, the related mod ids, the named builds it proposes, the
     * style ids it draws on, and a safety rule. Components are read through the generated record
     * accessors, and equality is value-based across all eleven of them.
     */
    public record Entry(String id, String name, String temperament, String motto, String behavior,
                        String interaction, String economy, List<String> modIds,
                        List<String> signatureBuilds, List<String> styleIds, String safetyRule) {
        /**
         * Compact constructor: the checks and list reassignments below run before the record
         * fields are set, so the stored components are the validated, copied values and no Entry
         * can exist in an invalid state.
         */
        public Entry {
            // Every string must be non-null and not blank, meaning not empty and not only
            // whitespace. The lists must meet minimum sizes: at least two mod ids, at least five
            // signature builds and at least one style id. For example, an entry with six mod ids,
            // four builds and four styles fails only on the build count. The checks short-circuit
            // left to right, so a null list is caught before size() is called on it.
            if (id == null || id.isBlank() || name == null || name.isBlank() || temperament == null
                    || temperament.isBlank() || motto == null || motto.isBlank() || behavior == null
                    || behavior.isBlank() || interaction == null || interaction.isBlank()
                    || economy == null || economy.isBlank() || safetyRule == null || safetyRule.isBlank()
                    || modIds == null || modIds.size() < 2 || signatureBuilds == null
                    || signatureBuilds.size() < 5 || styleIds == null || styleIds.isEmpty()) {
                // One message covers every failed check, so the exception does not say which field
                // was wrong; when a catalog row triggers it, the error appears during class
                // initialization.
                throw new IllegalArgumentException(
                        "Faction programs need identity, integrations, builds, styles, and safety");
            }
            // List.copyOf yields an unmodifiable list, so later changes to the caller's list
            // cannot alter the entry, and it throws NullPointerException if any element is null,
            // which the checks above do not test.
            modIds = List.copyOf(modIds);
            // Same treatment for the builds; the size check above ran on the caller's list, and
            // the copy holds the same elements, so the minimum still holds for the stored list.
            signatureBuilds = List.copyOf(signatureBuilds);
            // Styles are handled last; since all three stored lists are unmodifiable, accessors
            // can hand them out without callers being able to change catalog contents.
            styleIds = List.copyOf(styleIds);
        }
    }

    /**
     * Nine programs in a fixed order, built through the factory below at class load; List.of makes
     * the catalog itself unmodifiable and rejects null elements. Each entry here supplies six mod
     * ids, six signature builds and four to six style ids, so all pass the constructor's minimums.
     * The ids are distinct, so a lookup by id has at most one match, and iteration follows
     * declaration order, which is the order byId scans.
     */
    public static final List<Entry> ENTRIES = List.of(
            e("frontier_engineers", "The Frontier Engineers", "Neutral / civic",
                    "Nothing turns until the town can repair it.",
                    "Survey flat loaded terrain, draft public works, and maintain visible roads, depots, workshops, and utilities.",
                    "Passive unless attacked. Exchange honestly acquired iron, copper, timber, and food for contracted construction and stocked components.",
                    "Material-backed work orders, Create components, and local labor notes; no generated inventory or invisible resource income.",
                    List.of("create", "createdeco", "create_handcrafted", "mekanism", "mcwbridges", "mcwroofs"),
                    List.of("kinetic foundry", "wind-and-water works", "rail depot", "canal warehouse",
                            "public repair hall", "bridge district"),
                    List.of("american_industrial", "japanese_machiya", "indian_courtyard", "art_deco_metropolis"),
                    "Foremen build reviewed shells and consume real supplies; powered contraptions stay a native Create or Mekanism handoff."),
            e("void_salvagers", "The Void Salvagers", "Good / wandering",
                    "Bring everyone home, then price the treasure.",
                    "Map dangerous biomes and dimensions, establish temporary camps, and carry recovered supplies through real backpacks and vehicles.",
                    "Offer route knowledge and item-backed salvage. Boss trophies are never fabricated; rare goods must exist in the trader's inventory.",
                    "Expedition shares, rescue contracts, maps, and recovered cargo valued by distance, danger, and scarcity.",
                    List.of("comforts", "sophisticatedbackpacks", "immersive_aircraft", "ad_astra", "alexscaves", "aquamirae"),
                    List.of("survey camp", "airmail hangar", "moon caravanserai", "abyss dive station",
                            "cave rescue post", "salvage exchange"),
                    List.of("nordic_harbor", "desert_caravanserai", "floating_skyport", "underwater_archive"),
                    "Aircraft, rockets, boss areas, and alien environments require their mods' native controls plus a living pilot and explicit mission."),
            e("arcane_wardens", "The Arcane Wardens", "Neutral / guarded",
                    "Power is safest when its history is remembered.",
                    "Study existing magical ruins, teach spell progression, and propose libraries, wards, classrooms, and neutral sanctuaries nearby.",
                    "Peaceful visitors receive lore and ordinary trade offers; hostile posture lowers trust and can turn the site defensive over time.",
                    "Scroll tuition, recovered manuscripts, research grants, and sanctuary service rather than free late-game spell loot.",
                    List.of("ars_nouveau", "irons_spellbooks", "cataclysm", "aquamirae", "mffs", "patchouli"),
                    List.of("wizard academy", "ritual conservatory", "spell archive", "ruin watchhouse",
                            "sanctuary court", "enchanted museum"),
                    List.of("gothic_university", "indian_courtyard", "japanese_castle_town", "forlorn_academy"),
                    "No autonomous spellcasting, boss summoning, ruin alteration, or force-field activation; those stay explicit native-mod actions."),
            e("hazard_syndicate", "The Hazard Syndicate", "Hostile / territorial",
                    "Every boundary is a warning someone ignored.",
                    "Occupy bounded hostile sites, hoard hazardous resources, and fortify visible bunkers instead of randomly griefing the world.",
                    "Territory and theft drive conflict. Players choose whether to negotiate, infiltrate, or raid; the faction never launches surprise nukes.",
                    "Controlled contraband, ammunition, fuel, and uranium backed by actual inventories and guarded supply routes.",
                    List.of("hbm", "hbm_m", "securitycraft", "createbigcannons", "tacz", "superbwarfare"),
                    List.of("brutalist bunker", "munition railhead", "radiological vault", "siege workshop",
                            "decontamination gate", "abandoned exclusion town"),
                    List.of("brutalist_exclusion", "retro_atomic", "american_industrial", "underground_deepglass"),
                    "Nuclear fuel, reactors, artillery, vehicles, and explosives remain inert/manual until a player-authorized hazardous mission."),
            e("verdant_arkkeepers", "The Verdant Arkkeepers", "Good / conservation",
                    "A living creature is not a decoration.",
                    "Catalog animals, restore habitat, operate food gardens, and draft spacious observation habitats suited to each biome.",
                    "Trade crops, husbandry supplies, field notes, and relocation contracts; reputation falls for cramped exhibits or needless killing.",
                    "Conservation bonds, produce markets, sanctuary donations, and provenance-tagged animal care supplies.",
                    List.of("alexsmobs", "alexscaves", "biomesoplenty", "farmersdelight", "immersive_weathering", "comforts"),
                    List.of("open-range zoological park", "primordial research preserve", "wetland aviary",
                            "pollinator conservatory", "farm-to-table lodge", "wildlife hospital"),
                    List.of("solarpunk_conservatory", "west_african_courtyard", "indian_stepwell_garden", "underwater_archive"),
                    "The zoo program builds habitat shells only: it never conjures, cages, breeds, teleports, or kills animals automatically."),
            e("tempest_observatory", "The Tempest Observatory", "Good / public service",
                    "Measure first. Warn everyone.",
                    "Watch localized Weather2 storms, publish forecasts, survey damage, and maintain shelters, sirens, wind power, and rescue routes.",
                    "Public forecasts are free; advanced instruments, aerial surveys, and reconstruction work are contracted with real materials.",
                    "Weather data, rescue charters, grid power, photographs, and repair bonds shared across culture borders.",
                    List.of("weather2", "computercraft", "projectred_core", "electrodynamics", "immersive_aircraft", "exposure"),
                    List.of("storm observatory", "forecast wall", "siren tower", "wind-energy ridge",
                            "rescue airstrip", "tornado memorial trail"),
                    List.of("american_main_street", "art_deco_metropolis", "nordic_harbor", "floating_skyport"),
                    "Weather machines and aircraft use native controls; Foremen may build and repair shells but never manufacture storms."),
            e("deepglass_assembly", "The Deepglass Assembly", "Neutral / subterranean",
                    "The city below survives by knowing what rests above it.",
                    "Expand only into surveyed player-cleared caverns, connect districts by elevators and rail, and preserve dangerous cave landmarks.",
                    "Offer safe routes, ore-processing contracts, shelter, and archaeological permits while keeping core residential tunnels neutral.",
                    "Elevator fares, refined materials, mapped caverns, salvage permits, and communal emergency stores.",
                    List.of("alexscaves", "yungscavebiomes", "create", "movingelevators", "projectred_transmission", "secretroomsmod"),
                    List.of("deep station", "cavern market", "elevator crown", "mushroom farm ward",
                            "sealed archive", "underground rail foundry"),
                    List.of("underground_deepglass", "japanese_machiya", "indian_stepwell_garden", "brutalist_exclusion"),
                    "No blind excavation or forced chunk loading. Underground plans require an already cleared, loaded volume and a full hologram review."),
            e("hearthway_federation", "The Hearthway Federation", "Good / family civic",
                    "A city is the distance between a doorstep and a shared table.",
                    "Grow family neighborhoods around real MCA villages, public kitchens, schools, music halls, markets, and mixed-style civic streets.",
                    "Conversation, lineage, marriage, chores, and children remain MCA-native; Foremen contribute construction, jobs, names, and culture memory.",
                    "House deeds, local currencies, meals, furniture commissions, festivals, and land plots earned through citizenship.",
                    List.of("mca", "farmersdelight", "handcrafted", "supplementaries", "immersive_melodies", "t_and_t"),
                    List.of("family townhouse quarter", "public kitchen", "school and clinic", "music square",
                            "festival market", "multicultural embassy row"),
                    List.of("japanese_machiya", "indian_courtyard", "american_main_street",
                            "mediterranean_hill_city", "korean_hanok", "chinese_water_town"),
                    "The program does not rewrite MCA genetics or force relationships; culture changes accumulate through opted-in conversations and events."),
            e("astral_exchange", "The Astral Exchange", "Neutral / first-contact",
                    "No world is a colony before it is a neighbor.",
                    "Build an endgame trade-and-research capital that earns a launch program, then waits for peaceful first contact before expansion.",
                    "Membership unlocks plots, missions, observatory work, and lawful trade. Cultures can restrict ProjectE devices or hazardous imports.",
                    "Multi-currency customs, EMC licensing, fuel contracts, cargo manifests, and off-world research grants.",
                    List.of("ad_astra", "mekanism", "projecte", "explorerscompass", "sophisticatedbackpacks", "computercraft"),
                    List.of("orbital exchange", "customs ring", "mission control", "xenobiology greenhouse",
                            "public cosmodrome", "first-contact garden"),
                    List.of("solarpunk_conservatory", "art_deco_metropolis", "floating_skyport", "retro_atomic"),
                    "Rockets, EMC, reactors, and off-world missions require native progression, stocked inputs, legal permission, and direct player confirmation."));

    /**
     * Private and empty so the class cannot be instantiated; it only offers static data and
     * lookup.
     */
    private FactionProgramCatalog() {
    }

    /**
     * Returns the catalog entry whose id exactly equals the argument, or an empty Optional when
     * none does.
     */
    public static Optional<Entry> byId(String id) {
        // The match is case-sensitive and untrimmed: "void_salvagers" finds the second entry,
        // while "Void_Salvagers" or " void_salvagers" find nothing. A null argument also yields
        // empty, because each entry's non-null id compared with equals(null) is false. The scan is
        // linear over nine entries and stops at the first match.
        return ENTRIES.stream().filter(entry -> entry.id().equals(id)).findFirst();
    }

    /**
     * Positional shorthand for the Entry constructor that keeps the catalog table compact;
     * arguments must follow the record's component order, since several adjacent parameters are
     * plain strings and a swap would compile but put text in the wrong field.
     */
    private static Entry e(String id, String name, String temperament, String motto, String behavior,
                           String interaction, String economy, List<String> modIds,
                           List<String> signatureBuilds, List<String> styleIds, String safetyRule) {
        // Validation happens inside this constructor call, so a catalog row that breaks the rules
        // throws IllegalArgumentException while ENTRIES is being initialized, which surfaces as a
        // failure to initialize the class.
        return new Entry(id, name, temperament, motto, behavior, interaction, economy,
                modIds, signatureBuilds, styleIds, safetyRule);
    }
}
