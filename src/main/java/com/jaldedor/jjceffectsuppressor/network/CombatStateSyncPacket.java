/*
 * Carries a snapshot of combat state from server to client. The snapshot holds the flags for
 * showing, defending, blocking and weapon use, plus tick counters and a guard value. encode and
 * decode are the wire format, and handle hands a decoded packet to the client HUD code on the main
 * thread. The accessors are the only way receivers read the values, since every field is final.
 */
package com.jaldedor.jjceffectsuppressor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CombatStateSyncPacket {
    private final boolean show;
    private final boolean defending;
    private final boolean blocking;
    private final int parryWindowTicks;
    private final int parryCooldownTicks;
    private final int guard;
    private final int guardBreakTicks;
    private final int staggerTicks;
    private final boolean usingWeapon;
    private final int selectedMoveCooldownTicks;
    private final int guardImpactTicks;

    /**
     * Argument order here is the order decode reads fields in, so changing either means changing
     * both.
     */
    public CombatStateSyncPacket(boolean show, boolean defending, boolean blocking, int parryWindowTicks,
            int parryCooldownTicks, int guard, int guardBreakTicks, int staggerTicks, boolean usingWeapon,
            int selectedMoveCooldownTicks, int guardImpactTicks) {
        this.show = show;
        this.defending = defending;
        this.blocking = blocking;
        this.parryWindowTicks = parryWindowTicks;
        this.parryCooldownTicks = parryCooldownTicks;
        this.guard = guard;
        this.guardBreakTicks = guardBreakTicks;
        this.staggerTicks = staggerTicks;
        this.usingWeapon = usingWeapon;
        this.selectedMoveCooldownTicks = selectedMoveCooldownTicks;
        this.guardImpactTicks = guardImpactTicks;
    }

    /**
     * Writes 3 booleans, then 5 ints, then 1 boolean, then 2 ints. decode must read exactly the
     * same sequence; swapping any two writes would shift every later field on the receiving side.
     */
    public static void encode(CombatStateSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.show);
        buffer.writeBoolean(packet.defending);
        buffer.writeBoolean(packet.blocking);
        buffer.m_130130_(packet.parryWindowTicks);
        buffer.m_130130_(packet.parryCooldownTicks);
        buffer.m_130130_(packet.guard);
        buffer.m_130130_(packet.guardBreakTicks);
        buffer.m_130130_(packet.staggerTicks);
        buffer.writeBoolean(packet.usingWeapon);
        buffer.m_130130_(packet.selectedMoveCooldownTicks);
        buffer.m_130130_(packet.guardImpactTicks);
    }

    public static CombatStateSyncPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so each read here fills the constructor
        // parameter in the matching position of encode's writes.
        return new CombatStateSyncPacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(CombatStateSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Work is queued onto the main thread rather than run on the network thread. DistExecutor
        // makes it a no-op unless running on the client physical side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> receiveOnClient(packet)));
        // The packet is marked handled right away, before the queued work runs.
        context.setPacketHandled(true);
    }

    // Resolved reflectively so the client-only handler class is never loaded on a dedicated server.
    private static void receiveOnClient(CombatStateSyncPacket packet) {
        try {
            Class<?> handlerClass = Class.forName("com.jaldedor.jjceffectsuppressor.client.ClientCombatHudAndPose");
            // handleSync is called as a static method with the packet as its only argument. Any
            // failure, including a missing class or method or an exception thrown by handleSync,
            // is swallowed, so the sync is silently dropped.
            handlerClass.getMethod("handleSync", CombatStateSyncPacket.class).invoke(null, packet);
        } catch (Throwable ignored) {
        }
    }

    public boolean show() { return show; }
    public boolean defending() { return defending; }
    public boolean blocking() { return blocking; }
    public int parryWindowTicks() { return parryWindowTicks; }
    public int parryCooldownTicks() { return parryCooldownTicks; }
    public int guard() { return guard; }
    public int guardBreakTicks() { return guardBreakTicks; }
    public int staggerTicks() { return staggerTicks; }
    public boolean usingWeapon() { return usingWeapon; }
    public int selectedMoveCooldownTicks() { return selectedMoveCooldownTicks; }
    public int guardImpactTicks() { return guardImpactTicks; }
}
