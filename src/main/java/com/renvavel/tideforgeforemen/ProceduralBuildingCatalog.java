/*
 * Builds, once at class load, a fixed catalog of block-by-block building blueprints by crossing
 * every archetype with every style, layout and palette, and ranks them for a place in the world.
 * The static initializer walks the four nested lists and calls generate for each combination. It
 * records a VariantDescriptor under the same id, so later lookups can recover which archetype and
 * style produced a blueprint. generate lays floor, perimeter walls, interior partitions, a roof
 * picked by the style's grammar number and a per-archetype mast into a coordinate-keyed BlockPlan.
 * recommended and contextScore use the stored descriptors to rank blueprints against a context
 * string derived from biome and height.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Reproducible 576-structure catalog: 18 themes x 8 styles x 2 layouts x 2 palettes. */
public final class ProceduralBuildingCatalog {
    /**
     * A palette whose window equals this block gets gaps instead of window blocks. wall() skips
     * those positions, so they are absent from the plan rather than placed as air. The second
     * Terraced Coast palette is the one that names air as its window.
     */
    private static final ResourceLocation OPEN_WINDOW = new ResourceLocation("minecraft", "air");
    public static final int ARCHETYPE_COUNT = 18;
    public static final int STYLE_COUNT = 8;
    public static final int LAYOUT_COUNT = 2;
    public static final int PALETTE_COUNT = 2;
    /**
     * 18 × 8 × 2 × 2 = 576; the static initializer throws if the generated list or the descriptor
     * map has any other size.
     */
    public static final int EXPECTED_VARIANTS = ARCHETYPE_COUNT * STYLE_COUNT * LAYOUT_COUNT * PALETTE_COUNT;

    /**
     * Public summary of how one generated blueprint was produced. layout and palette are
     * zero-based indices, and preferredContexts is the style's context set, which contextScore
     * matches against the string from context().
     */
    public record VariantDescriptor(String archetypeId, String archetypeName, String styleId,
            String styleName, int layout, int palette, Set<String> preferredContexts) {}

    /**
     * width, depth and height are in blocks. generate centres the footprint on x = 0, z = 0 using
     * width / 2 and depth / 2, so odd sizes give a symmetric span; for example, width 7 covers x
     * from -3 to 3.
     */
    private record Archetype(String id, String name, ForemanSpecialty specialty, BuildCategory category,
            HazardClass hazard, int width, int depth, int height) {}

    /**
     * Each field is a full block id; palette() puts every path in the minecraft namespace.
     */
    private record Palette(String name, ResourceLocation foundation, ResourceLocation wall,
            ResourceLocation frame, ResourceLocation window, ResourceLocation roof) {}

    /**
     * roofGrammar selects the branch in addRoof. The eight styles use 0 to 7, and 6 has no case of
     * its own, so it falls to the hipped default. contexts feed contextScore: the plain biome
     * words earn 12, and coast, arid, cold and temperate earn the extra bonuses there.
     */
    private record Style(String id, String name, int roofGrammar, Set<String> contexts,
            Palette first, Palette second) {}

