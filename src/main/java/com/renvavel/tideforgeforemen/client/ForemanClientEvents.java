/*
 * Client-only wiring on the mod event bus. It attaches ForemanRenderer to the FOREMAN entity type
 * and, during client setup, pairs FOREMAN_DASHBOARD_MENU with a factory that builds
 * ForemanDashboardScreen.
 */
package com.renvavel.tideforgeforemen.client;

import com.renvavel.tideforgeforemen.TideforgeForemen;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ForemanClientEvents {
    private ForemanClientEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TideforgeForemen.FOREMAN.get(), ForemanRenderer::new);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers this registration to Forge's main-thread work queue rather than
        // running it in the setup handler itself.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                TideforgeForemen.FOREMAN_DASHBOARD_MENU.get(),
                (menu, inventory, title) -> new ForemanDashboardScreen(menu, inventory, title)));
    }
}
