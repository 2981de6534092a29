/* Stand-in for Fabric Loader's FabricLoader: the config dir is config/ under the working directory. */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() { return () -> Path.of("config").toAbsolutePath(); }

    Path getConfigDir();
}