    /**
     * List order matters: addArchetypeSignature receives each entry's index in this list, which
     * sets where its mast stands and how tall it is, so reordering entries changes the generated
     * blocks.
     */
    private static final List<Archetype> ARCHETYPES = List.of(
            // Civic dwellings and social buildings.
            archetype("cottage", "Workers' Cottage", ForemanSpecialty.BUILDER, BuildCategory.CIVIC,
                    HazardClass.ORDINARY, 7, 7, 4),
            archetype("rowhouse", "Family Rowhouse", ForemanSpecialty.BUILDER, BuildCategory.CIVIC,
                    HazardClass.ORDINARY, 9, 7, 4),
            archetype("market", "Market Hall", ForemanSpecialty.BUILDER, BuildCategory.CIVIC,
                    HazardClass.ORDINARY, 11, 7, 4),
            archetype("council", "Council House", ForemanSpecialty.BUILDER, BuildCategory.CIVIC,
                    HazardClass.ORDINARY, 9, 9, 5),
            archetype("school", "Learning House", ForemanSpecialty.BUILDER, BuildCategory.CIVIC,
                    HazardClass.ORDINARY, 11, 9, 5),
            archetype("clinic", "Civic Clinic", ForemanSpecialty.BUILDER, BuildCategory.CIVIC,
                    HazardClass.ORDINARY, 13, 9, 5),
            // Food, greenery, and animals.
            archetype("farmstead", "Working Farmstead", ForemanSpecialty.BUILDER, BuildCategory.SURVIVAL,
                    HazardClass.ORDINARY, 11, 11, 5),
            archetype("greenhouse", "Conservatory Greenhouse", ForemanSpecialty.BUILDER,
                    BuildCategory.SURVIVAL, HazardClass.ORDINARY, 13, 11, 5),
            archetype("zoo_pavilion", "Wildlife Care Pavilion", ForemanSpecialty.BUILDER,
                    BuildCategory.SURVIVAL, HazardClass.ORDINARY, 15, 11, 5),
            // Industry and weather.
            archetype("workshop", "Engineering Workshop", ForemanSpecialty.ENGINEER, BuildCategory.INDUSTRY,
                    HazardClass.ORDINARY, 9, 13, 5),
            archetype("warehouse", "Material Warehouse", ForemanSpecialty.ENGINEER,
                    BuildCategory.INDUSTRY, HazardClass.ORDINARY, 11, 13, 6),
            archetype("rail_depot", "Rail Depot", ForemanSpecialty.ENGINEER, BuildCategory.INDUSTRY,
                    HazardClass.ORDINARY, 13, 13, 6),
            archetype("weather_observatory", "Weather Observatory", ForemanSpecialty.ENGINEER,
                    BuildCategory.SCIENCE, HazardClass.ORDINARY, 15, 13, 6),
            // Space, defense, and nuclear shells.
            archetype("airship_hangar", "Airship Hangar Shell", ForemanSpecialty.SPACE,
                    BuildCategory.SPACE, HazardClass.SPACE, 11, 15, 6),
            archetype("forcefield_bastion", "Forcefield Bastion Shell", ForemanSpecialty.DEFENSE,
                    BuildCategory.SECURITY, HazardClass.DEFENSE, 13, 15, 6),
            archetype("cannon_foundry", "Cannon Foundry Shell", ForemanSpecialty.DEFENSE,
                    BuildCategory.SECURITY, HazardClass.DEFENSE, 15, 15, 6),
            archetype("reactor_campus", "Reactor Campus Shell", ForemanSpecialty.NUCLEAR,
                    BuildCategory.SCIENCE, HazardClass.NUCLEAR, 17, 13, 7),
            archetype("orbital_gateway", "Orbital Gateway Shell", ForemanSpecialty.SPACE,
                    BuildCategory.SPACE, HazardClass.SPACE, 17, 15, 7));

