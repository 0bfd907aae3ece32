/*
 * Sells, resurveys and tracks townhouse deeds inside a culture's area. purchase runs a fixed
 * series of checks and then charges the player, queues a SettlementProposal and registers a
 * PROPOSED CulturePlot, undoing earlier steps if a later one fails. findSite walks square rings
 * outward from the culture center and returns the first loaded, buildable sample whose padded
 * blueprint bounds stay inside the jurisdiction and clear existing plots. When a proposal is
 * dismissed, the deed goes back to RESERVED, and reissue can then attach a fresh proposal. When a
 * proposal is quoted, the deed moves to QUOTED.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/** Buys culture-owned plots, surveys them, and preserves the deed for later proposal reissue. */
public final class CulturePlotService {
    /**
     * Every purchase surveys and deeds this blueprint, and reissue later reuses whatever blueprint
     * id the deed stored.
     */
    public static final ResourceLocation TOWNHOUSE_BLUEPRINT =
        new ResourceLocation("tideforge_foremen", "culture_townhouse");

    /**
     * Rings start 24 blocks from the center and grow by 12. Samples on a ring are also 12 apart,
     * and surveyed deeds must keep a 3-block gap from existing ones.
     */
    private static final int FIRST_RING = 24;
    private static final int RING_STEP = 12;
    private static final int PLOT_MARGIN = 3;

    /**
     * plot is null whenever success is false.
     */
    public record Result(boolean success, String message, CulturePlot plot) {}

    private CulturePlotService() {}

    /**
     * The checks run from cheapest to costliest (membership, government, war, foreman, location,
     * deed count, queue room, blueprint, site search, funds), so the first failing one supplies
     * the message. No currency moves until all of them pass.
     */
    public static Result purchase(ServerPlayer player, CultureRecord record, ForemanEntity foreman) {
        var data = CultureSavedData.get(player.f_8924_);
        var profile = CultureCivics.profile(record);
        // Membership must belong to this culture specifically; a member of another culture is
        // refused.
        if (!data.membership(player.m_20148_()).filter(value -> value.cultureId().equals(record.id())).isPresent()) {
            return new Result(false, "Join this culture before buying land.", null);
        }
        if (!profile.allowsPlots()) return new Result(false, "This government does not sell civilian plots.", null);
        if (record.diplomacy() == CultureDiplomacy.WAR) {
            return new Result(false, "Civilian land sales are paused while this culture is at war.", null);
        }
        String problem = foremanProblem(player, foreman);
        if (problem != null) return new Result(false, problem, null);
        // The player must be in the culture's dimension and within the 2304.0 threshold of its
        // center as measured by m_123331_.
        if (!record.dimension().equals(player.m_284548_().m_46472_().m_135782_())
                || record.center().m_123331_(player.m_20183_()) > 2304.0D) {
            return new Result(false, "Visit the culture center to purchase a surveyed plot.", null);
        }
        // plotsFor is not filtered by culture, so the three-deed cap counts deeds held in every
        // culture.
        if (data.plotsFor(player.m_20148_()).size() >= 3) {
            return new Result(false, "You already own the maximum of three culture plots.", null);
        }

        var planData = SettlementPlansSavedData.get(player.f_8924_);
        if (!planData.canAdd(player.m_20148_())) {
            return new Result(false, "Your proposal queue is full; dismiss an older proposal first.", null);
        }

        var definition = BlueprintManager.INSTANCE.get(TOWNHOUSE_BLUEPRINT).orElse(null);
        if (definition == null || !definition.autonomousSafe()) {
            return new Result(false, "The culture townhouse plan is unavailable.", null);
        }
        var site = findSite(player.m_284548_(), record, definition, data).orElse(null);
        if (site == null) return new Result(false, "No empty, loaded, unclaimed deed site was found inside this city.", null);

        // The funds check is only advisory, because charge below can still fail if the balance
        // changed in between.
        int price = CultureEconomy.plotPrice(data, record, player.m_20148_());
        if (CultureEconomy.count(player, profile.currency()) < price) {
            return new Result(false, "This deed costs " + price + " " + profile.currency().displayName + ".", null);
        }

        // The plot and proposal ids are created together so that each can refer to the other. The
        // plot stores proposalId, and the proposal's description carries the start of plotId.
        UUID plotId = UUID.randomUUID();
        UUID proposalId = UUID.randomUUID();
        long now = player.m_284548_().m_46467_();
        var proposal = proposal(proposalId, player, foreman, definition, site.anchor(),
            plotId, record.name(), now);
        var plot = new CulturePlot(plotId, record.id(), player.m_20148_(), record.dimension(),
            site.min(), site.max(), site.anchor(), definition.id(), proposalId,
            CulturePlotStatus.PROPOSED, profile.currency(), price, now);

        // Charge first, then refund if the proposal queue or deed registry rejects the purchase.
        if (!CultureEconomy.charge(player, profile.currency(), price)) {
            return new Result(false, "The deed payment changed before it could be collected.", null);
        }
        if (!planData.add(proposal)) {
            CultureEconomy.refund(player, profile.currency(), price);
            return new Result(false, "The proposal queue changed; your payment was refunded.", null);
        }
        // If the deed registry rejects the plot, the proposal just queued is also removed before
        // the refund, so no orphan proposal is left behind.
        if (!data.addPlot(plot)) {
            planData.remove(player.m_20148_(), proposalId);
            CultureEconomy.refund(player, profile.currency(), price);
            return new Result(false, "The deed registry changed; your payment was refunded.", null);
        }
        // Only prosperity changes, rising by 2, and a purchase line is appended to the culture's
        // reports.
        data.put(record.withSimulation(record.stage(), record.population(), record.prosperity() + 2,
            record.defense(), record.research(), record.lastSimulationMillis(),
            CultureRecord.append(record.reports(), player.m_36316_().getName() + " purchased a surveyed townhouse plot.")));
        return new Result(true, "Plot purchased for " + price + " "
            + profile.currency().displayName + ". Review its survival proposal in the City Library.", plot);
    }

