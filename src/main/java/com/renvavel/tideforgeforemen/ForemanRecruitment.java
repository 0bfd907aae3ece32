/*
 * Creates foreman entities for a player under crew limits. canRecruit applies a server-wide cap of
 * 64 registered foremen and, when owner.m_20310_(2) is false, a limit of five per owner with one
 * per specialty, messaging the player on each refusal. recruit searches fixed offsets for a
 * position ForemanSafety accepts, while the player overload of recruitAt uses one given position.
 * Both go through createAt into the static recruitAt, which checks operator authority, position
 * and the cap again, spawns the entity in survival mode and records it in ForemenSavedData.
 */
package com.renvavel.tideforgeforemen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Specialist recruitment gates and safe placement. */
public final class ForemanRecruitment {
    private ForemanRecruitment() {
    }

    public static ForemanEntity recruit(ServerPlayer owner, ForemanSpecialty specialty) {
        if (!canRecruit(owner, specialty)) return null;
        ServerLevel level = owner.m_284548_();
        // Eight neighbouring offsets are tried in this order at the same height, applied to the
        // block from owner.m_20183_(), and offset (0, 0) comes last. An accepted spot where
        // creation fails moves on to the next offset, and the message is sent only when all nine
        // fail.
        for (int[] offset : new int[][]{{1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {0, 0}}) {
            BlockPos candidate = owner.m_20183_().m_7918_(offset[0], 0, offset[1]);
            if (ForemanSafety.isSafeStandPosition(level, candidate)) {
                ForemanEntity entity = createAt(owner, specialty, candidate);
                if (entity != null) return entity;
            }
        }
        message(owner, "Clear a two-block-high space beside you before recruiting a specialist.");
        return null;
    }

    public static ForemanEntity recruitAt(ServerPlayer owner, ForemanSpecialty specialty, BlockPos position) {
        if (!canRecruit(owner, specialty)) return null;
        if (!ForemanSafety.isSafeStandPosition(owner.m_284548_(), position)) {
            message(owner, "That recruitment position needs solid footing and two blocks of clear space.");
            return null;
        }
        ForemanEntity entity = createAt(owner, specialty, position);
        if (entity == null) message(owner, "The guild could not safely place that specialist.");
        return entity;
    }

    private static boolean canRecruit(ServerPlayer owner, ForemanSpecialty specialty) {
        ForemenSavedData data = ForemenSavedData.get(owner.m_20194_());
        var owned = data.foremenFor(owner.m_20148_());
        // The 64 cap counts every registered foreman on the server and applies even when
        // m_20310_(2) holds; the per-owner limits below apply only when it does not.
        if (data.foremanCount() >= 64) {
            message(owner, "The server-wide Foremen crew limit has been reached.");
            return false;
        }
        if (!owner.m_20310_(2)) {
            if (owned.size() >= 5) {
                message(owner, "Your survival guild is full: one specialist of each type is allowed.");
                return false;
            }
            if (owned.stream().anyMatch(record -> record.specialty() == specialty)) {
                message(owner, "Your survival guild already has a " + specialty.displayName + ".");
                return false;
            }
        }
        return true;
    }

    private static ForemanEntity createAt(ServerPlayer owner, ForemanSpecialty specialty, BlockPos position) {
        ForemanEntity entity = recruitAt(owner.m_20194_(), owner.m_284548_(), owner.m_20148_(), specialty, position, owner.m_146908_());
        if (entity != null) message(owner, entity.m_7755_().getString() + " joined your guild in survival-material mode.");
        return entity;
    }

    static ForemanEntity recruitAt(MinecraftServer server, ServerLevel level, UUID ownerId,
                                   ForemanSpecialty specialty, BlockPos position, float yaw) {
        // Validates on its own and returns null without messaging; the player overload of
        // recruitAt reports that null, while recruit simply tries its next offset.
        if (server == null || level == null || ownerId == null || specialty == null
            || position == null) return null;
        if (!ForemanMutationAuthority.isOperator(server, ownerId)) return null;
        if (!ForemanSafety.isSafeStandPosition(level, position)) return null;

        ForemenSavedData data = ForemenSavedData.get(server);
        if (data.foremanCount() >= 64) return null;
        var owned = data.foremenFor(ownerId);
        ForemanEntity entity = TideforgeForemen.FOREMAN.get().m_20615_(level);
        if (entity == null) return null;
        // The ordinal counts this owner's existing records of the same specialty: with two
        // already, the name ends in " 3".
        long ordinal = owned.stream().filter(record -> record.specialty() == specialty).count() + 1L;
        String name = specialty.displayName + " " + ordinal;
        entity.initialize(ownerId, specialty, name);
        entity.setWorkMode(ForemanWorkMode.SURVIVAL);
        // The +0.5 offsets place the entity at the middle of the block cell rather than at its
        // corner.
        entity.m_7678_(position.m_123341_() + 0.5D, position.m_123342_(),
            position.m_123343_() + 0.5D, yaw, 0.0F);
        // Registration happens only after both level calls succeed, so a rejected spawn leaves no
        // ForemanRecord behind.
        if (!level.m_45786_(entity)) return null;
        if (!level.m_7967_(entity)) return null;
        data.registerForeman(new ForemanRecord(entity.m_20148_(), ownerId, specialty, name));
        return entity;
    }

    private static void message(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_(message));
    }
}
