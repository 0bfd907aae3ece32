// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
