// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

/**
 * Unlike the game, these attributes are plain objects, never entered in any registry.
 */
public class Attributes {
    public static final Attribute f_22276_ = new Attribute("generic.max_health", 20.0D, 1.0D, 1024.0D);
    public static final Attribute f_22277_ = new Attribute("generic.follow_range", 32.0D, 0.0D, 2048.0D);
    public static final Attribute f_22278_ = new Attribute("generic.knockback_resistance", 0.0D, 0.0D, 1.0D);
    public static final Attribute f_22279_ = new Attribute("generic.movement_speed", 0.7D, 0.0D, 1024.0D);
    public static final Attribute f_22281_ = new Attribute("generic.attack_damage", 2.0D, 0.0D, 2048.0D);
    public static final Attribute f_22284_ = new Attribute("generic.armor", 0.0D, 0.0D, 30.0D);
}
