// Stand-in for MFFS (mod id mffs): not the real mod, only what Tideforge Foremen uses.
package dev.su5ed.mffs.api.security;

import net.minecraft.world.entity.player.Player;

/** A security machine that a projector asks before a player may act on its field. */
public interface BiometricIdentifier {
    boolean isActive();

    boolean isAccessGranted(Player player, FieldPermission permission);
}
