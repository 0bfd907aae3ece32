// Stand-in for the infection mod (mod id infectionmod): not the real mod, only what Tideforge Foremen uses.
package net.klinok.infectionmod.network;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Each player's variables (its infection, 0 to 100 percent), attached to every player. */
@Mod.EventBusSubscriber(modid = "infectionmod")
public final class InfectionmodModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = new Capability<>("infectionmod:player_variables");

    private InfectionmodModVariables() {
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (!(event.getObject() instanceof Player)) return;
        LazyOptional<PlayerVariables> variables = LazyOptional.of(PlayerVariables::new);
        // A plain provider that neither saves nor copies on respawn, so infection here resets,
        // unlike the infection mod, whose player variables are saved with the player.
        event.addCapability(new ResourceLocation("infectionmod", "player_variables"), new ICapabilityProvider() {
            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
                return capability == PLAYER_VARIABLES_CAPABILITY ? variables.cast() : LazyOptional.empty();
            }
        });
    }

    public static class PlayerVariables {
        public double InfParam;
    }
}
