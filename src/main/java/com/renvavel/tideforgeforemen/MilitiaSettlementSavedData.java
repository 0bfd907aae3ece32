/*
 * Keeps the server's militia settlements in one map keyed by settlement id, stored in the world's
 * DimensionDataStorage under a fixed name. get returns the stored copy or creates an empty one.
 * register, update and removeResident replace whole immutable records in the map and then call
 * m_77762_. m_7176_ writes the map back in insertion order, together with the latest registration
 * time seen.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;

public final class MilitiaSettlementSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "tideforge_militia_settlements";

    /**
     * Insertion-ordered, so settlements are saved in the order they were first added; a record
     * with an existing id replaces the value without moving it.
     */
    private final Map<UUID, MilitiaSettlementRecord> settlements = new LinkedHashMap<>();
    private long lastSettlementGameTime;

    public static MilitiaSettlementSavedData get(MinecraftServer server) {
        DimensionDataStorage storage = server.m_129783_().m_8895_();
        return storage.m_164861_(MilitiaSettlementSavedData::load, MilitiaSettlementSavedData::new, DATA_NAME);
    }

    public static MilitiaSettlementSavedData load(CompoundTag tag) {
        MilitiaSettlementSavedData data = new MilitiaSettlementSavedData();
        data.lastSettlementGameTime = Math.max(0L, tag.m_128454_("LastSettlement"));
        ListTag records = tag.m_128437_("Settlements", 10);
        // A broken entry is logged and skipped, so one bad record does not lose the rest; if two
        // entries share an id, the later one wins.
        for (int index = 0; index < records.size(); index++) {
            try {
                MilitiaSettlementRecord record = MilitiaSettlementRecord.load(records.m_128728_(index));
                data.settlements.put(record.id(), record);
            } catch (RuntimeException exception) {
                LOGGER.error("Skipped invalid Tideforge militia settlement", exception);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("LastSettlement", lastSettlementGameTime);
        ListTag records = new ListTag();
        for (MilitiaSettlementRecord record : settlements.values()) {
            records.add(record.save());
        }
        tag.m_128365_("Settlements", records);
        return tag;
    }

    public Collection<MilitiaSettlementRecord> settlements() {
        return List.copyOf(settlements.values());
    }

    public Optional<MilitiaSettlementRecord> settlement(UUID id) {
        return Optional.ofNullable(settlements.get(id));
    }

    public long lastSettlementGameTime() {
        return lastSettlementGameTime;
    }

    /**
     * Inserts or replaces by id; lastSettlementGameTime only grows, and a negative gameTime counts
     * as 0.
     */
    public void register(MilitiaSettlementRecord record, long gameTime) {
        settlements.put(record.id(), record);
        lastSettlementGameTime = Math.max(lastSettlementGameTime, Math.max(0L, gameTime));
        m_77762_();
    }

    /**
     * Unlike register, an unknown id is ignored rather than added, and the registration time is
     * left alone.
     */
    public void update(MilitiaSettlementRecord record) {
        if (!settlements.containsKey(record.id())) {
            return;
        }
        settlements.put(record.id(), record);
        m_77762_();
    }

    /**
     * A resident listed in several settlements is removed from each; m_77762_ is called only when
     * at least one record changed.
     */
    public void removeResident(UUID resident) {
        boolean changed = false;
        for (MilitiaSettlementRecord record : List.copyOf(settlements.values())) {
            if (!record.residents().contains(resident)) {
                continue;
            }
            settlements.put(record.id(), record.withoutResident(resident));
            changed = true;
        }
        if (changed) {
            m_77762_();
        }
    }
}
