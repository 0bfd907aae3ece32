/*
 * Holds a fixed, ordered catalog of twenty-one authored architecture styles, each described by ten
 * text fields, and looks them up by id. The list is built once, when the class is initialized,
 * through the private style helper, and each call goes through the Entry compact constructor. A
 * null or blank field in any entry therefore throws IllegalArgumentException during static
 * initialization, which the JVM reports as ExceptionInInitializerError on first use of the class.
 * Callers read ENTRIES directly or call byId, and nothing in the class changes after
 * initialization.
 */
package com.renvavel.tideforgeforemen;

import java.util.List;
import java.util.Optional;

/**
 * Acts only as a static holder: it is final and its single constructor is private, so all access
 * goes through ENTRIES and byId.
 */
public final class ArchitectureStyleCatalog {
    /**
     * One style's complete design language, as ten strings in a fixed order: the machine id used
     * by byId, a display name, then inspiration, climate response, material palette, roof and
     * facade treatment, street pattern, civic landmark, an adaptation for an extreme setting, and
     * the respect rule text that goes with the style.
     */
    public record Entry(String id, String name, String inspiration, String climateResponse, String palette,
                        String roofAndFacade, String streetPattern, String civicLandmark,
                        String extremeAdaptation, String respectRule) {
        /**
         * Compact constructor that validates the arguments before the record fields are assigned,
         * so no Entry can exist with a missing field.
         */
        public Entry {
            // Each of the ten fields must be non-null and not blank, where String.isBlank treats
            // both "" and whitespace-only text such as "   " as blank. Values are stored exactly
            // as passed, with no trimming, so " tower " keeps its surrounding spaces.
            if (id == null || id.isBlank() || name == null || name.isBlank() || inspiration == null || inspiration.isBlank()
                    || climateResponse == null || climateResponse.isBlank() || palette == null || palette.isBlank()
                    || roofAndFacade == null || roofAndFacade.isBlank() || streetPattern == null || streetPattern.isBlank()
                    || civicLandmark == null || civicLandmark.isBlank() || extremeAdaptation == null || extremeAdaptation.isBlank()
                    || respectRule == null || respectRule.isBlank()) {
                // A single message covers all ten fields, so the exception does not say which
                // field failed; the stack trace points to the style call that supplied the bad
                // value.
                throw new IllegalArgumentException("Architecture styles need a complete authored design language");
            }
        }
    }
    /**
     * List.of returns an unmodifiable list that also rejects null elements, so ENTRIES cannot be
     * changed by callers. The order of the style calls below is the order of the list and the
     * order byId searches. Ids are not checked for uniqueness here; all twenty-one ids below
     * differ, but if two shared an id, byId would only ever return the earlier one.
     */
    public static final List<Entry> ENTRIES = List.of(
            style("japanese_machiya", "Japanese-inspired Machiya Quarter", "timber townhouses and narrow merchant streets", "deep eaves, inner gardens, and covered walks", "dark oak, spruce, white plaster, stone, paper-like glazing", "layered low roofs, rhythmic timber bays, restrained signs", "narrow lanes opening into pocket gardens", "market gate and shared bathhouse court", "terraced cavern lane or sealed lunar courtyard", "Use original proportions and neutral fictional heraldry; do not copy sacred sites or real family crests."),
            style("japanese_castle_town", "Japanese-inspired Castle Town", "fortified hill towns and civic compounds", "raised stone bases, drainage, and layered windbreaks", "stone, white walls, dark timber, copper accents", "tiered roofs and plastered defensive masses", "bent approach roads around market and garrison wards", "council keep above an open commons", "underwater version becomes stacked pressure terraces", "Treat it as a fictional civic style, not a replica of a named castle or shrine."),
            style("indian_courtyard", "Indian-inspired Courtyard City", "haveli courts, shaded arcades, and dense mixed-use blocks", "shade, cross-ventilation, water courts, and roof terraces", "sandstone, terracotta, carved stone, bright glazed accents", "screened facades, colonnades, flat accessible roofs", "busy lanes linking cool interior courts", "public step court, bazaar hall, and garden pavilion", "cavern version stacks courts around a central light well", "Combine regional ideas thoughtfully; avoid religious symbols unless a player explicitly authors them."),
            style("indian_stepwell_garden", "Stepwell Garden District", "stepped water architecture and monsoon gardens", "water storage, shaded descent, storm overflow channels", "cut stone, copper, moss, flowering plants, blue tile", "terraced retaining walls and arcaded reservoir faces", "radial paths descending toward a protected cistern", "civic reservoir and botanical school", "on the Moon it becomes a sealed ice-and-water reclamation court", "Keep the design an original public utility rather than a copy of a specific heritage monument."),
            style("american_main_street", "American Main-Street District", "small-city commercial blocks and civic streets", "awnings, porches, alleys, storm shelters, and service yards", "brick, painted timber, iron, glass, asphalt-like stone", "vertical storefront bays, cornices, signs, fire escapes", "straight gridded streets with a courthouse square", "station, diner, theater, and public library", "radioactive version becomes a preserved evacuation town", "Use fictional businesses and avoid reproducing real trademarks or political imagery."),
            style("american_industrial", "American Industrial Riverfront", "rail warehouses, mills, silos, and power halls", "large windows, flood walls, rail spurs, and separated hazardous yards", "red brick, steel, concrete, weathered copper", "sawtooth roofs, gantries, loading doors, tall stacks", "rail-and-canal grid with worker housing beyond the buffer", "union hall and conversion museum", "space version becomes a cargo apron and orbital warehouse", "Keep worker housing humane and make hazardous boundaries visible and functional."),
            style("west_african_courtyard", "West African-inspired Earthen Commons", "earthen courtyard compounds and shaded public streets", "thick walls, small shaded openings, roof terraces, planted courts", "terracotta, mud-brick tones, dark timber, woven color bands", "sculpted buttresses and rhythmic shaded doorways", "linked family courts around a market commons", "story house, granary court, and covered market", "humid-biome form adds raised walks and broad roof drainage", "Use original geometric motifs and fictional civic symbols; never reduce many cultures to one costume."),
            style("desert_caravanserai", "Desert Caravanserai Network", "fortified inns, wind towers, and trading courts", "shade, thermal mass, cisterns, wind capture, enclosed gardens", "sandstone, calcite, terracotta, dark wood, glazed blue accents", "high blank outer walls opening into rich inner arcades", "routes chain large courts between wells and watchtowers", "customs inn and observatory minaret-like signal tower", "Martian form seals the court under glass with airlocks", "Avoid sacred ornament; make towers clearly civic, scientific, or navigational."),
            style("chinese_water_town", "Chinese-inspired Water Town", "canal streets, timber shop houses, and arched bridges", "raised thresholds, tiled drainage, courtyards, and floodable quays", "dark timber, white plaster, gray tile, red-brown accents", "sweeping tiled roofs and layered waterside facades", "canals form the main streets with bridge-linked markets", "canal guild hall and covered opera courtyard", "floating-ocean form becomes modular barges around a dry civic core", "Use original patterns and fictional signs; do not copy temples, calligraphy, or state symbols casually."),
            style("korean_hanok", "Korean-inspired Hanok Neighborhood", "courtyard homes adapted to slope and season", "raised heated-floor forms, deep eaves, sunny courts, stone drainage", "timber, pale plaster, stone walls, muted clay tile", "graceful roof lines and open wooden verandas", "contoured lanes step gently across hills", "learning hall and shared kitchen garden", "cold planet form turns courts into insulated greenhouse atria", "Keep the work original and avoid attaching real clan, palace, or religious identities without context."),
            style("nordic_harbor", "Nordic-inspired Harbor City", "colorful timber quays, boathouses, and stone civic halls", "steep roofs, sheltered alleys, seawalls, and warm shared interiors", "spruce, stone, copper, painted plank accents", "steep gables, dormers, simple vertical timber rhythms", "quays converge on a fish market and rescue station", "lighthouse library and storm refuge", "ice-maze form uses enclosed bridges and heated dock tunnels", "Use a broad fictional northern-coastal language rather than Viking caricature."),
            style("mediterranean_hill_city", "Mediterranean-inspired Hill City", "dense whitewashed terraces, loggias, and stepped lanes", "shade, courtyards, rooftop living, cisterns, and sea breezes", "calcite, sandstone, terracotta roofs, olive-toned gardens", "arched openings, tiled roofs, balconies, layered retaining walls", "pedestrian stairs connect plazas on many levels", "amphitheater commons and market cistern", "underwater form becomes a terraced glass reef settlement", "Mix influences as an original fantasy coast; avoid claiming one generic style represents every region."),
            style("gothic_university", "Gothic Arcane University", "collegiate courts, towers, cloisters, and great libraries", "enclosed gardens, tall daylit halls, covered circulation", "stone brick, deepslate, dark oak, amethyst, stained glass", "buttresses, pointed profiles, towers, vaulted-looking halls", "colleges form courts around a ceremonial processional route", "great spell library and neutral debate hall", "forlorn-cave version hangs bridges between illuminated towers", "Keep it a fictional school and avoid using real institutional seals."),
            style("art_deco_metropolis", "Art Deco Metropolis", "streamlined towers, civic ornament, and transit concourses", "sun-shading setbacks, bright lobbies, roof gardens, separated utilities", "smooth stone, copper, gold accents, blackstone, glass", "stepped silhouettes, vertical fins, geometric lighting", "broad avenues meet transit circles and public plazas", "radio tower, grand station, and observatory", "Moon version becomes a sealed radial terminal with luminous fins", "Use new geometric motifs and fictional signage rather than copying a landmark."),
            style("solarpunk_conservatory", "Solarpunk Conservatory City", "greenhouses, public energy, habitat corridors, and adaptive reuse", "passive light, shade, water capture, vegetation, and walkability", "wood, oxidized copper, glass, stone, living greenery", "light roofs, trellises, greenhouse spines, repaired old walls", "car-free garden corridors connect compact mixed-use courts", "seed bank, zoo hospital, and public energy forum", "space version is a sealed life-support garden ring", "Treat ecology as functioning infrastructure, not plants pasted onto unsafe machinery."),
            style("retro_atomic", "Retro-Atomic Research Campus", "mid-century laboratories and optimistic space-age civic design", "detached hazardous wings, blast distance, clear evacuation routes", "white concrete, pale blue glass, steel, orange accents", "cantilevers, curved entries, clean grids, visible service spines", "campus loops separate offices, utilities, and containment", "public science hall and mission control", "ruined form records damage and decontamination instead of hiding it", "Never romanticize contamination: warning zones, monitoring, and waste routes must stay explicit."),
            style("brutalist_exclusion", "Brutalist Exclusion Complex", "massive concrete defense and containment architecture", "redundancy, protected circulation, controlled sightlines, sacrificial outer yards", "gray concrete, reinforced deepslate, iron, hazard color", "deep reveals, heavy frames, few exposed openings", "checkpoints and buffer zones break the complex into defensible cells", "decontamination gate and emergency command hall", "underground form uses separated pressure corridors and refuge pockets", "Present it as oppressive or emergency infrastructure, not a culturally neutral ideal."),
            style("underground_deepglass", "Deepglass Cavern City", "terraced subterranean stations and luminous vertical neighborhoods", "air shafts, safe drainage, redundant exits, protected mushroom agriculture", "deepslate, tuff, copper, tinted glass, warm lights", "arched retaining ribs and glazed cavern balconies", "elevators and rail rings connect stacked terraces", "central light well and deep-route atlas hall", "toxic-cave form adds sealed observation galleries and decon locks", "Build only in surveyed cleared volumes; natural cave ecosystems and ancient structures remain untouched."),
            style("floating_skyport", "Floating Skyport City", "air docks, suspended concourses, and modular flying infrastructure", "wind bracing, redundant moorings, enclosed passenger routes, rescue access", "light metal, canvas-toned blocks, copper, glass", "hangar ribs, observation bubbles, beacon-tipped masts", "radial docks connect to a compact protected core", "air traffic tower and public rescue hangar", "ocean version becomes a storm-rated floating harbor", "No structure actually flies unless its installed vehicle mod supports and controls that behavior."),
            style("underwater_archive", "Underwater Archive City", "pressure domes, drowned streets, dive stations, and reef courtyards", "airlocks, redundant glass, vertical escape paths, dry service corridors", "prismarine, stone, copper, cyan glass, warm lanterns", "domed halls and thick framed view galleries", "pressure-safe corridors connect separate habitat cells", "chart archive, rescue lock, and ocean observatory", "frozen-ocean form reaches the surface through an ice-maze beacon", "Do not drain or overwrite living ocean monuments; place reviewed additions at a safe respectful distance."),
            style("forlorn_academy", "Forlorn Hollow Academy", "dark cave scholarship, memorial ruins, and guarded magical study", "low light discipline, marked safe paths, refuge rooms, sealed dangerous wings", "deepslate, blackstone, purple glass, candles, bone-white accents", "tall narrow towers embedded in rock and hanging bridges", "a looped cloister keeps students away from forbidden shafts", "memory vault and supervised spell arena", "surface form becomes a ruined town rebuilt around an intact archive", "Preserve the mod's dangerous atmosphere and never turn hostile content into an unsupervised school playground."));

