// Stand-in for the infection mod (mod id infectionmod): not the real mod, only what Tideforge Foremen uses.
package net.klinok.infectionmod;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ConfigConfiguration {
    /** Where the mod's own infection HUD sits ("hidden" hides it). */
    public static final ForgeConfigSpec.ConfigValue<String> HUD_POS = new ForgeConfigSpec.ConfigValue<>("top_left");

    private ConfigConfiguration() {
    }
}
