package com.renvavel.tideforgeforemen;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record CultureMembership(UUID playerId, UUID cultureId, long joinedGameTime,
                                int reputation, int merchantTrades) {
    public CultureMembership {
        if (playerId == null || cultureId == null) throw new IllegalArgumentException("Incomplete citizenship");
        joinedGameTime = Math.max(0L, joinedGameTime);
        reputation = Math.max(0, Math.min(10_000, reputation));
        merchantTrades = Math.max(0, merchantTrades);
    }

    public CultureMembership withTrade() {
        return new CultureMembership(playerId, cultureId, joinedGameTime, reputation + 1, merchantTrades + 1);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Player", playerId);
        tag.m_128362_("Culture", cultureId);
        tag.m_128356_("Joined", joinedGameTime);
        tag.m_128405_("Reputation", reputation);
        tag.m_128405_("MerchantTrades", merchantTrades);
        return tag;
    }

    static CultureMembership load(CompoundTag tag) {
        if (!tag.m_128403_("Player") || !tag.m_128403_("Culture")) {
            throw new IllegalArgumentException("Incomplete citizenship");
        }
        return new CultureMembership(tag.m_128342_("Player"), tag.m_128342_("Culture"),
                tag.m_128454_("Joined"), tag.m_128451_("Reputation"), tag.m_128451_("MerchantTrades"));
    }
}
