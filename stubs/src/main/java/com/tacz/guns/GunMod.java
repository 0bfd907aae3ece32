// Stand-in for TaCZ (mod id tacz): not the real mod, only what Tideforge Foremen uses.
package com.tacz.guns;

import net.minecraftforge.fml.common.Mod;

/** Registers nothing of its own here: Tideforge Foremen reaches TaCZ only through IGunOperator. */
@Mod("tacz")
public class GunMod {
}
