/*
 * Immutable pair of a block position and a block resource id.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public record PlannedBlock(BlockPos position, ResourceLocation blockId) {
}
