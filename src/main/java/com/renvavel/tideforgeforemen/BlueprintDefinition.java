/*
 * Describes a buildable structure as metadata plus a list of block ids placed at offsets from an
 * origin, and keeps both immutable after construction. Instances come from create, which takes
 * in-memory values, or from parse, which reads a JSON object of single placements and box fills.
 * Both paths collapse repeated cells by an "x,y,z" key and reject two different block ids at one
 * cell. Both also enforce MAX_BLOCKS and MAX_RADIUS. compile then maps the stored offsets to world
 * positions with a BlueprintRotation, and materialCounts tallies how many cells use each block id.
 */
package com.renvavel.tideforgeforemen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

public final class BlueprintDefinition {
    /**
     * parse accepts only this value for the "format" key.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Upper limit on distinct cells in one blueprint. For a single fill, parse applies it before
     * expanding the fill, and during expansion it applies it to the running total.
     */
    public static final int MAX_BLOCKS = 4096;
    /**
     * Each offset coordinate must lie in the range -32 to 32, so the largest possible footprint is
     * 65 cells along each axis.
     */
    public static final int MAX_RADIUS = 32;

    private final ResourceLocation id;
    private final String displayName;
    private final String description;
    private final ForemanSpecialty specialty;
    private final BuildCategory category;
    private final HazardClass hazardClass;
    private final Set<String> requiredMods;
    private final List<String> checklist;
    /**
     * Holds one entry per distinct cell, in the order the cells were first added.
     */
    private final List<RelativeBlock> blocks;

    /**
     * One cell of the blueprint, given as an offset from the origin before rotation.
     */
    public record RelativeBlock(int x, int y, int z, ResourceLocation blockId) {
    }