    /**
     * Position in this list is also each style's roofGrammar number. The first palette of each
     * style becomes palette_1 and the second palette_2 in generated ids.
     */
    private static final List<Style> STYLES = List.of(
            style("frontier", "Frontier", 0, Set.of("plains", "forest", "temperate"),
                    palette("Oak & fieldstone", "cobblestone", "oak_planks", "oak_log", "glass", "oak_planks"),
                    palette("Spruce & masonry", "stone_bricks", "spruce_planks", "spruce_log", "glass", "spruce_planks")),
            style("machiya", "Machiya-inspired", 1, Set.of("forest", "rain", "bamboo", "cherry"),
                    palette("Dark timber", "stone_bricks", "dark_oak_planks", "spruce_log", "glass", "dark_oak_planks"),
                    palette("Light timber", "cobblestone", "spruce_planks", "dark_oak_log", "glass", "spruce_planks")),
            style("courtyard", "Shaded Courtyard", 2, Set.of("desert", "badlands", "savanna", "arid"),
                    palette("Warm sandstone", "sandstone", "cut_sandstone", "acacia_log", "glass", "smooth_sandstone"),
                    palette("Brick arcade", "smooth_sandstone", "sandstone", "bricks", "glass", "acacia_planks")),
            style("mainstreet", "Main Street", 3, Set.of("plains", "river", "temperate"),
                    palette("Red brick", "stone_bricks", "bricks", "oak_log", "glass", "brick_block"),
                    palette("Pale civic", "cobblestone", "birch_planks", "spruce_log", "glass", "stone_bricks")),
            style("hanok", "Hanok-inspired", 4, Set.of("mountain", "forest", "meadow"),
                    palette("Pine court", "cobblestone", "spruce_planks", "dark_oak_log", "glass", "spruce_planks"),
                    palette("Birch court", "stone_bricks", "birch_planks", "spruce_log", "glass", "dark_oak_planks")),
            style("nordic", "Northern Harbor", 5, Set.of("snow", "frozen", "taiga", "cold"),
                    palette("Spruce harbor", "stone", "spruce_planks", "cobblestone", "glass", "dark_oak_planks"),
                    palette("Dark harbor", "stone_bricks", "dark_oak_planks", "spruce_log", "glass", "stone_bricks")),
            style("mediterranean", "Terraced Coast", 6, Set.of("beach", "ocean", "warm", "coast"),
                    palette("Sand terrace", "sandstone", "smooth_sandstone", "acacia_planks", "glass", "bricks"),
                    palette("Coastal quarry", "cobblestone", "cobblestone", "cobblestone", "air", "cobblestone")),
            style("deepglass", "Deepglass", 7, Set.of("underground", "deep", "cave", "mountain"),
                    palette("Deepslate copper", "polished_deepslate", "deepslate_bricks", "copper_block", "glass", "deepslate_tiles"),
                    palette("Stone iron", "polished_andesite", "stone_bricks", "iron_block", "glass", "smooth_stone")));

    /**
     * All 576 blueprints in generation order: archetype outermost, then style, then layout, then
     * palette.
     */
    private static final List<BlueprintDefinition> GENERATED;
    /**
     * Keyed by the same id as each blueprint; recommended and contextScore read it, and ids
     * missing from it score 0.
     */
    private static final Map<ResourceLocation, VariantDescriptor> DESCRIPTORS;

    static {
        // Collects into mutable containers first and freezes them only after the size check.
        List<BlueprintDefinition> definitions = new ArrayList<>(EXPECTED_VARIANTS);
        Map<ResourceLocation, VariantDescriptor> descriptors = new LinkedHashMap<>();
        for (Archetype archetype : ARCHETYPES) {
            for (Style style : STYLES) {
                for (int layout = 0; layout < LAYOUT_COUNT; layout++) {
                    for (int paletteIndex = 0; paletteIndex < PALETTE_COUNT; paletteIndex++) {
                        Palette palette = paletteIndex == 0 ? style.first() : style.second();
                        BlueprintDefinition definition = generate(archetype, style, layout,
                                paletteIndex, palette);
                        definitions.add(definition);
                        // A duplicate id would overwrite an earlier entry here, leaving the map
                        // smaller than the list, which the check below catches.
                        descriptors.put(definition.id(), new VariantDescriptor(archetype.id(),
                                archetype.name(), style.id(), style.name(), layout, paletteIndex,
                                style.contexts()));
                    }
                }
            }
        }
        // Throwing during static initialization makes the class fail to load, so a wrong count
        // surfaces the first time the catalog is touched rather than yielding a partial list.
        if (definitions.size() != EXPECTED_VARIANTS || descriptors.size() != EXPECTED_VARIANTS) {
            throw new IllegalStateException("Procedural building catalog did not generate exactly 576");
        }
        GENERATED = List.copyOf(definitions);
        // Map.copyOf does not keep the LinkedHashMap's order; this map is only used for lookups by
        // id.
        DESCRIPTORS = Map.copyOf(descriptors);
    }

    private ProceduralBuildingCatalog() {}

    public static List<BlueprintDefinition> generated() {
        return GENERATED;
    }

