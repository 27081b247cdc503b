// Stand-in for Minecraft's ClientLevel: the client's copy of the overworld.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    // Plain, host-facing: vanilla's constructor takes the connection and level data.
    public ClientLevel() {
        super(Level.f_46428_, true);
    }
}
