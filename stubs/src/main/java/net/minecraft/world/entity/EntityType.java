// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Builds entity types through a builder and registers six vanilla ones, with default attributes,
 * when the class loads; each type gives size, category, display name and a factory.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F), null);
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>m_20704_(null, MobCategory.MISC).m_20699_(0.6F, 1.8F), Player.m_36340_());
    public static final EntityType<Villager> VILLAGER = register("villager",
            Builder.<Villager>m_20704_(Villager::new, MobCategory.MISC).m_20699_(0.6F, 1.95F),
            Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5D).m_22268_(Attributes.f_22277_, 48.0D));
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader",
            Builder.<WanderingTrader>m_20704_(WanderingTrader::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F),
            Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5D));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            Mob.m_21552_().m_22268_(Attributes.f_22277_, 35.0D).m_22268_(Attributes.f_22279_, 0.23D)
                    .m_22268_(Attributes.f_22281_, 3.0D).m_22268_(Attributes.f_22284_, 2.0D));
    public static final EntityType<Pillager> PILLAGER = register("pillager",
            Builder.<Pillager>m_20704_(Pillager::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.35D).m_22268_(Attributes.f_22276_, 24.0D)
                    .m_22268_(Attributes.f_22281_, 5.0D).m_22268_(Attributes.f_22277_, 32.0D));

    @Nullable
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final String id;

    private EntityType(@Nullable EntityFactory<T> factory, MobCategory category, float width, float height, String id) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    private static <T extends Entity> EntityType<T> register(String path, Builder<T> builder,
            @Nullable AttributeSupplier.Builder attributes) {
        EntityType<T> type = builder.m_20712_("minecraft:" + path);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", path), type);
        if (attributes != null) {
            DefaultAttributes.put(type, attributes.m_22265_());
        }
        return type;
    }

    @Nullable
    /** Touching this forces the vanilla types above to register. */
    public static void bootstrap() {
    }

    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public MobCategory m_20674_() {
        return category;
    }

    // The display name: the id's path in title case ("wandering_trader" -> "Wandering Trader").
    public Component m_20676_() {
        // Title-cases the id here; the game returns a translatable component keyed on the id.
        String path = id.substring(id.indexOf(':') + 1);
        StringBuilder name = new StringBuilder();
        for (String word : path.split("_")) {
            if (!word.isEmpty()) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return Component.m_237113_(name.toString());
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return key != null && tag.contains(key);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * The range here and the interval below are ignored; the game stores both on the type.
         */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, width, height, id);
        }
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
