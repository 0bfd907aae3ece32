/*
 * Holds a fixed, in-memory catalog of build ideas. Each idea pairs one or more mod ids with a
 * faction id, an icon id, two prose descriptions, exactly five example build names and one of four
 * delivery rules. The list is assembled once when the class initializes: every row goes through
 * the private idea helper into the Entry record's compact constructor, which validates each field
 * and freezes both lists. Callers either read ENTRIES whole or look a single row up with byId.
 * Nothing in the class changes after initialization, so the written order of rows is the only
 * order a lookup ever sees.
 */
package com.renvavel.tideforgeforemen;

import java.util.List;
import java.util.Optional;

/**
 * Fixed catalog of build ideas for installed mods.  Each entry names its mods,
 * five example builds and the delivery rule that decides how it is stored and built.
 */
public final class WorldBuildIdeaCatalog {
    /**
     * A closed set of four storage-and-build rules, and each entry names exactly one of them. A
     * constant carries only a short label and a one-sentence rule, not behavior, so code that
     * stores or builds an idea has to branch on the constant itself. Adding a constant means
     * supplying both strings, because the single constructor takes both and the fields are final
     * with no other way to set them.
     */
    public enum Delivery {
        /**
         * Chosen by rows the Foremen handle end to end, for example weathered_history and
         * holiday_culture_calendar. Its storage text is the one that covers the whole sequence
         * from projection through quote and supply to block-by-block building, while the other
         * three rules hand part of that work elsewhere or leave it alone.
         */
        FOREMAN_BLUEPRINT("Curated Foreman blueprint",
                "Store as reviewed Foremen JSON; project, quote, supply, and build block by block."),
        /**
         * Chosen where another mod already owns preview and placement, for example traffic_city
         * and moving_vertical_city. The idea is kept in that mod's own format instead of as
         * Foremen JSON, and previewing or controlling it goes through that mod rather than through
         * this catalog.
         */
        NATIVE_HANDOFF("Native mod handoff",
                "Store as a Create schematic or Building Gadgets 2 template and use that mod's own preview and controls."),
        /**
         * Chosen for ideas anchored to structures or places the world already generates. The
         * stored result is a landmark or culture proposal, and the generated structure itself is
         * left exactly as it was found, so anything built under this rule sits alongside it
         * instead of replacing it.
         */
        ATLAS_SITE("Atlas and culture site",
                "Store as an atlas landmark/culture proposal; the original generated structure remains untouched."),
        /**
         * Chosen for ideas whose equipment is dangerous or tied to ownership, for example
         * nuclear_containment and secret_archives. Only the inert shell is stored and built
         * automatically; activation, fuel, weapons and ownership are left as manual steps.
         */
        HAZARDOUS_SHELL("Manual hazardous fit-out",
                "Store and build only the inert shell; activation, fuel, weapons, and ownership stay manual.");

        /**
         * A short human-readable label fixed per constant. HAZARDOUS_SHELL.displayName, for
         * instance, is "Manual hazardous fit-out". Because it belongs to the enum constant, every
         * entry that uses the same rule shares the same label.
         */
        public final String displayName;
        /**
         * A one-sentence statement of how ideas under this rule are stored and how far automatic
         * building goes. It is descriptive text only: nothing in this class reads it back or acts
         * on it, so editing the sentence changes no behavior here.
         */
        public final String storageRule;

        /**
         * Enum constructors are implicitly private, so the four constants declared above are the
         * only instances. Both strings are fixed when the enum class loads and cannot be replaced
         * afterwards.
         */
        Delivery(String displayName, String storageRule) {
            this.displayName = displayName;
            this.storageRule = storageRule;
        }
    }

