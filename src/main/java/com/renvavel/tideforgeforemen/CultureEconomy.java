/*
 * Pays for culture services with plain item stacks and credits cultures for villager trades.
 * charge confirms the whole amount is present before taking anything, refund hands currency back,
 * and plotPrice grows with the plots a player already holds in that culture. The trade handler
 * acts only for a member trading inside their own culture's jurisdiction.
 */
package com.renvavel.tideforgeforemen;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Culture currency handling, plot pricing and villager trade activity.
 */
@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CultureEconomy {
    private CultureEconomy() {
    }

    public static Item currencyItem(CultureCurrency currency) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(currency.itemId));
        // An unregistered item name falls back to air, which count and refund treat as no
        // currency.
        return item == null ? Items.f_41852_ : item;
    }

    public static int count(ServerPlayer player, CultureCurrency currency) {
        Item item = currencyItem(currency);
        if (item == Items.f_41852_) return 0;
        int total = 0;
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            // Only plain stacks count: non-empty, the exact item and carrying no tag data.
            if (isPlainCurrency(stack, item)) total += stack.m_41613_();
        }
        return total;
    }

    public static boolean charge(ServerPlayer player, CultureCurrency currency, int amount) {
        // Checking the total first means a short payment removes nothing; zero or negative amounts
        // fail too.
        if (amount <= 0 || count(player, currency) < amount) return false;
        Item item = currencyItem(currency);
        int remaining = amount;
        Inventory inventory = player.m_150109_();
        // Takes from slots in index order until paid: 70 against stacks of 64 and 10 takes 64,
        // then 6.
        for (int i = 0; i < inventory.m_6643_() && remaining > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!isPlainCurrency(stack, item)) continue;
            int removed = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(removed);
            remaining -= removed;
        }
        if (remaining != 0) throw new IllegalStateException("Currency changed during one server tick");
        inventory.m_6596_();
        return true;
    }

    public static void refund(ServerPlayer player, CultureCurrency currency, int amount) {
        Item item = currencyItem(currency);
        if (item == Items.f_41852_ || amount <= 0) return;
        ItemStack result = new ItemStack(item, amount);
        // What doesn't fit in the inventory is dropped at the player instead.
        if (!player.m_150109_().m_36054_(result)) player.m_36176_(result, false);
    }

    public static int plotPrice(CultureSavedData data, CultureRecord culture, UUID playerId) {
        int owned = (int) data.plotsFor(playerId).stream()
                .filter(plot -> plot.cultureId().equals(culture.id())).count();
        // Price is the base price times one more than the plots owned there: base 20 with 2 owned
        // gives 60; overflow throws ArithmeticException rather than wrapping.
        return Math.multiplyExact(CultureCivics.profile(culture).basePlotPrice(), owned + 1);
    }

    @SubscribeEvent
    public static void onMerchantTrade(TradeWithVillagerEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CultureSavedData data = CultureSavedData.get(player.f_8924_);
        CultureMembership membership = data.membership(player.m_20148_()).orElse(null);
        if (membership == null) return;
        // The villager's position decides jurisdiction, and that culture must be the member's own.
        Optional<CultureRecord> culture = CultureJurisdiction.at(player.f_8924_,
                        event.getAbstractVillager().m_9236_().m_46472_().m_135782_(),
                        event.getAbstractVillager().m_20183_())
                .filter(record -> record.id().equals(membership.cultureId()));
        if (culture.isEmpty()) return;
        data.putMembership(membership.withTrade());
        data.put(culture.get().withActivity(player.m_284548_().m_46467_(), 1, 0));
    }

    private static boolean isPlainCurrency(ItemStack stack, Item item) {
        return !stack.m_41619_() && stack.m_150930_(item) && !stack.m_41782_();
    }
}
