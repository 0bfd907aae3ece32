/*
 * On the end phase of server ticks where the tick value read from the level held in `overworld` is
 * a non-zero multiple of 12000, each qualifying player may get one automatic settlement proposal.
 * `draftOne` pairs that player's idle foremen with blueprints of matching specialty, ranks the
 * pairs by `ProceduralBuildingCatalog.contextScore` and picks one by rotating through the best of
 * them. `findSafeAnchor` then walks square rings around the player for a surface position where
 * every compiled block passes `safeTargetVolume`. The proposal is stored in the shared
 * `SettlementPlansSavedData`, and the player is messaged only if the store accepts it.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementPlanningCoordinator {
    /**
     * Ticks between planning cycles, so with tick 0 skipped the first cycle runs at tick 12000,
     * then 24000, and so on.
     */
    private static final int PLAN_INTERVAL_TICKS = 12000;
    /**
     * Only proposals flagged automatic count toward this cap; the saved data separately caps all
     * proposals per owner at 12.
     */
    private static final int MAX_AUTOMATIC_PROPOSALS = 3;
    /**
     * Ring radii run 12, 16, …, 48 in steps of 4, giving at most 10 rings.
     */
    private static final int SEARCH_RADIUS = 48;
    private static final int SEARCH_STEP = 4;

    private SettlementPlanningCoordinator() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events arrive in both phases, so filtering on END runs the check once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.m_129783_();
        long tick = overworld.m_46467_();
        if (tick == 0 || tick % PLAN_INTERVAL_TICKS != 0) {
            return;
        }
        SettlementPlansSavedData plans = SettlementPlansSavedData.get(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // A player qualifies when `m_5833_` is false, they are in the same level as
            // `overworld`, and they hold fewer than 3 automatic proposals.
            if (!player.m_5833_() && player.m_284548_() == overworld
                && plans.forOwner(player.m_20148_()).stream()
                    .filter(SettlementProposal::automatic)
                    .count() < MAX_AUTOMATIC_PROPOSALS) {
                draftOne(player, plans, tick);
            }
        }
    }

    private static void draftOne(
        ServerPlayer player,
        SettlementPlansSavedData plans,
        long tick
    ) {
        ForemenSavedData foremen = ForemenSavedData.get(player.m_20194_());
        // Keeps foremen owned by the player that pass `m_6084_`, are not working and have no job
        // in `ForemenSavedData` with a busy worker. Sorting by UUID string makes the order
        // independent of lookup order, which the rotation below relies on.
        List<ForemanEntity> available = player.m_284548_().m_6443_(ForemanEntity.class,
            player.m_20191_().m_82400_(64.0),
            candidate -> candidate.m_6084_() && candidate.isOwnedBy(player.m_20148_())
                && !candidate.isWorking()
                && foremen.allJobs().stream().noneMatch(job -> job.foremanId()
                    .equals(candidate.m_20148_()) && job.workerBusy()))
            .stream()
            .sorted(Comparator.comparing(foreman -> foreman.m_20148_().toString()))
            .toList();
        if (available.isEmpty()) {
            return;
        }
        // Every foreman is crossed with every blueprint, so the same blueprint can appear once per
        // eligible foreman.
        List<PlanChoice> choices = new ArrayList<>();
        for (ForemanEntity foreman : available) {
            for (BlueprintDefinition blueprint : BlueprintManager.INSTANCE.all()) {
                if (blueprint.specialty() == foreman.specialty()
                    && isAutonomousCandidate(blueprint)
                    && !plans.containsBlueprint(player.m_20148_(), blueprint.id())
                    && blueprint.requiredMods().stream()
                        .allMatch(id -> ModList.get().isLoaded(id))) {
                    choices.add(new PlanChoice(foreman, blueprint));
                }
            }
        }
        if (choices.isEmpty()) {
            return;
        }
        // Falls back to minecraft:plains when the biome holder yields no key.
        ResourceLocation biome = player.m_284548_()
            .m_204166_(player.m_20183_()).m_203543_()
            .map(ResourceKey::m_135782_)
            .orElse(new ResourceLocation("minecraft", "plains"));
        String context = ProceduralBuildingCatalog.context(
            biome, player.m_20183_().m_123342_());
        // Highest context score first, with ties broken by blueprint id string so the list order
        // is deterministic.
        choices.sort(Comparator.comparingInt(
            (PlanChoice choice) -> ProceduralBuildingCatalog.contextScore(
                choice.blueprint().id(), context)).reversed()
            .thenComparing(choice -> choice.blueprint().id().toString()));
        // Example: with 20 choices the window is 16; a player hash of -5 at tick 36000 (cycle 3)
        // picks index `floorMod(-2, 16) = 14`. `floorMod` keeps negative hashes or overflowed sums
        // in range.
        int diversity = Math.min(16, choices.size());
        // Rotate through the best-scoring choices per player and planning cycle.
        PlanChoice selected = choices.get(Math.floorMod(
            player.m_20148_().hashCode() + (int) (tick / PLAN_INTERVAL_TICKS),
            diversity));
        // Rotation is fixed to NORTH here, and the same rotation is stored in the proposal so the
        // checked volume matches what will be built.
        Optional<BlockPos> anchor = findSafeAnchor(
            player.m_284548_(), selected.blueprint(), player.m_20183_(),
            BlueprintRotation.NORTH, SEARCH_RADIUS);
        if (anchor.isEmpty()) {
            return;
        }
        // The `true` argument marks the proposal automatic, which is what the cap in
        // `onServerTick` counts; `tick` becomes its creation time.
        SettlementProposal proposal = new SettlementProposal(UUID.randomUUID(),
            player.m_20148_(), selected.foreman().m_20148_(),
            selected.blueprint().id(), player.m_284548_().m_46472_()
            .m_135782_(), anchor.get(), BlueprintRotation.NORTH, tick, true,
            selected.foreman().m_7755_().getString()
            + " surveyed an empty site for "
            + selected.blueprint().category().displayName + ".");
        // `add` refuses once the player already has 12 proposals, in which case the draft is
        // discarded silently.
        if (plans.add(proposal)) {
            player.m_213846_(Component.m_237113_(
                selected.foreman().m_7755_().getString()
                    + " drafted a settlement proposal: "
                    + selected.blueprint().displayName()
                    + ". Review it in the Foreman city library."));
        }
    }

    static boolean isAutonomousCandidate(BlueprintDefinition blueprint) {
        // A null blueprint is rejected rather than dereferenced.
        return blueprint != null && blueprint.autonomousSafe();
    }

    static Optional<BlockPos> findSafeAnchor(
        ServerLevel level,
        BlueprintDefinition blueprint,
        BlockPos origin,
        BlueprintRotation rotation,
        int configuredRadius
    ) {
        // Example: a configured radius of 100 gives 48 and 2 gives 4. Since rings start at 12, any
        // `maxRadius` below 12 skips the loop and returns empty.
        int maxRadius = Math.max(4, Math.min(
            SEARCH_RADIUS, configuredRadius));
        // Walk square rings around the origin, checking each ring's four sides.
        for (int radius = 12; radius <= maxRadius; radius += SEARCH_STEP) {
            // Radii are multiples of 4, so the offsets land exactly on ±radius; at radius 12 that
            // is 7 offsets. The first passing candidate wins, with north checked before south,
            // west and east.
            for (int offset = -radius; offset <= radius; offset += SEARCH_STEP) {
                Optional<BlockPos> north = surface(level, origin.m_7918_(offset, 0, -radius));
                if (north.filter(anchor -> safeTargetVolume(
                    level, blueprint, anchor, rotation)).isPresent()) {
                    return north;
                }
                Optional<BlockPos> south = surface(level, origin.m_7918_(offset, 0, radius));
                if (south.filter(anchor -> safeTargetVolume(
                    level, blueprint, anchor, rotation)).isPresent()) {
                    return south;
                }
                // Corners were already tried as north or south positions, so west and east skip
                // them; a ring of radius 12 tests 14 + 10 = 24 positions.
                if (Math.abs(offset) == radius) {
                    continue;
                }
                Optional<BlockPos> west = surface(level, origin.m_7918_(-radius, 0, offset));
                if (west.filter(anchor -> safeTargetVolume(
                    level, blueprint, anchor, rotation)).isPresent()) {
                    return west;
                }
                Optional<BlockPos> east = surface(level, origin.m_7918_(radius, 0, offset));
                if (east.filter(anchor -> safeTargetVolume(
                    level, blueprint, anchor, rotation)).isPresent()) {
                    return east;
                }
            }
        }
        return Optional.empty();
    }

    private static Optional<BlockPos> surface(ServerLevel level, BlockPos position) {
        // A column for which `m_46805_` is false yields no candidate instead of a height.
        if (!level.m_46805_(position)) {
            return Optional.empty();
        }
        // The MOTION_BLOCKING_NO_LEAVES heightmap ignores leaves, so the anchor lands above
        // terrain rather than on tree canopies.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            position.m_123341_(), position.m_123343_());
        return Optional.of(new BlockPos(position.m_123341_(), y, position.m_123343_()));
    }

    static boolean safeTargetVolume(
        ServerLevel level,
        BlueprintDefinition blueprint,
        BlockPos anchor,
        BlueprintRotation rotation
    ) {
        // Every compiled position must pass all checks, and the first failure rejects the anchor;
        // a blueprint that compiles to no blocks passes.
        for (PlannedBlock block : blueprint.compile(anchor, rotation)) {
            BlockPos position = block.position();
            // A position is refused when `m_151570_` holds, when `m_61937_` or `m_46805_` fails,
            // when its state fails `m_60795_`, or when `m_7702_` returns anything non-null.
            if (level.m_151570_(position)
                || !level.m_6857_().m_61937_(position)
                || !level.m_46805_(position)
                || !level.m_8055_(position).m_60795_()
                || level.m_7702_(position) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs one eligible foreman with one blueprint for ranking and selection.
     */
    private record PlanChoice(ForemanEntity foreman, BlueprintDefinition blueprint) {
    }
}