    /**
     * Empty for any id the catalog did not generate.
     */
    public static Optional<VariantDescriptor> descriptor(ResourceLocation id) {
        return Optional.ofNullable(DESCRIPTORS.get(id));
    }

    /** Orders blueprints by how well their style fits the biome and height, then by a seed-stable order. */
    public static List<BlueprintDefinition> recommended(Collection<BlueprintDefinition> available,
            ResourceLocation biome, int y, long seed) {
        // All candidates are scored against one context string, computed once here.
        String context = context(biome, y);
        // Highest contextScore comes first. Ties are broken by a hash of id and seed, so one seed
        // always gives the same order, while different seeds shuffle equally fitting blueprints.
        // The id string settles any remaining collision, so the result is fully determined.
        return available.stream()
                .sorted(Comparator.comparingInt((BlueprintDefinition definition) ->
                        contextScore(definition.id(), context)).reversed()
                        .thenComparingLong(definition -> stableOrder(definition.id(), seed))
                        .thenComparing(definition -> definition.id().toString()))
                .toList();
    }

    /**
     * Height wins over biome: any y below 48 is underground whatever the biome. Otherwise the
     * checks run in order and the first match decides, so a biome path containing both snow and
     * forest becomes snow. A null biome reads as unknown and falls through to plains.
     */
    public static String context(ResourceLocation biome, int y) {
        if (y < 48) {
            return "underground";
        }
        // The string from m_135815_ is lowercased with the root locale, so matching does not
        // depend on the server's default locale.
        String id = biome == null ? "unknown" : biome.m_135815_().toLowerCase(Locale.ROOT);
        if (containsAny(id, "ocean", "beach", "coast")) {
            return "ocean";
        }
        if (containsAny(id, "desert", "badlands", "savanna")) {
            return "desert";
        }
        if (containsAny(id, "snow", "frozen", "ice", "taiga")) {
            return "snow";
        }
        if (containsAny(id, "mountain", "peak", "slope", "windswept", "meadow")) {
            return "mountain";
        }
        if (containsAny(id, "forest", "jungle", "grove", "bamboo", "cherry")) {
            return "forest";
        }
        if (containsAny(id, "swamp", "mangrove", "rain")) {
            return "rain";
        }
        return "plains";
    }

    /**
     * A matching context earns 12, and some contexts add a bonus for a related tag. Worked values
     * with the shown styles: ocean on Terraced Coast gives 12 + 8 = 20, desert on Shaded Courtyard
     * 20, snow on Northern Harbor 20, plains on Frontier or Main Street 12 + 6 = 18, and mountain
     * on Hanok or Deepglass 12.
     */
    static int contextScore(ResourceLocation id, String context) {
        VariantDescriptor descriptor = DESCRIPTORS.get(id);
        if (descriptor == null) {
            return 0;
        }
        int score = descriptor.preferredContexts().contains(context) ? 12 : 0;
        // Each bonus is added independently of the base match, so a style tagged only with the
        // related word still scores the bonus alone.
        if (context.equals("ocean") && descriptor.preferredContexts().contains("coast")) {
            score += 8;
        }
        if (context.equals("desert") && descriptor.preferredContexts().contains("arid")) {
            score += 8;
        }
        if (context.equals("snow") && descriptor.preferredContexts().contains("cold")) {
            score += 8;
        }
        if (context.equals("plains") && descriptor.preferredContexts().contains("temperate")) {
            score += 6;
        }
        return score;
    }