    /**
     * One immutable catalog row. id is the key byId matches against. factionId and iconId are
     * opaque strings that are only checked for being non-blank; the rows write icons as
     * namespace:path ids such as "minecraft:bell". modIds lists the mods an idea draws on. In the
     * rows, soloIdea describes the idea on its own and combinedIdea pairs it with other content.
     * builds holds the example structure names, and delivery picks the storage rule. Every String
     * component is immutable, and the two lists are frozen in the constructor, so a constructed
     * Entry never changes.
     */
    public record Entry(
            String id,
            String title,
            BuildCategory category,
            String factionId,
            String iconId,
            List<String> modIds,
            String soloIdea,
            String combinedIdea,
            List<String> builds,
            Delivery delivery) {
        /**
         * This is a compact constructor: its body runs before the record fields are assigned. The
         * checks therefore see the raw arguments, and the reassignments of modIds and builds at
         * the end decide what those fields actually hold. Every Entry, whether built through idea
         * or created directly elsewhere, passes through here, so an Entry with a missing field, an
         * ALL category or the wrong number of builds cannot be created.
         */
        public Entry {
            // Each null test comes before its isBlank or isEmpty call, and || short-circuits, so a
            // null argument is caught without a NullPointerException. isBlank rejects
            // whitespace-only text as well as empty text, so a title of "   " fails. category may
            // be any constant except ALL. builds must have exactly five elements: a list of four
            // or six names fails. modIds only needs at least one element, so a single-mod list
            // such as List.of("mca") passes. The contents of both lists are not examined at this
            // step.
            if (id == null || id.isBlank() || title == null || title.isBlank()
                    || category == null || category == BuildCategory.ALL
                    || factionId == null || factionId.isBlank()
                    || iconId == null || iconId.isBlank()
                    || modIds == null || modIds.isEmpty()
                    || soloIdea == null || soloIdea.isBlank()
                    || combinedIdea == null || combinedIdea.isBlank()
                    || builds == null || builds.size() != 5
                    || delivery == null) {
                // A single message covers every failed clause, so it does not say which field was
                // wrong; finding the culprit means checking the row against each condition above.
                // Because ENTRIES is built in the class's static initializer, a bad row raises
                // this exception the first time the class is used.
                throw new IllegalArgumentException("Build ideas need identity, mods, five builds, and a delivery rule");
            }
            // List.copyOf returns an unmodifiable list, so later changes to a mutable list passed
            // in do not reach the entry, and callers cannot alter modIds through the accessor. It
            // also throws NullPointerException on a null element, which the checks above let
            // through. A list holding one null is not empty, so it passes the isEmpty test and
            // fails only here, with a different exception type than the validation uses.
            modIds = List.copyOf(modIds);
            // Same treatment for builds. The five-element check ran on the caller's list before
            // this copy, so five names with one null among them still count as five, pass
            // validation, and then fail here with NullPointerException. After this line the field
            // holds exactly five non-null names, because copyOf keeps the size and refuses nulls.
            builds = List.copyOf(builds);
        }
    }

