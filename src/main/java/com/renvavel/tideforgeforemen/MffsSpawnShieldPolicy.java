/*
 * Decides MFFS spawn-shield access and readiness from plain argument values, with no world access,
 * so the rules can be checked in isolation. The AccessState from accessState is passed into
 * readiness, and the resulting Readiness plus that AccessState gate quoting and starting.
 * Confirmations match only on exact field equality inside a tick window, and fingerprint turns an
 * ordered field list into a hex SHA-256 digest.
 */
package com.renvavel.tideforgeforemen;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

/** Pure MFFS spawn-shield access and binding policy. */
final class MffsSpawnShieldPolicy {
    /**
     * Squared form of 8, so callers can compare against squared distances without a square root.
     */
    static final double LOCAL_CONFIRMATION_DISTANCE_SQUARED = 8.0 * 8.0;

    private MffsSpawnShieldPolicy() {}

    static MffsSpawnShieldAdapter.AccessState accessState(int spawnModeId,
                                                          boolean localBiometricMatch,
                                                          boolean remoteBiometricAccessAuthorized,
                                                          boolean ownerNearProjector) {
        // A mode id of zero or below counts as unsecured: only nearness to the projector matters
        // and biometric results are ignored.
        if (spawnModeId <= 0) {
            return ownerNearProjector
                    ? MffsSpawnShieldAdapter.AccessState.UNSECURED_LOCAL_CONFIRMATION
                    : MffsSpawnShieldAdapter.AccessState.UNSECURED_REQUIRES_LOCAL_CONFIRMATION;
        }
        // Remote authorization outranks the local path and needs no nearness.
        if (remoteBiometricAccessAuthorized) {
            return MffsSpawnShieldAdapter.AccessState.BIOMETRIC_REMOTE_AUTHORIZED;
        }
        // Local access needs both nearness and a biometric match; either alone is DENIED.
        if (ownerNearProjector && localBiometricMatch) {
            return MffsSpawnShieldAdapter.AccessState.BIOMETRIC_LOCAL_AUTHORIZED;
        }
        return MffsSpawnShieldAdapter.AccessState.DENIED;
    }

    static MffsSpawnShieldAdapter.Readiness readiness(boolean modLoaded,
                                                      boolean projectorPresent,
                                                      boolean reflectionAvailable,
                                                      MffsSpawnShieldAdapter.AccessState access,
                                                      boolean spawningMode,
                                                      int availableFortron,
                                                      int requiredFortron,
                                                      boolean spawnShieldEnabled) {
        // Checks run in priority order and the first unmet one is reported, so a missing projector
        // hides a Fortron shortage.
        if (!modLoaded) return MffsSpawnShieldAdapter.Readiness.MFFS_NOT_INSTALLED;
        if (!projectorPresent) return MffsSpawnShieldAdapter.Readiness.NO_PROJECTOR;
        // An API_ERROR access state is reported as incompatibility, not as denied access.
        if (!reflectionAvailable || access == MffsSpawnShieldAdapter.AccessState.API_ERROR) {
            return MffsSpawnShieldAdapter.Readiness.API_INCOMPATIBLE;
        }
        if (!spawningMode) return MffsSpawnShieldAdapter.Readiness.MISSING_PROJECTOR_MODE;
        // A required amount of 0 or below is raised to 1, so an empty store never passes: required
        // 0 and available 0 gives 0 < 1, NEEDS_FORTRON.
        if (availableFortron < Math.max(1, requiredFortron)) {
            return MffsSpawnShieldAdapter.Readiness.NEEDS_FORTRON;
        }
        // An enabled shield reports ACTIVE before access is checked, so even a caller without
        // access sees it as active.
        if (spawnShieldEnabled) return MffsSpawnShieldAdapter.Readiness.ACTIVE;
        if (!access.canConfirm()) return MffsSpawnShieldAdapter.Readiness.ACCESS_DENIED;
        return MffsSpawnShieldAdapter.Readiness.READY_FOR_OWNER_CONFIRMATION;
    }

    /**
     * Needs exact owner, projector, nonce and state, and a tick strictly after the first bound and
     * at or before the second: with bounds 100 and 200, tick 100 fails while 101 and 200 pass. The
     * expected owner, projector and state must be non-null; null supplied values simply fail.
     */
    static boolean confirmationMatches(UUID expectedOwner, String expectedProjector,
                                       long expectedNonce, String expectedState,
                                       long expiresAfterTick, long expiresAtOrBeforeTick,
                                       UUID owner, String projector, long nonce,
                                       String state, long currentTick) {
        return expectedOwner.equals(owner)
                && expectedProjector.equals(projector)
                && expectedNonce == nonce
                && expectedState.equals(state)
                && currentTick > expiresAfterTick
                && currentTick <= expiresAtOrBeforeTick;
    }

    /**
     * Quoting is allowed while ready or already active, for any non-blank owner name whose access
     * can confirm.
     */
    static boolean mayQuote(MffsSpawnShieldAdapter.Readiness readiness,
                            MffsSpawnShieldAdapter.AccessState access,
                            String ownerName) {
        return access != null
                && access.canConfirm()
                && ownerName != null
                && !ownerName.isBlank()
                && (readiness == MffsSpawnShieldAdapter.Readiness.READY_FOR_OWNER_CONFIRMATION
                || readiness == MffsSpawnShieldAdapter.Readiness.ACTIVE);
    }

    /**
     * Stricter than mayQuote: only ACTIVE qualifies, and the name must equal expectedOwner
     * exactly, case included, so a null expectedOwner never matches.
     */
    static boolean mayStart(MffsSpawnShieldAdapter.Readiness readiness,
                            MffsSpawnShieldAdapter.AccessState access,
                            String ownerName, String expectedOwner) {
        return readiness == MffsSpawnShieldAdapter.Readiness.ACTIVE
                && access != null
                && access.canConfirm()
                && ownerName != null
                && !ownerName.isBlank()
                && ownerName.equals(expectedOwner);
    }

    static String fingerprint(List<String> fields) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            for (String field : fields) {
                byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
                // Each field is prefixed with its UTF-8 byte length as four big-endian bytes, so
                // boundaries enter the hash: ["ab","c"] and ["a","bc"] give different digests.
                digest.update((byte) (bytes.length >>> 24));
                digest.update((byte) (bytes.length >>> 16));
                digest.update((byte) (bytes.length >>> 8));
                digest.update((byte) bytes.length);
                digest.update(bytes);
            }
            // Lowercase hex, 64 characters for the 32-byte digest.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException couldNotHappen) {
            // Every Java runtime must provide SHA-256, so this path is not expected in practice.
            throw new IllegalStateException("Java runtime is missing SHA-256", couldNotHappen);
        }
    }
}
