/*
 * Maps a culture to a fixed civic profile and computes small per-tick bonuses from that profile's
 * government. `profile` reduces the culture id to a roll of 0, 1 or 2, then chooses a preset by
 * culture kind and roll. The same kind and id therefore always yield an equal profile. The bonus
 * methods read only the government and the tick number.
 */
package com.renvavel.tideforgeforemen;

import java.util.List;
import java.util.UUID;

/** Pure policy table of civic profiles and their bonuses. */
public final class CultureCivics {
    /** Immutable laws and economy settings chosen from a culture's deterministic hash. */
    public record Profile(GovernmentType government, CultureCurrency currency, List<CultureLaw> laws,
                          int basePlotPrice, int jurisdictionRadius, boolean allowsCitizenship,
                          boolean allowsPlots) {
        /**
         * Copies the law list so the record does not change if the caller's list does. The checks
         * reject a plot price below 1 or a jurisdiction radius below 48; every preset in `profile`
         * passes them.
         */
        public Profile { laws = List.copyOf(laws); if (basePlotPrice < 1 || jurisdictionRadius < 48)
            throw new IllegalArgumentException("Invalid civic profile"); }
        /**
         * Checks membership in the copied list, so the order in which laws were given does not
         * matter.
         */
        public boolean hasLaw(CultureLaw law) { return laws.contains(law); }
    }

    private CultureCivics() {}

    /** Stable for a given culture id. */
    public static Profile profile(CultureRecord culture) { return profile(culture.kind(), culture.id()); }

    public static Profile profile(CultureKind kind, UUID id) {
        // The id hash, taken modulo 3, picks one of the presets for the culture kind.
        int roll = Math.floorMod(Long.hashCode(id.getMostSignificantBits() ^ id.getLeastSignificantBits()), 3);
        return switch (kind) {
            // Common cultures use all three rolls, each giving a different government, currency
            // and plot price.
            case COMMONS -> switch (roll) {
                case 0 -> new Profile(GovernmentType.HEREDITARY_MONARCHY, CultureCurrency.GOLD_CROWN,
                        List.of(CultureLaw.BUILDING_PERMITS, CultureLaw.EQUIVALENT_EXCHANGE_PROHIBITED),
                        12, 112, true, true);
                case 1 -> new Profile(GovernmentType.ELECTED_COUNCIL, CultureCurrency.COPPER_SEAL,
                        List.of(CultureLaw.BUILDING_PERMITS, CultureLaw.CIVIL_DEFENSE_DUTY),
                        48, 112, true, true);
                default -> new Profile(GovernmentType.MERCHANT_LEAGUE, CultureCurrency.EMERALD_MARK,
                        List.of(CultureLaw.BUILDING_PERMITS, CultureLaw.OPEN_MARKETS),
                        16, 128, true, true);
            };
            // Garrisons take the monarchy preset only on roll 0; rolls 1 and 2 both give the
            // elected council.
            case CIVIC_GARRISON -> roll == 0
                    ? new Profile(GovernmentType.HEREDITARY_MONARCHY, CultureCurrency.GOLD_CROWN,
                    List.of(CultureLaw.BUILDING_PERMITS, CultureLaw.CIVIL_DEFENSE_DUTY,
                            CultureLaw.EQUIVALENT_EXCHANGE_PROHIBITED), 16, 112, true, true)
                    : new Profile(GovernmentType.ELECTED_COUNCIL, CultureCurrency.COPPER_SEAL,
                    List.of(CultureLaw.BUILDING_PERMITS, CultureLaw.CIVIL_DEFENSE_DUTY), 64, 112, true, true);
            // War clans ignore the roll and are the only preset that disallows both citizenship
            // and plots, so `CultureCitizenship.join` always refuses them.
            case WAR_CLAN -> new Profile(GovernmentType.MARTIAL_COMMAND, CultureCurrency.IRON_SCRIP,
                    List.of(CultureLaw.CIVIL_DEFENSE_DUTY, CultureLaw.EQUIVALENT_EXCHANGE_PROHIBITED),
                    32, 96, false, false);
            // Starfarers also ignore the roll and always get the research quarantine law.
            case STARFARER -> new Profile(GovernmentType.SCIENCE_DIRECTORATE, CultureCurrency.AMETHYST_CREDIT,
                    List.of(CultureLaw.BUILDING_PERMITS, CultureLaw.RESEARCH_QUARANTINE,
                            CultureLaw.EQUIVALENT_EXCHANGE_PROHIBITED), 24, 128, true, true);
        };
    }

    /** Merchant leagues always add one; elected councils add one every fourth tick. */
    public static int prosperityBonus(Profile profile, long tick) {
        // Ticks that are multiples of four pay the council bonus; for example, tick 8 yields 1 and
        // tick 9 yields 0. Other governments yield 0.
        return profile.government() == GovernmentType.MERCHANT_LEAGUE ? 1
                : profile.government() == GovernmentType.ELECTED_COUNCIL && tick % 4L == 0L ? 1 : 0;
    }

    /** Martial commands always add one; hereditary monarchies add one every fourth tick. */
    public static int defenseBonus(Profile profile, long tick) {
        // Same four-tick pattern as prosperity; any government other than these two yields 0.
        return profile.government() == GovernmentType.MARTIAL_COMMAND ? 1
                : profile.government() == GovernmentType.HEREDITARY_MONARCHY && tick % 4L == 0L ? 1 : 0;
    }

    /** Science directorates add one every second tick. */
    public static int researchBonus(Profile profile, long tick) {
        // Pays on even ticks only; for example, tick 6 yields 1 and tick 7 yields 0.
        return profile.government() == GovernmentType.SCIENCE_DIRECTORATE && tick % 2L == 0L ? 1 : 0;
    }
}