    /**
     * Builds one blueprint in a fixed order: floor, perimeter walls, interior partitions, roof,
     * then mast. BlockPlan keeps the last block written at each coordinate, so later steps
     * override earlier ones where they overlap.
     */
    private static BlueprintDefinition generate(Archetype archetype, Style style, int layout,
            int paletteIndex, Palette palette) {
        // Example: cottage, frontier, layout 0, palette 0 gives the path
        // generated/cottage/frontier/layout_1/palette_1; indices appear one-based.
        String pathId = "generated/" + archetype.id() + "/" + style.id() + "/layout_"
                + (layout + 1) + "/palette_" + (paletteIndex + 1);
        ResourceLocation id = new ResourceLocation("tideforge_foremen", pathId);
        BlockPlan plan = new BlockPlan();
        int halfWidth = archetype.width() / 2;
        int halfDepth = archetype.depth() / 2;
        for (int z = -halfDepth; z <= halfDepth; z++) {
            for (int x = -halfWidth; x <= halfWidth; x++) {
                // The aisle strip is floored in frame blocks, at x = 0 for layout 0 and x = ±2 for
                // layout 1, matching where wall() leaves the door gaps.
                boolean aisle = layout == 0 ? x == 0 : x == -2 || x == 2;
                plan.put(x, 0, z, aisle ? palette.frame() : palette.foundation());
            }
        }
        // Walls start at y = 1, above the floor. The front and back rows include the corners; the
        // side loops stop one short at each end, so corners are not written twice.
        for (int y = 1; y <= archetype.height(); y++) {
            for (int x = -halfWidth; x <= halfWidth; x++) {
                wall(plan, x, y, -halfDepth, archetype, layout, palette, true);
                wall(plan, x, y, halfDepth, archetype, layout, palette, true);
            }
            for (int z = -halfDepth + 1; z < halfDepth; z++) {
                wall(plan, -halfWidth, y, z, archetype, layout, palette, false);
                wall(plan, halfWidth, y, z, archetype, layout, palette, false);
            }
        }
        if (layout == 0) {
            // Layout 0 places pairs of frame posts beside the centre aisle every fourth block,
            // starting two in from the back wall, at most three blocks high.
            for (int z = -halfDepth + 2; z <= halfDepth - 2; z += 4) {
                for (int y = 1; y <= Math.min(3, archetype.height()); y++) {
                    plan.put(-1, y, z, palette.frame());
                    plan.put(1, y, z, palette.frame());
                }
            }
        } else {
            // Wing partitions sit halfway to the side walls but never closer than two to the
            // centre. For a 7-wide cottage halfWidth / 2 is 1, so wing is 2 and the partitions
            // line the aisle strips.
            int wing = Math.max(2, halfWidth / 2);
            for (int z = -halfDepth + 2; z < halfDepth - 1; z++) {
                for (int y = 1; y <= Math.min(3, archetype.height()); y++) {
                    // Skipping z % 3 == 0 leaves a doorway column in each partition. With Java's
                    // remainder this holds for -3, 0 and 3 alike, so openings recur every three
                    // blocks on both sides of the centre.
                    if (z % 3 == 0) {
                        continue;
                    }
                    plan.put(-wing, y, z, palette.wall());
                    plan.put(wing, y, z, palette.wall());
                }
            }
        }
        addRoof(plan, style.roofGrammar(), halfWidth, halfDepth, archetype.height(), palette);
        // indexOf gives the archetype's position in ARCHETYPES, which is the number the signature
        // uses.
        addArchetypeSignature(plan, ARCHETYPES.indexOf(archetype), halfWidth, halfDepth,
                archetype.height(), palette);
        // Only ORDINARY archetypes get the survival-build note; every other hazard class gets the
        // shell-only warning as the third step.
        String hazardNote = archetype.hazard() == HazardClass.ORDINARY
                ? "Crew may build this structural shell from accounted survival materials."
                : "Shell only; player confirmation and the installed mod's native controls are required for every system.";
        // The display name joins style, archetype, one-based layout and palette name, for example
        // Frontier Workers' Cottage · L1 Oak & fieldstone. The blocks come from the plan in
        // first-placement order.
        return BlueprintDefinition.create(id,
                style.name() + " " + archetype.name() + " · L" + (layout + 1)
                        + " " + palette.name(),
                "A deterministic " + archetype.name().toLowerCase(Locale.ROOT) + " with "
                        + (layout == 0 ? "one central aisle" : "paired wings and a central court")
                        + ", adapted to the " + style.name() + " grammar and "
                        + palette.name() + " palette.", archetype.specialty(), archetype.category(),
                archetype.hazard(), Set.of(), List.of(
                        "Survey terrain and protected structures.",
                        "Account for every material and tool.", hazardNote), plan.blocks());
    }

