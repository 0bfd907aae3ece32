// Stand-in for TaCZ (mod id tacz): not the real mod, only what Tideforge Foremen uses.
package com.tacz.guns.api.entity;

import net.minecraft.world.entity.LivingEntity;

/** The gun-operating side of a living entity: every living entity can operate a gun. */
public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return new Operator(entity);
    }

    record Operator(LivingEntity entity) implements IGunOperator {
    }
}
