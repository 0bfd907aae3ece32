/*
 * Builds blueprint preview packets for a player on the server and sends them. show compiles a plan
 * at an origin and rotation, measures its bounds and keeps the positions that pass the level
 * checks. It then flags collisions and samples the kept blocks down to the render cap. showBounds
 * sends just a labelled box. A null input, an empty plan or a plan with no kept blocks sends a
 * clear instead, and the preview is also cleared when the player changes dimension or logs out.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlueprintPreviewService {
    private BlueprintPreviewService() {
    }

    public static void show(ServerPlayer player, BlueprintDefinition blueprint, BlockPos origin, BlueprintRotation rotation) {
        if (player == null || blueprint == null || origin == null || rotation == null) {
            clear(player);
            return;
        }
        ServerLevel level = player.m_284548_();
        List<PlannedBlock> planned = blueprint.compile(origin, rotation);
        if (planned.isEmpty()) {
            clear(player);
            return;
        }
        // Bounds grow over every planned block, including ones skipped below, so the box always
        // covers the whole plan.
        BlockPos minimum = planned.get(0).position();
        BlockPos maximum = minimum;
        List<BlueprintPreviewPacket.PreviewBlock> validBlocks = new ArrayList<>();
        int collisions = 0;
        for (PlannedBlock block : planned) {
            BlockPos position = block.position();
            minimum = new BlockPos(Math.min(minimum.m_123341_(), position.m_123341_()),
                    Math.min(minimum.m_123342_(), position.m_123342_()),
                    Math.min(minimum.m_123343_(), position.m_123343_()));
            maximum = new BlockPos(Math.max(maximum.m_123341_(), position.m_123341_()),
                    Math.max(maximum.m_123342_(), position.m_123342_()),
                    Math.max(maximum.m_123343_(), position.m_123343_()));
            // A position that fails any of these three checks is dropped and is not counted as
            // loaded or colliding.
            if (level.m_151570_(position) || !level.m_6857_().m_61937_(position)
                    || !level.m_46805_(position)) {
                continue;
            }
            // Collisions are counted over all kept blocks, so the count sent can exceed the number
            // of sampled blocks shown.
            boolean collision = !level.m_8055_(position).m_60795_()
                    || level.m_7702_(position) != null;
            if (collision) collisions++;
            validBlocks.add(new BlueprintPreviewPacket.PreviewBlock(
                    position.m_7949_(), block.blockId(), collision));
        }
        if (validBlocks.isEmpty()) {
            clear(player);
            return;
        }
        // Evenly sample the loaded blocks so the packet stays within the render cap.
        int[] indexes = BlueprintPreviewPolicy.sampledIndexes(validBlocks.size());
        List<BlueprintPreviewPacket.PreviewBlock> representativeBlocks = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            representativeBlocks.add(validBlocks.get(index));
        }
        // Sends the full plan size, the kept count and the collision count alongside only the
        // sampled blocks.
        ForemanNetwork.send(player, new BlueprintPreviewPacket(false, level.m_46472_().m_135782_(), blueprint.displayName(),
                planned.size(), validBlocks.size(), collisions, minimum.m_7949_(), maximum.m_7949_(),
                representativeBlocks));
    }

    /** Previews a labeled area spanning two corners. */
    public static void showBounds(ServerPlayer player, BlockPos cornerA, BlockPos cornerB, String label) {
        if (player == null || cornerA == null || cornerB == null) {
            clear(player);
            return;
        }
        // Each axis is sorted separately, so corners (5,70,-3) and (1,64,2) give minimum (1,64,-3)
        // and maximum (5,70,2) in whichever order they arrive.
        BlockPos minimum = new BlockPos(
                Math.min(cornerA.m_123341_(), cornerB.m_123341_()),
                Math.min(cornerA.m_123342_(), cornerB.m_123342_()),
                Math.min(cornerA.m_123343_(), cornerB.m_123343_()));
        BlockPos maximum = new BlockPos(
                Math.max(cornerA.m_123341_(), cornerB.m_123341_()),
                Math.max(cornerA.m_123342_(), cornerB.m_123342_()),
                Math.max(cornerA.m_123343_(), cornerB.m_123343_()));
        // Zero counts and an empty block list leave only the box and label to draw; a null or
        // blank label falls back to a default.
        ForemanNetwork.send(player, new BlueprintPreviewPacket(false, player.m_284548_().m_46472_().m_135782_(),
                label == null || label.isBlank() ? "Authorized resource zone" : label,
                0, 0, 0, minimum.m_7949_(), maximum.m_7949_(), List.of()));
    }

    public static void clear(ServerPlayer player) {
        // Returns without sending for a null player or when f_8906_ is null.
        if (player == null || player.f_8906_ == null) return;
        ForemanNetwork.send(player, BlueprintPreviewPacket.cleared());
    }

    @SubscribeEvent
    public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }
}
