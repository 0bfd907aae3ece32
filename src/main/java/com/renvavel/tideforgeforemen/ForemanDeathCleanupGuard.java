/*
 * Grants a single claim: the first claim() returns true and every later one returns false.
 */
package com.renvavel.tideforgeforemen;

final class ForemanDeathCleanupGuard {
    private boolean claimed;

    boolean claim() {
        if (claimed) return false;
        claimed = true;
        return true;
    }

    boolean claimed() {
        return claimed;
    }
}
