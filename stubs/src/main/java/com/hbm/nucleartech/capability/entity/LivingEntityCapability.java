// Stand-in for HBM (mod id hbm): not the real mod, only what Tideforge Foremen uses.
package com.hbm.nucleartech.capability.entity;

import java.util.EnumMap;
import java.util.Map;

import com.hbm.nucleartech.interfaces.IEntityCapabilityBase;

/** The values one living entity carries (its radiation dose), attached to it by HbmCapabilities. */
public class LivingEntityCapability implements IEntityCapabilityBase {
    private final Map<Type, Float> values = new EnumMap<>(Type.class);

    @Override
    public float getValue(Type type) {
        return values.getOrDefault(type, 0.0F);
    }

    public void addValue(Type type, float amount) {
        values.put(type, getValue(type) + amount);
    }
}