    /**
     * Built once during class initialization with List.of, so the catalog is unmodifiable, refuses
     * null elements and keeps the order written here. Each row is validated by Entry's constructor
     * as it is created. A single bad row throws, the class fails to initialize, and later uses of
     * the class fail with NoClassDefFoundError instead of seeing a partial list. Ids are not
     * checked for uniqueness: byId returns the first match in this order, so a repeated id would
     * hide the later row. A mod id may appear in several rows; "create", for example, appears in
     * three.
     */
    public static final List<Entry> ENTRIES = List.of(
            idea("create_public_works", "Create Public Works", BuildCategory.INDUSTRY, "frontier_engineers",
                    "create:wrench", List.of("create", "createdeco", "create_handcrafted"),
                    "Create becomes a visible kinetic works with belts, shafts, depots, and repair access rather than a hidden machine room.",
                    "Pair Create with Macaw facades, ProjectRed signals, CC dispatch boards, and Mekanism processing behind a public rail-and-canal district.",
                    List.of("kinetic foundry", "rail depot", "tram terminus", "canal warehouse", "mechanical plaza"),
                    Delivery.NATIVE_HANDOFF),
            idea("building_gadgets_office", "Building Gadgets Survey Office", BuildCategory.CIVIC, "frontier_engineers",
                    "buildinggadgets2:gadget_copy_paste", List.of("buildinggadgets2"),
                    "Use the Copy-Paste Gadget and Template Manager as the city's surveyed construction archive.",
                    "The Foremen catalog supplies social context and bills while Building Gadgets 2 supplies its native area selection and hologram.",
                    List.of("template vault", "survey office", "materials counter", "reconstruction yard", "public model hall"),
                    Delivery.NATIVE_HANDOFF),
            idea("macaw_architecture", "Macaw Architecture Cooperative", BuildCategory.CIVIC, "hearthway_federation",
                    "mcwdoors:oak_barn_door", List.of("mcwbridges", "mcwdoors", "mcwfences", "mcwfurnitures", "mcwlights", "mcwpaths", "mcwroofs", "mcwstairs", "mcwtrpdoors", "mcwwindows"),
                    "Treat the Macaw suite as a civic kit for roofs, bridges, doors, paths, stairs, windows, lights, furniture, and fences.",
                    "Combine those parts with culture-specific massing so Japanese-, Indian-, American-, harbor-, and space-city variants feel related but distinct.",
                    List.of("machiya row", "courtyard house", "main-street block", "covered bridge", "civic furniture guild"),
                    Delivery.NATIVE_HANDOFF),
            idea("mekanism_industry", "Mekanism Clean Industry Campus", BuildCategory.INDUSTRY, "frontier_engineers",
                    "mekanism:steel_casing", List.of("mekanism", "mekanismgenerators"),
                    "Give ore processing, factories, logistics, and power clearly separated service halls with labeled inputs and outputs.",
                    "Create delivers bulk materials, Pipez handles utilities, CC monitors status, and the nuclear wing remains behind a separate reviewed boundary.",
                    List.of("ore factory", "logistics spine", "power hall", "digital-miner dispatch", "waste-safe service yard"),
                    Delivery.HAZARDOUS_SHELL),
            idea("electrodynamics_lab", "Electrodynamics National Laboratory", BuildCategory.SCIENCE, "astral_exchange",
                    "electrodynamics:multimeter", List.of("electrodynamics", "voltaic", "nuclearscience"),
                    "Build a coherent electricity and materials campus around batteries, wires, circuits, and Nuclear Science research.",
                    "Use shared Forge material tags with Mekanism and HBM, then route public power and radiological monitoring through a visible protected grid.",
                    List.of("high-voltage hall", "battery court", "materials lab", "radiation clinic", "unpowered reactor exhibit"),
                    Delivery.HAZARDOUS_SHELL),
            idea("nuclear_containment", "Civil Nuclear Containment District", BuildCategory.SCIENCE, "astral_exchange",
                    "nuclearscience:hazmat_suit", List.of("nuclearscience", "mekanism", "hbm", "hbm_m", "mffs"),
                    "Each nuclear mod gets its own documented test bay, waste route, decontamination room, and emergency exclusion boundary.",
                    "A shared civic district makes radiation meaningful: power contracts, hazmat jobs, monitoring, memorials, and consequences after accidents.",
                    List.of("dry containment shell", "cooling yard", "waste route", "decon hospital", "accident museum"),
                    Delivery.HAZARDOUS_SHELL),
            idea("hbm_exclusion", "HBM Exclusion-Zone Stories", BuildCategory.SCIENCE, "hazard_syndicate",
                    "hbm_m:hazmat_helmet", List.of("hbm", "hbm_m", "infectionmod", "securitycraft"),
                    "Use HBM's materials and radiation as a dangerous district with readable history, not as random background damage.",
                    "Combine abandoned housing, a sealed research complex, SecurityCraft checkpoints, Infection triage, and rival salvage expeditions.",
                    List.of("rundown atomic town", "uranium mine gate", "sealed laboratory", "hot-zone rail spur", "memorial overlook"),
                    Delivery.HAZARDOUS_SHELL),
            idea("projecte_exchange", "Equivalent Exchange Tribunal", BuildCategory.CIVIC, "astral_exchange",
                    "projecte:transmutation_table", List.of("projecte", "projecteintegration"),
                    "Turn ProjectE into an endgame civic question: licensed exchange halls, audited condensers, and cultures that tax, ban, or celebrate EMC.",
                    "Pair legal rules with local currencies, customs houses, merchant inventories, and transparent public ledgers rather than deleting player items silently.",
                    List.of("licensed transmutation hall", "contraband court", "EMC assay office", "sealed condenser vault", "philosophers' forum"),
                    Delivery.HAZARDOUS_SHELL),
            idea("projectred_grid", "ProjectRed Civic Grid", BuildCategory.INDUSTRY, "tempest_observatory",
                    "projectred_transmission:red_alloy_wire", List.of("projectred_core", "projectred_transmission", "projectred_integration", "projectred_illumination", "projectred_fabrication", "projectred_expansion"),
                    "Use bundled wiring, lamps, gates, and circuits as visible municipal control infrastructure.",
                    "Connect Weather2 warning towers, Create stations, traffic signals, hospital alarms, and MFFS status without making Foremen operate the circuits.",
                    List.of("signal exchange", "lamp-lit boulevard", "storm alarm network", "rail interlocking", "civic control room"),
                    Delivery.NATIVE_HANDOFF),
            idea("weather2_observatory", "Weather2 Storm Science", BuildCategory.SCIENCE, "tempest_observatory",
                    "weather2:weather_forecast", List.of("weather2", "coroutil"),
                    "Build forecast towers, anemometer fields, siren coverage, storm shelters, and damage-survey trails around localized weather.",
                    "CC monitors publish alerts, ProjectRed distributes redstone warnings, Exposure records storm tracks, and aircraft perform rescue only when crewed.",
                    List.of("storm observatory", "siren tower", "wind ridge", "tornado refuge", "damage archive"),
                    Delivery.NATIVE_HANDOFF),
            idea("computer_civic_network", "CC:Tweaked Civic Network", BuildCategory.INDUSTRY, "tempest_observatory",
                    "computercraft:computer_advanced", List.of("computercraft"),
                    "Use computers, monitors, speakers, modems, and turtles for displays and player-authored automation.",
                    "Make train boards, atlas kiosks, weather warnings, factory dashboards, and music venues while keeping all programs visible and reviewable.",
                    List.of("public data hall", "train departure board", "weather broadcast room", "GPS tower", "computer music stage"),
                    Delivery.NATIVE_HANDOFF),
            idea("exposure_press", "Exposure News and Memory Guild", BuildCategory.CIVIC, "tempest_observatory",
                    "exposure:camera", List.of("exposure"),
                    "Photography gives cultures evidence: family portraits, storm records, ruins, trials, wars, and rebuilding.",
                    "Pair cameras with cartographers, MCA households, weather scientists, and museums so discoveries create social consequences over time.",
                    List.of("newspaper office", "portrait studio", "war archive", "storm gallery", "travel exhibition"),
                    Delivery.ATLAS_SITE),
            idea("alexs_mobs_zoo", "Alex's Mobs Living Zoo", BuildCategory.SURVIVAL, "verdant_arkkeepers",
                    "alexsmobs:animal_dictionary", List.of("alexsmobs"),
                    "Plan large biome-appropriate habitats and observation routes around creatures that already exist in the world.",
                    "Biomes O' Plenty supplies landscapes, Farmer's Delight supplies visitor food, and Foremen build only humane habitat shells and clinics.",
                    List.of("savanna range", "wetland aviary", "coastal rescue pool", "nocturnal house", "animal hospital"),
                    Delivery.FOREMAN_BLUEPRINT),
            idea("alexs_caves_preserves", "Alex's Caves Research Preserves", BuildCategory.SCIENCE, "verdant_arkkeepers",
                    "alexscaves:cave_map", List.of("alexscaves"),
                    "Treat each rare cave biome as a protected field campus with a distant entry station and a no-build ecological core.",
                    "Link the Primordial preserve, Toxic exclusion zone, Abyss dive post, Magnetic lab, Forlorn archive, and Candy field school through the atlas.",
                    List.of("primordial overlook", "toxic decon post", "abyss elevator", "magnetic survey lab", "forlorn refuge"),
                    Delivery.ATLAS_SITE),
            idea("bop_biome_capitals", "Biomes O' Plenty Capitals", BuildCategory.CIVIC, "hearthway_federation",
                    "biomesoplenty:rose_quartz_chunk", List.of("biomesoplenty"),
                    "Let each major city derive palette, agriculture, street shade, and skyline from the biome that actually surrounds it.",
                    "Combine native plants and woods with one architecture style, local MCA families, and a matching industry rather than flattening every biome.",
                    List.of("rainforest canopy city", "highland stone capital", "wetland stilt district", "desert garden city", "flower-meadow university"),
                    Delivery.ATLAS_SITE),
            idea("farmers_delight_food_city", "Farmer's Delight Food City", BuildCategory.SURVIVAL, "hearthway_federation",
                    "farmersdelight:cooking_pot", List.of("farmersdelight"),
                    "Organize fields, compost, kitchens, markets, dining halls, and food storage as a real civic food system.",
                    "MCA families staff neighborhoods, Comforts supports travelers, Immersive Melodies animates festivals, and cultures develop signature menus.",
                    List.of("market garden", "public kitchen", "restaurant lane", "harvest hall", "seed cooperative"),
                    Delivery.FOREMAN_BLUEPRINT),
            idea("mca_family_city", "MCA Lineage City", BuildCategory.CIVIC, "hearthway_federation",
                    "mca:engagement_ring", List.of("mca"),
                    "Base population stories on MCA villagers, homes, jobs, dialogue, relationships, marriage, children, and family continuity.",
                    "Foremen add named public works and culture memory while soldiers can have off-duty homes without replacing MCA's own family data.",
                    List.of("family quarter", "school", "clinic", "wedding garden", "genealogy archive"),
                    Delivery.ATLAS_SITE),
            idea("towns_towers_growth", "Towns and Towers Growth Rings", BuildCategory.CIVIC, "hearthway_federation",
                    "minecraft:bell", List.of("t_and_t"),
                    "Use naturally generated villages, sea settlements, ships, and outposts as seeds rather than spawning unrelated towns everywhere.",
                    "Atlas discovery can add a reviewed Foremen district outside the original boundary, preserving the generated center and its villagers.",
                    List.of("village expansion ring", "ocean market", "outpost conversion", "ship harbor", "bell-road station"),
                    Delivery.ATLAS_SITE),
            idea("yungs_archaeology", "YUNG Archaeology Network", BuildCategory.CIVIC, "void_salvagers",
                    "explorerscompass:explorerscompass", List.of("betterdungeons", "betteroceanmonuments", "yungscavebiomes"),
                    "Map dungeons, monuments, and cave biomes as protected archaeology destinations with safe surface support.",
                    "Void Salvagers guide expeditions, Arcane Wardens interpret dangerous sites, and cartographers sell or withhold routes based on trust.",
                    List.of("catacomb field station", "fortress memorial", "spider-cave outpost", "monument dive base", "cave ecology lodge"),
                    Delivery.ATLAS_SITE),
            idea("better_structures_routes", "Roadside Ruin Routes", BuildCategory.CIVIC, "void_salvagers",
                    "minecraft:recovery_compass", List.of("better_structures_", "lootr", "explorerscompass"),
                    "Turn naturally found structures into a trail of documented landmarks instead of quarrying them for decoration.",
                    "Use per-player Lootr rewards, Atlas route posts, Comforts camps, and Exposure photographs to support shared exploration.",
                    List.of("road survey lodge", "ruin overlook", "shared expedition camp", "map post", "artifact archive"),
                    Delivery.ATLAS_SITE),
            idea("aquamirae_frozen_harbor", "Aquamirae Frozen Harbor", BuildCategory.SPACE, "void_salvagers",
                    "aquamirae:terrible_sword", List.of("aquamirae", "betteroceanmonuments"),
                    "Build at a safe distance from the Ice Maze and Ship Graveyard, using them as dangerous destinations with their own lore.",
                    "Add a Nordic harbor, underwater archive, rescue station, salvage court, and weather beacon without overwriting the frozen ecosystem.",
                    List.of("ice-maze beacon", "ship-graveyard dive lock", "heated harbor", "salvage court", "abyss archive"),
                    Delivery.ATLAS_SITE),
            idea("cataclysm_wardens", "Cataclysm Ruin Wardens", BuildCategory.SECURITY, "arcane_wardens",
                    "cataclysm:monstrous_horn", List.of("cataclysm"),
                    "Establish distant watchhouses, memorials, evacuation routes, and artifact exhibits around discovered boss structures.",
                    "Arcane Wardens, Iron's priests, and military rescue units can debate access without Foremen spawning bosses or looting structures.",
                    List.of("ruin watchhouse", "evacuation gate", "boss memorial", "artifact museum", "neutral parley court"),
                    Delivery.ATLAS_SITE),
            idea("irons_wizard_school", "Iron's Wizard School", BuildCategory.CIVIC, "arcane_wardens",
                    "irons_spellbooks:iron_spell_book", List.of("irons_spellbooks"),
                    "Build colleges around spell schools, an inscription hall, scroll forge, arcane anvil, dormitories, and supervised practice courts.",
                    "Tie admission to real scroll progression and expeditions to existing wizard structures, not free late-game spells.",
                    List.of("great spell library", "inscription hall", "scroll foundry", "eight-school courts", "apprentice dormitory"),
                    Delivery.HAZARDOUS_SHELL),
            idea("ars_automation_academy", "Ars Nouveau Automation Academy", BuildCategory.INDUSTRY, "arcane_wardens",
                    "ars_nouveau:novice_spell_book", List.of("ars_nouveau"),
                    "Teach source, rituals, spell crafting, familiars, and magical automation through staged laboratories and gardens.",
                    "Connect redstone-controlled spell turrets and storage helpers to ProjectRed and Create demonstrations, but leave spell inscription to players.",
                    List.of("source garden", "ritual court", "automation classroom", "familiar conservatory", "spellcraft amphitheater"),
                    Delivery.NATIVE_HANDOFF),
            idea("mffs_civil_defense", "MFFS Civil Defense Network", BuildCategory.SECURITY, "arcane_wardens",
                    "mffs:projector", List.of("mffs"),
                    "Hide field hardware inside believable civic shelters while keeping biometric access, power, Fortron, and field boundaries auditable.",
                    "Protect hospitals, spawn lodges, laboratories, and evacuation corridors without using fields as invisible prisons.",
                    List.of("concealed field station", "refuge lodge", "hospital shield", "museum barrier", "emergency corridor"),
                    Delivery.HAZARDOUS_SHELL),
            idea("securitycraft_customs", "SecurityCraft Customs and Safety", BuildCategory.SECURITY, "hazard_syndicate",
                    "securitycraft:universal_block_reinforcer_lvl_1", List.of("securitycraft"),
                    "Use reinforced doors, cameras, lasers, and sentries as legible checkpoints with ownership and public bypass routes.",
                    "Pair customs gates with culture laws, contraband declarations, ProjectRed alarms, and MFFS refuges rather than trapping uninvolved players.",
                    List.of("customs hall", "camera post", "evidence vault", "civilian bypass", "reinforced bunker gate"),
                    Delivery.HAZARDOUS_SHELL),
            idea("tacz_household_guard", "TaCZ Household Guard", BuildCategory.SECURITY, "hazard_syndicate",
                    "tacz:modern_kinetic_gun", List.of("tacz", "taczsf", "taczplus"),
                    "Give explicitly affiliated military NPCs ranks, homes, morale, patrol zones, training, and ammunition inventories.",
                    "MCA-style family stories and Foremen conversations make soldiers citizens; TaCZ keeps aiming, reload, attachments, and gun behavior native.",
                    List.of("family barracks", "training court", "checkpoint", "field hospital", "demobilization memorial"),
                    Delivery.HAZARDOUS_SHELL),
            idea("superb_airbase", "Superb Warfare Air and Armor Base", BuildCategory.SECURITY, "hazard_syndicate",
                    "superbwarfare:tactical_terminal", List.of("superbwarfare", "sbwdroneconfig", "sbw_advanced_ciws", "sbw_more_drone_detector"),
                    "Design hangars, motor pools, drone shelters, radar sites, and a command building around existing vehicles and equipment.",
                    "Use the Personal Tactical Terminal's native map and explicit missions; peace-time crews can serve logistics and disaster rescue.",
                    List.of("airbase", "vehicle depot", "drone hangar", "radar ridge", "rescue command"),
                    Delivery.HAZARDOUS_SHELL),
            idea("big_cannons_fort", "Create Big Cannons Fortress", BuildCategory.SECURITY, "hazard_syndicate",
                    "createbigcannons:cannon_mount", List.of("createbigcannons", "cgs", "create"),
                    "Build an inert artillery foundry, proof range, museum battery, ammunition vault, and visible safety perimeter.",
                    "Create logistics can demonstrate loaders and foundry flow, but assembly, ammunition, aiming, and firing stay direct player actions.",
                    List.of("coastal battery", "proof range", "cannon museum", "foundry hall", "sealed magazine"),
                    Delivery.HAZARDOUS_SHELL),
            idea("immersive_air_rescue", "Immersive Aircraft Rescue Service", BuildCategory.SPACE, "void_salvagers",
                    "immersive_aircraft:biplane", List.of("immersive_aircraft", "immersive_machinery"),
                    "Organize earned, fueled aircraft around runways, airship masts, maintenance, passenger gates, and cargo yards.",
                    "Weather observers dispatch rescue, Salvagers carry mapped cargo, and Ad Astra uses the airfield as a lower-tech step toward spaceflight.",
                    List.of("biplane strip", "airship mast", "maintenance hangar", "cargo terminal", "mountain rescue post"),
                    Delivery.NATIVE_HANDOFF),
            idea("ad_astra_space_program", "Ad Astra Public Space Program", BuildCategory.SPACE, "astral_exchange",
                    "ad_astra:tier_1_rocket", List.of("ad_astra"),
                    "Build mission control, oxygen works, fuel refining, launch infrastructure, planet-specific research, and a safe return program.",
                    "Combine Mekanism industry, CC telemetry, Create assembly halls, greenhouses, and first-contact law into an earned endgame capital.",
                    List.of("mission control", "oxygen works", "fuel refinery", "launch complex", "planetary research habitat"),
                    Delivery.HAZARDOUS_SHELL),
            idea("sophisticated_expedition", "Sophisticated Expedition Guild", BuildCategory.SURVIVAL, "void_salvagers",
                    "sophisticatedbackpacks:backpack", List.of("sophisticatedbackpacks", "drinkupgrade", "waterupgrade"),
                    "Treat backpacks and upgrades as real expedition loadouts with a quartermaster, repair bench, and manifest room.",
                    "Use them for Salvager, zoo, cave, weather, and space missions without letting NPC inventories become infinite storage.",
                    List.of("quartermaster hall", "pack workshop", "water station", "field cache", "expedition gate"),
                    Delivery.NATIVE_HANDOFF),
            idea("tough_as_nails_refuges", "Climate Survival Refuges", BuildCategory.SURVIVAL, "tempest_observatory",
                    "toughasnails:thermoregulator", List.of("toughasnails", "comforts", "hangglider"),
                    "Place temperature-aware shelters, water points, sleeping camps, and safe descent routes along difficult journeys.",
                    "Weather2 forecasts decide when refuges open; Farmer's Delight kitchens and Ad Astra materials support climate-specific variants.",
                    List.of("heat refuge", "snow shelter", "cliff glider post", "traveler camp", "public water house"),
                    Delivery.FOREMAN_BLUEPRINT),
            idea("weathered_history", "Immersive Weathering Preservation", BuildCategory.CIVIC, "hearthway_federation",
                    "immersive_weathering:steel_wool", List.of("immersive_weathering"),
                    "Let age, moss, rust, soot, frost, and repair tell which districts are thriving, abandoned, or recovering.",
                    "Combine Exposure records, Foremen reconstruction provenance, and ruined atomic or war districts so restoration becomes a civic choice.",
                    List.of("preserved ruin", "restoration yard", "weathered canal", "old rail quarter", "reclaimed exclusion town"),
                    Delivery.FOREMAN_BLUEPRINT),
            idea("arts_and_interiors", "Handcrafted Arts District", BuildCategory.CIVIC, "hearthway_federation",
                    "handcrafted:hammer", List.of("handcrafted", "supplementaries", "immersive_melodies", "mcwpaintings", "mcwfurnitures"),
                    "Give homes, inns, stages, galleries, workshops, signs, lighting, and furniture a coherent social purpose.",
                    "MCA households host festivals and legendary NPC story events while each culture chooses different interiors and music spaces.",
                    List.of("music square", "craft guild", "theater inn", "painting gallery", "festival street"),
                    Delivery.NATIVE_HANDOFF),
            idea("secret_archives", "Secret Rooms Intelligence Quarter", BuildCategory.SECURITY, "hazard_syndicate",
                    "secretroomsmod:ghost_block", List.of("secretroomsmod", "framedblocks", "connectedglass"),
                    "Use disguised passages, framed shapes, and connected glass for puzzles, archives, safe rooms, and espionage stories.",
                    "Tie access to culture diplomacy and SecurityCraft ownership; reveal routes through conversation instead of arbitrary hidden traps.",
                    List.of("hidden archive", "diplomatic safe room", "museum puzzle wing", "witness tunnel", "counterfeit workshop"),
                    Delivery.HAZARDOUS_SHELL),
            idea("infection_continuity", "Infection and Continuity Hospital", BuildCategory.SCIENCE, "hearthway_federation",
                    "minecraft:golden_apple", List.of("infectionmod", "sync", "mca"),
                    "Make infection a public-health story with triage, isolation, family contact, recovery records, and protected supplies.",
                    "Sync shells become a tightly governed continuity laboratory while MCA relationships create reasons to rescue patients instead of abandoning them.",
                    List.of("triage hall", "quarantine garden", "family visiting court", "continuity lab", "memorial clinic"),
                    Delivery.HAZARDOUS_SHELL),
            idea("resource_cooperative", "Resource Cooperative", BuildCategory.INDUSTRY, "frontier_engineers",
                    "quarryplus:marker", List.of("quarryplus", "fallingtree", "pipez"),
                    "Organize extraction around permits, visible boundaries, replacement blocks, real tools, and material accounting.",
                    "Feed Create and Mekanism factories through rail and pipes while the Foremen autonomous gatherer stays deliberately limited to reviewed vanilla sources.",
                    List.of("quarry office", "timber yard", "ore railhead", "tailings garden", "materials exchange"),
                    Delivery.HAZARDOUS_SHELL),
            idea("moving_vertical_city", "Moving Elevators Vertical City", BuildCategory.CIVIC, "deepglass_assembly",
                    "movingelevators:elevator_controller", List.of("movingelevators", "mcwstairs", "mcwlights"),
                    "Make elevators the public backbone of cliff, tower, cavern, and underwater districts, with stairs and refuges as backups.",
                    "Connect Deepglass terraces, wizard towers, observatories, high-rise homes, and pressure-safe sea habitats through named stations.",
                    List.of("cavern lift crown", "cliff funicular hall", "tower transit core", "undersea pressure lift", "public sky lobby"),
                    Delivery.NATIVE_HANDOFF),
            idea("traffic_city", "Traffic-Control Metropolis", BuildCategory.CIVIC, "frontier_engineers",
                    "traffic_control_roadsmodbyteerth:traffic_light", List.of("traffic_control_roadsmodbyteerth", "create", "projectred_integration"),
                    "Give large cities road hierarchy, crossings, signals, depots, loading zones, and pedestrian streets.",
                    "Coordinate Create trains and industrial freight with culture districts so infrastructure shapes behavior instead of serving as decoration.",
                    List.of("central station square", "freight bypass", "signal avenue", "pedestrian market", "airport approach road"),
                    Delivery.NATIVE_HANDOFF),
            idea("mobile_bases_fleet", "XenoTech Mobile Settlement Fleet", BuildCategory.SPACE, "void_salvagers",
                    "xenotech:propeller", List.of("xenotech", "saint_jules_mobile_bases", "tideforge_bases_compat"),
                    "Use mobile bases as named rescue, survey, hospital, or diplomatic platforms with fixed home ports.",
                    "A floating or airborne capital can dispatch smaller craft, but movement remains in the installed vehicle system and never relocates blocks blindly.",
                    List.of("mobile hospital", "survey carrier", "floating embassy", "salvage mothership", "storm evacuation base"),
                    Delivery.NATIVE_HANDOFF),
            idea("lootr_adventure_economy", "Lootr Expedition Economy", BuildCategory.SURVIVAL, "void_salvagers",
                    "lootr:lootr_chest", List.of("lootr", "explorerscompass"),
                    "Build expedition registries and shared route halls around per-player exploration rewards rather than communal chest races.",
                    "Cartographers sell knowledge while every player still undertakes the journey and opens their own legitimate structure loot.",
                    List.of("adventure registry", "map auction", "guide lodge", "relic appraisal", "returning-explorer feast"),
                    Delivery.ATLAS_SITE),
            idea("framed_modernism", "Framed and Connected Modernism", BuildCategory.CIVIC, "frontier_engineers",
                    "framedblocks:framed_cube", List.of("framedblocks", "connectedglass"),
                    "Create modern facades, sloped civic interiors, curtain walls, observatories, and clean industrial enclosures.",
                    "Use it for Art Deco capitals, solarpunk conservatories, MFFS shelters, and space habitats while keeping block entities out of auto-build templates.",
                    List.of("glass civic tower", "modern station", "observatory dome", "greenhouse spine", "field-control pavilion"),
                    Delivery.NATIVE_HANDOFF),
            idea("holiday_culture_calendar", "Culture Festival Calendar", BuildCategory.CIVIC, "hearthway_federation",
                    "mcwholidays:christmas_tree", List.of("mcwholidays", "immersive_melodies", "farmersdelight"),
                    "Let each fictional culture schedule seasonal markets, foods, music, decorations, civic speeches, and homecomings.",
                    "Legendary story beats, soldier leave, harvests, and diplomacy meetings can occur at festivals without copying one real culture wholesale.",
                    List.of("winter light market", "harvest feast", "music procession", "returning-soldier day", "first-contact celebration"),
                    Delivery.FOREMAN_BLUEPRINT),
            idea("world_tools_planning", "Tideforge World-Planning Office", BuildCategory.CIVIC, "frontier_engineers",
                    "tideforge_world_tools:survey_marker", List.of("tideforge_world_tools", "buildinggadgets2", "explorerscompass"),
                    "Use existing survey, map, projection, and field-manual tools as the city's visible planning instruments.",
                    "Foremen proposals, atlas routes, culture plots, and native Building Gadgets selections meet in one public planning office.",
                    List.of("survey hall", "hologram yard", "atlas archive", "plot registry", "public planning chamber"),
                    Delivery.NATIVE_HANDOFF));

