/*
 * Builds a server-side 27-slot chest screen for talking with one mob. The screen keeps only the
 * mob's UUID and finds the mob again, with a distance check, whenever it needs it. Each slot shows
 * an item with a name and gray lore lines. Clicks on these slots run social, training, legend or
 * culture actions instead of moving items, then redraw the slots. Player inventory slots below
 * keep normal chest behaviour, while shift-click moves are refused.
 */
package com.renvavel.tideforgeforemen;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NpcRelationsMenu {
    /**
     * Compared with the squared player-to-mob distance, giving a talk range of 8 blocks.
     */
    private static final double TALK_DISTANCE_SQUARED = 64.0;
    private NpcRelationsMenu() {}

    /**
     * The provider captures the UUID, not the mob, so every later access goes through target and
     * its range check.
     */
    public static void open(ServerPlayer player, Mob mob) {
        player.m_5893_(new SimpleMenuProvider((containerId, inventory, ignored) ->
                new SocialMenu(containerId, inventory, mob.m_20148_()),
                Component.m_237113_("Conversation · " + mob.m_7755_().getString())));
    }

    /**
     * Player-facing container that refuses every item placement and stays usable only while the
     * player is alive.
     */
    private static final class SocialContainer extends SimpleContainer {
        private SocialContainer() { super(27); }
        @Override public boolean m_6542_(Player player) { return player.m_6084_(); }
        @Override public boolean m_7013_(int slot, ItemStack stack) { return false; }
    }

    private static final class SocialMenu extends ChestMenu {
        private final UUID targetId;
        private final SocialContainer social;

        private SocialMenu(int containerId, Inventory inventory, UUID targetId) {
            this(containerId, inventory, targetId, new SocialContainer());
        }

        private SocialMenu(int containerId, Inventory inventory, UUID targetId, SocialContainer social) {
            // Three rows match the container's 27 slots.
            super(MenuType.f_39959_, containerId, inventory, social, 3);
            this.targetId = targetId;
            this.social = social;
            // Draws the slots before the first sync. A non-server player gets a cleared, empty
            // container.
            render(inventory.f_35978_);
        }

        /**
         * The screen closes as soon as the target cannot be found, has died or is beyond talk
         * range.
         */
        @Override public boolean m_6875_(Player player) { return target(player) != null; }
        /**
         * Returning an empty stack turns quick-move into a no-op for every slot.
         */
        @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
        /**
         * Returns false for any slot backed by the conversation container; other slots defer to
         * the parent.
         */
        @Override public boolean m_5882_(ItemStack stack, Slot slot) { return slot.f_40218_ != social && super.m_5882_(stack, slot); }

        // Clicks on the conversation slots are actions, not item moves.
        @Override public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
            // The container's slots come first in a chest menu, so indexes 0 to 26 are
            // conversation slots and higher ones belong to the player inventory.
            if (slotId >= 0 && slotId < social.m_6643_()) {
                // Client-side clicks still return here, so no item move is simulated for these
                // slots.
                if (player instanceof ServerPlayer serverPlayer) handle(slotId, serverPlayer);
                return;
            }
            super.m_150399_(slotId, button, clickType, player);
        }

        private void handle(int slot, ServerPlayer player) {
            // The target is checked again at click time, since it may have moved away or died
            // since the last render.
            Mob mob = target(player);
            if (mob == null) {
                player.m_213846_(Component.m_237113_("That NPC is no longer close enough to talk."));
                player.m_6915_();
                return;
            }
            NpcSocialState.ActionResult result = null;
            // Slot numbers must match the layout drawn by render.
            if (slot == 1) {
                LegendaryNpcState.snapshot(mob).ifPresentOrElse(legend -> {
                    player.m_213846_(Component.m_237113_(legend.entry().name() + " · " + legend.entry().title())
                            .m_130940_(ChatFormatting.LIGHT_PURPLE));
                    for (int index = 0; index < legend.entry().storyBeats().size(); index++) {
                        // Beats are numbered out of 4. Those at or before the current chapter are
                        // gold: with chapter 1, beats 1 and 2 are gold and the rest gray.
                        player.m_213846_(Component.m_237113_((index + 1) + "/4 "
                                        + legend.entry().storyBeats().get(index))
                                .m_130940_(index <= legend.chapter() ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
                    }
                }, () -> player.m_213846_(Component.m_237113_("This NPC is not one of the Thirty. Legendary identities emerge rarely in major cities.")));
            } else if (slot == 10) result = NpcSocialState.interact(mob, player, NpcSocialState.Action.TALK);
            else if (slot == 11) result = NpcSocialState.interact(mob, player, NpcSocialState.Action.ENCOURAGE);
            else if (slot == 12) result = NpcSocialState.interact(mob, player, NpcSocialState.Action.PRAISE);
            else if (slot == 13) result = NpcSocialState.interact(mob, player, NpcSocialState.Action.ASK_PLANS);
            else if (slot == 14) showContacts(player, mob);
            else if (slot == 15) {
                // Training is given the player's current trust from a fresh snapshot.
                NpcCultureProfile.TrainingResult training = NpcCultureProfile.train(mob, player,
                        NpcSocialState.snapshot(mob, player).trust());
                player.m_213846_(Component.m_237113_(training.message())
                        .m_130940_(training.applied() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            } else if (slot == 16) result = NpcSocialState.cycleMotivation(mob, player);
            else if (slot == 17) {
                // The screen closes before the culture menu opens. A mob that is not a
                // ForemanEntity passes null.
                player.m_6915_();
                CultureMenu.open(player, mob instanceof ForemanEntity foreman ? foreman : null);
                return;
            } else if (slot == 26) {
                player.m_6915_();
                return;
            }
            // Only slots 10 to 13 and 16 produce a result. Other slots print their own chat output
            // or nothing.
            if (result != null) {
                player.m_213846_(Component.m_237113_(result.message())
                        .m_130940_(result.applied() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            }
            // Redraws and broadcasts so that changed trust, morale or motivation appear at once.
            render(player);
            m_38946_();
        }

        private Mob target(Player player) {
            // Returns null when the level is not a server level, when no entity or a non-Mob has
            // the UUID, when the mob is dead, or when it is beyond talk range.
            if (!(player.m_9236_() instanceof ServerLevel level)
                    || !(level.m_8791_(targetId) instanceof Mob mob) || !mob.m_6084_()
                    || player.m_20280_(mob) > TALK_DISTANCE_SQUARED) return null;
            return mob;
        }

        private void render(Player player) {
            // Clearing first means stale icons never linger; if the target is gone, every slot
            // stays empty.
            social.m_6211_();
            if (!(player instanceof ServerPlayer serverPlayer)) return;
            Mob mob = target(serverPlayer); if (mob == null) return;
            NpcSocialState.Snapshot snapshot = NpcSocialState.snapshot(mob, serverPlayer);
            NpcCultureProfile.Snapshot culture = NpcCultureProfile.snapshot(mob);
            McaLineageAdapter.Snapshot lineage = McaLineageAdapter.inspect(mob);

            // Slot 0 carries the entity link through NpcUiData.attachEntity, unlike the other
            // icons.
            social.m_6836_(0, NpcUiData.attachEntity(icon(Items.f_42656_, mob.m_7755_().getString(), ChatFormatting.GOLD,
                    NpcSocialState.role(mob), mob instanceof ForemanEntity foreman ? foreman.citizenStatus() : "Native AI remains active",
                    snapshot.relationshipName() + " · Trust " + snapshot.trust() + "/100",
                    snapshot.interactions() + " completed conversations"), mob));
            var legendary = LegendaryNpcState.snapshot(mob).orElse(null);
            // Legendary NPCs show a native mod item as their icon. Ordinary ones show a plain item
            // and an empty lore line.
            social.m_6836_(1, icon(legendary == null ? Items.f_42490_ : NativeModToolBridge.icon("superbwarfare:legendary_blueprint_data_chip", Items.f_42686_),
                    legendary == null ? "Ordinary resident" : legendary.entry().name(),
                    legendary == null ? ChatFormatting.GRAY : ChatFormatting.LIGHT_PURPLE,
                    legendary == null ? "Rare legendary identities emerge only around major cities."
                            : legendary.entry().title() + " · chapter " + (legendary.chapter() + 1) + "/4",
                    legendary == null ? "" : legendary.currentBeat(),
                    "Click for the complete storyline."));
            social.m_6836_(2, icon(Items.f_220224_, "Personality · " + snapshot.disposition().displayName,
                    ChatFormatting.AQUA, snapshot.disposition().description));
            social.m_6836_(4, icon(Items.f_42522_, "Motivation · " + snapshot.motivation().displayName,
                    ChatFormatting.AQUA, snapshot.motivation().description));
            // The colour threshold of 60 differs from the icon thresholds: morale 50 shows the
            // middle icon in yellow.
            social.m_6836_(6, icon(moraleIcon(snapshot.morale()), "Morale · " + snapshot.morale() + "/100",
                    snapshot.morale() >= 60 ? ChatFormatting.GREEN : ChatFormatting.YELLOW,
                    "Conversation, encouragement, and recognition affect morale."));
            // Only the first adapter capability line is shown.
            social.m_6836_(8, icon(Items.f_42573_, culture.cultureName().isBlank() ? "Unaligned NPC" : culture.cultureName(),
                    ChatFormatting.LIGHT_PURPLE, culture.adapter().adapterName() + " · " + culture.role(),
                    "Training " + culture.trainingLevel() + "/5 · XP " + culture.experience(),
                    culture.adapter().capabilities().get(0)));

            social.m_6836_(10, action(Items.f_42516_, "Talk", "Build trust; any culture-wide result develops over time."));
            social.m_6836_(11, action(Items.f_42677_, "Encourage", "Raise morale now and queue a later culture result."));
            social.m_6836_(12, action(Items.f_42616_, "Praise their work", "Recognition builds trust and later local prosperity."));
            social.m_6836_(13, action(Items.f_151059_, "Ask about plans", "Discuss plans; research influence resolves later."));
            social.m_6836_(14, action(Items.f_42655_, "Known neighbors", snapshot.contacts().isEmpty() ? "No autonomous NPC meetings have been recorded yet."
                    : snapshot.contacts().size() + " recent NPC relationship(s) recorded."));
            social.m_6836_(15, action(Items.f_42612_, "Upgrade NPC training", "Spend 4 social XP to improve culture work and militia coordination."));
            // canInfluence only sets the colour and text. A click on slot 16 still calls
            // cycleMotivation, which returns the outcome.
            boolean canInfluence = NpcSocialState.canSuggestFocus(mob, serverPlayer, snapshot);
            social.m_6836_(16, icon(Items.f_220211_, "Suggest another focus", canInfluence ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY,
                    canInfluence ? "Cycles the NPC's shared motivation." : "Requires Ally trust, ownership, or server-operator permission.",
                    "This never assigns an armed, nuclear, or destructive action."));
            social.m_6836_(17, action(Items.f_42573_, "Open culture ledger", "Inspect diplomacy, reports, first contact, and the shared space goal."));

            List<NpcSocialState.Contact> contacts = snapshot.contacts();
            // At most 7 contacts fit, in slots 18 to 24. The full list is printed only through
            // slot 14.
            for (int index = 0; index < Math.min(contacts.size(), 7); index++) {
                NpcSocialState.Contact contact = contacts.get(index);
                social.m_6836_(18 + index, icon(Items.f_42680_, contact.name().isBlank() ? "Known NPC" : contact.name(),
                        ChatFormatting.WHITE, contact.role(), "Familiarity " + contact.familiarity() + "/100", contact.typeId()));
            }
            social.m_6836_(25, icon(Items.f_42342_, lineage.mcaNpc() ? "MCA lineage · " + lineage.relationship() : "Home and family boundary",
                    ChatFormatting.YELLOW, lineage.mcaNpc()
                            ? "Partner: " + lineage.partner() + " · loaded family: " + lineage.loadedFamilyMembers()
                            : "Soldiers may know MCA civilians and return to a home culture.", lineage.note()));
            social.m_6836_(26, icon(Items.f_42127_, "End conversation", ChatFormatting.RED, "Close this social screen."));
            // Marks the container changed after all slots are written.
            social.m_6596_();
        }

        private static void showContacts(ServerPlayer player, Mob mob) {
            List<NpcSocialState.Contact> contacts = NpcSocialState.snapshot(mob, player).contacts();
            if (contacts.isEmpty()) {
                player.m_213846_(Component.m_237113_(mob.m_7755_().getString() + " has not formed a recorded NPC connection yet."));
                return;
            }
            player.m_213846_(Component.m_237113_(mob.m_7755_().getString() + " knows:").m_130940_(ChatFormatting.AQUA));
            for (NpcSocialState.Contact contact : contacts) {
                player.m_213846_(Component.m_237113_("• " + contact.name() + " · " + contact.role() + " · familiarity " + contact.familiarity() + "/100"));
            }
        }

        /**
         * Three icon bands: 75 and above, 40 to 74, and below 40.
         */
        private static net.minecraft.world.item.Item moraleIcon(int morale) {
            if (morale >= 75) return Items.f_42206_;
            if (morale >= 40) return Items.f_42787_;
            return Items.f_41951_;
        }

        private static ItemStack action(net.minecraft.world.item.Item item, String name, String description) {
            return icon(item, name, ChatFormatting.GREEN, description);
        }

        /**
         * Each lore line is serialized to JSON text in gray and stored under display.Lore,
         * replacing any earlier lore on the new stack.
         */
        private static ItemStack icon(net.minecraft.world.item.Item item, String name, ChatFormatting color, String... lines) {
            ItemStack stack = new ItemStack(item);
            stack.m_41714_(Component.m_237113_(name).m_130940_(color));
            ListTag lore = new ListTag();
            for (String line : lines) lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
            stack.m_41698_("display").m_128365_("Lore", lore);
            return stack;
        }
    }
}
