/*
 * Reports a mob's MCA relationship data as a Snapshot, reading it only through reflection so this
 * code runs whether or not MCA is installed. inspect first checks that the entity type's registry
 * id matches "mca". It then asks relationshipOf for a static of(Entity) method, which is looked up
 * once and cached across threads. A present Optional from that call is queried by method name for
 * state, partner and family count. Any reflective or linkage failure yields an unavailable
 * Snapshot instead of an exception.
 */
package com.renvavel.tideforgeforemen;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Detects native MCA identity and reads lineage without fabricating or mutating kinship. */
public final class McaLineageAdapter {
    /**
     * Candidate class names tried in order; the first that loads and exposes of(Entity) is kept,
     * so either package layout works.
     */
    private static final List<String> RELATIONSHIP_CLASSES = List.of(
            "forge.net.mca.entity.ai.relationship.EntityRelationship",
            "net.mca.entity.ai.relationship.EntityRelationship");
    /**
     * Becomes true after the first lookup attempt even when every candidate failed, so failed
     * lookups are not retried; volatile lets the unlocked fast path see it.
     */
    private static volatile boolean resolved;
    /**
     * Written before resolved is set, so a reader that sees resolved as true also sees the final
     * method or null.
     */
    private static volatile Method relationshipOf;

    /**
     * loadedFamilyMembers is capped at 64 by invokeFamilyCount; available is false whenever the
     * reader could not run or threw.
     */
    public record Snapshot(boolean mcaNpc, boolean available, String relationship,
                           String partner, int loadedFamilyMembers, String note) {}

    private McaLineageAdapter() {}

    public static Snapshot inspect(Mob mob) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES
                .getKey(mob.m_6095_());
        boolean mca = id != null && id.m_135827_().equals("mca");
        if (!mca) return new Snapshot(false, false, "Not an MCA villager", "None", 0,
                "Military household contacts remain Tideforge social contacts, not fabricated MCA lineage.");
        // Null both when MCA is not loaded and when no candidate class resolved.
        Method method = relationshipOf();
        if (method == null) return new Snapshot(true, false, "MCA native", "Unknown", 0,
                "MCA is loaded, but this version's lineage reader is unavailable; no data was changed.");
        try {
            // Static method, hence the null receiver; a result that is not an Optional is handled
            // like an empty one.
            Object value = method.invoke(null, mob);
            if (!(value instanceof Optional<?> maybeRelationship) || maybeRelationship.isEmpty()) {
                return new Snapshot(true, true, "MCA native", "None recorded", 0,
                        "MCA reports no relationship object for this entity.");
            }
            Object relationship = maybeRelationship.get();
            String state = invokeString(relationship, "getRelationshipState", "MCA native");
            String partner = invokeOptionalComponent(relationship, "getPartnerName");
            int family = invokeFamilyCount(relationship);
            return new Snapshot(true, true, state, partner, family,
                    "Read from MCA without changing marriage, children, genetics, or family-tree records.");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Any failure in the three readers lands here, so a partial read is dropped rather
            // than mixed with defaults.
            return new Snapshot(true, false, "MCA native", "Unavailable", 0,
                    "Lineage inspection failed closed; MCA data remains authoritative and unchanged.");
        }
    }

    /**
     * The mod check runs on every call, the volatile flag skips locking once lookup is done, and
     * the second check inside the lock stops two threads from both scanning the class list.
     */
    private static Method relationshipOf() {
        if (!ModList.get().isLoaded("mca")) return null;
        if (resolved) return relationshipOf;
        synchronized (McaLineageAdapter.class) {
            if (resolved) return relationshipOf;
            for (String name : RELATIONSHIP_CLASSES) {
                // break keeps the first class that resolves; a missing class or method throws and
                // falls through to the next name.
                try { relationshipOf = Class.forName(name).getMethod("of", Entity.class); break; }
                catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
            }
            resolved = true;
            return relationshipOf;
        }
    }

    private static String invokeString(Object target, String method, String fallback) throws ReflectiveOperationException {
        Object value = target.getClass().getMethod(method).invoke(target);
        // A null return gives the fallback, so a missing state reads as "MCA native".
        return value == null ? fallback : value.toString();
    }

    private static String invokeOptionalComponent(Object target, String method) throws ReflectiveOperationException {
        Object value = target.getClass().getMethod(method).invoke(target);
        if (value instanceof Optional<?> optional && !optional.isEmpty()) {
            Object component = optional.get();
            // Component values give their displayed text; anything else uses toString.
            return component instanceof Component text ? text.getString() : component.toString();
        }
        return "None recorded";
    }

    private static int invokeFamilyCount(Object target) throws ReflectiveOperationException {
        // Only a Stream result is counted; any other return type reports 0.
        Object family = target.getClass().getMethod("getFamily", int.class, int.class).invoke(target, 1, 2);
        if (family instanceof Stream<?> stream) {
            // try-with-resources closes the stream, and limit(64) stops after 64 entries, so a
            // family of 100 reports 64 and the int cast stays in range.
            try (stream) { return (int) Math.min(64, stream.limit(64).count()); }
        }
        return 0;
    }
}
