/*
 * Handles a player's voluntary request to become a citizen of one culture. `join` runs a fixed
 * chain of checks before any write: the culture exists, its civic profile allows citizenship, the
 * player holds no membership, and the player is in the same dimension, within 48 blocks and past
 * first contact where the culture kind requires it. Only when all checks pass is a new membership
 * stored, stamped with the level's game time. Every outcome is returned as a `Result` for chat
 * display.
 */
package com.renvavel.tideforgeforemen;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Voluntary citizenship is culture-specific and mutually exclusive. */
public final class CultureCitizenship {
    /** User-visible ceremony result for chat feedback. */
    public record Result(boolean success, String message) {}

    private CultureCitizenship() {}

    /**
     * Failures return before `putMembership`, so a rejected request leaves the saved data
     * untouched.
     */
    public static Result join(ServerPlayer player, UUID cultureId) {
        CultureSavedData data = CultureSavedData.get(player.f_8924_);
        CultureRecord culture = data.culture(cultureId).orElse(null);
        if (culture == null) return new Result(false, "That culture is no longer known.");
        // The profile is derived from the culture's kind and id, so the same culture always gives
        // the same answer here.
        if (!CultureCivics.profile(culture).allowsCitizenship()) {
            return new Result(false, "This hostile command does not accept civilian citizenship.");
        }

        CultureMembership current = data.membership(player.m_20148_()).orElse(null);
        if (current != null) {
            // A player may hold only one citizenship at a time.
            if (current.cultureId().equals(culture.id())) {
                return new Result(false, "You are already a citizen of " + culture.name() + ".");
            }
            return new Result(false, "You already hold citizenship elsewhere; multi-culture citizenship is disabled.");
        }
        if (!culture.dimension().equals(player.m_284548_().m_46472_().m_135782_())) {
            return new Result(false, "Travel to the culture before requesting citizenship.");
        }
        // Compares squared distances to avoid a square root; 48 × 48 = 2304, so a player 50 blocks
        // away (2500) is refused.
        if (culture.center().m_123331_(player.m_20183_()) > 48.0D * 48.0D) {
            return new Result(false, "Stand within 48 blocks of the culture before requesting citizenship.");
        }
        // Contact is checked only for kinds that require it; other kinds skip the contacted flag.
        if (culture.kind().contactRequired() && !culture.contacted()) {
            return new Result(false, "First contact must be established before citizenship is offered.");
        }
        // Records the player's id, the culture id and the current game time; both trailing
        // counters start at zero.
        data.putMembership(new CultureMembership(player.m_20148_(), culture.id(),
                player.m_284548_().m_46467_(), 0, 0));
        return new Result(true, "Citizenship granted by " + culture.name() + ". Local law now applies to your deeds.");
    }
}
