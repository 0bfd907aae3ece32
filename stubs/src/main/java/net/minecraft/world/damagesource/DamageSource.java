// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    /**
     * The type is a plain name here; the real class holds a registered damage type.
     */
    private final String type;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Entity causingEntity;

    public DamageSource(String type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String type() {
        return type;
    }

    @Nullable
    public Entity m_7639_() {
        return causingEntity;
    }

    @Nullable

    @Override
    public String toString() {
        return "DamageSource(" + type + ")";
    }
}