    /**
     * Private and empty, so the class cannot be instantiated from outside.
     */
    private ArchitectureStyleCatalog() {
    }

    /**
     * Returns the first entry whose id matches exactly, or an empty Optional when nothing matches.
     */
    public static Optional<Entry> byId(String id) {
        // The scan is linear over ENTRIES in declaration order and uses String.equals, so the
        // match is case-sensitive and exact. For example, "korean_hanok" finds the tenth entry,
        // while "Korean_Hanok" or "korean_hanok " finds nothing. A null id gives an empty Optional
        // rather than an exception, because each entry's non-null id is the receiver of equals and
        // equals(null) is false.
        return ENTRIES.stream().filter(entry -> entry.id().equals(id)).findFirst();
    }

    /**
     * Positional shorthand for building an Entry, so the table above reads as one call per style.
     * Several parameters have shorter names than the record components they fill: climate fills
     * climateResponse, street fills streetPattern, landmark fills civicLandmark, extreme fills
     * extremeAdaptation and rule fills respectRule.
     */
    private static Entry style(String id, String name, String inspiration, String climate, String palette,
                               String roofAndFacade, String street, String landmark, String extreme, String rule) {
        // All ten parameters are Strings, so the compiler cannot catch two arguments given in the
        // wrong order. A swapped pair still passes the blank check and would silently put text in
        // the wrong field. Validation happens in the Entry constructor, not here.
        return new Entry(id, name, inspiration, climate, palette, roofAndFacade, street, landmark, extreme, rule);
    }
}
