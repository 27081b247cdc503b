// Stand-in for Minecraft's LocalPlayer: the client's own player; messages it is shown are recorded.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    // Plain, host-facing: vanilla's constructor takes the connection and stats as well.
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
