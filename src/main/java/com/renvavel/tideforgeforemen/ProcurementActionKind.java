package com.renvavel.tideforgeforemen;

/** Kinds of physical action that may be selected for a procurement step. */
public enum ProcurementActionKind {
    WITHDRAW,
    CRAFT,
    SMELT,
    GATHER;

    /**
     * ProcurementAction uses this to require recipe inputs and to forbid gather sources and tool
     * rules.
     */
    public boolean transformsInputs() {
        return this == CRAFT || this == SMELT;
    }
}
