// Stand-in for Minecraft Comes Alive (mod id mca): not the real mod, only what Tideforge Foremen uses.
package net.mca.entity.ai.relationship;

import java.util.Optional;
import java.util.stream.Stream;

import net.mca.entity.McaVillager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** What an MCA villager keeps of its relationships, read from the villager. */
public class EntityRelationship {
    public enum RelationshipState { SINGLE, ENGAGED }

    private final McaVillager villager;

    private EntityRelationship(McaVillager villager) {
        this.villager = villager;
    }

    public static Optional<EntityRelationship> of(Entity entity) {
        return entity instanceof McaVillager villager ? Optional.of(new EntityRelationship(villager)) : Optional.empty();
    }

    public RelationshipState getRelationshipState() {
        return villager.partner() == null ? RelationshipState.SINGLE : RelationshipState.ENGAGED;
    }

    public Optional<Component> getPartnerName() {
        return villager.partner() == null ? Optional.empty() : Optional.of(Component.m_237113_(villager.partnerName()));
    }

    /** The loaded members of its family: its partner, once it has one (no parents or children are kept here). */
    public Stream<Entity> getFamily(int parents, int children) {
        if (villager.partner() == null || !(villager.m_9236_() instanceof ServerLevel level)) return Stream.empty();
        return Stream.ofNullable(level.m_8791_(villager.partner()));
    }
}