    /**
     * xAxis is true for the front and back walls, where windows follow x, and false for the two
     * side walls, where they follow z.
     */
    private static void wall(BlockPlan plan, int x, int y, int z, Archetype archetype, int layout,
            Palette palette, boolean xAxis) {
        int halfWidth = archetype.width() / 2;
        int halfDepth = archetype.depth() / 2;
        // Door gaps exist only in the front wall at z = halfDepth, two blocks high, at the same x
        // positions as the floor aisle. Those cells are left unset.
        boolean entrance = z == halfDepth && y <= 2 && (layout == 0 ? x == 0 : Math.abs(x) == 2);
        if (entrance) {
            return;
        }
        // Corners take the frame block even on the window row.
        boolean corner = Math.abs(x) == halfWidth && Math.abs(z) == halfDepth;
        // floorMod keeps negative coordinates on the same three-block rhythm. On a 7-wide back
        // wall, windows fall at x = -3, 0 and 3; the outer two are corners, so only x = 0 becomes
        // a window.
        boolean window = y == 2 && (xAxis ? Math.floorMod(x, 3) == 0 : Math.floorMod(z, 3) == 0);
        if (window && !corner && palette.window().equals(OPEN_WINDOW)) {
            return;
        }
        plan.put(x, y, z, corner ? palette.frame() : window ? palette.window() : palette.wall());
    }

    private static void addRoof(BlockPlan plan, int grammar, int halfWidth, int halfDepth,
            int height, Palette palette) {
        // Roofs start one block above the top wall row.
        int top = height + 1;
        switch (grammar) {
            // A gable whose slopes step in from both side walls, one block in and one up per
            // level. With halfWidth 3 the rise is 4, so level 3 writes x = 0 from both sides and
            // the ridge is one block wide.
            case 0, 4 -> {
                int rise = Math.min(4, halfWidth + 1);
                for (int level = 0; level < rise; level++) {
                    for (int z = -halfDepth; z <= halfDepth; z++) {
                        plan.put(-halfWidth + level, top + level, z, palette.roof());
                        plan.put(halfWidth - level, top + level, z, palette.roof());
                    }
                }
            }
            // The same gable turned ninety degrees, stepping in from the front and back walls; the
            // rise is capped at 4.
            case 1, 5 -> {
                int rise = Math.min(4, halfDepth + 1);
                for (int level = 0; level < rise; level++) {
                    for (int x = -halfWidth; x <= halfWidth; x++) {
                        plan.put(x, top + level, -halfDepth + level, palette.roof());
                        plan.put(x, top + level, halfDepth - level, palette.roof());
                    }
                }
            }
            // A flat roof over the whole footprint, with a one-block frame parapet around its rim.
            case 2, 7 -> {
                for (int z = -halfDepth; z <= halfDepth; z++) {
                    for (int x = -halfWidth; x <= halfWidth; x++) {
                        plan.put(x, top, z, palette.roof());
                    }
                }
                for (int x = -halfWidth; x <= halfWidth; x++) {
                    plan.put(x, top + 1, -halfDepth, palette.frame());
                    plan.put(x, top + 1, halfDepth, palette.frame());
                }
                for (int z = -halfDepth + 1; z < halfDepth; z++) {
                    plan.put(-halfWidth, top + 1, z, palette.frame());
                    plan.put(halfWidth, top + 1, z, palette.frame());
                }
            }
            // A flat roof with raised crowns every fourth column counted from x = -halfWidth. With
            // halfWidth 3 the crowns are at x = -3 and x = 1.
            case 3 -> {
                for (int z = -halfDepth; z <= halfDepth; z++) {
                    for (int x = -halfWidth; x <= halfWidth; x++) {
                        boolean crown = Math.floorMod(x + halfWidth, 4) == 0;
                        plan.put(x, top + (crown ? 1 : 0), z, palette.roof());
                    }
                }
            }
            // Reached by grammar 6 and any unlisted value: a hipped roof whose ring shrinks by one
            // block on every side per level, up to four levels or until the shorter half-span runs
            // out.
            default -> {
                int rise = Math.min(4, Math.min(halfWidth, halfDepth) + 1);
                for (int level = 0; level < rise; level++) {
                    for (int x = -halfWidth + level; x <= halfWidth - level; x++) {
                        plan.put(x, top + level, -halfDepth + level, palette.roof());
                        plan.put(x, top + level, halfDepth - level, palette.roof());
                    }
                    for (int z = -halfDepth + level + 1; z < halfDepth - level; z++) {
                        plan.put(-halfWidth + level, top + level, z, palette.roof());
                        plan.put(halfWidth - level, top + level, z, palette.roof());
                    }
                }
            }
        }
    }

