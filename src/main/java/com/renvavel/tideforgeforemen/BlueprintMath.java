/*
 * Turns a blueprint offset about the vertical axis by quarter turns, leaving y alone; for example
 * (1,0,2) becomes (-2,0,1) for east and (-1,0,-2) for south.
 */
package com.renvavel.tideforgeforemen;

public final class BlueprintMath {
    private BlueprintMath() {
    }

    public static Offset rotate(String rotation, int x, int y, int z) {
        return switch (rotation) {
            case "north" -> new Offset(x, y, z);
            case "east" -> new Offset(-z, y, x);
            case "south" -> new Offset(-x, y, -z);
            case "west" -> new Offset(z, y, -x);
            default -> throw new IllegalArgumentException("Unknown rotation " + rotation);
        };
    }

    public record Offset(int x, int y, int z) {
    }
}
