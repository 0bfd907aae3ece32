// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public class ModContainer {
    private final String modId;
    private final IModInfo info;

    /**
     * Forge builds a ModContainer from an IModInfo, but this one is built from an id and a
     * version.
     */
    public ModContainer(String modId, String version) {
        this.modId = modId;
        ArtifactVersion artifactVersion = new ArtifactVersion(version);
        this.info = new IModInfo() {
            @Override
            public ArtifactVersion getVersion() {
                return artifactVersion;
            }
        };
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return info;
    }
}
