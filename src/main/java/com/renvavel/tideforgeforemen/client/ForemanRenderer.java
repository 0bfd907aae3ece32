/*
 * Renders foreman entities with a player-shaped model and three extra layers (armor, held item,
 * custom head), and picks each entity's skin texture from its specialty. Two unmodifiable
 * specialty-to-texture tables are built once when the class initialises. At texture lookup,
 * whether the taczsf mod is loaded decides which table is read. A specialty absent from that table
 * falls back to the table's BUILDER entry.
 */
package com.renvavel.tideforgeforemen.client;

import com.renvavel.tideforgeforemen.ForemanEntity;
import com.renvavel.tideforgeforemen.ForemanSpecialty;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

public final class ForemanRenderer extends MobRenderer<ForemanEntity, PlayerModel<ForemanEntity>> {
    private static final Map<ForemanSpecialty, ResourceLocation> SKINS = skins();
    /**
     * Alternate table, read only while taczsf is loaded; its textures live in that mod's namespace
     * rather than this one.
     */
    private static final Map<ForemanSpecialty, ResourceLocation> TACZ_SPECIAL_FORCES_SKINS = taczSpecialForcesSkins();

    public ForemanRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        m_115326_(new CustomHeadLayer<>(this, context.m_174027_(), context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(ForemanEntity entity) {
        // Prefer the special-forces skins when that mod is present
        if (ModList.get().isLoaded("taczsf")) {
            // For example, with taczsf loaded a DEFENSE foreman gets
            // taczsf:textures/entity/commander.png, while a specialty with no entry gets BUILDER's
            // engineer texture.
            return TACZ_SPECIAL_FORCES_SKINS.getOrDefault(entity.specialty(), TACZ_SPECIAL_FORCES_SKINS.get(ForemanSpecialty.BUILDER));
        }
        // Without taczsf, a NUCLEAR foreman resolves to
        // tideforge_foremen:textures/entity/foreman/nuclear.png.
        return SKINS.getOrDefault(entity.specialty(), SKINS.get(ForemanSpecialty.BUILDER));
    }

    private static Map<ForemanSpecialty, ResourceLocation> taczSpecialForcesSkins() {
        Map<ForemanSpecialty, ResourceLocation> map = new EnumMap<>(ForemanSpecialty.class);
        // BUILDER and ENGINEER share the engineer texture, so the two look identical while taczsf
        // is loaded.
        map.put(ForemanSpecialty.BUILDER, taczsf("engineer"));
        map.put(ForemanSpecialty.ENGINEER, taczsf("engineer"));
        map.put(ForemanSpecialty.DEFENSE, taczsf("commander"));
        map.put(ForemanSpecialty.NUCLEAR, taczsf("medic"));
        map.put(ForemanSpecialty.SPACE, taczsf("scout"));
        // Map.copyOf yields an unmodifiable map, so the static table cannot be changed after
        // initialisation.
        return Map.copyOf(map);
    }

    private static Map<ForemanSpecialty, ResourceLocation> skins() {
        Map<ForemanSpecialty, ResourceLocation> map = new EnumMap<>(ForemanSpecialty.class);
        map.put(ForemanSpecialty.BUILDER, tideforge("builder"));
        map.put(ForemanSpecialty.ENGINEER, tideforge("engineer"));
        map.put(ForemanSpecialty.DEFENSE, tideforge("defense"));
        map.put(ForemanSpecialty.NUCLEAR, tideforge("nuclear"));
        map.put(ForemanSpecialty.SPACE, tideforge("space"));
        return Map.copyOf(map);
    }

    private static ResourceLocation tideforge(String path) {
        return new ResourceLocation("tideforge_foremen", "textures/entity/foreman/" + path + ".png");
    }

    private static ResourceLocation taczsf(String path) {
        // Unlike tideforge there is no foreman subfolder, so taczsf("scout") gives
        // taczsf:textures/entity/scout.png.
        return new ResourceLocation("taczsf", "textures/entity/" + path + ".png");
    }
}
