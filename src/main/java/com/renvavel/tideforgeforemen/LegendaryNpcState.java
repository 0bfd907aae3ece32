/*
 * Stores a mob's legend in a single compound inside its persistent data and releases the story one
 * chapter at a time. assign writes the entry id, the culture, chapter 0 and a next-chapter time
 * that is already due, then renames the mob. snapshot reads that compound back, clamping the
 * chapter to 0–3, and yields empty when the stored id is not in the catalog.
 * advanceFromConversation acts only on ASK_PLANS. When the next chapter is due, it advances one
 * chapter, starts a fifteen-minute wall-clock wait and credits the culture with influence based on
 * the role.
 */
package com.renvavel.tideforgeforemen;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/** Entity-local timed story chapters for the thirty culture legends. */
public final class LegendaryNpcState {
    private static final String ROOT = "tideforge_foremen:legend";
    /**
     * 15 × 60 × 1000 = 900,000 milliseconds of real time between chapters.
     */
    private static final long CHAPTER_DELAY_MILLIS = 15L * 60L * 1000L;

    public record Snapshot(LegendaryNpcCatalog.Entry entry, int chapter, long nextChapterMillis) {
        /** Latest revealed beat. Chapter three is retained after all four are read. */
        public String currentBeat() { return entry.storyBeats().get(Math.max(0, Math.min(3, chapter))); }
    }

    private LegendaryNpcState() {}
    public static Optional<Snapshot> snapshot(Mob mob) {
        CompoundTag root = mob.getPersistentData();
        // 10 is the compound tag type id
        if (!root.m_128425_(ROOT, 10)) return Optional.empty();
        CompoundTag tag = root.m_128469_(ROOT);
        return LegendaryNpcCatalog.byId(tag.m_128461_("Id"))
                .map(entry -> new Snapshot(entry, Math.max(0, Math.min(3, tag.m_128451_("Chapter"))),
                        tag.m_128454_("NextChapter")));
    }

    public static boolean assign(Mob mob, LegendaryNpcCatalog.Entry entry, UUID culture, long now) {
        // Refuses to overwrite an existing legend, so an assigned mob keeps its identity.
        if (snapshot(mob).isPresent()) return false;
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", entry.id());
        tag.m_128362_("Culture", culture);
        tag.m_128405_("Chapter", 0);
        // Setting NextChapter to now means the very first ASK_PLANS conversation can already
        // reveal chapter 2 of 4.
        tag.m_128356_("NextChapter", now);
        mob.getPersistentData().m_128365_(ROOT, tag);
        mob.m_6593_(Component.m_237113_(entry.name() + " \u00B7 " + entry.title()));
        mob.m_20340_(true);
        return true;
    }

    public static Optional<String> advanceFromConversation(Mob mob, ServerPlayer player,
                                                           NpcSocialState.Action action) {
        Snapshot snapshot = snapshot(mob).orElse(null);
        if (snapshot == null || action != NpcSocialState.Action.ASK_PLANS) return Optional.empty();
        long now = System.currentTimeMillis();
        // Index 3 is the last of the four beats, so once it is reached nothing more is written.
        if (snapshot.chapter() >= 3) return Optional.of("Their four-part legend is complete.");
        // The remaining wait is rounded up to whole minutes and never shown as less than one. For
        // example, 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2 minutes.
        if (now < snapshot.nextChapterMillis())
            return Optional.of("Their next chapter is still developing \u00B7 about "
                    + Math.max(1L, (snapshot.nextChapterMillis() - now + 59_999L) / 60_000L) + " minute(s).");
        // Edits the stored compound directly; snapshot has just shown that it exists.
        CompoundTag tag = mob.getPersistentData().m_128469_(ROOT);
        int next = snapshot.chapter() + 1;
        tag.m_128405_("Chapter", next);
        tag.m_128356_("NextChapter", now + CHAPTER_DELAY_MILLIS);
        // Merchants and civic leaders add 2 to the first influence value, commanders to the
        // second, and engineers and scientists to the third. Every other role only logs the
        // chapter text.
        if (tag.m_128403_("Culture")) {
            CultureSavedData data = CultureSavedData.get(player.f_8924_);
            data.culture(tag.m_128342_("Culture")).ifPresent(culture -> data.put(culture.withInfluence(
                    player.m_284548_().m_46467_(),
                    snapshot.entry().role() == LegendaryRole.MERCHANT || snapshot.entry().role()
                            == LegendaryRole.CIVIC_LEADER ? 2 : 0,
                    snapshot.entry().role() == LegendaryRole.COMMANDER ? 2 : 0,
                    snapshot.entry().role() == LegendaryRole.ENGINEER
                            || snapshot.entry().role() == LegendaryRole.SCIENTIST ? 2 : 0,
                    snapshot.entry().name() + " chapter " + (next + 1) + ": "
                            + snapshot.entry().storyBeats().get(next))));
        }
        // Chapters are shown one-based, so index 1 reads as 2/4.
        return Optional.of("Legend chapter " + (next + 1) + "/4 \u00B7 "
                + snapshot.entry().storyBeats().get(next));
    }
}
