// Stand-in for MFFS (mod id mffs): not the real mod, only what Tideforge Foremen uses.
package dev.su5ed.mffs.api.security;

/** What a biometric identifier may grant: using blocks inside the field, and controlling it from afar. */
public enum FieldPermission {
    USE_BLOCKS,
    REMOTE_CONTROL
}