    /** Re-proposes a reserved deed whose proposal was dismissed, if its site is still safe to build on. */
    public static Result reissue(ServerPlayer player, CultureRecord record, ForemanEntity foreman) {
        var data = CultureSavedData.get(player.f_8924_);
        // Only the first RESERVED deed in this culture is picked, so a player holding several
        // reserved deeds reissues them one at a time.
        var plot = data.plotsFor(player.m_20148_()).stream()
            .filter(value -> value.cultureId().equals(record.id()))
            .filter(value -> value.status() == CulturePlotStatus.RESERVED).findFirst().orElse(null);
        if (plot == null) return new Result(false, "No deed in this culture needs a replacement proposal.", null);
        String problem = foremanProblem(player, foreman);
        if (problem != null) return new Result(false, problem, null);
        if (!plot.dimension().equals(player.m_284548_().m_46472_().m_135782_())) {
            return new Result(false, "Travel to the deed's dimension before resurveying it.", null);
        }
        var definition = BlueprintManager.INSTANCE.get(plot.blueprintId()).orElse(null);
        // Unlike purchase, the stored anchor is reused as it is, with no height recomputation,
        // jurisdiction check or overlap check, so only the site's emptiness is verified again.
        if (definition == null || !SettlementPlanningCoordinator.safeTargetVolume(player.m_284548_(),
                definition, plot.anchor(), BlueprintRotation.NORTH)) {
            return new Result(false, "The deed site is no longer empty; no proposal was created.", null);
        }

        var planData = SettlementPlansSavedData.get(player.f_8924_);
        if (!planData.canAdd(player.m_20148_())) {
            return new Result(false, "Your proposal queue is full.", null);
        }
        UUID proposalId = UUID.randomUUID();
        if (!planData.add(proposal(proposalId, player, foreman, definition, plot.anchor(),
                plot.id(), record.name(), player.m_284548_().m_46467_()))) {
            return new Result(false, "The proposal queue changed.", null);
        }
        // The deed is updated only after the proposal is queued, so a full queue leaves it
        // RESERVED and it can be retried.
        var next = plot.withProposal(proposalId, CulturePlotStatus.PROPOSED);
        data.putPlot(next);
        return new Result(true, "The deed was resurveyed and returned to your proposal queue.", next);
    }

    /** Keeps the deed after its proposal is dismissed, returning it to reserved status for reissue. */
    public static void onProposalDismissed(MinecraftServer server, UUID proposalId) {
        // Proposals with no linked deed are ignored. The deed is kept and its proposal link is
        // cleared so that reissue can find it.
        var data = CultureSavedData.get(server);
        data.plotByProposal(proposalId).ifPresent(plot ->
            data.putPlot(plot.withProposal(null, CulturePlotStatus.RESERVED)));
    }

    /**
     * The proposal link is cleared here as well, but QUOTED deeds are never picked up by reissue.
     */
    public static void onProposalQuoted(MinecraftServer server, UUID proposalId) {
        var data = CultureSavedData.get(server);
        data.plotByProposal(proposalId).ifPresent(plot ->
            data.putPlot(plot.withProposal(null, CulturePlotStatus.QUOTED)));
    }

    /**
     * maximum is the jurisdiction radius minus 16. For example, a radius of 60 gives 44, so rings
     * 24 and 36 are tried, while any radius under 40 gives no ring and an empty result. On ring 24
     * the offsets are -24, -12, 0, 12 and 24, sampled on all four sides, which makes 20 samples.
     * Corner points are sampled twice.
     */
    static Optional<Site> findSite(ServerLevel level, CultureRecord record,
            BlueprintDefinition blueprint, CultureSavedData data) {
        int maximum = CultureCivics.profile(record).jurisdictionRadius() - 16;
        for (int radius = FIRST_RING; radius <= maximum; radius += RING_STEP) {
            int top = radius;
            for (int offset = -top; offset <= top; offset += RING_STEP) {
                for (var position : List.of(
                    record.center().m_7918_(offset, 0, -top),
                    record.center().m_7918_(offset, 0, top),
                    record.center().m_7918_(-top, 0, offset),
                    record.center().m_7918_(top, 0, offset))) {
                    var candidate = inspectSite(level, record, blueprint, data, position);
                    // The search stops at the first valid sample, so inner rings and the earlier
                    // sides of each ring are preferred.
                    if (candidate.isPresent()) return candidate;
                }
            }
        }
        return Optional.empty();
    }

