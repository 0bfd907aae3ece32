// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    ArtifactVersion getVersion();
}
