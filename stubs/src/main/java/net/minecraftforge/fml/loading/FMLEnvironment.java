// Stand-in for Forge's FMLEnvironment: the current physical side, set by the host.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Writable here and starts as DEDICATED_SERVER, while Forge's is final and set at launch.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
