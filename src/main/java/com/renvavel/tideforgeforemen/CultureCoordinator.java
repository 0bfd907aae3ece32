/*
 * Runs the server-side culture simulation and links nearby mobs to cultures. On every
 * TICK_INTERVAL-th server tick it creates cultures from the space guild resident, from militia
 * settlements and from clusters of civilians around players. It then recomputes war and peace,
 * notes spaceflight, advances each culture, resolves due conversation influences, and tags mobs
 * near players with their culture while crediting trained soldiers. Every step reads and writes
 * the server's CultureSavedData, and each culture is keyed by a source string, so repeat passes
 * don't duplicate cultures. Join, login, dimension-change and contact handlers run smaller parts
 * of the same work on demand.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

public final class CultureCoordinator {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Game ticks between coordinator passes: at game time 2400 a pass runs, at 2401 it doesn't;
     * assignLoadedMembers also uses ten of these (12 000 ticks) as the minimum gap between
     * activity credits.
     */
    private static final int TICK_INTERVAL = 1_200;
    /**
     * Half-width of the player-centred box searched for civilians, and, doubled to 128 blocks, the
     * spacing inside which a new cluster counts as an already known culture.
     */
    private static final int VILLAGE_DISCOVERY_RADIUS = 64;
    /**
     * Reach used both to collect mobs around players and to match a mob to a culture record.
     */
    private static final int MEMBER_RADIUS = 96;
    /**
     * Cultures farther apart than this can't become rivals; the check compares squared distances
     * against 262 144.
     */
    private static final int RIVAL_DISTANCE = 512;
    /**
     * Fewest protected civilians that make a village; it also keeps average() from dividing by
     * zero.
     */
    private static final int MIN_VILLAGERS = 3;

    private CultureCoordinator() {
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase on multiples of TICK_INTERVAL proceeds, so at 20 ticks per second a
        // pass runs about once a minute.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long gameTime = server.m_129783_().m_46467_();
        if (gameTime % TICK_INTERVAL != 0) return;
        CultureSavedData data = CultureSavedData.get(server);
        long now = System.currentTimeMillis();

        // Discovery runs before diplomacy, simulation and member assignment, so cultures created
        // in this pass take part in those steps the same tick.
        syncStarfarer(server, data, now, gameTime);
        syncMilitia(server, data, now, gameTime);
        discoverLoadedVillages(server, data, now, gameTime);
        MajorCityPlanner.sync(server);
        updateDiplomacy(data);
        witnessSpace(server, data);
        advanceAll(data, now, ModList.get().isLoaded("ad_astra"));
        data.resolveDueInfluences(now, gameTime);
        assignLoadedMembers(server, data, gameTime);
    }

    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only server-side conversation partners are handled; the null server check guards the
        // saved-data lookup below.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Mob mob)
                || event.getLevel().m_7654_() == null
                || !NpcIntegrationAdapters.isConversationPartner(mob)) return;
        CultureSavedData data = CultureSavedData.get(event.getLevel().m_7654_());
        // A joining mob takes a culture found within MEMBER_RADIUS of its position; with none
        // found, nothing changes.
        data.nearby(event.getLevel().m_46472_().m_135782_(), mob.m_20183_(), MEMBER_RADIUS)
                .ifPresent(record -> {
                    NpcCultureProfile.assign(mob, record);
                    NpcSocialState.ensureInitialized(mob);
                    NpcCultureNames.applyIfMissing(mob, record);
                    MajorCityPlanner.sync(event.getLevel().m_7654_());
                    LegendaryNpcCoordinator.assignIfEligible(mob, record);
                });
    }

    public static void onPlayerLogin(ServerPlayer player) {
        CultureSavedData data = CultureSavedData.get(player.f_8924_);
        // Logging in while already in a dimension of that namespace counts as witnessing space
        // before the catch-up simulation reads the flag.
        if (player.m_9236_().m_46472_().m_135782_().m_135827_().equals("ad_astra")) {
            data.witnessSpace();
        }
        // Catches up offline time for every culture; the count is computed even when no report is
        // sent.
        int turns = advanceAll(data, System.currentTimeMillis(), ModList.get().isLoaded("ad_astra"));
        int resolvedInfluences = data.resolveDueInfluences(
                System.currentTimeMillis(),
                player.m_284548_().m_46467_());
        // With no known cultures the player gets no message, though the advance and resolve above
        // have still run.
        if (data.cultures().isEmpty()) return;
        player.m_213846_(Component.m_237113_(
                "Culture report · " + data.cultures().size() + " known culture(s)"
                        + (turns > 0 ? " · " + turns + " capped offline turn(s) resolved" : "")
                        + (resolvedInfluences > 0 ? " · " + resolvedInfluences
                                + " conversation result(s) matured" : "")
                        + " · open the Foreman Ledger for details"));
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The milestone message goes out on every entry to that namespace, even after space was
        // already witnessed.
        if (event.getTo().m_135782_().m_135827_().equals("ad_astra")) {
            CultureSavedData.get(player.f_8924_).witnessSpace();
            player.m_213846_(Component.m_237113_(
                    "Culture milestone · your real spaceflight can now inspire a contacted Starfarer culture."));
        }
    }

    /**
     * Returns a player-facing message for each outcome; checks run in order (known culture, same
     * dimension, within 48 blocks, not yet contacted) and only the last branch changes saved data.
     */
    public static String contact(ServerPlayer player, UUID cultureId) {
        CultureSavedData data = CultureSavedData.get(player.f_8924_);
        CultureRecord record = data.culture(cultureId).orElse(null);
        if (record == null) return "That culture is no longer known.";
        if (!record.dimension().equals(player.m_9236_().m_46472_().m_135782_())) {
            return "Travel to the culture's dimension before making contact.";
        }
        // Squared distance against 48² = 2304: a player 40 blocks away (1600) passes, one 50
        // blocks away (2500) does not.
        if (record.center().m_123331_(player.m_20183_()) > 48.0D * 48.0D) {
            return "Move within 48 blocks of the culture before making contact.";
        }
        if (record.contacted()) return "Contact with " + record.name() + " is already established.";
        data.put(record.withContact(player.m_284548_().m_46467_()));
        return "First contact established with " + record.name() + ".";
    }

    private static void syncStarfarer(MinecraftServer server, CultureSavedData data, long now, long gameTime) {
        // Once the Starfarer source key exists this returns at once; the culture appears only
        // after a space guild resident exists, centred on that resident's home.
        if (data.bySource("guild:starfarer").isPresent()) return;
        Optional<GuildResidentRecord> resident = ForemenSavedData.get(server).guildResident("space");
        if (resident.isEmpty()) return;
        addCulture(data, "guild:starfarer", "Astral Concord",
                server.m_129783_().m_46472_().m_135782_(), resident.get().home(),
                CultureKind.STARFARER, now, gameTime);
    }

    private static void syncMilitia(MinecraftServer server, CultureSavedData data, long now, long gameTime) {
        for (MilitiaSettlementRecord settlement : MilitiaSettlementSavedData.get(server).settlements()) {
            // Each settlement maps to one culture keyed by its id; allied factions become civic
            // garrisons, all others war clans.
            String source = "militia:" + settlement.id();
            if (data.bySource(source).isPresent()) continue;
            CultureKind kind = settlement.faction().isAllied()
                    ? CultureKind.CIVIC_GARRISON : CultureKind.WAR_CLAN;
            addCulture(data, source, cultureName(kind, settlement.id()), settlement.dimension(),
                    settlement.center(), kind, now, gameTime);
        }
    }

    private static void discoverLoadedVillages(MinecraftServer server, CultureSavedData data, long now, long gameTime) {
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                BlockPos origin = player.m_20183_();
                // Players standing where either load check fails are skipped.
                if (!level.m_46805_(origin) || !level.m_8736_(origin, 4)) continue;
                // Candidates must pass both the social-partner predicate in the query and the
                // protected-civilian filter after it.
                List<Mob> people = level.m_6443_(Mob.class,
                                new AABB(origin).m_82400_(VILLAGE_DISCOVERY_RADIUS),
                                ForemanNpcRelations::isSocialPartner)
                        .stream().filter(ForemanNpcRelations::isProtectedCivilian).toList();
                if (people.size() < MIN_VILLAGERS) continue;
                BlockPos center = average(people);
                ResourceLocation dimension = level.m_46472_().m_135782_();
                // A cluster whose average lies within 128 blocks of an existing culture in the
                // same dimension is treated as that culture, so two players near one village don't
                // create two.
                if (data.nearby(dimension, center, VILLAGE_DISCOVERY_RADIUS * 2).isPresent()) continue;
                // The key uses the center's chunk coordinates: x = 100, z = -20 gives 6 and -2,
                // since the shift rounds toward negative infinity.
                String source = "village:" + dimension + ":" + (center.m_123341_() >> 4)
                        + ":" + (center.m_123343_() >> 4);
                addCulture(data, source, cultureName(CultureKind.COMMONS,
                        UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8))),
                        dimension, center, CultureKind.COMMONS, now, gameTime);
            }
        }
    }

    private static void updateDiplomacy(CultureSavedData data) {
        // Rivals are chosen from this snapshot, so records put during the loop don't change other
        // cultures' choices in the same pass.
        List<CultureRecord> cultures = new ArrayList<>(data.cultures());
        for (CultureRecord culture : cultures) {
            // The rival is the nearest other culture in the same dimension, within RIVAL_DISTANCE,
            // whose hostility flag differs, so two hostile or two peaceful kinds never fight each
            // other.
            Optional<CultureRecord> rival = cultures.stream()
                    .filter(candidate -> !candidate.id().equals(culture.id()))
                    .filter(candidate -> candidate.dimension().equals(culture.dimension()))
                    .filter(candidate -> candidate.kind().hostile() != culture.kind().hostile())
                    .filter(candidate -> candidate.center().m_123331_(culture.center())
                            <= (double) RIVAL_DISTANCE * RIVAL_DISTANCE)
                    .min(Comparator.comparingDouble(candidate ->
                            candidate.center().m_123331_(culture.center())));
            // A culture with a rival is rewritten on every pass, even when already at war with it.
            if (rival.isPresent()) {
                data.put(culture.withDiplomacy(CultureDiplomacy.WAR, rival.get().id(),
                        "War declared with " + rival.get().name()
                                + "; only loaded native soldiers may fight."));
            } else if (culture.diplomacy() == CultureDiplomacy.WAR) {
                // Only a culture at war that now has no rival changes: hostile kinds drop to
                // TENSION, others to PEACE, and the rival id is cleared.
                data.put(culture.withDiplomacy(
                        culture.kind().hostile() ? CultureDiplomacy.TENSION : CultureDiplomacy.PEACE,
                        null, "The distant conflict cooled; rebuilding and patrols resume."));
            }
        }
    }

    private static int advanceAll(CultureSavedData data, long now, boolean adAstraLoaded) {
        int turns = 0;
        // Iterates a copy because data.put runs during the loop; cultures with zero turns are not
        // rewritten, and the result is the sum of turns.
        for (CultureRecord culture : List.copyOf(data.cultures())) {
            CultureSimulation.Outcome outcome = CultureSimulation.advance(
                    culture, now, adAstraLoaded, data.spaceWitnessed());
            if (outcome.turns() > 0) {
                data.put(outcome.culture());
                turns += outcome.turns();
            }
        }
        return turns;
    }

    private static void assignLoadedMembers(MinecraftServer server, CultureSavedData data, long gameTime) {
        // Summed training levels of trained members per culture, gathered this pass.
        Map<UUID, Integer> trainedSoldiers = new HashMap<>();
        // UUIDs already handled, so a mob inside two players' boxes is assigned and counted once.
        Set<UUID> scannedEntities = new HashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                AABB area = player.m_20191_().m_82400_(MEMBER_RADIUS);
                // Foremen are collected here as well as conversation partners, unlike in
                // onEntityJoin.
                for (Mob member : level.m_6443_(Mob.class, area, mob ->
                        mob.m_6084_() && (mob instanceof ForemanEntity
                                || NpcIntegrationAdapters.isConversationPartner(mob)))) {
                    if (!scannedEntities.add(member.m_20148_())) continue;
                    data.nearby(level.m_46472_().m_135782_(), member.m_20183_(), MEMBER_RADIUS).ifPresent(record -> {
                        NpcCultureProfile.assign(member, record);
                        NpcSocialState.ensureInitialized(member);
                        NpcCultureNames.applyIfMissing(member, record);
                        LegendaryNpcCoordinator.assignIfEligible(member, record);
                        int trainingLevel = NpcCultureProfile.snapshot(member).trainingLevel();
                        if (trainingLevel > 0) {
                            trainedSoldiers.merge(record.id(), trainingLevel, Integer::sum);
                        }
                    });
                }
            }
        }
        for (Map.Entry<UUID, Integer> entry : trainedSoldiers.entrySet()) {
            CultureRecord culture = data.culture(entry.getKey()).orElse(null);
            // A culture is credited at most once per ten passes: it's skipped until 12 000 game
            // ticks have passed since its last activity.
            if (culture == null || gameTime - culture.lastActiveGameTime() < TICK_INTERVAL * 10L) continue;
            // Both gains cap at 2: a training sum of 7 gives strength min(2, 7/3) = 2 and prestige
            // min(2, 7/4) = 1; a sum below 3 still refreshes the activity time with zero gains.
            int strength = Math.min(2, entry.getValue() / 3);
            int prestige = Math.min(2, entry.getValue() / 4);
            data.put(culture.withActivity(gameTime, strength, prestige));
        }
    }

    private static void witnessSpace(MinecraftServer server, CultureSavedData data) {
        if (data.spaceWitnessed()) return;
        // The flag is set once any online player is in a dimension of that namespace; after that,
        // later passes return at the first check.
        boolean inOrbit = server.m_6846_().m_11314_().stream()
                .anyMatch(player -> player.m_9236_().m_46472_().m_135782_().m_135827_().equals("ad_astra"));
        if (inOrbit) data.witnessSpace();
    }

    private static void addCulture(CultureSavedData data, String source, String name, ResourceLocation dimension,
                                   BlockPos center, CultureKind kind, long now, long gameTime) {
        // The id is a name-based UUID of the prefixed source key, so the same source always yields
        // the same culture id.
        data.put(CultureRecord.create(UUID.nameUUIDFromBytes(("tideforge_foremen:" + source)
                        .getBytes(StandardCharsets.UTF_8)), source, name, dimension, center, kind, now, gameTime));
        LOGGER.info("Discovered Tideforge culture {} ({}) at {} in {}", name, kind.id, center, dimension);
    }

    private static BlockPos average(List<? extends Mob> members) {
        long x = 0;
        long y = 0;
        long z = 0;
        for (Mob member : members) {
            x += member.m_20183_().m_123341_();
            y += member.m_20183_().m_123342_();
            z += member.m_20183_().m_123343_();
        }
        // Coordinates are summed in long so large sums can't wrap, and division truncates toward
        // zero: x values -1, 0, 0 average to 0.
        return new BlockPos((int) (x / members.size()), (int) (y / members.size()), (int) (z / members.size()));
    }

    private static String cultureName(CultureKind kind, UUID id) {
        String[] commons = {"Oakwater Commons", "Copperfield Union", "Hearthstone Borough", "Windward Market"};
        String[] garrison = {"Shieldwatch League", "Iron Lantern Compact", "Harbor Guard"};
        String[] clan = {"Ash Banner", "Black Ridge Cohort", "Red Vulture Clan"};
        String[] choices = kind == CultureKind.WAR_CLAN ? clan
                : kind == CultureKind.CIVIC_GARRISON ? garrison : commons;
        // floorMod keeps the index in range even for a negative hash; kinds other than WAR_CLAN
        // and CIVIC_GARRISON draw from the commons names.
        return choices[Math.floorMod(Long.hashCode(id.getMostSignificantBits()
                ^ id.getLeastSignificantBits()), choices.length)];
    }
}
