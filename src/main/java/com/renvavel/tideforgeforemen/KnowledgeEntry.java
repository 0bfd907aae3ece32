/*
 * Holds one parsed knowledge card. KnowledgeManager builds these and leaves manual null when the
 * card gives no manual id.
 */
package com.renvavel.tideforgeforemen;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record KnowledgeEntry(
        ResourceLocation id,
        String modId,
        String title,
        ForemanSpecialty specialty,
        String summary,
        ResourceLocation manual,
        List<String> warnings,
        String adapterStatus) {
}