    private BlueprintDefinition(ResourceLocation id, String displayName, String description,
                                ForemanSpecialty specialty, BuildCategory category, HazardClass hazardClass,
                                Set<String> requiredMods, List<String> checklist, List<RelativeBlock> blocks) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.specialty = specialty;
        this.category = category;
        this.hazardClass = hazardClass;
        // Only read-only views are handed out, and the backing collections are fresh ones built in
        // create or parse that no other code keeps a reference to.
        this.requiredMods = Collections.unmodifiableSet(requiredMods);
        this.checklist = Collections.unmodifiableList(checklist);
        this.blocks = Collections.unmodifiableList(blocks);
    }

    public ResourceLocation id() { return id; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public ForemanSpecialty specialty() { return specialty; }
    public BuildCategory category() { return category; }
    public HazardClass hazardClass() { return hazardClass; }
    public Set<String> requiredMods() { return requiredMods; }
    public List<String> checklist() { return checklist; }
    public List<RelativeBlock> blocks() { return blocks; }
    /**
     * Returns true only for HazardClass.ORDINARY; every other hazard class gives false.
     */
    public boolean autonomousSafe() { return hazardClass == HazardClass.ORDINARY; }

    /**
     * Returns one PlannedBlock per stored cell, in stored order, so the result for a given
     * blueprint always has blocks().size() entries.
     */
    public List<PlannedBlock> compile(BlockPos origin, BlueprintRotation rotation) {
        List<PlannedBlock> compiled = new ArrayList<>(blocks.size());
        for (RelativeBlock block : blocks) {
            // The offset is rotated first and only then combined with origin through
            // BlockPos.m_121955_, so the rotation applies to the offset rather than to the world
            // position.
            BlockPos rotated = rotation.rotate(block.x, block.y, block.z);
            compiled.add(new PlannedBlock(origin.m_121955_(rotated), block.blockId));
        }
        return compiled;
    }

    /**
     * Counts cells per block id, with keys in the order each id first appears. For example, cells
     * of stone, glass and stone give stone=2 and glass=1.
     */
    public Map<ResourceLocation, Integer> materialCounts() {
        Map<ResourceLocation, Integer> totals = new LinkedHashMap<>();
        for (RelativeBlock block : blocks) {
            totals.merge(block.blockId, 1, Integer::sum);
        }
        return totals;
    }

    public static BlueprintDefinition create(ResourceLocation id, String displayName, String description,
                                             ForemanSpecialty specialty, BuildCategory category,
                                             HazardClass hazardClass, Set<String> requiredMods,
                                             List<String> checklist, List<RelativeBlock> sourceBlocks) {
        // Unlike parse, create has no defaults for these four values, so null is rejected
        // outright.
        if (id == null || specialty == null || category == null || hazardClass == null) {
            throw new IllegalArgumentException("Runtime blueprint metadata is incomplete");
        }
        if (displayName == null || displayName.isBlank()) {
            throw new IllegalArgumentException("Runtime blueprint needs a display name");
        }
        if (sourceBlocks == null || sourceBlocks.isEmpty()) {
            throw new IllegalArgumentException("Runtime blueprint contains no blocks");
        }
        // This limit is checked on the raw input list, before duplicates are merged, so 4097
        // entries are rejected even if they collapse to fewer distinct cells.
        if (sourceBlocks.size() > MAX_BLOCKS) {
            throw new IllegalArgumentException("Runtime blueprint has " + sourceBlocks.size()
                    + " blocks; maximum is " + MAX_BLOCKS);
        }
        LinkedHashMap<String, RelativeBlock> blocks = new LinkedHashMap<>();
        for (RelativeBlock sourceBlock : sourceBlocks) {
            if (sourceBlock == null || sourceBlock.blockId() == null) {
                throw new IllegalArgumentException("Runtime blueprint contains an incomplete block");
            }
            if (Math.abs(sourceBlock.x()) > MAX_RADIUS || Math.abs(sourceBlock.y()) > MAX_RADIUS
                    || Math.abs(sourceBlock.z()) > MAX_RADIUS) {
                throw new IllegalArgumentException("Runtime blueprint block lies outside the " + MAX_RADIUS + " block radius");
            }
            // Builds the cell key from the coordinates, for example "1,-2,0", the same key format
            // that add uses.
            String key = sourceBlock.x() + "," + sourceBlock.y() + "," + sourceBlock.z();
            // putIfAbsent keeps the first entry for a cell, so an exact repeat is dropped without
            // error and only a different block id at the same cell throws.
            RelativeBlock existing = blocks.putIfAbsent(key, sourceBlock);
            if (existing != null && !existing.blockId().equals(sourceBlock.blockId())) {
                throw new IllegalArgumentException("Conflicting runtime blocks at " + key + ": "
                        + existing.blockId() + " and " + sourceBlock.blockId());
            }
        }
        // A null description becomes "", and null requiredMods or checklist become empty
        // collections. Unlike parse, create copies these values as given, without trimming them or
        // removing empty strings.
        return new BlueprintDefinition(id, displayName, description == null ? "" : description, specialty, category,
                hazardClass, new LinkedHashSet<>(requiredMods == null ? Set.of() : requiredMods),
                new ArrayList<>(checklist == null ? List.of() : checklist), new ArrayList<>(blocks.values()));
    }

    public static BlueprintDefinition parse(ResourceLocation id, JsonObject root) {
        // FORMAT_VERSION is passed as the default value for the "format" key.
        int format = GsonHelper.m_13824_(root, "format", FORMAT_VERSION);
        if (format != FORMAT_VERSION) {
            throw new JsonParseException("Unsupported blueprint format " + format);
        }
        // The id's string form is passed as the default display name.
        String displayName = GsonHelper.m_13851_(root, "display_name", id.toString());
        String description = GsonHelper.m_13851_(root, "description", "");
        ForemanSpecialty specialty = ForemanSpecialty.fromId(GsonHelper.m_13851_(root, "specialty", "builder"));
        // Specialty is read first because it is passed to BuildCategory.fromId along with the
        // category text.
        BuildCategory category = BuildCategory.fromId(GsonHelper.m_13851_(root, "category", ""), specialty);
        HazardClass hazardClass = HazardClass.fromId(GsonHelper.m_13851_(root, "hazard_class", "ordinary"));
        Set<String> requiredMods = new LinkedHashSet<>();
        for (JsonElement element : GsonHelper.m_13832_(root, "required_mods", new JsonArray())) {
            // Each entry is trimmed, and empty ones are skipped; the LinkedHashSet also merges
            // repeated mod ids while keeping first-seen order.
            String modId = element.getAsString().trim();
            if (!modId.isEmpty()) {
                requiredMods.add(modId);
            }
        }
        List<String> checklist = new ArrayList<>();
        for (JsonElement element : GsonHelper.m_13832_(root, "completion_checklist", new JsonArray())) {
            String step = element.getAsString().trim();
            if (!step.isEmpty()) {
                checklist.add(step);
            }
        }

        // All placements are added before any fills. A fill may overlap a placement with the same
        // block id, but a different block id at a shared cell throws.
        LinkedHashMap<String, RelativeBlock> blocks = new LinkedHashMap<>();
        for (JsonElement element : GsonHelper.m_13832_(root, "placements", new JsonArray())) {
            JsonObject placement = GsonHelper.m_13918_(element, "placement");
            // The position must be an array of exactly three numbers, which vector enforces.
            // Placement coordinates are range-checked only in the final loop after all fills.
            int[] pos = vector(GsonHelper.m_13933_(placement, "pos"), "pos");
            add(blocks, pos[0], pos[1], pos[2], blockId(placement));
        }
        for (JsonElement element : GsonHelper.m_13832_(root, "fills", new JsonArray())) {
            JsonObject fill = GsonHelper.m_13918_(element, "fill");
            int[] from = vector(GsonHelper.m_13933_(fill, "from"), "from");
            int[] to = vector(GsonHelper.m_13933_(fill, "to"), "to");
            ResourceLocation blockId = blockId(fill);
            // When outline is true, only the shell of the box is filled and the interior is left
            // empty.
            boolean outline = GsonHelper.m_13855_(fill, "outline", false);
            // from and to may be given in either order, because the min and max along each axis
            // are taken before use.
            int minX = Math.min(from[0], to[0]), maxX = Math.max(from[0], to[0]);
            int minY = Math.min(from[1], to[1]), maxY = Math.max(from[1], to[1]);
            int minZ = Math.min(from[2], to[2]), maxZ = Math.max(from[2], to[2]);
            if (outsideRadius(minX) || outsideRadius(maxX) || outsideRadius(minY) || outsideRadius(maxY)
                    || outsideRadius(minZ) || outsideRadius(maxZ)) {
                throw new JsonParseException("Blueprint block lies outside the " + MAX_RADIUS + " block radius");
            }
            // Each size is the inclusive span, so from 0 to 4 on an axis gives 5 cells.
            long sizeX = (long) maxX - minX + 1, sizeY = (long) maxY - minY + 1, sizeZ = (long) maxZ - minZ + 1;
            long fillCount = sizeX * sizeY * sizeZ;
            if (outline) {
                // Subtracts the interior cells from the count. For example, a 5×3×5 box has 75
                // cells, and its outline removes 3×1×3 = 9 of them, leaving 66. If any size is 2
                // or less, the interior term is 0, because every cell then lies on an edge.
                fillCount -= Math.max(0L, sizeX - 2) * Math.max(0L, sizeY - 2) * Math.max(0L, sizeZ - 2);
            }
            // This estimate covers only the current fill; the running total across all fills and
            // placements is checked inside add.
            if (fillCount > MAX_BLOCKS) {
                throw new JsonParseException("Blueprint has " + fillCount + " blocks; maximum is " + MAX_BLOCKS);
            }
            // Cells are added in y, then z, then x order, which fixes their order in blocks, in
            // compile output and in materialCounts.
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int x = minX; x <= maxX; x++) {
                        boolean edge = x == minX || x == maxX || y == minY || y == maxY || z == minZ || z == maxZ;
                        if (!outline || edge) {
                            add(blocks, x, y, z, blockId);
                        }
                    }
                }
            }
        }
        // Both arrays default to empty, so a JSON object that has neither "placements" nor "fills"
        // is rejected here.
        if (blocks.isEmpty()) {
            throw new JsonParseException("Blueprint contains no blocks");
        }
        if (blocks.size() > MAX_BLOCKS) {
            throw new JsonParseException("Blueprint has " + blocks.size() + " blocks; maximum is " + MAX_BLOCKS);
        }
        // This is the range check for coordinates that came from placements, since fills were
        // already checked before they were expanded.
        for (RelativeBlock block : blocks.values()) {
            if (outsideRadius(block.x) || outsideRadius(block.z)
                    || outsideRadius(block.y)) {
                throw new JsonParseException("Blueprint block lies outside the " + MAX_RADIUS + " block radius");
            }
        }
        return new BlueprintDefinition(id, displayName, description, specialty, category, hazardClass,
                requiredMods, checklist, new ArrayList<>(blocks.values()));
    }

    /**
     * Inserts one cell, throwing on a different block id at the same cell and ignoring an exact
     * repeat.
     */
    private static void add(LinkedHashMap<String, RelativeBlock> blocks, int x, int y, int z, ResourceLocation blockId) {
        String key = x + "," + y + "," + z;
        RelativeBlock existing = blocks.get(key);
        if (existing != null && !existing.blockId.equals(blockId)) {
            throw new JsonParseException("Conflicting blocks at " + key + ": " + existing.blockId + " and " + blockId);
        }
        blocks.putIfAbsent(key, new RelativeBlock(x, y, z, blockId));
        // Because the size is checked after every insert, parsing stops as soon as the 4097th
        // distinct cell is added.
        if (blocks.size() > MAX_BLOCKS) {
            throw new JsonParseException("Blueprint has " + blocks.size() + " blocks; maximum is " + MAX_BLOCKS);
        }
    }

    private static boolean outsideRadius(int coordinate) {
        // Widening to long before Math.abs matters for Integer.MIN_VALUE, whose int absolute value
        // is still negative and would otherwise pass the check.
        return Math.abs((long) coordinate) > MAX_RADIUS;
    }

    private static int[] vector(JsonArray values, String name) {
        // Arrays with two or four elements are rejected; only a three-element array is accepted.
        if (values.size() != 3) {
            throw new JsonParseException(name + " must contain exactly three integers");
        }
        return new int[]{values.get(0).getAsInt(), values.get(1).getAsInt(), values.get(2).getAsInt()};
    }

    private static ResourceLocation blockId(JsonObject object) {
        String raw = GsonHelper.m_13906_(object, "block");
        // A null result from ResourceLocation.m_135820_ is turned into a JsonParseException that
        // includes the raw text.
        ResourceLocation parsed = ResourceLocation.m_135820_(raw);
        if (parsed == null) {
            throw new JsonParseException("Invalid block id " + raw);
        }
        return parsed;
    }
}
