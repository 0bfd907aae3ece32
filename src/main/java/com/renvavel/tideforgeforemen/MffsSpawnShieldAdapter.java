/*
 * Reads the state of an MFFS force-field projector through reflection and copies it into immutable
 * Inspection snapshots, then lets an owner switch the projector on in two steps. inspectNearest
 * scans loaded chunks around a point and picks the closest projector, while inspectProjector and
 * inspectProjectorState look one up at a known position. All three end in inspectLoadedProjector,
 * which copies the values, asks MffsSpawnShieldPolicy for access and readiness, and builds a
 * configuration fingerprint. prepareActivation stores a challenge holding that fingerprint in a
 * shared concurrent map, and confirmActivation consumes the challenge, re-inspects the projector
 * and activates it only if the checks pass. Reflection handles are resolved once and cached, and
 * every public entry point checks the server thread first.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Reflective bridge to MFFS 5.1.29's optional projector API.
 * Values are copied out of live objects and callers receive immutable
 * snapshots or small safe operation results.
 */
public final class MffsSpawnShieldAdapter {
    /**
     * Used both for the ModList check and as the namespace of every block and item id built in
     * this class.
     */
    public static final String MFFS_MOD_ID = "mffs";
    /**
     * inspectProjector counts neighbouring MFFS blocks within this radius around the given
     * position.
     */
    public static final int DEFAULT_SCAN_RADIUS = 32;
    /**
     * Upper bound applied in inspectNearest, so a requested radius of 100 becomes 64.
     */
    public static final int MAX_SCAN_RADIUS = 64;
    /**
     * 30 * 20 = 600 game ticks. A challenge issued at game time 1000 expires at 1600, and pruning
     * uses strict less-than, so it is only discarded once game time passes 1600.
     */
    public static final int ACTIVATION_CHALLENGE_LIFETIME_TICKS = 30 * 20;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Block id that the scan and isProjector compare against each block entity's block.
     */
    private static final ResourceLocation PROJECTOR_ID =
            new ResourceLocation(MFFS_MOD_ID, "projector");
    /**
     * This id and the next three are only counted by the scan into Scan totals; they are never
     * inspected.
     */
    private static final ResourceLocation CAPACITOR_ID =
            new ResourceLocation(MFFS_MOD_ID, "fortron_capacitor");
    private static final ResourceLocation DERIVER_ID =
            new ResourceLocation(MFFS_MOD_ID, "coercion_deriver");
    private static final ResourceLocation BIOMETRIC_ID =
            new ResourceLocation(MFFS_MOD_ID, "biometric_identifier");
    private static final ResourceLocation FORCE_FIELD_ID =
            new ResourceLocation(MFFS_MOD_ID, "force_field");
    /**
     * Pending challenges keyed by challenge id and shared across all callers. An entry leaves the
     * map only when confirmActivation consumes it or when prepareActivation prunes it.
     */
    private static final ConcurrentMap<UUID, ActivationChallenge> ACTIVATION_CHALLENGES =
            new ConcurrentHashMap<>();
    /**
     * Null means the API has not been resolved yet. An empty Optional means resolution failed, and
     * that result is cached so loadApi is not run again.
     */
    private static volatile Optional<MffsApi> cachedApi;

    private MffsSpawnShieldAdapter() {}

    /**
     * Each constant carries whether it allows confirmation. API_ERROR is set when an inspection
     * throws, and NOT_APPLICABLE is set on snapshots that have no projector.
     */
    public enum AccessState {
        NOT_APPLICABLE(false),
        UNSECURED_LOCAL_CONFIRMATION(true),
        UNSECURED_REQUIRES_LOCAL_CONFIRMATION(false),
        BIOMETRIC_LOCAL_AUTHORIZED(true),
        BIOMETRIC_REMOTE_AUTHORIZED(true),
        DENIED(false),
        API_ERROR(false);

        private final boolean canConfirm;

        AccessState(boolean canConfirm) {
            this.canConfirm = canConfirm;
        }

        public boolean canConfirm() {
            return canConfirm;
        }
    }

    /**
     * Only READY_FOR_OWNER_CONFIRMATION allows preparing a challenge. Both prepareActivation and
     * confirmActivation rely on this check, so ACTIVE or NEEDS_FORTRON blocks both steps.
     */
    public enum Readiness {
        MFFS_NOT_INSTALLED,
        NO_PROJECTOR,
        API_INCOMPATIBLE,
        ACCESS_DENIED,
        MISSING_PROJECTOR_MODE,
        NEEDS_FORTRON,
        READY_FOR_OWNER_CONFIRMATION,
        ACTIVE;

