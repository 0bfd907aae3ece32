/*
 * Classifies a mob by the namespace of its registered entity type and by the registry namespaces
 * of two of its held item stacks. From these it reports which mod behaviours the mob carries and
 * whether it counts as a conversation partner. inspect gathers boolean checks into an immutable
 * Snapshot with a display name and capability lines. The TaCZ check looks up a static method
 * reflectively once. It caches the result in two volatile fields that every caller shares.
 */
package com.renvavel.tideforgeforemen;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class NpcIntegrationAdapters {
    /**
     * capabilities always holds at least one line, because inspect adds a fallback entry when
     * nothing else matched.
     */
    public record Snapshot(String adapterName, boolean mcaLineage, boolean merchant, boolean gunOperator,
                           boolean nativeAiming, List<String> capabilities) {}

    /**
     * taczResolved becomes true only after taczFromLivingEntity is written. A true flag with a
     * null method means the lookup failed and will not be retried.
     */
    private static volatile boolean taczResolved;
    private static volatile Method taczFromLivingEntity;

    private NpcIntegrationAdapters() {}

    public static Snapshot inspect(Mob mob) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // A type with no registry id falls back to "minecraft", which matches none of the
        // namespace checks below.
        String namespace = entityId == null ? "minecraft" : entityId.m_135827_().toLowerCase(Locale.ROOT);
        boolean mca = namespace.equals("mca");
        boolean merchant = mob instanceof AbstractVillager;
        boolean tacz = isTaCzGunOperator(mob);
        boolean special = namespace.equals("taczsf");
        boolean superbWarfare = namespace.equals("superbwarfare");
        List<String> capabilities = new ArrayList<>();
        if (mca) capabilities.add("MCA-native dialogue, family, genetics, and lineage");
        if (merchant) capabilities.add("Vanilla/Forge merchant and trading behavior");
        if (tacz) capabilities.add("TaCZ gun-operator aiming and ammunition contract");
        if (special) capabilities.add("Special Forces native squad and combat goals");
        if (superbWarfare) capabilities.add("Superb Warfare native mob-gun data");
        // The fallback keeps the list non-empty, so readers can take element 0 safely.
        if (capabilities.isEmpty()) capabilities.add("Tideforge social and culture tags");

        // Priority order picks one name: an "mca" mob that is also an AbstractVillager is named
        // "Minecraft Comes Alive", though merchant stays true.
        String name = mca ? "Minecraft Comes Alive"
                : special ? "TaCZ Special Forces"
                : superbWarfare ? "Superb Warfare"
                : merchant ? "Forge merchant" : "Tideforge generic NPC";
        boolean nativeAiming = tacz || superbWarfare || special;
        return new Snapshot(name, mca, merchant, tacz, nativeAiming, List.copyOf(capabilities));
    }

    public static boolean isArmedConversationPartner(Mob mob) {
        // Null or not-alive mobs are never armed partners.
        if (mob == null || !mob.m_6084_()) return false;
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // A gun-mod entity type counts as armed whatever it holds; otherwise either held stack
        // from a gun namespace is enough.
        if (entityId != null && isGunNamespace(entityId.m_135827_())) return true;
        return isGunItem(mob.m_21205_()) || isGunItem(mob.m_21206_());
    }

    public static boolean isConversationPartner(Mob mob) {
        return mob instanceof ForemanEntity || ForemanNpcRelations.isSocialPartner(mob)
                || MilitiaSettlementCoordinator.isSettlementSoldier(mob) || isArmedConversationPartner(mob);
    }

    private static boolean isGunItem(net.minecraft.world.item.ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return itemId != null && isGunNamespace(itemId.m_135827_());
    }

    private static boolean isGunNamespace(String namespaceValue) {
        // Matching ignores case, and a null namespace becomes an empty string that matches
        // nothing.
        String namespace = namespaceValue == null ? "" : namespaceValue.toLowerCase(Locale.ROOT);
        return namespace.equals("tacz") || namespace.equals("taczsf")
                || namespace.equals("superbwarfare") || namespace.equals("mr_guns") || namespace.equals("ggunz");
    }

    private static boolean isTaCzGunOperator(Mob mob) {
        // Skips all reflection when the tacz mod is not loaded.
        if (!ModList.get().isLoaded("tacz")) return false;
        Method method = taczFromLivingEntity();
        if (method == null) return false;
        try {
            // Any non-null result from fromLivingEntity marks the mob as an operator. Reflective,
            // runtime or linkage failures all count as not an operator.
            return method.invoke(null, mob) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    // Looked up reflectively once, so TaCZ is not needed at compile or run time.
    private static Method taczFromLivingEntity() {
        // Double-checked locking means the fast path reads the volatile flag without a lock. The
        // re-check inside the lock lets only one thread perform the lookup.
        if (taczResolved) return taczFromLivingEntity;
        synchronized (NpcIntegrationAdapters.class) {
            if (taczResolved) return taczFromLivingEntity;
            try {
                Class<?> operator = Class.forName("com.tacz.guns.api.entity.IGunOperator");
                taczFromLivingEntity = operator.getMethod("fromLivingEntity", LivingEntity.class);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // A failed lookup caches null, so later calls return false straight away.
                taczFromLivingEntity = null;
            }
            // The flag is set after the field, so any thread that sees true also sees the stored
            // method or null.
            taczResolved = true;
            return taczFromLivingEntity;
        }
    }
}
