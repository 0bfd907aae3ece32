// Stand-in for the infection mod (mod id infectionmod): not the real mod, only what Tideforge Foremen uses.
package net.klinok.infectionmod;

import net.klinok.infectionmod.network.InfectionmodModVariables;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Infection spreads from zombies: each second, a player within 3 blocks of one gains 5 percent, up to 100. */
@Mod("infectionmod")
@Mod.EventBusSubscriber(modid = "infectionmod")
public class InfectionmodMod {
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (player.m_284548_().m_6443_(Zombie.class, player.m_20191_().m_82400_(3.0D), Zombie::m_6084_).isEmpty()) continue;
            player.getCapability(InfectionmodModVariables.PLAYER_VARIABLES_CAPABILITY)
                    .resolve().ifPresent(variables -> variables.InfParam = Math.min(100.0D, variables.InfParam + 5.0D));
        }
    }
}
