/*
 * Turns eligible mobs (wandering traders, and villagers of one particular profession) into road
 * cartographers by storing a compound under ROOT in their persistent data. That compound holds an
 * intent id, a Shared flag and, once a player contests it, a ContestedBy UUID. ensure creates the
 * compound once, and the readers fall back to defaults when it is absent. markShared and
 * markContested call ensure first, so they do nothing for ineligible mobs. onDrops adds a charted
 * atlas to the death drops only when the killer is the recorded contesting player.
 */
package com.renvavel.tideforgeforemen;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

public final class CartographerCoordinator {

    private static final String ROOT = "tideforge_foremen:road_cartographer";
    /**
     * The name pool is indexed from the mob's UUID, so the same mob always gets the same name.
     */
    private static final List<String> NAMES = List.of("Alder Pike", "Bryn Waymark", "Cora North", "Dalen Rill", "Esme Brass", "Fenn Gull", "Galen Moss", "Hana Farroad");

    private CartographerCoordinator() {}

    /**
     * Returns false for ineligible mobs and leaves their data untouched. Returns true for eligible
     * mobs whether or not the tag already existed. Only the first call writes, so repeated calls
     * keep the original intent and Shared value.
     */
    public static boolean ensure(Mob e) {
        if (!eligible(e)) return false;
        CompoundTag r = e.getPersistentData();
        if (!r.m_128425_(ROOT, Tag.TAG_COMPOUND)) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Intent", CartographerIntent.seeded(e.m_20148_()).id);
            t.m_128379_("Shared", false);
            r.m_128365_(ROOT, t);
            // A mob that already has a legendary snapshot keeps its own name; only the others get
            // a generated one.
            if (LegendaryNpcState.snapshot(e).isEmpty()) {
                // Example: if Long.hashCode(s) is -3, floorMod(-3, 8) gives 5, which picks "Fenn
                // Gull". floorMod keeps the index in 0..7 even for negative hashes.
                long s = e.m_20148_().getMostSignificantBits() ^ e.m_20148_().getLeastSignificantBits();
                e.m_6593_(Component.m_237113_("Road Cartographer " + NAMES.get(Math.floorMod(Long.hashCode(s), NAMES.size()))));
                e.m_20340_(true);
            }
        }
        return true;
    }

    /**
     * Only the presence of the tag counts here, not eligibility, and a null mob is never a
     * cartographer.
     */
    public static boolean isCartographer(Mob e) { return e != null && e.getPersistentData().m_128425_(ROOT, Tag.TAG_COMPOUND); }

    public static CartographerIntent intent(Mob e) {
        // Non-cartographers and unrecognised stored ids both read as MERCHANT.
        return isCartographer(e) ? CartographerIntent.fromId(e.getPersistentData().m_128469_(ROOT).m_128461_("Intent")) : CartographerIntent.MERCHANT;
    }

    public static boolean shared(Mob e) { return isCartographer(e) && e.getPersistentData().m_128469_(ROOT).m_128471_("Shared"); }

    public static void markShared(Mob e) { if (ensure(e)) e.getPersistentData().m_128469_(ROOT).m_128379_("Shared", true); }

    public static void markContested(Mob e, UUID player) { if (ensure(e)) e.getPersistentData().m_128469_(ROOT).m_128362_("ContestedBy", player); }

    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !isCartographer(mob)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        CompoundTag r = mob.getPersistentData().m_128469_(ROOT);
        // A mob that was never contested, or was contested by a different player, drops nothing
        // extra.
        if (!r.m_128403_("ContestedBy") || !r.m_128342_("ContestedBy").equals(player.m_20148_())) return;
        // The atlas uses the mob's UUID and intent, the same inputs the menu uses when it hands
        // one over.
        ItemStack atlas = CultureAtlasData.chartedAtlas(player.f_8924_, mob.m_20148_(), intent(mob));
        event.getDrops().add(new ItemEntity(mob.m_9236_(), mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), atlas));
    }

    private static boolean eligible(Mob e) {
        // && binds tighter than ||, so any wandering trader qualifies, but a villager qualifies
        // only with that exact profession.
        return e instanceof WanderingTrader || e instanceof Villager v && v.m_7141_().m_35571_() == VillagerProfession.f_35588_;
    }
}
