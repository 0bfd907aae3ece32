/*
 * Holds one culture's identity, location, stage, four stats, contact and diplomacy state,
 * timestamps and a short report log as an immutable record. The compact constructor normalises
 * every instance: it rejects missing identity fields, fills in defaults, clamps the stats and
 * trims the reports. Because every with-method goes through copy and back into that constructor,
 * each update is re-validated and returns a new record. save and load map the record to and from a
 * compound tag, and append is shared with the simulation for adding reports under the same cap.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * One durable non-player culture.
 */
public record CultureRecord(
        UUID id,
        String sourceKey,
        String name,
        ResourceLocation dimension,
        BlockPos center,
        CultureKind kind,
        CultureStage stage,
        int population,
        int prosperity,
        int defense,
        int research,
        boolean contacted,
        CultureDiplomacy diplomacy,
        UUID rivalId,
        long lastSimulationMillis,
        long lastActiveGameTime,
        List<String> reports
) {
    /**
     * Cap on retained reports, used both by the constructor and by append; only the newest entries
     * survive.
     */
    private static final int MAX_REPORTS = 8;

    /**
     * Runs for every construction path (create, copy, load), so these rules hold for every
     * instance regardless of caller.
     */
    public CultureRecord {
        if (id == null || dimension == null || center == null || kind == null || stage == null) {
            throw new IllegalArgumentException("Incomplete culture record");
        }
        // A missing or blank source key falls back to the UUID string, so bySource lookups always
        // compare against a non-null key.
        sourceKey = sourceKey == null || sourceKey.isBlank() ? id.toString() : sourceKey;
        name = name == null || name.isBlank() ? kind.displayName : truncate(name, 64);
        // Population floor is 1, not 0, so a war turn can never drive a culture to zero; stats
        // above range, e.g. prosperity 130, are stored as 100.
        population = clamp(population, 1, 256);
        prosperity = clamp(prosperity, 0, 100);
        defense = clamp(defense, 0, 100);
        research = clamp(research, 0, 100);
        diplomacy = diplomacy == null ? CultureDiplomacy.PEACE : diplomacy;
        lastSimulationMillis = Math.max(0L, lastSimulationMillis);
        lastActiveGameTime = Math.max(0L, lastActiveGameTime);
        // Null or blank reports are dropped and long ones cut to 160 chars; if 10 remain, the
        // first two are discarded and the last 8 kept.
        List<String> cleaned = new ArrayList<>();
        for (String report : reports == null ? List.<String>of() : reports) {
            if (report != null && !report.isBlank()) cleaned.add(truncate(report, 160));
        }
        if (cleaned.size() > MAX_REPORTS) {
            cleaned = new ArrayList<>(cleaned.subList(cleaned.size() - MAX_REPORTS, cleaned.size()));
        }
        reports = List.copyOf(cleaned);
    }

    /**
     * Starting stats depend on kind: hostile cultures get population 5, prosperity 18, defense 38
     * and TENSION; others get 8, 24, 20 and PEACE. STARFARER gets research 32, all else 12. Kinds
     * that need no contact start already contacted.
     */
    public static CultureRecord create(
            UUID id,
            String sourceKey,
            String name,
            ResourceLocation dimension,
            BlockPos center,
            CultureKind kind,
            long nowMillis,
            long activeGameTime
    ) {
        return new CultureRecord(
                id,
                sourceKey,
                name,
                dimension,
                center.m_7949_(),
                kind,
                CultureStage.FOUNDING,
                kind.hostile() ? 5 : 8,
                kind.hostile() ? 18 : 24,
                kind.hostile() ? 38 : 20,
                kind == CultureKind.STARFARER ? 32 : 12,
                !kind.contactRequired(),
                kind.hostile() ? CultureDiplomacy.TENSION : CultureDiplomacy.PEACE,
                null,
                Math.max(0L, nowMillis),
                Math.max(0L, activeGameTime),
                List.of("Culture discovered at " + center.m_123341_() + ", " + center.m_123343_() + ".")
        );
    }

    /**
     * rivalId may be null; this wraps it for callers.
     */
    public Optional<UUID> rival() {
        return Optional.ofNullable(rivalId);
    }

    /**
     * Idempotent: a second call on an already contacted culture returns the same instance and adds
     * no duplicate report.
     */
    public CultureRecord withContact(long activeGameTime) {
        if (contacted) return this;
        return copy(stage, population, prosperity, defense, research, true, diplomacy, rivalId,
                lastSimulationMillis, activeGameTime,
                append(reports, "First contact established. The space program may now advance."));
    }

    public CultureRecord withDiplomacy(CultureDiplomacy nextState, UUID nextRival, String report) {
        // Unchanged state and rival return this, so the report is only logged when something
        // actually changes.
        if (nextState == diplomacy && Objects.equals(rivalId, nextRival)) return this;
        return copy(stage, population, prosperity, defense, research, contacted, nextState, nextRival,
                lastSimulationMillis, lastActiveGameTime, append(reports, report));
    }

    /**
     * Replaces the simulated fields wholesale and keeps contact, diplomacy, rival and last active
     * time; nextReports still passes through the constructor's cleaning.
     */
    public CultureRecord withSimulation(
            CultureStage nextStage,
            int nextPopulation,
            int nextProsperity,
            int nextDefense,
            int nextResearch,
            long nextSimulationMillis,
            List<String> nextReports
    ) {
        return copy(nextStage, nextPopulation, nextProsperity, nextDefense, nextResearch, contacted,
                diplomacy, rivalId, nextSimulationMillis, lastActiveGameTime, nextReports);
    }

    /**
     * Deltas are added before clamping, so prosperity 98 with a delta of +5 is stored as 100.
     */
    public CultureRecord withActivity(long activeGameTime, int prosperityDelta, int researchDelta) {
        return copy(stage, population, prosperity + prosperityDelta, defense,
                research + researchDelta, contacted, diplomacy, rivalId, lastSimulationMillis,
                activeGameTime, reports);
    }

    /**
     * Acts as a floor, never a demotion: at INDUSTRIAL a SETTLED floor keeps INDUSTRIAL, and a
     * null floor keeps the current stage; the report is appended either way.
     */
    public CultureRecord withStageMilestone(CultureStage floor, long activeGameTime, String report) {
        CultureStage next = floor != null && floor.ordinal() > stage.ordinal() ? floor : stage;
        return copy(next, population, prosperity, defense, research, contacted, diplomacy, rivalId,
                lastSimulationMillis, activeGameTime, append(reports, report));
    }

    /**
     * Adds three signed deltas, then the constructor clamps them; the report records why the stats
     * moved.
     */
    public CultureRecord withInfluence(
            long activeGameTime,
            int prosperityDelta,
            int defenseDelta,
            int researchDelta,
            String report
    ) {
        return copy(stage, population, prosperity + prosperityDelta, defense + defenseDelta,
                research + researchDelta, contacted, diplomacy, rivalId, lastSimulationMillis,
                activeGameTime, append(reports, report));
    }

    /**
     * Keeps id, source key, name, dimension, center and kind fixed; only the mutable state is
     * passed through.
     */
    private CultureRecord copy(
            CultureStage nextStage,
            int nextPopulation,
            int nextProsperity,
            int nextDefense,
            int nextResearch,
            boolean nextContacted,
            CultureDiplomacy nextDiplomacy,
            UUID nextRival,
            long nextSimulationMillis,
            long nextActiveGameTime,
            List<String> nextReports
    ) {
        return new CultureRecord(id, sourceKey, name, dimension, center, kind, nextStage,
                nextPopulation, nextProsperity, nextDefense, nextResearch, nextContacted,
                nextDiplomacy, nextRival, nextSimulationMillis, nextActiveGameTime, nextReports);
    }

    /**
     * Writes each field under a fixed key; stages, kinds and diplomacy are stored by their string
     * ids, so renaming an id breaks older saves.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128359_("Source", sourceKey);
        tag.m_128359_("Name", name);
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128356_("Center", center.m_121878_());
        tag.m_128359_("Kind", kind.id);
        tag.m_128359_("Stage", stage.id);
        tag.m_128405_("Population", population);
        tag.m_128405_("Prosperity", prosperity);
        tag.m_128405_("Defense", defense);
        tag.m_128405_("Research", research);
        tag.m_128379_("Contacted", contacted);
        tag.m_128359_("Diplomacy", diplomacy.id);
        // Rival is written only when present, and load treats a missing key as no rival.
        if (rivalId != null) tag.m_128362_("Rival", rivalId);
        tag.m_128356_("LastSimulation", lastSimulationMillis);
        tag.m_128356_("LastActive", lastActiveGameTime);
        ListTag reportTags = new ListTag();
        for (String report : reports) reportTags.add(StringTag.m_129297_(report));
        tag.m_128365_("Reports", reportTags);
        return tag;
    }

    /**
     * Requires Id, a string Dimension and Center or throws; other absent values are left to the
     * enum fromId fallbacks and the constructor's defaults and clamping.
     */
    static CultureRecord load(CompoundTag tag) {
        // 8 is the NBT string tag type
        if (!tag.m_128403_("Id") || !tag.m_128425_("Dimension", 8) || !tag.m_128441_("Center")) {
            throw new IllegalArgumentException("Incomplete culture record");
        }
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        // An unparsable dimension string is rejected here rather than producing a record with a
        // null dimension.
        if (dimension == null) throw new IllegalArgumentException("Invalid culture dimension");
        List<String> reports = new ArrayList<>();
        ListTag tags = tag.m_128437_("Reports", 8);
        for (Tag report : tags) reports.add(report.m_7916_());
        return new CultureRecord(
                tag.m_128342_("Id"),
                tag.m_128461_("Source"),
                tag.m_128461_("Name"),
                dimension,
                BlockPos.m_122022_(tag.m_128454_("Center")),
                CultureKind.fromId(tag.m_128461_("Kind")),
                CultureStage.fromId(tag.m_128461_("Stage")),
                tag.m_128451_("Population"),
                tag.m_128451_("Prosperity"),
                tag.m_128451_("Defense"),
                tag.m_128451_("Research"),
                tag.m_128471_("Contacted"),
                CultureDiplomacy.fromId(tag.m_128461_("Diplomacy")),
                tag.m_128403_("Rival") ? tag.m_128342_("Rival") : null,
                tag.m_128454_("LastSimulation"),
                tag.m_128454_("LastActive"),
                reports
        );
    }

    /**
     * Returns a new immutable list with the report added and only the last MAX_REPORTS kept;
     * unlike the constructor it does not shorten long reports, which happens when the list reaches
     * a record.
     */
    static List<String> append(List<String> reports, String report) {
        List<String> next = new ArrayList<>(reports == null ? List.<String>of() : reports);
        if (report != null && !report.isBlank()) next.add(report);
        // The subList view is safe to use here because List.copyOf copies it right after.
        if (next.size() > MAX_REPORTS) next = next.subList(next.size() - MAX_REPORTS, next.size());
        return List.copyOf(next);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Cuts by char count, e.g. a 70-char name becomes its first 64 chars.
     */
    private static String truncate(String value, int maxLength) {
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