    private static void addArchetypeSignature(BlockPlan plan, int archetype, int halfWidth,
            int halfDepth, int height, Palette palette) {
        // The mast's x steps one block per archetype index across the interior, wrapping by 2 ×
        // halfWidth - 1 so it stays inside the side walls; it stands one block in from the back
        // wall. Example: orbital_gateway is index 17 with halfWidth 8, so x = -8 + 1 + 17 mod 15 =
        // -5.
        int x = -halfWidth + 1 + Math.floorMod(archetype, Math.max(1, halfWidth * 2 - 1));
        // Height grows by one for each six archetypes: indices 0 to 5 give 1 and 12 to 17 give 3.
        // The loop then draws mast + 2 blocks, capped at height + 2, so index 17 gets 5.
        int mast = 1 + archetype / 6;
        for (int y = 1; y <= Math.min(height + 2, mast + 2); y++) {
            plan.put(x, y, -halfDepth + 1, palette.frame());
        }
    }

    /**
     * Mixes the id string's hash with the seed through multiply and xor-shift steps. The result is
     * fixed for a given id and seed but changes between seeds.
     */
    private static long stableOrder(ResourceLocation id, long seed) {
        long value = id.toString().hashCode() * -7046029254386353131L ^ seed;
        value = (value ^ value >>> 33) * -49064778989728563L;
        return value ^ value >>> 33;
    }

    /**
     * Plain substring checks, so a needle found anywhere inside a longer biome path still matches.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static Archetype archetype(String id, String name, ForemanSpecialty specialty,
            BuildCategory category, HazardClass hazard, int width, int depth, int height) {
        return new Archetype(id, name, specialty, category, hazard, width, depth, height);
    }

    private static Style style(String id, String name, int roofGrammar, Set<String> contexts,
            Palette first, Palette second) {
        // Contexts are copied into an immutable set.
        return new Style(id, name, roofGrammar, Set.copyOf(contexts), first, second);
    }

    private static Palette palette(String name, String foundation, String wall, String frame,
            String window, String roof) {
        return new Palette(name, vanilla(foundation), vanilla(wall), vanilla(frame),
                vanilla(window), vanilla(roof));
    }

    private static ResourceLocation vanilla(String path) {
        // brick_block is rewritten to the bricks path; every other name is used as given.
        return new ResourceLocation("minecraft", path.equals("brick_block") ? "bricks" : path);
    }

    /**
     * Coordinate map keyed by the text x,y,z. Writing a coordinate again replaces its block but
     * keeps its first insertion position, so blocks() returns coordinates in the order they were
     * first placed.
     */
    private static final class BlockPlan {
        private final LinkedHashMap<String, BlueprintDefinition.RelativeBlock> values =
                new LinkedHashMap<>();

        void put(int x, int y, int z, ResourceLocation block) {
            values.put(x + "," + y + "," + z,
                    new BlueprintDefinition.RelativeBlock(x, y, z, block));
        }

        List<BlueprintDefinition.RelativeBlock> blocks() {
            // Returns an immutable snapshot; later puts do not change it.
            return List.copyOf(values.values());
        }
    }
}
