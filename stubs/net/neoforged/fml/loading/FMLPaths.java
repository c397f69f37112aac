// Stand-in for FML's FMLPaths: the config folder, set by the stand-in loader.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path = Path.of("config");

    public Path get() { return path; }

    void set(Path path) { this.path = path; }
}
