/*
 * Runs the bounded militia settlements through Forge events, with all settlement records kept in
 * the shared MilitiaSettlementSavedData. On server ticks it retargets faction soldiers every
 * BEHAVIOR_INTERVAL_TICKS; every CHECK_INTERVAL_TICKS it reinforces at most one settlement that
 * has a player nearby and may found at most one new settlement next to a player. A new settlement
 * starts from a cluster of protected civilians (civic garrison) or of living raiders (hostile
 * outpost), must pass MilitiaSettlementPolicy, and gets soldiers of the first entity type tagged
 * SETTLEMENT_MILITIA. Other handlers drop dead residents from the records, cancel allied fire and
 * hostile-on-hostile attacks, and let players read or raise a soldier's morale.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MilitiaSettlementCoordinator {
    /**
     * Membership in this tag makes a type a settlement soldier for isSettlementSoldier, and
     * spawnSoldier creates every soldier from the first registered type that carries it.
     */
    public static final TagKey<EntityType<?>> SETTLEMENT_MILITIA = TagKey.m_203882_(
        Registries.f_256939_,
        new ResourceLocation("tideforge_foremen", "settlement_militia")
    );
    /**
     * Types in this tag count as threats to allied defenders even when their MobCategory is not
     * MONSTER and they carry no hostile faction.
     */
    public static final TagKey<EntityType<?>> SETTLEMENT_HOSTILES = TagKey.m_203882_(
        Registries.f_256939_,
        new ResourceLocation("tideforge_foremen", "settlement_hostiles")
    );

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Distance by which each player's bounding box is inflated when counting civilians and raiders
     * for a new settlement.
     */
    private static final int ANCHOR_SEARCH_RADIUS = 112;
    /**
     * Used two ways: as box inflation around players for soldiers that no settlement record
     * covers, and as the distance a player must be within for reinforcement, compared squared (128
     * * 128 = 16384).
     */
    private static final int SETTLEMENT_ACTIVE_RADIUS = 128;
    private static final int MIN_CIVILIANS = 3;
    private static final int MIN_RAIDERS = 2;
    /**
     * specialty picks by index modulo length, so civic indexes 0, 1, 2 give medic, engineer,
     * medic, and hostile soldiers are always scout.
     */
    private static final String[] CIVIC_SPECIALTIES = { "medic", "engineer" };
    private static final String[] HOSTILE_SPECIALTIES = { "scout" };

    private MilitiaSettlementCoordinator() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The gamerule command below is only issued when the taczsf mod is loaded.
        if (!ModList.get().isLoaded("taczsf")) {
            return;
        }

        // The returned int is the command's result and is only logged.
        int result = event.getServer().m_129892_().m_230957_(
            event.getServer().m_129893_().m_81324_(),
            "gamerule doAgentsSpawning false"
        );
        LOGGER.info(
            "Disabled TaCZ Special Forces broad natural agent spawning (result={}); Tideforge settlement spawning remains bounded",
            result
        );
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        long gameTime = server.m_129783_().m_46467_();
        // With intervals of 20 and 1200, every tick divisible by 1200 runs both passes, behavior
        // first, so retargeting sees the population before this check adds soldiers.
        if (gameTime % MilitiaSettlementPolicy.BEHAVIOR_INTERVAL_TICKS == 0L) {
            tickAlliedBehavior(server);
        }
        if (gameTime % MilitiaSettlementPolicy.CHECK_INTERVAL_TICKS != 0L) {
            return;
        }
        tickSettlementPopulation(server, gameTime);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Soldiers without an assigned faction are left as they are; only faction soldiers get the
        // m_21530_ call.
        if (!isSettlementSoldier(mob) || MilitiaSettlementAffiliation.faction(mob).isEmpty()) {
            return;
        }
        // Soldiers that belong to a faction never despawn.
        mob.m_21530_();
    }

    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent event) {
        // Only retargeting by allied entities is filtered; a protected new target is replaced by
        // null, so the allied mob gets no target from this change.
        if (!MilitiaSettlementAffiliation.isAllied(event.getEntity())) {
            return;
        }
        LivingEntity target = event.getNewTarget();
        if (target != null && isProtectedFromAlliedFire(target)) {
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        Entity attacker = event.getSource().m_7639_();
        // Attacks with no causing entity, or events that cannot be cancelled, pass through
        // untouched.
        if (attacker == null || !event.isCancelable()) {
            return;
        }
        // Two rules cancel an attack: an allied attacker hitting a protected entity, or a hostile
        // attacker hitting another hostile. Allied-on-hostile and hostile-on-allied attacks go
        // through.
        if (MilitiaSettlementAffiliation.isAllied(attacker) && isProtectedFromAlliedFire(event.getEntity())) {
            event.setCanceled(true);
        } else if (
            MilitiaSettlementAffiliation.isHostile(attacker)
                && MilitiaSettlementAffiliation.isHostile(event.getEntity())
        ) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        MinecraftServer server = event.getEntity().m_20194_();
        // Only entities that carry a settlement id are removed from the saved data, looked up by
        // their UUID.
        if (server == null || MilitiaSettlementAffiliation.settlementId(event.getEntity()).isEmpty()) {
            return;
        }
        MilitiaSettlementSavedData.get(server).removeResident(event.getEntity().m_20148_());
    }

    /**
     * LOWEST priority makes this handler run after the others registered for the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSoldierInteract(PlayerInteractEvent.EntityInteract event) {
        // Forge fires this event for both hands. Process only the main hand,
        // otherwise a single right click advertises and grants two motivations.
        if (
            event.getHand() != InteractionHand.MAIN_HAND
                || event.getLevel().f_46443_
                || !(event.getEntity() instanceof ServerPlayer player)
        ) {
            return;
        }

        // The interaction is not cancelled, so other handlers still run.
        if (!(event.getTarget() instanceof Mob mob) || !isSettlementSoldier(mob) || !MilitiaSettlementAffiliation.isAllied(mob)) {
            return;
        }

        // The cooldown of 600 ticks equals MOTIVATION_COOLDOWN (30 * 20); each accepted motivation
        // adds 5 morale through MilitiaSettlementAffiliation.motivate.
        long gameTime = player.m_284548_().m_46467_();
        // This value is read before any motivation and is shown only in the patrol message below.
        int morale = MilitiaSettlementAffiliation.morale(mob);
        if (MilitiaSettlementAffiliation.canMotivate(mob, player.m_20148_(), gameTime, 600L)) {
            int updatedMorale = MilitiaSettlementAffiliation.motivate(
                mob,
                player.m_20148_(),
                gameTime,
                5
            );
            player.m_213846_(
                Component.m_237113_(
                    mob.m_7755_().getString()
                        + " · morale "
                        + updatedMorale
                        + "/100 · motivation received"
                )
            );
            // Returning here sends the player exactly one message per click.
            return;
        }

        player.m_213846_(
            Component.m_237113_(
                mob.m_7755_().getString()
                    + " · morale "
                    + morale
                    + "/100 · civic garrison patrol"
            )
        );
    }

    /**
     * Resident records are processed first, then soldiers near players. The processed set keeps a
     * mob from being ticked twice when it is both a resident and near a player, or near two
     * players.
     */
    private static void tickAlliedBehavior(MinecraftServer server) {
        MilitiaSettlementSavedData data = MilitiaSettlementSavedData.get(server);
        Set<UUID> processed = new HashSet<>();
        for (MilitiaSettlementRecord settlement : data.settlements()) {
            ServerLevel level = level(server, settlement.dimension());
            if (level == null) {
                continue;
            }
            for (UUID residentId : settlement.residents()) {
                // Residents that are not found, not alive or not soldier types are skipped here
                // but stay in the record.
                Mob mob = level.m_8791_(residentId) instanceof Mob resident ? resident : null;
                if (mob == null || !mob.m_6084_() || !isSettlementSoldier(mob) || !processed.add(residentId)) {
                    continue;
                }
                tickFactionBehavior(level, mob);
            }
        }

        // Also tick faction soldiers near players that no settlement record has covered yet.
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                AABB area = player.m_20191_().m_82400_(SETTLEMENT_ACTIVE_RADIUS);
                for (Mob mob : level.m_6443_(
                    Mob.class,
                    area,
                    candidate -> isSettlementSoldier(candidate) && MilitiaSettlementAffiliation.faction(candidate).isPresent()
                )) {
                    if (processed.add(mob.m_20148_())) {
                        tickFactionBehavior(level, mob);
                    }
                }
            }
        }
    }

    /**
     * Allied mobs drop a protected target and then, if they have none, take nearestThreat. Hostile
     * mobs drop a hostile target and then take nearestWarTarget. Mobs in neither group are
     * untouched. The target is read again after clearing so a cleared mob can pick a new one in
     * the same tick.
     */
    private static void tickFactionBehavior(ServerLevel level, Mob mob) {
        LivingEntity target = mob.m_5448_();
        if (MilitiaSettlementAffiliation.isAllied(mob)) {
            if (target != null && isProtectedFromAlliedFire(target)) {
                mob.m_6710_(null);
            }
            if (mob.m_5448_() == null) {
                nearestThreat(level, mob).ifPresent(mob::m_6710_);
            }
            return;
        }

        if (!MilitiaSettlementAffiliation.isHostile(mob)) {
            return;
        }
        if (target != null && MilitiaSettlementAffiliation.isHostile(target)) {
            mob.m_6710_(null);
        }
        if (mob.m_5448_() == null) {
            nearestWarTarget(level, mob).ifPresent(mob::m_6710_);
        }
    }

    /**
     * Radius is the morale-scaled defense radius plus the culture bonus; morale 50 gives 26 blocks
     * plus NpcCultureProfile.defenseRangeBonus.
     */
    private static Optional<LivingEntity> nearestThreat(ServerLevel level, Mob mob) {
        int morale = MilitiaSettlementAffiliation.morale(mob);
        double radius = MilitiaSettlementPolicy.alliedDefenseRadius(morale)
            + NpcCultureProfile.defenseRangeBonus(mob);
        return level.m_6443_(
            LivingEntity.class,
            mob.m_20191_().m_82400_(radius),
            candidate -> isThreatToCivicGarrison(mob, candidate)
        ).stream().min(Comparator.comparingDouble(mob::m_20280_));
    }

    /**
     * There is no culture bonus on this radius. Militia allies and ForemanEntity rank 0 and
     * civilians rank 1 before distance is compared, so a far foreman is chosen over a near
     * civilian.
     */
    private static Optional<LivingEntity> nearestWarTarget(ServerLevel level, Mob mob) {
        double radius = MilitiaSettlementPolicy.alliedDefenseRadius(
            MilitiaSettlementAffiliation.morale(mob)
        );
        return level.m_6443_(
            LivingEntity.class,
            mob.m_20191_().m_82400_(radius),
            candidate -> candidate != mob && candidate.m_6084_() && isWarTarget(candidate)
        ).stream().min(
            Comparator.comparingInt((LivingEntity candidate) ->
                ForemanNpcRelations.isMilitiaAlly(candidate) || candidate instanceof ForemanEntity ? 0 : 1
            ).thenComparingDouble(mob::m_20280_)
        );
    }

    /**
     * Hostile entities never qualify, even when they also pass one of the other three tests.
     */
    private static boolean isWarTarget(LivingEntity entity) {
        return !MilitiaSettlementAffiliation.isHostile(entity)
            && (ForemanNpcRelations.isMilitiaAlly(entity)
                || entity instanceof ForemanEntity
                || ForemanNpcRelations.isProtectedCivilian(entity));
    }

    /**
     * The exclusions come first, so a protected or allied entity never counts as a threat, even if
     * its type is tagged SETTLEMENT_HOSTILES or is in the MONSTER category.
     */
    static boolean isThreatToCivicGarrison(Mob defender, LivingEntity candidate) {
        if (
            candidate == defender
                || !candidate.m_6084_()
                || isProtectedFromAlliedFire(candidate)
                || MilitiaSettlementAffiliation.isAllied(candidate)
        ) {
            return false;
        }
        if (MilitiaSettlementAffiliation.isHostile(candidate)) {
            return true;
        }
        return candidate.m_6095_().m_204039_(SETTLEMENT_HOSTILES)
            || candidate.m_6095_().m_20674_() == MobCategory.MONSTER;
    }

    /**
     * Players are always protected, and so is every allied entity.
     */
    private static boolean isProtectedFromAlliedFire(LivingEntity entity) {
        return entity instanceof ServerPlayer
            || entity instanceof ForemanEntity
            || ForemanNpcRelations.isProtectedCivilian(entity)
            || ForemanNpcRelations.isMilitiaAlly(entity)
            || MilitiaSettlementAffiliation.isAllied(entity);
    }

    /**
     * Reinforcement runs on every check regardless of world age or cooldown. Founding is gated by
     * age, cooldown, the settlement cap and a random draw before any player is scanned, and
     * canCreate checks these again per candidate.
     */
    private static void tickSettlementPopulation(MinecraftServer server, long gameTime) {
        MilitiaSettlementSavedData data = MilitiaSettlementSavedData.get(server);
        reinforceActiveSettlements(server, data, gameTime);

        if (gameTime < MilitiaSettlementPolicy.MIN_WORLD_AGE) {
            return;
        }
        if (
            gameTime - data.lastSettlementGameTime()
                < MilitiaSettlementPolicy.NEW_SETTLEMENT_COOLDOWN
        ) {
            return;
        }
        if (
            data.settlements().size() >= MilitiaSettlementPolicy.MAX_SETTLEMENTS
                || server.m_129783_().f_46441_.m_188503_(MilitiaSettlementPolicy.NEW_SETTLEMENT_CHANCE) != 0
        ) {
            return;
        }

        // The first player whose candidate passes canCreate and whose soldiers spawn ends the
        // scan, so a failed spawn lets later players still found one.
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                Optional<SettlementCandidate> candidate = findSettlementCandidate(level, player);
                if (candidate.isEmpty()) {
                    continue;
                }
                SettlementCandidate selected = candidate.get();
                ResourceLocation dimension = level.m_46472_().m_135782_();
                if (MilitiaSettlementPolicy.canCreate(
                    gameTime,
                    data.lastSettlementGameTime(),
                    data.settlements(),
                    selected.faction(),
                    dimension,
                    selected.center()
                ) && createSettlement(level, data, selected, gameTime)) {
                    return;
                }
            }
        }
    }

    private static void reinforceActiveSettlements(
        MinecraftServer server,
        MilitiaSettlementSavedData data,
        long gameTime
    ) {
        // Iterates a snapshot so that data.update can replace a stored record without disturbing
        // the loop.
        for (MilitiaSettlementRecord settlement : List.copyOf(data.settlements())) {
            if (!MilitiaSettlementPolicy.canReinforce(settlement, gameTime)) {
                continue;
            }
            ServerLevel level = level(server, settlement.dimension());
            // Settlements in an unloaded dimension, or with no player within 128 blocks of the
            // center, are skipped.
            if (
                level == null
                    || level.m_6907_().stream().noneMatch(player ->
                        player.m_20183_().m_123331_(settlement.center()) <= SETTLEMENT_ACTIVE_RADIUS * SETTLEMENT_ACTIVE_RADIUS
                    )
            ) {
                continue;
            }
            // The current resident count is the specialty index, so civic reinforcements keep
            // alternating between medic and engineer.
            Optional<UUID> resident = spawnSoldier(
                level,
                settlement.center(),
                settlement.id(),
                settlement.faction(),
                specialty(settlement.faction(), settlement.residents().size())
            );
            if (resident.isPresent()) {
                data.update(settlement.withResident(resident.get(), gameTime));
                // At most one soldier is added per check across all settlements; a failed spawn
                // moves on to the next settlement.
                return;
            }
        }
    }

    /**
     * Civilians are tried first: 3 or more, whose averaged center passes m_8736_ with 3, give a
     * civic garrison. Otherwise 2 or more living raiders give a hostile outpost, unless a civilian
     * is within 96 blocks of their center or m_8736_ with 4 holds.
     */
    private static Optional<SettlementCandidate> findSettlementCandidate(
        ServerLevel level,
        ServerPlayer player
    ) {
        AABB area = player.m_20191_().m_82400_(ANCHOR_SEARCH_RADIUS);
        List<LivingEntity> civilians = level.m_6443_(
            LivingEntity.class,
            area,
            ForemanNpcRelations::isProtectedCivilian
        );
        if (civilians.size() >= MIN_CIVILIANS) {
            BlockPos center = averagePosition(civilians);
            if (level.m_8736_(center, 3)) {
                return Optional.of(new SettlementCandidate(
                    center,
                    MilitiaFaction.CIVIC_GARRISON,
                    "existing_village"
                ));
            }
        }

        List<Raider> raiders = level.m_6443_(Raider.class, area, LivingEntity::m_6084_);
        if (raiders.size() < MIN_RAIDERS) {
            return Optional.empty();
        }
        BlockPos center = averagePosition(raiders);
        // 96 * 96 = 9216 is compared with squared distances.
        boolean nearCivilianAnchor = civilians.stream().anyMatch(civilian ->
            civilian.m_20183_().m_123331_(center) <= 96 * 96
        );
        if (nearCivilianAnchor || level.m_8736_(center, 4)) {
            return Optional.empty();
        }
        return Optional.of(new SettlementCandidate(
            center,
            MilitiaFaction.HOSTILE_OUTPOST,
            "existing_raider_outpost"
        ));
    }

    private static boolean createSettlement(
        ServerLevel level,
        MilitiaSettlementSavedData data,
        SettlementCandidate candidate,
        long gameTime
    ) {
        UUID settlementId = UUID.randomUUID();
        MilitiaSettlementRecord record = new MilitiaSettlementRecord(
            settlementId,
            level.m_46472_().m_135782_(),
            candidate.center(),
            candidate.faction(),
            candidate.anchorKind(),
            gameTime,
            gameTime,
            List.of()
        );
        // Allied settlements start with 2 soldiers (medic, engineer) and hostile ones with 1
        // (scout). When none spawn, nothing is registered and the saved data is unchanged.
        int initialSoldiers = candidate.faction().isAllied() ? 2 : 1;
        for (int index = 0; index < initialSoldiers; index++) {
            Optional<UUID> resident = spawnSoldier(
                level,
                candidate.center(),
                settlementId,
                candidate.faction(),
                specialty(candidate.faction(), index)
            );
            if (resident.isPresent()) {
                record = record.withResident(resident.get(), gameTime);
            }
        }
        if (record.residents().isEmpty()) {
            return false;
        }
        data.register(record, gameTime);
        LOGGER.info(
            "Established bounded {} at {} in {} with {} soldier(s)",
            candidate.faction().id,
            candidate.center(),
            level.m_46472_().m_135782_(),
            record.residents().size()
        );
        return true;
    }

    private static Optional<UUID> spawnSoldier(
        ServerLevel level,
        BlockPos anchor,
        UUID settlementId,
        MilitiaFaction faction,
        String specialty
    ) {
        // The whole registry is scanned on every call; the first matching type in registry order
        // is used.
        Optional<EntityType<?>> type = ForgeRegistries.ENTITY_TYPES.getValues().stream()
            .filter(candidate -> candidate.m_204039_(SETTLEMENT_MILITIA))
            .findFirst();
        if (type.isEmpty()) {
            return Optional.empty();
        }
        // The position is found before the entity is created, so a failed search creates nothing.
        Optional<BlockPos> position = findSafePosition(level, anchor);
        if (position.isEmpty()) {
            return Optional.empty();
        }
        Entity created = type.get().m_20615_(level);
        if (!(created instanceof Mob mob)) {
            return Optional.empty();
        }
        BlockPos safe = position.get();
        // The 0.5 offsets put the mob in the middle of the block.
        mob.m_7678_(safe.m_123341_() + 0.5D, safe.m_123342_(), safe.m_123343_() + 0.5D, 0.0F, 0.0F);
        CompoundTag data = new CompoundTag();
        // The specialty is passed in the tag given as the last argument of m_6518_.
        data.m_128359_("Specialty", specialty);
        mob.m_6518_(
            level,
            level.m_6436_(safe),
            MobSpawnType.COMMAND,
            null,
            data
        );
        MilitiaSettlementAffiliation.assign(mob, settlementId, faction);
        mob.m_21530_();
        // "medic" becomes "Medic"; a blank specialty falls back to Guard or Raider by faction.
        String role = specialty.isBlank()
            ? (faction.isAllied() ? "Guard" : "Raider")
            : Character.toUpperCase(specialty.charAt(0)) + specialty.substring(1);
        mob.m_6593_(Component.m_237113_(NpcCultureNames.generatedMilitaryName(mob, role)));
        // The && short-circuits, so m_7967_ is only called when m_45786_ returns true; either
        // failure returns empty.
        if (!level.m_45786_(mob) || !level.m_7967_(mob)) {
            return Optional.empty();
        }
        return Optional.of(mob.m_20148_());
    }

    private static Optional<BlockPos> findSafePosition(ServerLevel level, BlockPos anchor) {
        // 24 tries, each offsetting x and z from the anchor by m_188503_(17) minus 8.
        for (int attempt = 0; attempt < 24; attempt++) {
            int x = anchor.m_123341_() + level.f_46441_.m_188503_(17) - 8;
            int z = anchor.m_123343_() + level.f_46441_.m_188503_(17) - 8;
            // The column is checked at the anchor's height before the heightmap is read.
            if (!level.m_46805_(new BlockPos(x, anchor.m_123342_(), z))) {
                continue;
            }
            // The surface height comes from the MOTION_BLOCKING_NO_LEAVES heightmap, so leaves are
            // not counted as a surface.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y, z);
            BlockPos support = feet.m_7495_();
            // Rejects any position where a check on the feet block, the world border, the block
            // below facing up, or the feet and head blocks fails.
            if (
                !level.m_151570_(feet)
                    && level.m_6857_().m_61937_(feet)
                    && level.m_8055_(support).m_60783_(level, support, Direction.UP)
                    && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
            ) {
                return Optional.of(feet);
            }
        }
        return Optional.empty();
    }

    /**
     * Sums in long so that many large coordinates cannot overflow an int. Division truncates
     * toward zero, so x values -3 and 0 average to -1. An empty list divides by 1 and gives the
     * origin, though the callers pass at least 2 entities.
     */
    private static BlockPos averagePosition(List<? extends LivingEntity> entities) {
        long x = 0L;
        long y = 0L;
        long z = 0L;
        for (LivingEntity entity : entities) {
            BlockPos position = entity.m_20183_();
            x += position.m_123341_();
            y += position.m_123342_();
            z += position.m_123343_();
        }
        int count = Math.max(1, entities.size());
        return new BlockPos((int) (x / count), (int) (y / count), (int) (z / count));
    }

    /**
     * Linear search over the server's levels; null means no loaded level matches, and every caller
     * skips the settlement then.
     */
    private static ServerLevel level(MinecraftServer server, ResourceLocation dimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    static boolean isSettlementSoldier(Entity entity) {
        return entity != null && entity.m_6095_().m_204039_(SETTLEMENT_MILITIA);
    }

    /**
     * floorMod keeps the index inside the array even for a negative value.
     */
    private static String specialty(MilitiaFaction faction, int index) {
        String[] choices = faction.isAllied() ? CIVIC_SPECIALTIES : HOSTILE_SPECIALTIES;
        return choices[Math.floorMod(index, choices.length)];
    }

    /**
     * anchorKind is copied into the settlement record when it is created.
     */
    private record SettlementCandidate(BlockPos center, MilitiaFaction faction, String anchorKind) {
    }
}
