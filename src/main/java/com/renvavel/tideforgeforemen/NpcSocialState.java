/*
 * Keeps per-NPC social data in one compound under the entity's persistent data: a disposition, a
 * motivation, morale, a capped list of per-player relationships and a capped list of other NPCs it
 * has met. Each public method that reads or writes this data goes through root(), which creates
 * the compound on first use and fills in any missing field, so later reads can count on each key
 * being there. interact() and cycleMotivation() read a Snapshot, change the tags, then take a
 * fresh Snapshot so the returned message shows the updated values. recordMutualContact() writes
 * each NPC into the other's contact list with one shared timestamp.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

public final class NpcSocialState {
    /**
     * Key of the social compound inside persistent data; under a different key, previously saved
     * compounds would not be found and root() would build fresh ones.
     */
    private static final String ROOT_KEY = "tideforge_foremen:social";
    private static final String RELATIONSHIPS_KEY = "PlayerRelationships";
    private static final String CONTACTS_KEY = "NpcContacts";
    /**
     * Rewritten on every root() call, so it records the layout last written rather than the one
     * first saved.
     */
    private static final int DATA_VERSION = 1;
    /**
     * Trust reported for a player with no relationship entry, and the starting trust of entries
     * created by relationship().
     */
    private static final int DEFAULT_TRUST = 25;
    private static final int DEFAULT_MORALE = 50;
    /**
     * Caps on stored entries; once a list is full, adding another removes the entry with the
     * smallest timestamp first.
     */
    private static final int MAX_PLAYER_RELATIONSHIPS = 16;
    private static final int MAX_CONTACTS = 12;
    /**
     * A player must wait this long after their last accepted action with this NPC; with the last
     * action at 1000, a request at 1030 is rejected and one at 1040 is allowed.
     */
    private static final long ACTION_COOLDOWN_TICKS = 40L;
    /**
     * Minimum gap between consecutive contact records for familiarity to grow; LastSeen is
     * rewritten on every record, so meetings closer together than this never add familiarity.
     */
    private static final long CONTACT_GROWTH_COOLDOWN_TICKS = 600L;

    private NpcSocialState() {
    }

    /**
     * Forces creation or repair of the social compound without reading anything from it.
     */
    public static void ensureInitialized(Mob npc) {
        root(npc);
    }

    /**
     * A missing relationship yields DEFAULT_TRUST and zero interactions without adding an entry,
     * so looking never uses up a relationship slot.
     */
    public static Snapshot snapshot(Mob npc, ServerPlayer player) {
        CompoundTag root = root(npc);
        CompoundTag relationship = findRelationship(root, player.m_20148_());
        return new Snapshot(
                disposition(npc, root),
                motivation(npc, root),
                morale(npc, root),
                relationship == null ? DEFAULT_TRUST : clamp(relationship.m_128451_("Trust"), 0, 100),
                relationship == null ? 0 : Math.max(0, relationship.m_128451_("Interactions")),
                contacts(root));
    }

    public static ActionResult interact(Mob npc, ServerPlayer player, Action action) {
        Snapshot before = snapshot(npc, player);
        // Checked before any relationship tag is touched, so a rejected request leaves no new
        // entry behind.
        if (!npc.m_6084_() || player.m_20280_(npc) > 64.0D) {
            return new ActionResult(false, "That NPC is no longer close enough to talk.", before);
        }
        if (!action.changesState()) {
            return new ActionResult(true, planMessage(npc, before), before);
        }

        CompoundTag root = root(npc);
        // Creates the entry if needed, possibly removing another; a new entry has LastInteraction
        // 0, which the cooldown check below treats as never having interacted.
        CompoundTag relationship = relationship(root, player.m_20148_());
        long now = npc.m_9236_().m_46467_();
        long lastInteraction = relationship.m_128454_("LastInteraction");
        if (lastInteraction > 0L && now - lastInteraction < ACTION_COOLDOWN_TICKS) {
            return new ActionResult(false, "Give them a moment before continuing the conversation.", before);
        }

        // Trust and morale are clamped to 0..100 before writing; trust 98 with PRAISE (+4) stores
        // 100.
        int trust = clamp(relationship.m_128451_("Trust") + action.trustDelta, 0, 100);
        // Goes through morale() and setMorale(), so for an NPC with a settlement id the value is
        // read from and written back to the settlement as well as the local tag.
        int morale = clamp(morale(npc, root) + action.moraleDelta, 0, 100);
        relationship.m_128405_("Trust", trust);
        relationship.m_128405_("Interactions", Math.max(0, relationship.m_128451_("Interactions")) + 1);
        // Stamped only after passing the cooldown, so a rejected attempt does not extend the wait.
        relationship.m_128356_("LastInteraction", now);
        setMorale(npc, root, morale);
        // TALK grants 1 experience, any other action that reaches here grants 2.
        NpcCultureProfile.addExperience(npc, action == Action.TALK ? 1 : 2);
        boolean queuedEffect = CultureInfluence.schedule(npc, player, action);
        // An empty result becomes an empty string, which adds no suffix below.
        String legendaryResult = LegendaryNpcState.advanceFromConversation(npc, player, action).orElse("");

        // Taken after all writes so the reply reports the new trust, morale and interaction count.
        Snapshot after = snapshot(npc, player);
        String suffix = queuedEffect ? " A culture effect was queued and will resolve over time." : "";
        String legendarySuffix = legendaryResult.isBlank() ? "" : " " + legendaryResult;
        return new ActionResult(true, response(npc, action, after) + suffix + legendarySuffix, after);
    }

    public static ActionResult cycleMotivation(Mob npc, ServerPlayer player) {
        Snapshot snapshot = snapshot(npc, player);
        // A rejection returns the unchanged snapshot and writes nothing.
        if (!canSuggestFocus(npc, player, snapshot)) {
            return new ActionResult(false,
                    "Earn Ally trust before suggesting a new focus, or manage an owned Foreman.", snapshot);
        }
        CompoundTag root = root(npc);
        NpcMotivation next = motivation(npc, root).next();
        // Persists the id of the motivation after the current one; when no id was saved, the
        // current one is the default from defaultMotivation().
        root.m_128359_("Motivation", next.id);
        Snapshot after = snapshot(npc, player);
        return new ActionResult(true, npc.m_7755_().getString() + " will now focus on " + next.displayName + ".", after);
    }

    /**
     * True when any one holds: the player passes m_20310_(2), the NPC is a ForemanEntity owned by
     * the player's UUID, or trust is at least 60, the same threshold at which relationshipName()
     * reports Ally.
     */
    public static boolean canSuggestFocus(Mob npc, ServerPlayer player, Snapshot snapshot) {
        return player.m_20310_(2)
                || (npc instanceof ForemanEntity foreman && foreman.isOwnedBy(player.m_20148_()))
                || snapshot.trust() >= 60;
    }

    public static void recordMutualContact(Mob first, Mob second) {
        // Ignores null, self-contact and any NPC failing m_6084_, so neither side is written
        // unless both pass.
        if (first == null || second == null || first == second || !first.m_6084_() || !second.m_6084_()) {
            return;
        }
        // Both records share the first NPC's level time, so each side stores the same LastSeen.
        long now = first.m_9236_().m_46467_();
        recordContact(first, second, now);
        recordContact(second, first, now);
    }

    /**
     * Checks in priority order and returns the first match, so a legendary Foreman reports its
     * legendary role rather than its specialty; recordContact() stores this as the contact's Role.
     */
    public static String role(Mob npc) {
        LegendaryNpcState.Snapshot legendary = LegendaryNpcState.snapshot(npc).orElse(null);
        if (legendary != null) {
            return legendary.entry().role().displayName + " · Legendary";
        }
        if (npc instanceof ForemanEntity foreman) {
            return "Foreman · " + foreman.specialty().displayName;
        }
        if (ForemanNpcRelations.isMilitiaAlly(npc)) {
            return "Militia ally";
        }
        if (NpcIntegrationAdapters.isArmedConversationPartner(npc)) {
            return "Armed culture resident";
        }
        if (ForemanNpcRelations.isProtectedCivilian(npc)) {
            return "Protected civilian";
        }
        return "Community NPC";
    }

    /**
     * Two phases: a fresh compound with every default is inserted when the ROOT_KEY check fails,
     * then each field is checked again on its own so a saved compound lacking a key still gets its
     * default.
     */
    private static CompoundTag root(Mob npc) {
        CompoundTag persistentData = npc.getPersistentData();
        if (!persistentData.m_128425_(ROOT_KEY, 10)) {
            CompoundTag root = new CompoundTag();
            root.m_128405_("DataVersion", DATA_VERSION);
            // Disposition is derived from the NPC's m_20148_ value through NpcDisposition.seeded,
            // not chosen per player.
            root.m_128359_("Disposition", NpcDisposition.seeded(npc.m_20148_()).id);
            root.m_128359_("Motivation", defaultMotivation(npc).id);
            root.m_128405_("Morale", DEFAULT_MORALE);
            root.m_128365_(RELATIONSHIPS_KEY, new ListTag());
            root.m_128365_(CONTACTS_KEY, new ListTag());
            persistentData.m_128365_(ROOT_KEY, root);
        }

        // Repair any missing fields on data written by older saves.
        CompoundTag root = persistentData.m_128469_(ROOT_KEY);
        if (!root.m_128425_("Disposition", 8)) {
            root.m_128359_("Disposition", NpcDisposition.seeded(npc.m_20148_()).id);
        }
        if (!root.m_128425_("Motivation", 8)) {
            root.m_128359_("Motivation", defaultMotivation(npc).id);
        }
        if (!root.m_128425_("Morale", 3)) {
            root.m_128405_("Morale", DEFAULT_MORALE);
        }
        if (!root.m_128425_(RELATIONSHIPS_KEY, 9)) {
            root.m_128365_(RELATIONSHIPS_KEY, new ListTag());
        }
        if (!root.m_128425_(CONTACTS_KEY, 9)) {
            root.m_128365_(CONTACTS_KEY, new ListTag());
        }
        root.m_128405_("DataVersion", DATA_VERSION);
        return root;
    }

    private static NpcDisposition disposition(Mob npc, CompoundTag root) {
        return NpcDisposition.fromId(root.m_128461_("Disposition"), npc.m_20148_());
    }

    /**
     * A blank saved id falls back to the default without writing it, so the default is recomputed
     * from the entity on each read until cycleMotivation() stores an id.
     */
    private static NpcMotivation motivation(Mob npc, CompoundTag root) {
        String saved = root.m_128461_("Motivation");
        return saved.isBlank() ? defaultMotivation(npc) : NpcMotivation.fromId(saved);
    }

    private static int morale(Mob npc, CompoundTag root) {
        // Settlement morale overrides the local Morale tag whenever the NPC has a settlement id;
        // the local value is used, clamped, only for NPCs without one.
        if (MilitiaSettlementAffiliation.settlementId(npc).isPresent()) {
            return MilitiaSettlementAffiliation.morale(npc);
        }
        return clamp(root.m_128451_("Morale"), 0, 100);
    }

    /**
     * Writes the local tag even for affiliated NPCs, so it holds the last value whenever morale()
     * reads it without a settlement id.
     */
    private static void setMorale(Mob npc, CompoundTag root, int value) {
        int morale = clamp(value, 0, 100);
        root.m_128405_("Morale", morale);
        if (MilitiaSettlementAffiliation.settlementId(npc).isPresent()) {
            MilitiaSettlementAffiliation.setMorale(npc, morale);
        }
    }

    /**
     * Foremen map each specialty to one motivation; the switch has no default, so a new specialty
     * needs a case here to compile. Settlement soldiers get SECURITY, every other NPC COMMUNITY.
     */
    private static NpcMotivation defaultMotivation(Mob npc) {
        if (npc instanceof ForemanEntity foreman) {
            return switch (foreman.specialty()) {
                case ENGINEER -> NpcMotivation.INNOVATION;
                case DEFENSE -> NpcMotivation.SECURITY;
                case BUILDER -> NpcMotivation.CONSTRUCTION;
                case SPACE -> NpcMotivation.EXPLORATION;
                case NUCLEAR -> NpcMotivation.RESILIENCE;
            };
        }
        if (MilitiaSettlementCoordinator.isSettlementSoldier(npc)) {
            return NpcMotivation.SECURITY;
        }
        return NpcMotivation.COMMUNITY;
    }

    /**
     * Linear scan returning the first entry whose Player matches; entries without a Player value
     * are skipped, and null means none exists.
     */
    private static CompoundTag findRelationship(CompoundTag root, UUID playerId) {
        ListTag relationships = root.m_128437_(RELATIONSHIPS_KEY, 10);
        for (int index = 0; index < relationships.size(); index++) {
            CompoundTag tag = relationships.m_128728_(index);
            if (tag.m_128403_("Player") && tag.m_128342_("Player").equals(playerId)) {
                return tag;
            }
        }
        return null;
    }

    private static CompoundTag relationship(CompoundTag root, UUID playerId) {
        CompoundTag existing = findRelationship(root, playerId);
        if (existing != null) {
            return existing;
        }
        ListTag relationships = root.m_128437_(RELATIONSHIPS_KEY, 10);
        // At the cap, one entry is removed before appending, so the list never grows past
        // MAX_PLAYER_RELATIONSHIPS.
        if (relationships.size() >= MAX_PLAYER_RELATIONSHIPS) {
            // Evict the relationship with the oldest interaction.
            int oldestIndex = 0;
            long oldestTime = Long.MAX_VALUE;
            for (int index = 0; index < relationships.size(); index++) {
                long lastInteraction = relationships.m_128728_(index).m_128454_("LastInteraction");
                // Strict comparison keeps the earliest index on ties; entries whose
                // LastInteraction is still 0 are removed first.
                if (lastInteraction < oldestTime) {
                    oldestTime = lastInteraction;
                    oldestIndex = index;
                }
            }
            relationships.remove(oldestIndex);
        }

        CompoundTag relationship = new CompoundTag();
        relationship.m_128362_("Player", playerId);
        relationship.m_128405_("Trust", DEFAULT_TRUST);
        relationship.m_128405_("Interactions", 0);
        relationship.m_128356_("LastInteraction", 0L);
        relationships.add(relationship);
        return relationship;
    }

    private static void recordContact(Mob npc, Mob contact, long now) {
        // root() makes sure the contacts list exists even for an NPC with no social data yet.
        ListTag contacts = root(npc).m_128437_(CONTACTS_KEY, 10);
        CompoundTag entry = null;
        for (int index = 0; index < contacts.size(); index++) {
            CompoundTag candidate = contacts.m_128728_(index);
            if (candidate.m_128403_("Entity") && candidate.m_128342_("Entity").equals(contact.m_20148_())) {
                entry = candidate;
                break;
            }
        }
        if (entry == null) {
            // Same removal rule as relationships, keyed on LastSeen.
            if (contacts.size() >= MAX_CONTACTS) {
                // Evict the contact seen longest ago.
                int oldestIndex = 0;
                long oldestTime = Long.MAX_VALUE;
                for (int index = 0; index < contacts.size(); index++) {
                    long lastSeen = contacts.m_128728_(index).m_128454_("LastSeen");
                    if (lastSeen < oldestTime) {
                        oldestTime = lastSeen;
                        oldestIndex = index;
                    }
                }
                contacts.remove(oldestIndex);
            }
            entry = new CompoundTag();
            entry.m_128362_("Entity", contact.m_20148_());
            // Starts at 1 with LastSeen 0, so the growth check below always fires for a new entry
            // and a first meeting stores familiarity 3.
            entry.m_128405_("Familiarity", 1);
            entry.m_128356_("LastSeen", 0L);
            contacts.add(entry);
        }

        long lastSeen = entry.m_128454_("LastSeen");
        // With LastSeen 1000, a meeting at 1300 adds nothing and resets LastSeen to 1300; the next
        // meeting must come at 1900 or later to add 2.
        if (lastSeen == 0L || now - lastSeen >= CONTACT_GROWTH_COOLDOWN_TICKS) {
            entry.m_128405_("Familiarity", clamp(entry.m_128451_("Familiarity") + 2, 0, 100));
        }
        // Name, type and role are refreshed on every record, so they follow the contact's latest
        // state.
        entry.m_128359_("Name", truncate(contact.m_7755_().getString(), 64));
        entry.m_128359_("Type", typeId(contact));
        entry.m_128359_("Role", role(contact));
        entry.m_128356_("LastSeen", now);
    }

    /**
     * Entries missing an Entity value are skipped; the result is sorted most recently seen first
     * and returned as an unmodifiable copy.
     */
    private static List<Contact> contacts(CompoundTag root) {
        List<Contact> result = new ArrayList<>();
        ListTag contacts = root.m_128437_(CONTACTS_KEY, 10);
        for (int index = 0; index < contacts.size(); index++) {
            CompoundTag entry = contacts.m_128728_(index);
            if (!entry.m_128403_("Entity")) {
                continue;
            }
            result.add(new Contact(
                    entry.m_128342_("Entity"),
                    entry.m_128461_("Name"),
                    entry.m_128461_("Type"),
                    entry.m_128461_("Role"),
                    clamp(entry.m_128451_("Familiarity"), 0, 100),
                    entry.m_128454_("LastSeen")));
        }
        result.sort(Comparator.comparingLong(Contact::lastSeen).reversed());
        return List.copyOf(result);
    }

    /**
     * ASK_PLANS reuses planMessage(); each other reply quotes the value its action changes most.
     */
    private static String response(Mob npc, Action action, Snapshot snapshot) {
        String name = npc.m_7755_().getString();
        return switch (action) {
            case TALK -> name + " talks about " + snapshot.motivation().displayName
                    + ". Relationship: " + snapshot.relationshipName() + '.';
            case ENCOURAGE -> name + " seems more motivated. Morale: " + snapshot.morale() + "/100.";
            case PRAISE -> name + " appreciates the recognition. Trust: " + snapshot.trust() + "/100.";
            case ASK_PLANS -> planMessage(npc, snapshot);
        };
    }

    private static String planMessage(Mob npc, Snapshot snapshot) {
        return npc.m_7755_().getString() + " is focused on "
                + snapshot.motivation().displayName + ": " + snapshot.motivation().description;
    }

    private static String typeId(Mob npc) {
        // Entity types with no registry key get a fixed id instead of null.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(npc.m_6095_());
        return key == null ? "minecraft:unknown" : key.toString();
    }

    /**
     * Null becomes Unknown; a longer string keeps its first maxLength characters, so a
     * 70-character name is stored as 64.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return "Unknown";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * clamp(105, 0, 100) gives 100 and clamp(-3, 0, 100) gives 0.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Each constant carries its trust and morale change, applied once per accepted interact()
     * call.
     */
    public enum Action {
        TALK(2, 1),
        ENCOURAGE(3, 5),
        PRAISE(4, 3),
        ASK_PLANS(0, 0);

        private final int trustDelta;
        private final int moraleDelta;

        Action(int trustDelta, int moraleDelta) {
            this.trustDelta = trustDelta;
            this.moraleDelta = moraleDelta;
        }

        private boolean changesState() {
            return this == ASK_PLANS || trustDelta != 0 || moraleDelta != 0;
        }
    }

    public record Contact(UUID entityId, String name, String typeId, String role, int familiarity, long lastSeen) {
    }

    public record Snapshot(
            NpcDisposition disposition,
            NpcMotivation motivation,
            int morale,
            int trust,
            int interactions,
            List<Contact> contacts) {
        /**
         * Bands are checked from the top down; default trust 25 reads Acquaintance, 60 reads Ally,
         * 19 reads Wary.
         */
        public String relationshipName() {
            return trust >= 80 ? "Trusted friend" : trust >= 60 ? "Ally" : trust >= 40 ? "Friend"
                    : trust >= 20 ? "Acquaintance" : "Wary";
        }
    }

    /**
     * applied is false when a check rejected the request, and snapshot is then the state from
     * before the call.
     */
    public record ActionResult(boolean applied, String message, Snapshot snapshot) {
    }
}