        public boolean canPrepareActivation() {
            return this == READY_FOR_OWNER_CONFIRMATION;
        }
    }

    /**
     * Snapshot copied from a projector at one moment; a new one is built for each inspection. The
     * nearby counts come from the Scan it was built with, and configurationFingerprint is empty in
     * error and no-projector snapshots.
     */
    public record Inspection(
            boolean installed,
            boolean apiCompatible,
            Optional<BlockPos> projectorPosition,
            ResourceLocation dimension,
            int scanRadius,
            boolean active,
            Optional<ResourceLocation> modeId,
            BlockPos translation,
            BlockPos positiveScale,
            BlockPos negativeScale,
            int rotationYaw,
            int rotationPitch,
            int rotationRoll,
            int frequency,
            int storedFortron,
            int fortronCapacity,
            int fortronCost,
            int activeBiometricIdentifiers,
            AccessState access,
            Map<ResourceLocation, Integer> moduleItems,
            Optional<ResourceLocation> camouflageBlockId,
            int nearbyCapacitors,
            int nearbyCoercionDerivers,
            int nearbyBiometricIdentifiers,
            int nearbyForceFieldBlocks,
            String configurationFingerprint,
            Readiness readiness,
            String detail
    ) {
        /**
         * Replaces each null with an empty Optional, an empty map, an empty string or
         * BlockPos.f_121853_, and copies moduleItems, so a snapshot never holds the caller's map
         * and accessors never return null.
         */
        public Inspection {
            projectorPosition = projectorPosition == null ? Optional.empty() : projectorPosition;
            modeId = modeId == null ? Optional.empty() : modeId;
            translation = translation == null ? BlockPos.f_121853_ : translation.m_7949_();
            positiveScale = positiveScale == null ? BlockPos.f_121853_ : positiveScale.m_7949_();
            negativeScale = negativeScale == null ? BlockPos.f_121853_ : negativeScale.m_7949_();
            moduleItems = moduleItems == null ? Map.of() : Map.copyOf(moduleItems);
            camouflageBlockId = camouflageBlockId == null ? Optional.empty() : camouflageBlockId;
            configurationFingerprint =
                    configurationFingerprint == null ? "" : configurationFingerprint;
            detail = detail == null ? "" : detail;
        }

        public boolean projectorFound() {
            return projectorPosition.isPresent();
        }

        /**
         * True only when the camouflage_module entry has a positive count and a camouflage block
         * id was read. For example, a count of 2 with no block id gives false.
         */
        public boolean camouflageReady() {
            return moduleItems.getOrDefault(
                    new ResourceLocation(MffsSpawnShieldAdapter.MFFS_MOD_ID, "camouflage_module"),
                    0) > 0 && camouflageBlockId.isPresent();
        }

        /**
         * Unlike camouflage, silence needs only the module item, with a count above zero.
         */
        public boolean silenceReady() {
            return moduleItems.getOrDefault(
                    new ResourceLocation(MffsSpawnShieldAdapter.MFFS_MOD_ID, "silence_module"),
                    0) > 0;
        }
    }

    /**
     * Binds the owner, dimension, position and fingerprint at issue time. confirmActivation checks
     * these against a fresh inspection taken at confirmation time.
     */
    public record ActivationChallenge(
            UUID id,
            UUID ownerId,
            ResourceLocation dimension,
            BlockPos projectorPosition,
            String expectedConfigurationFingerprint,
            long issuedAtGameTime,
            long expiresAtGameTime
    ) {}

    /**
     * changed is true only when the projector reported active after the reflective setActive call.
     */
    public record ActivationResult(boolean changed, Inspection inspection, String message) {}

    /**
     * Checks run in order: thread, mod loaded, API resolved, then the chunk scan. Each early exit
     * returns a snapshot with no projector and the matching readiness.
     */
    public static Inspection inspectNearest(ServerPlayer owner, BlockPos origin, int requestedScanRadius) {
        requireServerThread(owner);
        ServerLevel level = owner.m_284548_();
        // Clamped to the range 1..64, so 0 or -5 become 1 and 100 becomes 64.
        int scanRadius = Math.max(1, Math.min(MAX_SCAN_RADIUS, requestedScanRadius));
        if (!ModList.get().isLoaded(MFFS_MOD_ID)) {
            return missing(level, scanRadius, Readiness.MFFS_NOT_INSTALLED, "MFFS is not installed");
        }
        Optional<MffsApi> api = api();
        if (api.isEmpty()) {
            return missing(level, scanRadius, Readiness.API_INCOMPATIBLE,
                    "Installed MFFS does not expose the expected 5.1.29 projector API");
        }
        // The neighbour counts are passed on even when no projector was found, so that snapshot
        // still reports nearby capacitors and similar blocks.
        Scan scan = scanLoadedBlockEntities(level, origin, scanRadius);
        if (scan.projectors().isEmpty()) {
            return missing(level, scanRadius, Readiness.NO_PROJECTOR,
                    "No loaded MFFS projector found nearby", scan);
        }
        // Picks the smallest m_123331_ value against origin, and breaks ties by the m_121878_ long
        // value. Two projectors at equal distance therefore always resolve to the same one.
        BlockEntity projector = scan.projectors().stream()
                .min(Comparator.<BlockEntity>comparingDouble(entity -> entity.m_58899_().m_123331_(origin))
                        .thenComparingLong(entity -> entity.m_58899_().m_121878_()))
                .orElseThrow();
        return inspectLoadedProjector(owner, projector, scanRadius, scan, api.orElseThrow());
    }

