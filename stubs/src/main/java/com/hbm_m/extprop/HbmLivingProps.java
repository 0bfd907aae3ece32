// Stand-in for HBM (mod id hbm_m): not the real mod, only what Tideforge Foremen uses.
package com.hbm_m.extprop;

import net.minecraft.world.entity.LivingEntity;

/** The radiation dose that each living entity has taken, kept in its persistent data (saved with it). */
public final class HbmLivingProps {
    private static final String RADIATION = "hbm_m:radiation";

    private HbmLivingProps() {
    }

    public static float getRadiation(LivingEntity entity) {
        return entity.getPersistentData().m_128457_(RADIATION);
    }

    public static void incrementRadiation(LivingEntity entity, float dose) {
        entity.getPersistentData().m_128350_(RADIATION, getRadiation(entity) + dose);
    }
}
