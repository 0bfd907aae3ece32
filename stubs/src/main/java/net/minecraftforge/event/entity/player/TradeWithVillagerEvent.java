// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

public class TradeWithVillagerEvent extends PlayerEvent {
    private final AbstractVillager villager;

    public TradeWithVillagerEvent(Player player, AbstractVillager villager) {
        super(player);
        this.villager = villager;
    }

    public AbstractVillager getAbstractVillager() {
        return villager;
    }
}