    private static Optional<Site> inspectSite(ServerLevel level, CultureRecord record,
            BlueprintDefinition blueprint, CultureSavedData data, BlockPos sample) {
        // Skip sites in chunks that are not loaded instead of loading them.
        if (!level.m_7726_().m_5563_(sample.m_123341_() >> 4, sample.m_123343_() >> 4)) {
            return Optional.empty();
        }
        // The anchor's height comes from the MOTION_BLOCKING_NO_LEAVES heightmap at the sample
        // column, so the sample's own height is discarded.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            sample.m_123341_(), sample.m_123343_());
        var anchor = new BlockPos(sample.m_123341_(), y, sample.m_123343_());
        if (!SettlementPlanningCoordinator.safeTargetVolume(level, blueprint, anchor,
                BlueprintRotation.NORTH)) return Optional.empty();
        var bounds = bounds(blueprint, anchor);
        // Both corners of the site must lie inside the culture's jurisdiction.
        if (!CultureJurisdiction.contains(record, bounds.min())
                || !CultureJurisdiction.contains(record, bounds.max())) return Optional.empty();
        // This probe plot exists only for the intersects test below, which reads just its
        // dimension and bounds. Its ids, price and time have no effect.
        var proposed = new CulturePlot(new UUID(0L, 1L), record.id(), new UUID(0L, 2L),
            record.dimension(), bounds.min(), bounds.max(), anchor, blueprint.id(), null,
            CulturePlotStatus.RESERVED, CultureCivics.profile(record).currency(), 1, 0L);
        boolean reserved = data.plotsForCulture(record.id()).stream()
            .anyMatch(plot -> plot.intersects(proposed, PLOT_MARGIN));
        return reserved ? Optional.empty() : Optional.of(bounds);
    }

    /**
     * The bounds are the extent of the compiled blocks, padded by 2 on the axes read by m_123341_
     * and m_123343_ and left unpadded on the third axis. For example, blocks spanning 100 to 108
     * give 98 to 110. If nothing compiles, each bound falls back to the anchor's coordinate before
     * padding.
     */
    private static Site bounds(BlueprintDefinition blueprint, BlockPos anchor) {
        var blocks = new ArrayList<>(blueprint.compile(anchor, BlueprintRotation.NORTH));
        int minX = blocks.stream().mapToInt(block -> block.position().m_123341_()).min().orElse(anchor.m_123341_()) - 2;
        int minY = blocks.stream().mapToInt(block -> block.position().m_123342_()).min().orElse(anchor.m_123342_());
        int minZ = blocks.stream().mapToInt(block -> block.position().m_123343_()).min().orElse(anchor.m_123343_()) - 2;
        int maxX = blocks.stream().mapToInt(block -> block.position().m_123341_()).max().orElse(anchor.m_123341_()) + 2;
        int maxY = blocks.stream().mapToInt(block -> block.position().m_123342_()).max().orElse(anchor.m_123342_());
        int maxZ = blocks.stream().mapToInt(block -> block.position().m_123343_()).max().orElse(anchor.m_123343_()) + 2;
        return new Site(anchor, new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    /**
     * The dimension is taken from the player's current level, which the callers have already
     * matched to the culture's or the deed's dimension. The description quotes the first eight
     * characters of the plot id's string form.
     */
    private static SettlementProposal proposal(UUID id, ServerPlayer player, ForemanEntity foreman,
            BlueprintDefinition blueprint, BlockPos anchor, UUID plotId, String cultureName, long gameTime) {
        return new SettlementProposal(id, player.m_20148_(), foreman.m_20148_(), blueprint.id(),
            player.m_284548_().m_46472_().m_135782_(), anchor, BlueprintRotation.NORTH, gameTime, false,
            "Deeded culture plot " + plotId.toString().substring(0, 8) + " in " + cultureName
            + "; surveyed by " + foreman.m_7755_().getString() + ".");
    }

    /**
     * Returns null when the foreman is usable. Every ownership, level, liveness and distance
     * failure (m_20280_ above 64 * 64 = 4096) shares one message, and only after those pass is the
     * specialty checked.
     */
    private static String foremanProblem(ServerPlayer player, ForemanEntity foreman) {
        if (foreman == null || !foreman.m_6084_() || foreman.m_9236_() != player.m_9236_()
                || !foreman.isOwnedBy(player.m_20148_())
                || player.m_20280_(foreman) > 64.0D * 64.0D) {
            return "Select your nearby Builder Foreman before buying or resurveying a plot.";
        }
        return foreman.specialty() == ForemanSpecialty.BUILDER
            ? null : "A culture townhouse requires a Builder Foreman.";
    }

    /**
     * anchor is the surveyed build point, and min and max are the padded corners that become the
     * deed's bounds.
     */
    private record Site(BlockPos anchor, BlockPos min, BlockPos max) {}
}
