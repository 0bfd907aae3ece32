package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Resolves which culture's jurisdiction covers a position; the nearest center wins on overlap. */
public final class CultureJurisdiction {
    private CultureJurisdiction() {
    }

    public static Optional<CultureRecord> at(MinecraftServer server, ResourceLocation dimension, BlockPos pos) {
        return CultureSavedData.get(server).cultures().stream()
                .filter(culture -> culture.dimension().equals(dimension))
                .filter(culture -> contains(culture, pos))
                .min(Comparator.comparingDouble(culture -> culture.center().m_123331_(pos)));
    }

    public static boolean contains(CultureRecord culture, BlockPos pos) {
        int radius = CultureCivics.profile(culture).jurisdictionRadius();
        return culture.center().m_123331_(pos) <= (long) radius * radius;
    }
}