    /**
     * Re-checks a projector at a known position. The snapshot records a radius of 0, while
     * neighbours are still counted within DEFAULT_SCAN_RADIUS around that position.
     */
    public static Inspection inspectProjector(ServerPlayer owner, BlockPos position) {
        requireServerThread(owner);
        ServerLevel level = owner.m_284548_();
        if (!ModList.get().isLoaded(MFFS_MOD_ID)) {
            return missing(level, 0, Readiness.MFFS_NOT_INSTALLED, "MFFS is not installed");
        }
        Optional<MffsApi> api = api();
        if (api.isEmpty()) {
            return missing(level, 0, Readiness.API_INCOMPATIBLE, "MFFS projector API is unavailable");
        }
        // Shifting x and z right by 4 gives chunk coordinates; x = -1 gives chunk -1 and x = 31
        // gives chunk 1. A null chunk is reported as not loaded.
        LevelChunk chunk = level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4);
        if (chunk == null) return missing(level, 0, Readiness.NO_PROJECTOR, "Projector chunk is not loaded");
        BlockEntity entity = chunk.m_7702_(position);
        // A block entity that is still present but no longer a projector yields NO_PROJECTOR, so
        // the snapshot carries no fingerprint.
        if (entity == null || !isProjector(entity)) {
            return missing(level, 0, Readiness.NO_PROJECTOR, "The confirmed projector no longer exists");
        }
        return inspectLoadedProjector(owner, entity, 0, scanLoadedBlockEntities(level, position, DEFAULT_SCAN_RADIUS), api.orElseThrow());
    }

    /**
     * Unlike {@link #inspectProjector(ServerPlayer, BlockPos)}, this skips the
     * proximity scan of surrounding MFFS blocks and copies only the projector's
     * own state. It must still be called on the logical server's main thread.
     */
    public static Inspection inspectProjectorState(ServerPlayer owner, BlockPos position) {
        requireServerThread(owner);
        ServerLevel level = owner.m_284548_();
        if (!ModList.get().isLoaded(MFFS_MOD_ID)) {
            return missing(level, 0, Readiness.MFFS_NOT_INSTALLED, "MFFS is not installed");
        }
        Optional<MffsApi> api = api();
        if (api.isEmpty()) {
            return missing(level, 0, Readiness.API_INCOMPATIBLE, "MFFS projector API is unavailable");
        }
        LevelChunk chunk = level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4);
        if (chunk == null) return missing(level, 0, Readiness.NO_PROJECTOR, "Projector chunk is not loaded");
        BlockEntity entity = chunk.m_7702_(position);
        if (entity == null || !isProjector(entity)) {
            return missing(level, 0, Readiness.NO_PROJECTOR, "The confirmed projector no longer exists");
        }
        // A one-entry Scan with zero counts, so every nearby count in the returned snapshot reads
        // 0.
        return inspectLoadedProjector(owner, entity, 0, new Scan(java.util.List.of(entity), 0, 0, 0, 0),
                api.orElseThrow());
    }

    /**
     * Stores a time-limited, single-use activation challenge without activating
     * the projector. Any earlier challenge by the same owner for the same
     * projector, and any expired challenge, is discarded.
     */
    public static Optional<ActivationChallenge> prepareActivation(
            ServerPlayer owner, Inspection expectedInspection) {
        requireServerThread(owner);
        // An inspection taken in a different dimension from the owner's current level gets no
        // challenge.
        if (!expectedInspection.dimension().equals(owner.m_284548_().m_46472_().m_135782_())) {
            return Optional.empty();
        }
        // Only READY_FOR_OWNER_CONFIRMATION passes; an ACTIVE projector or one short of Fortron
        // returns empty.
        if (!expectedInspection.readiness().canPrepareActivation()) return Optional.empty();
        if (expectedInspection.projectorPosition().isEmpty()) return Optional.empty();
        long now = owner.m_284548_().m_46467_();
        BlockPos projectorPosition = expectedInspection.projectorPosition().orElseThrow();
        // Removes expired challenges of any owner, plus this owner's earlier challenge for the
        // same dimension and position. This path therefore leaves one live challenge per owner and
        // projector.
        ACTIVATION_CHALLENGES.entrySet().removeIf(entry -> {
            ActivationChallenge existing = entry.getValue();
            return existing.expiresAtGameTime() < now
                    || (existing.ownerId().equals(owner.m_20148_())
                    && existing.dimension().equals(expectedInspection.dimension())
                    && existing.projectorPosition().equals(projectorPosition));
        });
        // The fingerprint is copied from the inspection the caller saw; confirmation later
        // compares it with a freshly computed one.
        ActivationChallenge challenge = new ActivationChallenge(UUID.randomUUID(),
                owner.m_20148_(), expectedInspection.dimension(), projectorPosition.m_7949_(),
                expectedInspection.configurationFingerprint(), now,
                now + ACTIVATION_CHALLENGE_LIFETIME_TICKS);
        ACTIVATION_CHALLENGES.put(challenge.id(), challenge);
        return Optional.of(challenge);
    }

    public static ActivationResult confirmActivation(ServerPlayer owner, UUID challengeId) {
        requireServerThread(owner);
        // The challenge is removed before any check, which makes it single use. Even a failed
        // confirmation consumes it, and a second call with the same id gets the ACCESS_DENIED
        // snapshot.
        ActivationChallenge challenge = ACTIVATION_CHALLENGES.remove(challengeId);
        // Built on every call but returned only when no challenge was found.
        Inspection missingChallenge = missing(owner.m_284548_(), 0, Readiness.ACCESS_DENIED,
                "Activation confirmation is missing or has already been consumed");
        if (challenge == null) {
            return new ActivationResult(false, missingChallenge, missingChallenge.detail());
        }
        // Re-inspect before mutation and compare against the stored fingerprint.
        Inspection current = inspectProjector(owner, challenge.projectorPosition());
        long now = owner.m_284548_().m_46467_();
        // The policy receives both the stored challenge values and the current ones, including the
        // game time. When the fresh inspection found no projector, Long.MIN_VALUE is passed in
        // place of its position.
        if (!MffsSpawnShieldPolicy.confirmationMatches(challenge.ownerId(),
                challenge.dimension().toString(), challenge.projectorPosition().m_121878_(),
                challenge.expectedConfigurationFingerprint(), challenge.issuedAtGameTime(),
                challenge.expiresAtGameTime(), owner.m_20148_(),
                owner.m_284548_().m_46472_().m_135782_().toString(),
                current.projectorPosition().map(BlockPos::m_121878_).orElse(Long.MIN_VALUE),
                current.configurationFingerprint(), now)) {
            return new ActivationResult(false, current,
                    "Projector, owner, dimension, or configuration changed; inspect and confirm again");
        }
        // Checked apart from readiness so an already-active projector gets its own message.
        if (current.active()) return new ActivationResult(false, current, "Projector is already active");
        if (!current.readiness().canPrepareActivation()) {
            return new ActivationResult(false, current, "Projector is no longer ready for activation");
        }
        // The block entity is fetched again and checked against the resolved projector class
        // before the reflective call, so invoke never receives a foreign object.
        BlockEntity entity = owner.m_284548_().m_7702_(challenge.projectorPosition());
        Optional<MffsApi> api = api();
        if (entity == null || api.isEmpty()
                || !api.orElseThrow().projectorClass().isInstance(entity)) {
            return new ActivationResult(false, current, "MFFS projector API became unavailable");
        }
        try {
            // The projector is inspected again after the call, because the switch only counts as
            // done when the projector itself reports active.
            api.orElseThrow().setActive().invoke(entity, true);
            entity.m_6596_();
            BlockState state = owner.m_284548_().m_8055_(challenge.projectorPosition());
            owner.m_284548_().m_7260_(challenge.projectorPosition(), state, state, 2);
            Inspection activated = inspectProjector(owner, challenge.projectorPosition());
            if (!activated.active()) {
                return new ActivationResult(false, activated,
                        "MFFS rejected the activation request");
            }
            return new ActivationResult(true, activated,
                    "Spawn shield projector activated after owner confirmation");
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.error("Could not activate owner-confirmed MFFS projector at {}",
                    challenge.projectorPosition(), error);
            return new ActivationResult(false, current, "MFFS projector activation failed safely");
        }
    }

    /**
     * Reads all values inside one try block. Any failure gives a snapshot with
     * AccessState.API_ERROR and Readiness.API_INCOMPATIBLE that still keeps the position and scan
     * counts.
     */
    private static Inspection inspectLoadedProjector(ServerPlayer owner, BlockEntity entity, int radius,
            Scan scan, MffsApi api) {
        ServerLevel level = owner.m_284548_();
        BlockPos position = entity.m_58899_();
        try {
            boolean active = (boolean) api.isActive().invoke(entity);
            net.minecraft.world.item.ItemStack modeStack =
                    (net.minecraft.world.item.ItemStack) api.getModeStack().invoke(entity);
            // An m_41619_ mode stack gives a null modeId. The policy then receives false for
            // having a mode, and the fingerprint records the text "null".
            ResourceLocation modeId = modeStack.m_41619_()
                    ? null : ForgeRegistries.ITEMS.getKey(modeStack.m_41720_());
            BlockPos translation = immutable((BlockPos) api.getTranslation().invoke(entity));
            BlockPos positive = immutable((BlockPos) api.getPositiveScale().invoke(entity));
            BlockPos negative = immutable((BlockPos) api.getNegativeScale().invoke(entity));
            int yaw = (int) api.getRotationYaw().invoke(entity);
            int pitch = (int) api.getRotationPitch().invoke(entity);
            int roll = (int) api.getRotationRoll().invoke(entity);
            int cost = (int) api.getFortronCost().invoke(entity);
            // Frequency, stored and capacity are read from the object in the projector's
            // fortronStorage field, not from the projector itself.
            Object storage = api.fortronStorage().get(entity);
            int frequency = (int) api.getFrequency().invoke(storage);
            int stored = (int) api.getStoredFortron().invoke(storage);
            int capacity = (int) api.getFortronCapacity().invoke(storage);
            Map<ResourceLocation, Integer> modules = moduleItems(entity, api);
            Optional<ResourceLocation> camouflage = camouflage(entity, api);
            AccessReport access = access(owner, entity, api);
            // The last argument is true when the owner's m_20238_ value against the projector's
            // Vec3 position is at most 64.0.
            AccessState accessState = MffsSpawnShieldPolicy.accessState(access.activeIdentifiers(),
                    access.grantsUseBlocks(), access.grantsRemoteControl(),
                    owner.m_20238_(Vec3.m_82512_(position)) <= 64.0D);
            Readiness readiness = MffsSpawnShieldPolicy.readiness(true, true, true,
                    accessState, modeId != null, stored, cost, active);
            // Stored Fortron, capacity, cost and the active flag are not part of the fingerprint.
            // Charging or switching the projector alone therefore leaves the fingerprint
            // unchanged.
            String fingerprint = fingerprint(level.m_46472_().m_135782_(), position, modeId, translation,
                    positive, negative, yaw, pitch, roll, frequency, access.activeIdentifiers(),
                    access.grantsUseBlocks(), access.grantsRemoteControl(), modules, camouflage.orElse(null));
            return new Inspection(true, true, Optional.of(position.m_7949_()),
                    level.m_46472_().m_135782_(), radius, active,
                    Optional.ofNullable(modeId), translation, positive, negative, yaw, pitch, roll,
                    frequency, stored, capacity, cost, access.activeIdentifiers(),
                    accessState, modules, camouflage, scan.capacitors(), scan.coercionDerivers(),
                    scan.biometricIdentifiers(), scan.forceFieldBlocks(), fingerprint,
                    readiness, detail(readiness, camouflage.isPresent(), modules));
        } catch (ReflectiveOperationException | RuntimeException error) {
            // unwrap exposes the cause of an InvocationTargetException in the log, and the detail
            // text names that cause's class.
            LOGGER.error("Could not inspect MFFS projector at {}", position, unwrap(error));
            return new Inspection(true, false, Optional.of(position.m_7949_()),
                    level.m_46472_().m_135782_(), radius, false, Optional.empty(), BlockPos.f_121853_,
                    BlockPos.f_121853_, BlockPos.f_121853_, 0, 0, 0, 0, 0, 0, 0, 0,
                    AccessState.API_ERROR, Map.of(), Optional.empty(), scan.capacitors(),
                    scan.coercionDerivers(), scan.biometricIdentifiers(), scan.forceFieldBlocks(),
                    "", Readiness.API_INCOMPATIBLE,
                    "MFFS projector inspection failed safely: "
                            + unwrap(error).getClass().getSimpleName());
        }
    }

    /**
     * A result that is not a Collection gives an empty map. Non-ItemStack elements, m_41619_
     * stacks and stacks whose item has no registry key are skipped. The m_41613_ values of stacks
     * with the same id are summed, so values 1 and 2 give 3.
     */
    @SuppressWarnings("unchecked")
    private static Map<ResourceLocation, Integer> moduleItems(BlockEntity entity, MffsApi api)
            throws ReflectiveOperationException {
        Object result = api.getModuleStacks().invoke(entity);
        if (!(result instanceof java.util.Collection<?> rawStacks)) return Map.of();
        LinkedHashMap<ResourceLocation, Integer> modules = new LinkedHashMap<>();
        rawStacks.stream().filter(net.minecraft.world.item.ItemStack.class::isInstance)
                .map(net.minecraft.world.item.ItemStack.class::cast)
                .filter(stack -> !stack.m_41619_())
                .sorted(Comparator.comparing(stack -> String.valueOf(
                        ForgeRegistries.ITEMS.getKey(stack.m_41720_()))))
                .forEach(stack -> {
                    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (itemId != null) modules.merge(itemId, stack.m_41613_(), Integer::sum);
                });
        return Map.copyOf(modules);
    }

    /**
     * getCamoBlock is called with Vec3.f_82478_. Any result that is not a BlockState, null
     * included, gives an empty Optional.
     */
    private static Optional<ResourceLocation> camouflage(BlockEntity entity, MffsApi api)
            throws ReflectiveOperationException {
        Object value = api.getCamoBlock().invoke(entity, Vec3.f_82478_);
        if (!(value instanceof BlockState state)) return Optional.empty();
        return Optional.ofNullable(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
    }

    /**
     * Only identifiers of the resolved class that report active are counted. The two permission
     * flags are ORed, so one granting identifier is enough; identifiers A, granting use-blocks,
     * and B, granting remote control, give 2, true, true.
     */
    private static AccessReport access(ServerPlayer owner, BlockEntity entity, MffsApi api)
            throws ReflectiveOperationException {
        Object result = api.getBiometricIdentifiers().invoke(entity);
        if (!(result instanceof java.util.Collection<?> identifiers)) {
            return new AccessReport(0, false, false);
        }
        int active = 0;
        boolean local = false;
        boolean remote = false;
        for (Object identifier : identifiers) {
            if (!api.biometricIdentifierClass().isInstance(identifier)) continue;
            if (!(boolean) api.biometricIsActive().invoke(identifier)) continue;
            active++;
            local |= (boolean) api.isAccessGranted()
                    .invoke(identifier, owner, api.useBlocksPermission());
            remote |= (boolean) api.isAccessGranted()
                    .invoke(identifier, owner, api.remoteControlPermission());
        }
        return new AccessReport(active, local, remote);
    }

    /**
     * Covers the square of chunks around origin; origin x = 10 with radius 32 spans chunks -2..2.
     * Chunks not returned by m_7131_ are skipped, and each block entity is then filtered against
     * the radius.
     */
    private static Scan scanLoadedBlockEntities(ServerLevel level, BlockPos origin, int radius) {
        java.util.ArrayList<BlockEntity> projectors = new java.util.ArrayList<>();
        int capacitors = 0;
        int derivers = 0;
        int biometrics = 0;
        int forceFields = 0;
        double radiusSquared = (double) radius * radius;
        int minChunkX = (origin.m_123341_() - radius) >> 4;
        int maxChunkX = (origin.m_123341_() + radius) >> 4;
        int minChunkZ = (origin.m_123343_() - radius) >> 4;
        int maxChunkZ = (origin.m_123343_() + radius) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.m_62954_().entrySet()) {
                    // Compared with the squared radius, so radius 32 means a limit of 1024.0.
                    if (entry.getKey().m_123331_(origin) > radiusSquared) continue;
                    ResourceLocation id = blockId(entry.getValue());
                    // Each block entity counts in at most one category, and projectors are tested
                    // first.
                    if (PROJECTOR_ID.equals(id) || isProjector(entry.getValue())) projectors.add(entry.getValue());
                    else if (CAPACITOR_ID.equals(id)) capacitors++;
                    else if (DERIVER_ID.equals(id)) derivers++;
                    else if (BIOMETRIC_ID.equals(id)) biometrics++;
                    else if (FORCE_FIELD_ID.equals(id)) forceFields++;
                }
            }
        }
        return new Scan(java.util.List.copyOf(projectors), capacitors, derivers, biometrics, forceFields);
    }

    /**
     * Matches by block id or by exact class name, so a projector entity whose block carries a
     * different id is still recognised.
     */
    private static boolean isProjector(BlockEntity entity) {
        return PROJECTOR_ID.equals(blockId(entity)) || entity.getClass().getName()
                .equals("dev.su5ed.mffs.blockentity.ProjectorBlockEntity");
    }

    /**
     * May return null for an unregistered block; every equals check above then fails and the
     * entity is ignored.
     */
    private static ResourceLocation blockId(BlockEntity entity) {
        return ForgeRegistries.BLOCKS.getKey(entity.m_58900_().m_60734_());
    }

    /**
     * Shorthand that uses an empty Scan, so every nearby count is 0.
     */
    private static Inspection missing(ServerLevel level, int radius, Readiness readiness, String detail) {
        return missing(level, radius, readiness, detail, new Scan(java.util.List.of(), 0, 0, 0, 0));
    }

    /**
     * installed is false only for MFFS_NOT_INSTALLED, and compatible is false only for
     * API_INCOMPATIBLE; NO_PROJECTOR gives true for both. All numbers are zero, access is
     * NOT_APPLICABLE and the fingerprint is empty.
     */
    private static Inspection missing(ServerLevel level, int radius, Readiness readiness,
            String detail, Scan scan) {
        boolean installed = readiness != Readiness.MFFS_NOT_INSTALLED;
        boolean compatible = readiness != Readiness.API_INCOMPATIBLE;
        return new Inspection(installed, compatible, Optional.empty(), level.m_46472_().m_135782_(),
                radius, false, Optional.empty(), BlockPos.f_121853_, BlockPos.f_121853_, BlockPos.f_121853_,
                0, 0, 0, 0, 0, 0, 0, 0, AccessState.NOT_APPLICABLE, Map.of(), Optional.empty(),
                scan.capacitors(), scan.coercionDerivers(), scan.biometricIdentifiers(),
                scan.forceFieldBlocks(), "", readiness, detail);
    }

    /**
     * Builds tokens in a fixed order after a constant tag, and leaves combining them to
     * MffsSpawnShieldPolicy. Modules are sorted by key, so map iteration order cannot change the
     * result; a null mode or camouflage becomes the text "null".
     */
    private static String fingerprint(ResourceLocation dimension, BlockPos position, ResourceLocation mode,
            BlockPos translation, BlockPos positive, BlockPos negative, int yaw, int pitch, int roll,
            int frequency, int signers, boolean local, boolean remote,
            Map<ResourceLocation, Integer> modules, ResourceLocation camouflage) {
        java.util.ArrayList<String> tokens = new java.util.ArrayList<>();
        tokens.add("mffs-5.1.29-adapter-v1");
        tokens.add(dimension.toString());
        tokens.add(Long.toString(position.m_121878_()));
        tokens.add(String.valueOf(mode));
        tokens.add(Long.toString(translation.m_121878_()));
        tokens.add(Long.toString(positive.m_121878_()));
        tokens.add(Long.toString(negative.m_121878_()));
        // The three rotations share one token; yaw 90 with pitch and roll 0 gives 90:0:0.
        tokens.add(yaw + ":" + pitch + ":" + roll);
        tokens.add(Integer.toString(frequency));
        tokens.add(Integer.toString(signers));
        tokens.add(Boolean.toString(local));
        tokens.add(Boolean.toString(remote));
        modules.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> tokens.add(entry.getKey() + "=" + entry.getValue()));
        tokens.add("camouflage=" + camouflage);
        return MffsSpawnShieldPolicy.fingerprint(tokens);
    }

    /**
     * Readiness values without their own text fall back to the enum name. A suffix reports
     * camouflage: with readiness NEEDS_FORTRON, a module count of 1 and no block, the text ends in
     * camouflage block not selected.
     */
    private static String detail(Readiness readiness, boolean hasCamouflageBlock,
            Map<ResourceLocation, Integer> modules) {
        String base = switch (readiness) {
            case ACCESS_DENIED -> "Owner lacks local or remote biometric permission";
            case MISSING_PROJECTOR_MODE -> "Projector needs a mode item";
            case NEEDS_FORTRON -> "Projector needs enough Fortron for its current shape";
            case READY_FOR_OWNER_CONFIRMATION -> "Projector is configured; explicit owner activation is available";
            case ACTIVE -> "Projector is active";
            default -> readiness.name();
        };
        if (modules.getOrDefault(new ResourceLocation(MFFS_MOD_ID, "camouflage_module"), 0) <= 0) {
            return base + " · camouflage module missing";
        }
        return hasCamouflageBlock ? base + " · camouflage configured"
                : base + " · camouflage block not selected";
    }

    /**
     * Double-checked locking on the volatile field. The fast path reads the field once into a
     * local, so the null test and the return see the same value.
     */
    private static Optional<MffsApi> api() {
        Optional<MffsApi> cached = cachedApi;
        if (cached != null) return cached;
        synchronized (MffsSpawnShieldAdapter.class) {
            if (cachedApi == null) cachedApi = loadApi();
            return cachedApi;
        }
    }

    /**
     * Throws IllegalStateException when m_20194_ is null or m_18695_ returns false. Each caller
     * runs this first, before touching any level or challenge state.
     */
    private static void requireServerThread(ServerPlayer owner) {
        if (owner.m_20194_() == null || !owner.m_20194_().m_18695_()) {
            throw new IllegalStateException(
                    "MFFS spawn-shield access must run on the logical server thread");
        }
    }

    /**
     * Resolves every class, enum constant, field and method up front. A missing class, member or
     * linkage is logged as a warning and gives an empty result, which api then caches.
     */
    @SuppressWarnings("unchecked")
    private static Optional<MffsApi> loadApi() {
        try {
            Class<?> projector = Class.forName("dev.su5ed.mffs.blockentity.ProjectorBlockEntity");
            Class<?> biometric = Class.forName("dev.su5ed.mffs.api.security.BiometricIdentifier");
            Class<? extends Enum> permissionClass = Class.forName(
                    "dev.su5ed.mffs.api.security.FieldPermission").asSubclass(Enum.class);
            Object use = Enum.valueOf((Class<? extends Enum>) permissionClass, "USE_BLOCKS");
            Object control = Enum.valueOf((Class<? extends Enum>) permissionClass, "REMOTE_CONTROL");
            // The declared type of the public fortronStorage field is the class in which the
            // frequency and Fortron getters are looked up.
            java.lang.reflect.Field storage = projector.getField("fortronStorage");
            Class<?> storageClass = storage.getType();
            return Optional.of(new MffsApi(projector, biometric,
                    projector.getMethod("isActive"), projector.getMethod("setActive", boolean.class),
                    projector.getMethod("getModeStack"), projector.getMethod("getTranslation"),
                    projector.getMethod("getPositiveScale"), projector.getMethod("getNegativeScale"),
                    projector.getMethod("getRotationYaw"), projector.getMethod("getRotationPitch"),
                    projector.getMethod("getRotationRoll"), projector.getMethod("getFortronCost"),
                    projector.getMethod("getModuleStacks"), projector.getMethod("getCamoBlock", Vec3.class),
                    projector.getMethod("getBiometricIdentifiers"), storage,
                    storageClass.getMethod("getFrequency"), storageClass.getMethod("getStoredFortron"),
                    storageClass.getMethod("getFortronCapacity"), biometric.getMethod("isActive"),
                    biometric.getMethod("isAccessGranted", Player.class, permissionClass),
                    use, control));
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            LOGGER.warn("MFFS is installed but its optional projector bridge is incompatible", incompatible);
            return Optional.empty();
        }
    }

    /**
     * A null position becomes BlockPos.f_121853_, so snapshots never hold null vectors.
     */
    private static BlockPos immutable(BlockPos position) {
        return position == null ? BlockPos.f_121853_ : position.m_7949_();
    }

    /**
     * Only an InvocationTargetException that has a non-null cause is replaced by that cause; every
     * other throwable is returned as is.
     */
    private static Throwable unwrap(Throwable error) {
        return error instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause() : error;
    }

    /**
     * Totals across all active identifiers, as computed by access.
     */
    private record AccessReport(int activeIdentifiers, boolean grantsUseBlocks, boolean grantsRemoteControl) {}

    /**
     * Projector entities found within the radius, plus counts of the other MFFS blocks there.
     */
    private record Scan(
            java.util.List<BlockEntity> projectors,
            int capacitors,
            int coercionDerivers,
            int biometricIdentifiers,
            int forceFieldBlocks
    ) {}

    /**
     * Reflection handles resolved by loadApi. The two permission enum constants are kept as plain
     * Objects and passed to isAccessGranted.
     */
    private record MffsApi(
            Class<?> projectorClass,
            Class<?> biometricIdentifierClass,
            Method isActive,
            Method setActive,
            Method getModeStack,
            Method getTranslation,
            Method getPositiveScale,
            Method getNegativeScale,
            Method getRotationYaw,
            Method getRotationPitch,
            Method getRotationRoll,
            Method getFortronCost,
            Method getModuleStacks,
            Method getCamoBlock,
            Method getBiometricIdentifiers,
            java.lang.reflect.Field fortronStorage,
            Method getFrequency,
            Method getStoredFortron,
            Method getFortronCapacity,
            Method biometricIsActive,
            Method isAccessGranted,
            Object useBlocksPermission,
            Object remoteControlPermission
    ) {}
}
