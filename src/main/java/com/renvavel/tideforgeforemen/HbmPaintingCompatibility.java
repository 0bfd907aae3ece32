/*
 * Holds a deferred register for painting variants in the hbm_m namespace. When register passes its
 * version check, it adds one 64 by 48 variant named bober1 and attaches the register to the given
 * bus.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.DeferredRegister;

/**
 * Registers the HBM painting variant only when the supported HBM version is loaded.
 */
public final class HbmPaintingCompatibility {
    private static final String SUPPORTED_VERSION = "0.2.1-alpha";
    private static final DeferredRegister<PaintingVariant> HBM_PAINTINGS =
            DeferredRegister.create(Registries.f_256836_, "hbm_m");

    private HbmPaintingCompatibility() {}

    public static void register(IEventBus bus) {
        String version = ModList.get().getModContainerById("hbm_m")
                .map(ModContainer::getModInfo)
                .map(info -> info.getVersion().toString())
                .orElse("");
        // A missing mod maps to an empty string, and the match is exact. In both cases the method
        // returns before anything is registered.
        if (!SUPPORTED_VERSION.equals(version)) return;
        HBM_PAINTINGS.register("bober1", () -> new PaintingVariant(64, 48));
        HBM_PAINTINGS.register(bus);
    }
}
