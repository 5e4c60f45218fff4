// Stand-in for FML's IModInfo: a loaded mod's metadata, of which the mod reads the version and the name.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    ArtifactVersion getVersion();

    String getDisplayName();
}
