// Stand-in for HBM (mod id hbm): not the real mod, only what Tideforge Foremen uses.
package com.hbm.nucleartech.interfaces;

public interface IEntityCapabilityBase {
    enum Type { RADIATION }

    float getValue(Type type);
}