    /**
     * Private and empty, so the class, which holds only static data and helpers, is never
     * instantiated. Together with final, this keeps the catalog to the single static ENTRIES list.
     */
    private WorldBuildIdeaCatalog() {
    }

    /**
     * Looks an entry up by exact, case-sensitive id. When nothing matches it returns
     * Optional.empty() rather than null, so callers must handle the absent case explicitly, for
     * instance with orElse or ifPresent. The result is the same shared Entry object held in
     * ENTRIES, and since that record is immutable, handing it out cannot change the catalog.
     */
    public static Optional<Entry> byId(String id) {
        // A linear scan in list order that stops at the first match. Every stored id is non-null
        // after validation, so entry.id().equals(id) cannot throw, and a null argument simply
        // matches nothing. byId(null) and byId("Traffic_City") both give an empty Optional, while
        // byId("traffic_city") returns that row. With no index, the cost grows with the number of
        // rows in ENTRIES.
        return ENTRIES.stream().filter(entry -> entry.id().equals(id)).findFirst();
    }

    /**
     * A private factory used only by the ENTRIES initializer, so each row reads as a single call.
     * Its parameters follow Entry's component order exactly. Since most are Strings, swapping two
     * of them, say soloIdea with combinedIdea or factionId with iconId, still compiles and still
     * passes validation, so the order has to be kept by hand when rows are added or edited.
     */
    private static Entry idea(
            String id,
            String title,
            BuildCategory category,
            String factionId,
            String iconId,
            List<String> modIds,
            String soloIdea,
            String combinedIdea,
            List<String> builds,
            Delivery delivery) {
        // Forwards the arguments unchanged to the canonical constructor, so all validation and
        // list freezing happen there. The helper adds no defaults and no checks of its own.
        return new Entry(id, title, category, factionId, iconId, modIds, soloIdea, combinedIdea, builds, delivery);
    }
}
