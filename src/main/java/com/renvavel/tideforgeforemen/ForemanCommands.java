/*
 * Builds the operator-only "foremen" command tree and turns each subcommand into calls on the
 * mod's managers. These managers hold the Foremen entities, the saved jobs, the blueprints and the
 * knowledge cards. Each handler resolves the calling player, checks its preconditions in order and
 * reports failures as error messages that return 0. On success a handler changes entity or job
 * state, marks ForemenSavedData changed and returns a positive count. Job subcommands share one
 * path: the job is found by a prefix among the caller's owned jobs, and an optional confirmation
 * word is checked before the action runs. Nearby owned Foremen are found through one shared box
 * search that every Foreman-picking command reuses.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;

/** Operator fallback commands for the Foremen workflow; start and revert take an explicit confirmation word. */
public final class ForemanCommands {
    /**
     * Signature shared by the six job subcommands, so that jobCommand and withJob can wire any of
     * them to the same lookup and confirmation path.
     */
    private interface JobAction {
        int run(CommandSourceStack source, BuildJob job) throws CommandSyntaxException;
    }

    /**
     * Never instantiated; all members are static.
     */
    private ForemanCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // Registers one root node whose requires predicate gates every subcommand below it. A
        // source that fails m_6761_(2) cannot run or see any branch.
        event.getDispatcher().register(Commands.m_82127_("foremen")
                .requires(stack -> stack.m_6761_(2))
                .then(Commands.m_82127_("help").executes(c -> help(c.getSource())))
                .then(Commands.m_82127_("summon").then(Commands.m_82129_("specialty", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // Suggestions only offer completions and do not restrict what is
                            // typed, so summon still has to validate the word itself.
                            for (ForemanSpecialty specialty : ForemanSpecialty.values()) b.suggest(specialty.id);
                            return b.buildFuture();
                        })
                        .executes(c -> summon(c.getSource(), StringArgumentType.getString(c, "specialty")))))
                .then(Commands.m_82127_("list").executes(c -> listForemen(c.getSource())))
                .then(Commands.m_82127_("planner").executes(c -> planner(c.getSource())))
                .then(Commands.m_82127_("spawnshield")
                        .executes(c -> spawnShield(c.getSource()))
                        .then(Commands.m_82127_("execute").then(Commands.m_82129_("supply", BlockPosArgument.m_118239_())
                                .executes(c -> spawnShieldExecute(c.getSource(),
                                        BlockPosArgument.m_264582_(c, "supply"), ""))
                                .then(Commands.m_82129_("confirmation", StringArgumentType.word())
                                        .executes(c -> spawnShieldExecute(c.getSource(),
                                                BlockPosArgument.m_264582_(c, "supply"),
                                                StringArgumentType.getString(c, "confirmation")))))))
                .then(Commands.m_82127_("mode").then(Commands.m_82129_("mode", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // As with specialties, suggested mode ids are hints only; mode()
                            // rejects anything that does not resolve back to the same id.
                            for (ForemanWorkMode mode : ForemanWorkMode.values()) b.suggest(mode.id);
                            return b.buildFuture();
                        })
                        .executes(c -> mode(c.getSource(), StringArgumentType.getString(c, "mode")))))
                .then(Commands.m_82127_("dismiss").executes(c -> dismiss(c.getSource())))
                .then(Commands.m_82127_("blueprints").executes(c -> listBlueprints(c.getSource())))
                .then(Commands.m_82127_("quote")
                        .then(Commands.m_82129_("blueprint", ResourceLocationArgument.m_106984_())
                                .then(Commands.m_82129_("anchor", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("supply", BlockPosArgument.m_118239_())
                                                .executes(c -> quote(c.getSource(),
                                                        ResourceLocationArgument.m_107011_(c, "blueprint"),
                                                        BlockPosArgument.m_264582_(c, "anchor"),
                                                        BlockPosArgument.m_264582_(c, "supply"),
                                                        BlueprintRotation.NORTH))
                                                .then(Commands.m_82129_("rotation", StringArgumentType.word())
                                                        .suggests((c, b) -> {
                                                            // When the rotation word is left out, the branch
                                                            // above passes NORTH, so these ids matter only when
                                                            // a rotation is typed.
                                                            for (BlueprintRotation rotation : BlueprintRotation.values())
                                                                b.suggest(rotation.id);
                                                            return b.buildFuture();
                                                        })
                                                        .executes(c -> quote(c.getSource(),
                                                                ResourceLocationArgument.m_107011_(c, "blueprint"),
                                                                BlockPosArgument.m_264582_(c, "anchor"),
                                                                BlockPosArgument.m_264582_(c, "supply"),
                                                                BlueprintRotation.fromId(StringArgumentType
                                                                        .getString(c, "rotation")))))))))
                .then(jobCommand("start", ForemanCommands::start, true))
                .then(jobCommand("pause", ForemanCommands::pause, false))
                .then(jobCommand("resume", ForemanCommands::resume, false))
                .then(jobCommand("reassign", ForemanCommands::reassign, false))
                .then(jobCommand("cancel", ForemanCommands::cancel, false))
                .then(jobCommand("revert", ForemanCommands::revert, true))
                .then(Commands.m_82127_("jobs").executes(c -> jobs(c.getSource())))
                .then(Commands.m_82127_("knowledge").then(Commands.m_82129_("mod_id", StringArgumentType.word())
                        .executes(c -> knowledge(c.getSource(), StringArgumentType.getString(c, "mod_id"))))));
    }

    /**
     * Builds "<literal> <job>" or "<literal> <job> <confirmation>". With confirm true, only the
     * confirmation node can execute. A bare "start abc" therefore ends on a node without executes
     * and does not reach withJob.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> jobCommand(String literal, JobAction action,
            boolean confirm) {
        // The job argument is a single word, read as a prefix of the job id rather than a full id.
        var job = Commands.m_82129_("job", StringArgumentType.word());
        if (confirm) {
            // Confirmation-gated actions (start and revert in register) pass the typed word
            // through, and withJob checks it.
            job.then(Commands.m_82129_("confirmation", StringArgumentType.word())
                    .executes(c -> withJob(c.getSource(), StringArgumentType.getString(c, "job"), action,
                            StringArgumentType.getString(c, "confirmation"))));
        } else {
            // Passing null tells withJob to skip the confirmation check entirely.
            job.executes(c -> withJob(c.getSource(), StringArgumentType.getString(c, "job"), action, null));
        }
        return Commands.m_82127_(literal).then(job);
    }

    /**
     * Resolves the job before looking at the confirmation word. A prefix that matches nothing, or
     * matches ambiguously, is reported first even when the word is also wrong. Only a resolved job
     * with an accepted word reaches the action, whose return value becomes the command result.
     */
    private static int withJob(CommandSourceStack source, String prefix, JobAction action, String confirmation)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The lookup is scoped to jobs owned by the calling player's m_20148_ id, so another
        // player's job cannot be addressed even with its exact prefix.
        Optional<BuildJob> job = ForemenSavedData.get(source.m_81377_()).findOwnedJob(player.m_20148_(), prefix);
        if (job.isEmpty()) {
            source.m_81352_(Component.m_237113_("No unique owned job matches " + prefix));
            return 0;
        }
        // The comparison ignores case, so "Confirm" and "CONFIRM" both pass, while any other word
        // returns 0 without touching the job.
        if (confirmation != null && !confirmation.equalsIgnoreCase("confirm")) {
            source.m_81352_(Component.m_237113_("Type the final word exactly as: confirm"));
            return 0;
        }
        return action.run(source, job.get());
    }

    /**
     * Prints fixed guidance lines only and always succeeds with 1.
     */
    private static int help(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Tideforge Foremen safe workflow:"), false);
        source.m_288197_(() -> Component.m_237113_("1. Right-click the Foreman Ledger to recruit or select a specialist."), false);
        source.m_288197_(() -> Component.m_237113_("2. Open its planner and pick blueprint, site, rotation, materials, and stockpile."), false);
        source.m_288197_(() -> Component.m_237113_("3. Create a quote; the GUI opens job review and confirmation controls."), false);
        source.m_288197_(() -> Component.m_237113_("4. Start, pause, resume, cancel, or safely revert from the ledger."), false);
        source.m_288197_(() -> Component.m_237113_("Commands remain an operator fallback."), false);
        return 1;
    }

    private static int summon(CommandSourceStack source, String requested) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The resolved specialty is used without a null check. The id comparison below is what
        // rejects unrecognised text, so whatever fromId returns for such input is never recruited.
        ForemanSpecialty specialty = ForemanSpecialty.fromId(requested);
        if (!specialty.id.equalsIgnoreCase(requested)) {
            source.m_81352_(Component.m_237113_("Unknown specialty: " + requested));
            return 0;
        }
        // A null result covers every refusal inside recruit; the message below names the cap and
        // footing checks as the causes.
        ForemanEntity foreman = ForemanRecruitment.recruit(player, specialty);
        if (foreman == null) {
            source.m_81352_(Component.m_237113_("Foreman recruitment stopped: the cap or safe-footing check did not pass"));
            return 0;
        }
        // The name is read into a local before the message supplier is built.
        String name = foreman.m_7755_().getString();
        source.m_288197_(() -> Component.m_237113_(name + " recruited on safe footing in survival mode. "
                + "It will only accept approved " + specialty.id + " blueprints."), true);
        return 1;
    }

    private static int listForemen(CommandSourceStack source) throws CommandSyntaxException {
        // Passing null as the specialty lists Foremen of every specialty within the search box.
        List<ForemanEntity> foremen = nearbyOwned(source.m_81375_(), null);
        source.m_288197_(() -> Component.m_237113_("Loaded owned Foremen: " + foremen.size()), false);
        for (ForemanEntity foreman : foremen) {
            source.m_288197_(() -> Component.m_237113_(foreman.m_7755_().getString()
                    + " · " + foreman.specialty().id + " · " + foreman.workMode().id
                    + " · " + (foreman.isWorking() ? "working" : "idle")), false);
        }
        // Returns the number listed, so the command result is 0 when no owned Foreman is loaded
        // nearby.
        return foremen.size();
    }

    private static int planner(CommandSourceStack source) throws CommandSyntaxException {
        // Maps the planner's boolean outcome onto the command result, 1 when it opened and 0
        // otherwise.
        return ForemanPlanner.openNearest(source.m_81375_()) ? 1 : 0;
    }

    private static int spawnShield(CommandSourceStack source) throws CommandSyntaxException {
        // Opens the project menu unconditionally and reports success; any refusal is left to the
        // menu.
        SpawnShieldProjectMenu.open(source.m_81375_());
        return 1;
    }

    /**
     * The branch without a confirmation argument passes an empty string, which goes through the
     * same policy check as a typed word.
     */
    private static int spawnShieldExecute(CommandSourceStack source, BlockPos supply, String confirmation)
            throws CommandSyntaxException {
        // The warning spells out what the fallback may do: recruit missing specialists and start a
        // job. That is why the word is checked before executeOperator is reached.
        if (!SpawnShieldOperatorPolicy.isExplicitConfirmation(confirmation)) {
            source.m_81352_(Component.m_237113_("This fallback may recruit each truly missing required specialist once and create/start a survival job. Review the stockpile coordinates, then type the final word exactly as: confirm"));
            return 0;
        }
        // The raw result code doubles as the command result. 1 means construction is running, 2
        // means the quote is queued for materials, and any other value is reported as a stop.
        int result = SpawnShieldProjectMenu.executeOperator(source.m_81375_(), supply, confirmation);
        if (result == 1) {
            source.m_288197_(() -> Component.m_237113_("Spawn Shield operator workflow passed every current safety gate and construction is running."), true);
        } else if (result == 2) {
            source.m_288197_(() -> Component.m_237113_("Spawn Shield quote passed structural safety and is queued for the listed survival materials; construction did not start."), true);
        } else {
            source.m_81352_(Component.m_237113_("Spawn Shield operator workflow stopped safely; review the detailed player messages."));
        }
        return result;
    }

    private static int mode(CommandSourceStack source, String requested) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ForemanWorkMode mode = ForemanWorkMode.fromId(requested);
        // The resolved mode is compared back to the typed word in the same way summon checks
        // specialties.
        if (!mode.id.equalsIgnoreCase(requested)) {
            source.m_81352_(Component.m_237113_("Unknown work mode: " + requested));
            return 0;
        }
        // Picks the nearest owned Foreman of any specialty, so with several nearby the mode change
        // lands on the closest one only.
        ForemanEntity foreman = nearestOwned(player, null).orElse(null);
        if (foreman == null) {
            source.m_81352_(Component.m_237113_("No owned Foreman is within 64 blocks"));
            return 0;
        }
        // Scans every job on the server, not just the caller's, for a busy job bound to this
        // Foreman. A busy job blocks the mode change because the job records the work mode when it
        // is created.
        if (ForemenSavedData.get(source.m_81377_()).allJobs().stream()
                .anyMatch(job -> job.foremanId().equals(foreman.m_20148_()) && job.workerBusy())) {
            source.m_81352_(Component.m_237113_("Pause or finish this Foreman's active job first"));
            return 0;
        }
        foreman.setWorkMode(mode);
        source.m_288197_(() -> Component.m_237113_(foreman.m_7755_().getString()
                + " now uses " + mode.id + " materials"), true);
        return 1;
    }

    /**
     * Removal is refused while the Foreman works a busy job or still holds items. Both checks run
     * before anything is unregistered.
     */
    private static int dismiss(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ForemanEntity foreman = nearestOwned(player, null).orElse(null);
        if (foreman == null) {
            source.m_81352_(Component.m_237113_("No owned Foreman is within 64 blocks"));
            return 0;
        }
        // Unlike mode(), this busy check looks only at the caller's own jobs from jobsFor.
        if (ForemenSavedData.get(source.m_81377_()).jobsFor(player.m_20148_()).stream()
                .anyMatch(job -> job.foremanId().equals(foreman.m_20148_()) && job.workerBusy())) {
            source.m_81352_(Component.m_237113_("Pause or finish this Foreman's active job first"));
            return 0;
        }
        if (!foreman.isInventoryEmpty()) {
            source.m_81352_(Component.m_237113_("Empty this Foreman's inventory before dismissing it"));
            return 0;
        }
        // The name is captured before the entity is removed, because the confirmation message is
        // built afterwards.
        String name = foreman.m_7755_().getString();
        // The Foreman is unregistered from saved data first and then removed from the world by
        // m_146870_.
        ForemenSavedData.get(source.m_81377_()).unregisterForeman(foreman.m_20148_());
        foreman.m_146870_();
        source.m_288197_(() -> Component.m_237113_(name + " dismissed"), true);
        return 1;
    }

    private static int listBlueprints(CommandSourceStack source) {
        // Sorting by the string form of the id gives a stable, alphabetical listing across calls.
        List<BlueprintDefinition> all = BlueprintManager.INSTANCE.all().stream()
                .sorted(Comparator.comparing(b -> b.id().toString())).toList();
        source.m_288197_(() -> Component.m_237113_("Approved Foremen blueprints: " + all.size()), false);
        for (BlueprintDefinition blueprint : all) {
            // Only the first required mod that is not loaded is shown per line. A blueprint
            // needing two absent mods still reads "missing <first>".
            String missing = blueprint.requiredMods().stream().filter(id -> !ModList.get().isLoaded(id))
                    .findFirst().map(id -> " · missing " + id).orElse("");
            source.m_288197_(() -> Component.m_237113_(blueprint.id() + " · " + blueprint.specialty().id
                    + " · " + blueprint.blocks().size() + " blocks" + missing), false);
        }
        // Returns the blueprint count, so an empty registry yields 0.
        return all.size();
    }

    private static int quote(CommandSourceStack source, ResourceLocation id, BlockPos anchor, BlockPos supply,
            BlueprintRotation rotation) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Lookup order is blueprint, then required mods, then a nearby Foreman of the blueprint's
        // specialty. The first failing step ends the command with 0.
        BlueprintDefinition blueprint = BlueprintManager.INSTANCE.get(id).orElse(null);
        if (blueprint == null) {
            source.m_81352_(Component.m_237113_("Unknown blueprint " + id));
            return 0;
        }
        // Unlike the listing, this collects every missing mod, so the error names all of them
        // joined by commas.
        List<String> missingMods = blueprint.requiredMods().stream().filter(modId -> !ModList.get().isLoaded(modId)).toList();
        if (!missingMods.isEmpty()) {
            source.m_81352_(Component.m_237113_("Missing required mods: " + String.join(", ", missingMods)));
            return 0;
        }
        // The search is filtered by the blueprint's specialty, so a closer Foreman of another
        // specialty is skipped.
        ForemanEntity foreman = nearestOwned(player, blueprint.specialty()).orElse(null);
        if (foreman == null) {
            source.m_81352_(Component.m_237113_("Summon or bring an owned " + blueprint.specialty().id
                    + " Foreman within 64 blocks"));
            return 0;
        }
        return createQuote(source, player, foreman, blueprint, anchor, supply, rotation);
    }

    /** Quote entry point for the planner; re-checks access, work mode, specialty and required mods. */
    static int quoteForPlanner(CommandSourceStack source, ForemanEntity foreman, BlueprintDefinition blueprint,
            BlockPos anchor, BlockPos supply, BlueprintRotation rotation) {
        // m_230896_ may yield null here and is checked explicitly, unlike the command handlers
        // that throw on a non-player source.
        ServerPlayer player = source.m_230896_();
        if (player == null) { source.m_81352_(Component.m_237113_("Only a player can use the Foreman planner")); return 0; }
        // The planner passes in a chosen Foreman instead of searching. Access, creative mode and
        // specialty must be re-checked because nothing earlier in this path verified them.
        if (!ForemanPlanner.canAccess(player, foreman)) {
            source.m_81352_(Component.m_237113_("That Foreman is unavailable or out of range"));
            return 0;
        }
        // Creative work mode is allowed only when the player passes the m_20310_(2) check; every
        // other mode skips this test.
        if (foreman.workMode() == ForemanWorkMode.CREATIVE && !player.m_20310_(2)) {
            source.m_81352_(Component.m_237113_("Creative-material Foremen are restricted to server operators"));
            return 0;
        }
        if (blueprint.specialty() != foreman.specialty()) {
            source.m_81352_(Component.m_237113_("That Foreman cannot execute this blueprint specialty"));
            return 0;
        }
        List<String> missing = blueprint.requiredMods().stream().filter(id -> !ModList.get().isLoaded(id)).toList();
        if (!missing.isEmpty()) { source.m_81352_(Component.m_237113_("Missing required mods: " + String.join(", ", missing))); return 0; }
        return createQuote(source, player, foreman, blueprint, anchor, supply, rotation);
    }

    /**
     * Shared by the command and planner paths. A quote that fails only for missing materials is
     * still saved; any other validation failure is rejected. Example: valid false with missing
     * {minecraft:stone=4} saves the job and prints "Still missing: 4x minecraft:stone". Valid
     * false with an empty missing map prints only the rejection message.
     */
    private static int createQuote(CommandSourceStack source, ServerPlayer player, ForemanEntity foreman,
            BlueprintDefinition blueprint, BlockPos anchor, BlockPos supply, BlueprintRotation rotation) {
        // The job records the Foreman's current work mode.
        BuildJob job = new BuildJob(UUID.randomUUID(), player.m_20148_(), foreman.m_20148_(), foreman.workMode(),
                blueprint, player.m_9236_().m_46472_(), anchor, supply, rotation);
        // Validation runs against the unsaved job, so a rejected quote never reaches
        // ForemenSavedData.
        ForemanDirector.Validation quote = ForemanDirector.validateQuote(source.m_81377_(), job);
        if (!quote.valid() && quote.missing().isEmpty()) {
            source.m_81352_(Component.m_237113_("Quote rejected: " + quote.message()));
            return 0;
        }
        // The job is stored before any output is sent, so its shortId in the message already
        // refers to a saved job.
        ForemenSavedData.get(source.m_81377_()).addJob(job);
        source.m_288197_(() -> Component.m_237113_("Quote " + job.shortId() + " · " + blueprint.displayName()
                + " · " + job.total() + " blocks · " + blueprint.hazardClass().id
                + " · " + job.workMode().id), false);
        // The same blueprint counts are printed in every work mode. Only the label changes for
        // creative, where the text says the bill is ignored.
        sendCounts(source, job.workMode() == ForemanWorkMode.CREATIVE ? "Blueprint bill (creative mode ignores)" : "Required", blueprint.materialCounts());
        if (!quote.missing().isEmpty()) sendCounts(source, "Still missing", quote.missing());
        if (!blueprint.description().isEmpty())
            source.m_288197_(() -> Component.m_237113_(blueprint.description()), false);
        // Creating a quote never starts it; starting goes through start() or the ledger.
        source.m_288197_(() -> Component.m_237113_("Review the empty target volume, then use the Foreman Ledger job screen to start it."), false);
        return 1;
    }

    /**
     * The checks run in order: status, server-wide active cap, then start validation. Only a fully
     * passing job is switched to RUNNING.
     */
    private static int start(CommandSourceStack source, BuildJob job) {
        ForemenSavedData data = ForemenSavedData.get(source.m_81377_());
        if (!job.status().canStart()) {
            source.m_81352_(Component.m_237113_("Job is " + job.status() + ", not startable"));
            return 0;
        }
        // Excluding this job's own id keeps a job already counted as active from blocking itself.
        // The cap is reached when the others alone equal MAX_ACTIVE_JOBS.
        if (data.activeJobCountExcluding(job.id()) >= ForemanDirector.MAX_ACTIVE_JOBS) {
            source.m_81352_(Component.m_237113_("Server already has three active Foremen jobs"));
            return 0;
        }
        ForemanDirector.Validation validation = ForemanDirector.validateStart(source.m_81377_(), job);
        if (!validation.valid()) {
            if (!validation.missing().isEmpty()) {
                // A failed start caused by missing materials is still persisted, as
                // WAITING_MATERIALS, even though the command returns 0. Failures without a missing
                // list leave the status untouched.
                job.setStatus(ForemanJobStatus.WAITING_MATERIALS);
                data.changed();
                sendCounts(source, "Missing", validation.missing());
            }
            source.m_81352_(Component.m_237113_(validation.message()));
            return 0;
        }
        // Release any procurement held for this job before it runs.
        ForemanProcurementCoordinator.releaseJob(source.m_81377_(), job.id());
        // The wait is cleared before RUNNING is set, and both changes are saved together by
        // changed().
        job.clearWait();
        job.setStatus(ForemanJobStatus.RUNNING);
        data.changed();
        source.m_288197_(() -> Component.m_237113_("Job " + job.shortId()
                + " started. No machine, weapon, reactor, or rocket will be activated."), true);
        return 1;
    }

    /**
     * Pausing sets PAUSED, then releases procurement and halts the Foreman entity through
     * stopForeman, then saves.
     */
    private static int pause(CommandSourceStack source, BuildJob job) {
        if (!job.status().canPause()) {
            source.m_81352_(Component.m_237113_("Job is not currently pausable"));
            return 0;
        }
        job.setStatus(ForemanJobStatus.PAUSED);
        stopForeman(source, job);
        ForemenSavedData.get(source.m_81377_()).changed();
        source.m_288197_(() -> Component.m_237113_("Job " + job.shortId() + " paused"), true);
        return 1;
    }

    private static int resume(CommandSourceStack source, BuildJob job) {
        if (!job.status().canResume()) {
            source.m_81352_(Component.m_237113_("Job is not resumable from " + job.status()));
            return 0;
        }
        ForemenSavedData data = ForemenSavedData.get(source.m_81377_());
        // The cap applies only when the job is not already active, so resuming a job that already
        // counts toward the limit is never blocked by it.
        if (!job.status().isActive() && data.activeJobCountExcluding(job.id()) >= ForemanDirector.MAX_ACTIVE_JOBS) {
            source.m_81352_(Component.m_237113_("Server already has three active Foremen jobs"));
            return 0;
        }
        // Unlike start(), a validation failure here reports missing materials but leaves the job's
        // status as it was.
        ForemanDirector.Validation validation = ForemanDirector.validateStart(source.m_81377_(), job);
        if (!validation.valid()) {
            source.m_81352_(Component.m_237113_(validation.message()));
            if (!validation.missing().isEmpty())
                sendCounts(source, "Missing", validation.missing());
            return 0;
        }
        job.clearWait();
        job.setStatus(ForemanJobStatus.RUNNING);
        data.changed();
        source.m_288197_(() -> Component.m_237113_("Job " + job.shortId() + " resumed"), true);
        return 1;
    }

    private static int cancel(CommandSourceStack source, BuildJob job) {
        // Every status other than REVERTED and REVERTING is accepted, and cancelling always stops
        // the Foreman and saves.
        if (job.status() == ForemanJobStatus.REVERTED || job.status() == ForemanJobStatus.REVERTING) {
            source.m_81352_(Component.m_237113_("A reverted job cannot be cancelled"));
            return 0;
        }
        job.setStatus(ForemanJobStatus.CANCELLED);
        stopForeman(source, job);
        ForemenSavedData.get(source.m_81377_()).changed();
        // The hint prints the exact revert syntax, including the confirmation word that withJob
        // requires.
        source.m_288197_(() -> Component.m_237113_("Job " + job.shortId()
                + " cancelled. Use /foremen revert " + job.shortId() + " confirm to remove unchanged work."), true);
        return 1;
    }

    private static int reassign(CommandSourceStack source, BuildJob job) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // A busy job cannot change workers, which keeps the running Foreman from losing its job
        // mid-task.
        if (job.workerBusy()) {
            source.m_81352_(Component.m_237113_("Pause or cancel the job before reassigning it"));
            return 0;
        }
        // The nearest owned Foreman of the job's specialty is chosen, which may be the one already
        // assigned.
        ForemanEntity foreman = nearestOwned(player, job.specialty()).orElse(null);
        if (foreman == null) {
            source.m_81352_(Component.m_237113_("No owned " + job.specialty().id
                    + " Foreman is within 64 blocks"));
            return 0;
        }
        job.reassign(foreman.m_20148_());
        ForemenSavedData.get(source.m_81377_()).changed();
        source.m_288197_(() -> Component.m_237113_("Job " + job.shortId() + " reassigned to "
                + foreman.m_7755_().getString()), true);
        return 1;
    }

    /**
     * Revert checks canRevert and the active-job cap, then stops procurement. It forces MANUAL
     * supply before beginRevert so the revert runs without procurement.
     */
    private static int revert(CommandSourceStack source, BuildJob job) {
        if (!job.status().canRevert()) {
            source.m_81352_(Component.m_237113_("Job cannot revert from " + job.status()));
            return 0;
        }
        ForemenSavedData data = ForemenSavedData.get(source.m_81377_());
        // The cap check excludes this job, as in start(), because a revert counts toward the
        // active limit.
        if (data.activeJobCountExcluding(job.id()) >= ForemanDirector.MAX_ACTIVE_JOBS) {
            source.m_81352_(Component.m_237113_("Server already has three active Foremen jobs"));
            return 0;
        }
        // Stop procurement for the job and switch it to manual supply before reverting.
        ForemanProcurementCoordinator.releaseJob(source.m_81377_(), job.id());
        job.setSupplyMode(ForemanSupplyMode.MANUAL);
        job.beginRevert();
        data.changed();
        source.m_288197_(() -> Component.m_237113_("Reverting job " + job.shortId()
                + ". Player-changed blocks will be preserved as conflicts."), true);
        return 1;
    }

    private static int jobs(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Only the caller's jobs are listed, and the count is returned as the command result.
        List<BuildJob> jobs = ForemenSavedData.get(source.m_81377_()).jobsFor(player.m_20148_());
        source.m_288197_(() -> Component.m_237113_("Owned Foremen jobs: " + jobs.size()), false);
        for (BuildJob job : jobs) {
            // cursor/total shows progress, for example 40/120 once 40 of 120 blocks are done.
            // lastError is appended only when it is non-empty.
            source.m_288197_(() -> Component.m_237113_(job.shortId() + " · " + job.status()
                    + " · " + job.cursor() + "/" + job.total() + " · " + job.blueprintName()
                    + " · " + job.workMode().id
                    + (job.lastError().isEmpty() ? "" : " · " + job.lastError())), false);
        }
        return jobs.size();
    }

    /**
     * Combines three independent sources for a mod id: whether ModList has it loaded, how many ids
     * from the server's m_129894_ m_44073_ stream have an m_135827_ equal to the mod id, and its
     * curated knowledge cards.
     */
    private static int knowledge(CommandSourceStack source, String modId) {
        boolean loaded = ModList.get().isLoaded(modId);
        long recipes = source.m_81377_().m_129894_().m_44073_()
                .filter(id -> id.m_135827_().equals(modId)).count();
        var entries = KnowledgeManager.INSTANCE.forMod(modId).stream().toList();
        source.m_288197_(() -> Component.m_237113_(modId + " · " + (loaded ? "installed" : "not installed")
                + " · " + recipes + " indexed recipes · " + entries.size() + " curated cards"), false);
        // With no curated cards the result is 1 only if the mod is loaded. With cards it is always
        // 1, even for an unloaded mod.
        if (entries.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Recipes are understood generically; machine operation needs a tested adapter or blueprint."), false);
            return loaded ? 1 : 0;
        }
        for (KnowledgeEntry entry : entries) {
            source.m_288197_(() -> Component.m_237113_(entry.title() + " · " + entry.specialty().id
                    + " · " + entry.adapterStatus()), false);
            source.m_288197_(() -> Component.m_237113_(entry.summary()), false);
            // Manual lines are optional per entry and printed only when present, while every
            // warning gets its own "Safety:" line.
            if (entry.manual() != null)
                source.m_288197_(() -> Component.m_237113_("Manual: " + entry.manual()), false);
            for (String warning : entry.warnings())
                source.m_288197_(() -> Component.m_237113_("Safety: " + warning), false);
        }
        return 1;
    }

    /**
     * Joins entries as "<count>x <id>" separated by commas in the map's iteration order.
     * {minecraft:stone=4, minecraft:glass=2} gives "Required: 4x minecraft:stone, 2x
     * minecraft:glass", and an empty map gives "Required: none".
     */
    private static void sendCounts(CommandSourceStack source, String label,
            Map<ResourceLocation, Integer> counts) {
        String text = counts.entrySet().stream()
                .map(e -> e.getValue() + "x " + e.getKey())
                .reduce((a, b) -> a + ", " + b)
                .orElse("none");
        source.m_288197_(() -> Component.m_237113_(label + ": " + text), false);
    }

    private static void stopForeman(CommandSourceStack source, BuildJob job) {
        // Procurement is released first, so it is freed even when the Foreman entity cannot be
        // found below.
        ForemanProcurementCoordinator.releaseJob(source.m_81377_(), job.id());
        var level = source.m_81377_().m_129880_(job.dimension());
        // The entity is looked up in the job's recorded dimension. A missing level, an unloaded
        // entity or a non-Foreman result skips the halt silently.
        if (level != null && level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman) {
            // Clearing the working flag and calling m_26573_ on m_21573_ both act on the live
            // entity, but the job status is set by the caller.
            foreman.setWorking(false);
            foreman.m_21573_().m_26573_();
        }
    }

    /**
     * Picks the candidate with the smallest player::m_20280_ value among nearbyOwned results, so
     * it is empty exactly when that list is empty.
     */
    private static Optional<ForemanEntity> nearestOwned(ServerPlayer player, ForemanSpecialty specialty) {
        return nearbyOwned(player, specialty).stream()
                .min(Comparator.comparingDouble(player::m_20280_));
    }

    /**
     * Searches the player's level inside the player's m_20191_ box grown by m_82400_(64.0). It
     * keeps entities that pass m_6084_ and are owned by the player, with a null specialty meaning
     * any specialty.
     */
    private static List<ForemanEntity> nearbyOwned(ServerPlayer player, ForemanSpecialty specialty) {
        return player.m_284548_().m_6443_(ForemanEntity.class,
                player.m_20191_().m_82400_(64.0),
                foreman -> foreman.m_6084_()
                        && foreman.isOwnedBy(player.m_20148_())
                        && (specialty == null || foreman.specialty() == specialty));
    }
}
