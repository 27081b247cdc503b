/*
 * Keeps the local player's combat HUD timers and a per-player pose table on the client. handleSync
 * copies the stagger and selected-move cooldown from a synced packet, resets every other field,
 * and starts a 12-tick freshness countdown. Once per client tick, onClientTick counts every timer
 * down; when the freshness countdown is spent, it zeroes the HUD state until the next sync.
 * onRenderGui reads those fields after the hotbar overlay and draws up to three text panels. Pose
 * entries keyed by player UUID carry their own time-to-live and are dropped when it runs out.
 */
package com.jaldedor.jjceffectsuppressor.client;

import com.jaldedor.jjceffectsuppressor.network.CombatStateSyncPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jjc_effect_suppressor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientCombatHudAndPose {
    private static boolean show;
    private static boolean defending;
    private static boolean blocking;
    private static boolean usingWeapon;
    private static int parryWindowTicks;
    private static int parryCooldownTicks;
    private static int guard = 100;
    private static int guardBreakTicks;
    private static int staggerTicks;
    private static int selectedMoveCooldownTicks;
    /**
     * Ticks left before the last sync is treated as outdated; while it is above zero the synced
     * values survive, and at zero onClientTick clears them every tick.
     */
    private static int staleTicks;
    private static int guardImpactTicks;

    private static int lastGuard = 100;
    private static int lastParryWindowTicks;
    private static int lastParryCooldownTicks;

    /**
     * Entries are written only through updatePoseState and removed there or by the ttl countdown
     * in onClientTick.
     */
    private static final Map<UUID, PoseState> POSE_STATES = new HashMap<>();

    private ClientCombatHudAndPose() {
    }

    /**
     * Only stagger and selected-move cooldown come from the packet. With staleTicks at 12, a
     * synced stagger of 40 ticks counts down for 12 ticks and is then cleared on the 13th tick,
     * unless another sync arrives first.
     */
    public static void handleSync(CombatStateSyncPacket packet) {
        show = false;
        defending = false;
        blocking = false;
        parryWindowTicks = 0;
        parryCooldownTicks = 0;
        guard = 100;
        guardBreakTicks = 0;
        staggerTicks = packet.staggerTicks();
        usingWeapon = false;
        selectedMoveCooldownTicks = packet.selectedMoveCooldownTicks();
        guardImpactTicks = 0;
        lastGuard = 100;
        lastParryWindowTicks = 0;
        lastParryCooldownTicks = 0;
        staleTicks = 12;
    }

    /**
     * Deletes the player's entry when neither defending nor a parry window is active, otherwise
     * replaces it with a fresh PoseState carrying the given ttl.
     */
    private static void updatePoseState(UUID id, boolean defendingNow, boolean blockingNow, boolean usingWeaponNow, int parryWindow, int ttl) {
        if (!defendingNow && parryWindow <= 0) {
            POSE_STATES.remove(id);
            return;
        }
        POSE_STATES.put(id, new PoseState(defendingNow, blockingNow, usingWeaponNow, parryWindow, ttl));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both START and END phases, so filtering to END makes each timer
        // drop once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;

        if (staleTicks > 0) {
            staleTicks--;
        } else {
            show = false;
            defending = false;
            blocking = false;
            parryWindowTicks = 0;
            parryCooldownTicks = 0;
            guardBreakTicks = 0;
            staggerTicks = 0;
            selectedMoveCooldownTicks = 0;
            guardImpactTicks = 0;
            lastGuard = 100;
            lastParryWindowTicks = 0;
            lastParryCooldownTicks = 0;
        }

        // Each countdown stops at zero, so the HUD conditions that test for values above zero turn
        // off cleanly.
        if (guardImpactTicks > 0) guardImpactTicks--;
        if (parryWindowTicks > 0) parryWindowTicks--;
        if (parryCooldownTicks > 0) parryCooldownTicks--;
        if (guardBreakTicks > 0) guardBreakTicks--;
        if (staggerTicks > 0) staggerTicks--;
        if (selectedMoveCooldownTicks > 0) selectedMoveCooldownTicks--;

        // Removal goes through the iterator so the map can shrink while it is being walked.
        Iterator<Map.Entry<UUID, PoseState>> it = POSE_STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PoseState> entry = it.next();
            PoseState state = entry.getValue();
            // The ttl drops before it is tested, so an entry created with ttl 1 is removed on its
            // first tick.
            state.ttlTicks--;
            if (state.parryWindowTicks > 0) state.parryWindowTicks--;
            if (state.ttlTicks <= 0) it.remove();
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Returning for every other overlay draws these panels once per frame, right after the
        // hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) return;

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = minecraft.f_91062_;
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();

        // The centred status bar shows when any of these four conditions hold, even if show is
        // false.
        if (show || defending || parryCooldownTicks > 0 || guardBreakTicks > 0) {
            String status = stateText();
            String parryText = parryCooldownTicks > 0 ? "Parry CD " + seconds(parryCooldownTicks) : "Parry Ready";
            // Guard is bounded to 0..100 for display, so 130 prints "Guard 100%" and -5 prints
            // "Guard 0%".
            String guardText = "Guard " + Math.max(0, Math.min(100, guard)) + "%";
            String line = status + "  |  " + guardText + "  |  " + parryText;
            // Centres the line horizontally and places it 72 pixels above the bottom edge.
            int x = (screenWidth - font.m_92895_(line)) / 2;
            int y = screenHeight - 72;

            // The backdrop runs from 6 pixels left of the text to 6 pixels right of it, and from 4
            // pixels above y to 12 below it.
            graphics.m_280509_(x - 6, y - 4, x + font.m_92895_(line) + 6, y + 12, 0x88000000);
            graphics.m_280614_(font, Component.m_237113_(line), x, y, textColor(), true);
        }

        // The stagger line sits at the left edge, 68 pixels from the bottom. The move-cooldown
        // line below it is 16 pixels lower, so the two do not overlap.
        if (staggerTicks > 0) {
            String line = "STAGGERED: " + seconds(staggerTicks);
            int x = 8;
            int y = screenHeight - 68;
            graphics.m_280509_(x - 4, y - 4, x + font.m_92895_(line) + 4, y + 12, 0x88000000);
            graphics.m_280614_(font, Component.m_237113_(line), x, y, 0xFF5555, true);
        }

        if (selectedMoveCooldownTicks > 0) {
            String line = "Selected Move CD: " + seconds(selectedMoveCooldownTicks);
            int x = 8;
            int y = screenHeight - 52;
            graphics.m_280509_(x - 4, y - 4, x + font.m_92895_(line) + 4, y + 12, 0x88000000);
            graphics.m_280614_(font, Component.m_237113_(line), x, y, 0xFFFF55, true);
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
    }

    private static void renderTwoHandFistGuard(RenderHandEvent event) {
    }

    /**
     * Scales guardImpactTicks over 6 ticks and passes bounds 0 and 1 to Mth.m_14036_; for example,
     * 3 ticks gives 0.5.
     */
    private static float impactStrength() {
        return Mth.m_14036_(guardImpactTicks / 6.0F, 0.0F, 1.0F);
    }

    public static void applyThirdPersonGuardPose(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model) {
    }

    /**
     * Multiplies by pi/180, so 90 degrees becomes about 1.5708.
     */
    private static float radians(float degrees) {
        return degrees * 0.017453292F;
    }

    /**
     * Guard break outranks an open parry window, which outranks blocking.
     */
    private static String stateText() {
        if (guardBreakTicks > 0) return "GUARD BROKEN";
        if (parryWindowTicks > 0) return "PARRY";
        if (blocking) return "BLOCKING";
        return "READY";
    }

    /**
     * Uses the same priority as stateText, plus a yellow tint for a running parry cooldown while
     * the label still reads READY.
     */
    private static int textColor() {
        if (guardBreakTicks > 0) return 0xFF5555;
        if (parryWindowTicks > 0) return 0x55FFFF;
        if (blocking) return 0x55AAFF;
        if (parryCooldownTicks > 0) return 0xFFFF55;
        return 0x55FF55;
    }

    /**
     * Converts at 20 ticks per second, so 30 ticks prints "1.5s". Locale.ROOT keeps the dot as the
     * decimal mark, and negative values print "0.0s".
     */
    private static String seconds(int ticks) {
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    /**
     * The three flags are fixed at creation; parryWindowTicks and ttlTicks are counted down in
     * place by onClientTick.
     */
    private static final class PoseState {
        private final boolean defending;
        private final boolean blocking;
        private final boolean usingWeapon;
        private int parryWindowTicks;
        private int ttlTicks;

        private PoseState(boolean defending, boolean blocking, boolean usingWeapon, int parryWindowTicks, int ttlTicks) {
            this.defending = defending;
            this.blocking = blocking;
            this.usingWeapon = usingWeapon;
            this.parryWindowTicks = parryWindowTicks;
            this.ttlTicks = ttlTicks;
        }
    }
}
