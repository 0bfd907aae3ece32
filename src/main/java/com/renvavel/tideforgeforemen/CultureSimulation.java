/*
 * Turns wall-clock time since a culture's last simulation into whole turns, capped for long
 * absences, and replays each turn with a seed built from the culture id and the absolute turn
 * index, so the same elapsed time always gives the same result. Each turn adjusts the stats from
 * seed bits, civic bonuses, hostility and war, then asks nextStage whether the culture moves up
 * one stage. advance returns the new record with the number of turns run and whether the stage
 * changed.
 */
package com.renvavel.tideforgeforemen;

import java.util.List;

/**
 * Converts elapsed time into deterministic society changes, seeded per culture and turn.
 */
public final class CultureSimulation {
    /**
     * 30 minutes, i.e. 1,800,000 ms per turn.
     */
    public static final long TURN_MILLIS = 30L * 60_000L;
    /**
     * 336 turns, i.e. 168 hours of elapsed time at most per catch-up.
     */
    public static final int MAX_CATCH_UP_TURNS = 14 * 24;

    public record Outcome(CultureRecord culture, int turns, boolean stageChanged) {}

    private CultureSimulation() {}

    public static Outcome advance(
            CultureRecord culture,
            long nowMillis,
            boolean communicationDiscovered,
            boolean spaceLaunchDiscovered
    ) {
        long last = culture.lastSimulationMillis();
        // A zero timestamp or a clock that has not moved runs no turns and only stamps the later
        // of the two times, which starts the clock for new records.
        if (last <= 0L || nowMillis <= last) {
            return new Outcome(culture.withSimulation(
                    culture.stage(), culture.population(), culture.prosperity(), culture.defense(),
                    culture.research(), Math.max(last, nowMillis), culture.reports()), 0, false);
        }

        // Whole turns only: 75 minutes elapsed gives 2 turns; under 30 minutes returns the record
        // untouched so elapsed time keeps adding up.
        int turns = (int) Math.min(MAX_CATCH_UP_TURNS, (nowMillis - last) / TURN_MILLIS);
        if (turns <= 0) return new Outcome(culture, 0, false);

        int population = culture.population();
        int prosperity = culture.prosperity();
        int defense = culture.defense();
        int research = culture.research();
        CultureStage stage = culture.stage();
        List<String> reports = culture.reports();
        // Absolute turn index, so seeds and the every-8th-turn growth check don't depend on when
        // the server happened to catch up.
        long firstTurn = last / TURN_MILLIS;
        CultureCivics.Profile civics = CultureCivics.profile(culture);

        for (int turn = 0; turn < turns; turn++) {
            long seed = mix(culture.id().getMostSignificantBits()
                    ^ culture.id().getLeastSignificantBits()
                    ^ (firstTurn + turn));
            // Two seed bits raise prosperity in 3 of 4 cases; bits 3 and 4 raise research in 1 of
            // 4.
            if ((seed & 3L) != 0L) prosperity++;
            if (((seed >>> 3) & 3L) == 0L) research++;
            prosperity += CultureCivics.prosperityBonus(civics, firstTurn + turn);
            defense += CultureCivics.defenseBonus(civics, firstTurn + turn);
            research += CultureCivics.researchBonus(civics, firstTurn + turn);
            // Stats stay unclamped inside the loop; the constructor clamps them once the record is
            // built, so the stage thresholds see the running totals.
            if ((firstTurn + turn) % 8L == 0L && prosperity >= 25) population++;
            if (culture.kind().hostile() || culture.diplomacy() == CultureDiplomacy.WAR) defense++;
            if (culture.diplomacy() == CultureDiplomacy.WAR) {
                prosperity--;
                // During war, bits 7 to 9 all zero (1 in 8) cost one population.
                if (((seed >>> 7) & 7L) == 0L) population--;
            }

            // nextStage moves at most one step, so a culture climbs at most one stage per turn.
            CultureStage advanced = nextStage(
                    culture.kind(),
                    stage,
                    culture.contacted(),
                    prosperity,
                    research,
                    communicationDiscovered,
                    spaceLaunchDiscovered
            );
            if (advanced != stage) {
                reports = CultureRecord.append(reports,
                        "Progressed from " + stage.displayName + " to " + advanced.displayName + ".");
                stage = advanced;
            }
        }

        CultureRecord updated = culture.withSimulation(stage, population, prosperity, defense,
                research, nowMillis, reports);
        return new Outcome(updated, turns, stage != culture.stage());
    }

    static CultureStage nextStage(
            CultureKind kind,
            CultureStage current,
            boolean contacted,
            int prosperity,
            int research,
            boolean communicationDiscovered,
            boolean spaceLaunchDiscovered
    ) {
        // Kinds that require contact stay at their stage until contacted.
        if (kind.contactRequired() && !contacted) return current;
        return switch (current) {
            case FOUNDING -> prosperity >= 28 ? CultureStage.SETTLED : current;
            case SETTLED -> prosperity >= 40 && research >= 28
                    ? CultureStage.INDUSTRIAL : current;
            // Only STARFARER cultures get past INDUSTRIAL, and only once communication is
            // discovered.
            case INDUSTRIAL -> kind == CultureKind.STARFARER && communicationDiscovered
                    && prosperity >= 55 && research >= 55
                    ? CultureStage.AEROSPACE : current;
            case AEROSPACE -> prosperity >= 68 && research >= 75
                    ? CultureStage.LAUNCH_READY : current;
            case LAUNCH_READY -> spaceLaunchDiscovered && prosperity >= 78 && research >= 90
                    ? CultureStage.SPACEFARING : current;
            // Terminal stage.
            case SPACEFARING -> current;
        };
    }

    /**
     * Scrambles bits with three xor-shift steps and two multiplies so neighbouring turn indices
     * give unrelated seeds.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 33)) * 0xFF51AFD7ED558CCDL;
        value = (value ^ (value >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return value ^ (value >>> 33);
    }
}
