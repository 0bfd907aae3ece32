package com.renvavel.tideforgeforemen;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Operator checks for online players and, through the profile cache, offline ones. */
public final class ForemanMutationAuthority {
    private ForemanMutationAuthority() {}
    public static boolean isOperator(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) return false;
        ServerPlayer online = server.m_6846_().m_11259_(playerId);
        // Online players are checked directly at permission level 2.
        if (online != null) return online.m_20310_(2);
        if (server.m_129927_() == null) return false; // Without a profile cache an offline player cannot be resolved.
        // An offline player counts as an operator only if the profile cache resolves the id; an
        // unknown id gives false.
        return server.m_129927_().m_11002_(playerId)
                .map(server.m_6846_()::m_11303_).orElse(false);
    }
}
