// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    // Ids continue from the nearest superclass that defined ids, so a subclass never reuses a parent's id.
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int next;
        if (ID_COUNTS.containsKey(owner)) {
            next = ID_COUNTS.get(owner);
        } else {
            next = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    next = ID_COUNTS.get(c);
                    break;
                }
            }
        }
        // Ids keep counting with no upper bound here, unlike Minecraft, which throws once an id
        // would pass 254.
        ID_COUNTS.put(owner, next + 1);
        return new EntityDataAccessor<>(next, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.id())) {
            throw new IllegalArgumentException("Duplicate id " + key.id() + " for " + entity.getClass().getName());
        }
        values.put(key.id(), value);
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id())) {
            throw new IllegalArgumentException("Undefined data id " + key.id() + " for " + entity.getClass().getName());
        }
        // Stores the value without the dirty marking or the entity update callback that
        // Minecraft's set performs when the value changes.
        values.put(key.id(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) {
            throw new IllegalArgumentException("Undefined data id " + key.id() + " for " + entity.getClass().getName());
        }
        return (T) values.get(key.id());
    }
}
