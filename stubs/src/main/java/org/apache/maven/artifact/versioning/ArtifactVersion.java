// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package org.apache.maven.artifact.versioning;

/** A mod version; toString gives the version string. */
public final class ArtifactVersion {
    private final String version;

    public ArtifactVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
