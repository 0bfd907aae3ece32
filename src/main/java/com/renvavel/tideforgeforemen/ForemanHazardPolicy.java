/*
 * Decides whether a living entity counts as radiated by combining its active effects whose
 * registry ids read as radiation with dose values read through reflection from two optional
 * external class layouts. Both readers are resolved once during static initialization. If a
 * required class, method or enum constant is absent, the field holds NONE, which reports 0.0, so
 * isRadiated works whether neither, one or both layouts are present. A reader that throws while
 * reading marks itself unavailable and returns 0.0 on every later call.
 */
package com.renvavel.tideforgeforemen;

import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ForemanHazardPolicy {
    /**
     * A dose must be strictly above one millionth to count, so the 0.0 returned by NONE and by
     * failed reads never marks an entity.
     */
    private static final double MIN_ACCUMULATED_DOSE = 0.000001;
    private static final EntityRadiationReader HBM_MUDDY = loadMuddyHbmReader();
    private static final EntityRadiationReader HBM_MODERNIZED = loadModernizedHbmReader();

    private ForemanHazardPolicy() {}

    public static boolean isRadiated(LivingEntity entity) {
        if (entity == null) return false;
        // Effects are checked first and short-circuit, so the reflective readers run only when no
        // radiation-like effect is active.
        if (entity.m_21220_().stream().anyMatch(ForemanHazardPolicy::isRadiationEffect)) return true;
        // A meaningful dose from either reader is enough; the second reader is skipped when the
        // first already reports one.
        return isMeaningfulDose(HBM_MUDDY.read(entity)) || isMeaningfulDose(HBM_MODERNIZED.read(entity));
    }

    public static boolean isRadiationEffect(MobEffectInstance instance) {
        if (instance == null) return false;
        // The lookup may yield null for an unregistered effect, and such an effect is treated as
        // not radiation.
        var id = BuiltInRegistries.f_256974_.m_7981_(instance.m_19544_());
        return id != null && isRadiationId(id);
    }

    static boolean isRadiationId(ResourceLocation id) {
        String path = id.m_135815_();
        // Protective effects (resistance, immunity, shielding...) may also mention
        // radiation in their id, so they are excluded first.
        if (path.contains("resistance") || path.contains("resistant")
                || path.contains("protection") || path.contains("protected")
                || path.contains("immunity") || path.contains("immune")
                || path.contains("shielding") || path.contains("shielded")
                || path.contains("anti_radiation") || path.contains("antiradiation")) {
            return false;
        }
        // For example, a path of radiation_poisoning returns true, while radiation_resistance hits
        // the exclusion above and returns false.
        return path.contains("radiation") || path.contains("irradiated") || path.contains("contamination");
    }

    static boolean isMeaningfulDose(double dose) {
        return dose > MIN_ACCUMULATED_DOSE;
    }

    private static EntityRadiationReader loadMuddyHbmReader() {
        try {
            // Passing false loads the class without running its static initializers, so probing
            // has no side effects on that class.
            Class<?> props = Class.forName("com.hbm_m.extprop.HbmLivingProps", false,
                    ForemanHazardPolicy.class.getClassLoader());
            Method getRadiation = props.getMethod("getRadiation", LivingEntity.class);
            return new StaticMethodRadiationReader(getRadiation);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return EntityRadiationReader.NONE;
        }
    }

    private static EntityRadiationReader loadModernizedHbmReader() {
        try {
            ClassLoader loader = ForemanHazardPolicy.class.getClassLoader();
            Class<?> capabilities = Class.forName("com.hbm.nucleartech.capability.HbmCapabilities", false, loader);
            Class<?> data = Class.forName("com.hbm.nucleartech.capability.entity.LivingEntityCapability", false, loader);
            Class<?> type = Class.forName("com.hbm.nucleartech.interfaces.IEntityCapabilityBase$Type", false, loader);
            Method getData = capabilities.getMethod("getData", Entity.class);
            Method getValue = data.getMethod("getValue", type);
            // A missing constant raises IllegalArgumentException, and a non-enum type fails in
            // asSubclass; both are RuntimeExceptions and fall back to NONE.
            Object radiation = enumValue(type, "RADIATION");
            return new CapabilityRadiationReader(getData, getValue, radiation);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return EntityRadiationReader.NONE;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class<? extends Enum>) type.asSubclass(Enum.class), name);
    }

    @FunctionalInterface private interface EntityRadiationReader {
        /**
         * NONE is the shared fallback whenever a layout cannot be resolved.
         */
        EntityRadiationReader NONE = entity -> 0.0;
        double read(LivingEntity entity);
    }

    private static final class StaticMethodRadiationReader implements EntityRadiationReader {
        private final Method getRadiation;
        /**
         * The flag is volatile so that a failure recorded on one thread stops reads on other
         * threads as well.
         */
        private volatile boolean available = true;
        private StaticMethodRadiationReader(Method getRadiation) { this.getRadiation = getRadiation; }

        @Override public double read(LivingEntity entity) {
            if (!available) return 0.0;
            try {
                // The method is static, so it is invoked with a null receiver; a null or
                // non-Number result counts as 0.0 without disabling the reader.
                return getRadiation.invoke(null, entity) instanceof Number number ? number.doubleValue() : 0.0;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                available = false;
                return 0.0;
            }
        }
    }

    private static final class CapabilityRadiationReader implements EntityRadiationReader {
        private final Method getData;
        private final Method getValue;
        private final Object radiationType;
        private volatile boolean available = true;

        private CapabilityRadiationReader(Method getData, Method getValue, Object radiationType) {
            this.getData = getData;
            this.getValue = getValue;
            this.radiationType = radiationType;
        }

        @Override public double read(LivingEntity entity) {
            if (!available) return 0.0;
            try {
                Object data = getData.invoke(null, entity);
                // Null data yields 0.0 but, unlike an exception, leaves the reader enabled for
                // other entities.
                if (data == null) return 0.0;
                return getValue.invoke(data, radiationType) instanceof Number number ? number.doubleValue() : 0.0;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                available = false;
                return 0.0;
            }
        }
    }
}
