/*
 * Turns key input into move-slot packets for the server. Ten quick-cast keys and two page keys,
 * all unbound by default, are polled each client tick. Page keys move a page index from 0 to 2,
 * and a quick key sends a SelectMoveSlotPacket with action 1 on press and action 2 on release, for
 * a slot derived from page and key index. Key bindings from the JjcRpgMenuScreen snapshot are also
 * read straight from the GLFW window, with a set of held codes providing the same press/release
 * pairing. When a screen is open, any charge already started is released before the tracking
 * arrays are reset.
 */
package com.jaldedor.jjceffectsuppressor.client;

import com.jaldedor.jjceffectsuppressor.ModNetwork;
import com.jaldedor.jjceffectsuppressor.network.SelectMoveSlotPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class ClientJjcMoveKeybinds {
    public static final String CATEGORY = "key.categories.jjc_effect_suppressor.moves";
    /**
     * The number of quick keys and of slots per page.
     */
    private static final int MOVES_PER_PAGE = 10;
    /**
     * The highest zero-based page, so the three pages cover slots 1 to 30.
     */
    private static final int MAX_PAGE = 2;
    private static final int HOLD_TO_CHARGE_TICKS = 5;

    /**
     * Binding codes at or above this value are mouse buttons, numbered as the code minus the base;
     * for example, 10001 is mouse button 1.
     */
    public static final int MOUSE_BIND_BASE = 10000;

    /** Ten remappable quick-cast keys, unbound by default. */
    private static final KeyMapping[] QUICK_MOVE_KEYS = new KeyMapping[MOVES_PER_PAGE];
    /**
     * These parallel arrays are indexed by quick-key position. WAS_DOWN holds last tick's state,
     * so presses and releases are detected as edges.
     */
    private static final boolean[] WAS_DOWN = new boolean[MOVES_PER_PAGE];
    private static final int[] HELD_TICKS = new int[MOVES_PER_PAGE];
    private static final boolean[] SENT_CHARGE_START = new boolean[MOVES_PER_PAGE];
    /**
     * Slot captured at press time, so the release packet goes to the same slot even if the page
     * changed meanwhile; -1 means nothing is held.
     */
    private static final int[] HELD_SLOT = new int[MOVES_PER_PAGE];
    /**
     * Codes currently held among the snapshot bindings. The boolean results of add and remove act
     * as press and release edges, so with two bindings on one code only the first in the snapshot
     * sends packets.
     */
    private static final Set<Integer> CT_BINDS_DOWN = new HashSet<>();

    private static final KeyMapping NEXT_PAGE = new KeyMapping(
            "key.jjc_effect_suppressor.move_page_next",
            InputConstants.Type.KEYSYM,
            -1,
            CATEGORY
    );
    private static final KeyMapping PREV_PAGE = new KeyMapping(
            "key.jjc_effect_suppressor.move_page_previous",
            InputConstants.Type.KEYSYM,
            -1,
            CATEGORY
    );

    /**
     * The zero-based current page, kept within 0..MAX_PAGE by the page-key handlers.
     */
    private static int page;

    static {
        // Builds keys named quick_move_1 through quick_move_10, all with key code -1, and marks
        // each as holding no slot.
        for (int i = 0; i < QUICK_MOVE_KEYS.length; i++) {
            QUICK_MOVE_KEYS[i] = new KeyMapping(
                    "key.jjc_effect_suppressor.quick_move_" + (i + 1),
                    InputConstants.Type.KEYSYM,
                    -1,
                    CATEGORY
            );
            HELD_SLOT[i] = -1;
        }
    }

    private ClientJjcMoveKeybinds() {
    }

    @Mod.EventBusSubscriber(modid = "jjc_effect_suppressor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            for (KeyMapping key : QUICK_MOVE_KEYS) event.register(key);
            event.register(NEXT_PAGE);
            event.register(PREV_PAGE);
        }
    }

    @Mod.EventBusSubscriber(modid = "jjc_effect_suppressor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeBusEvents {
        private ForgeBusEvents() {
        }

        /**
         * Key polling is done from {@link #onClientTick(TickEvent.ClientTickEvent)} via
         * {@link KeyMapping#m_90857_()} instead.
         */
        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
        }

        @SubscribeEvent
        public static void onMouseInput(InputEvent.MouseButton event) {
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft minecraft = Minecraft.m_91087_();
            // Resets without sending release packets.
            if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
                resetHeldState();
                return;
            }

            if (minecraft.f_91080_ != null) {
                // Do not eat keypresses while any GUI is open (inventory included).
                releaseAnyHeldCharge();
                resetHeldState();
                return;
            }

            // Each true result of m_90859_ advances one page, capped at MAX_PAGE; the message is
            // shown even when the page is already at the cap.
            while (NEXT_PAGE.m_90859_()) {
                page = Math.min(MAX_PAGE, page + 1);
                showPageMessage(minecraft);
            }

            while (PREV_PAGE.m_90859_()) {
                page = Math.max(0, page - 1);
                showPageMessage(minecraft);
            }

            pollSkillTreeCtBinds(minecraft);

            for (int i = 0; i < QUICK_MOVE_KEYS.length; i++) {
                KeyMapping key = QUICK_MOVE_KEYS[i];
                boolean down = key.m_90857_();
                // The slot is computed every tick but only stored at press time.
                int slot = getSlotForIndex(i);

                // Key pressed: start charging the move in this slot
                if (down && !WAS_DOWN[i]) {
                    HELD_SLOT[i] = slot;
                    SENT_CHARGE_START[i] = true;
                    // Action code 1 marks the start of a charge; the matching release below uses
                    // action code 2.
                    ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(HELD_SLOT[i], 1));
                }

                // Key released: release the charge
                if (!down && WAS_DOWN[i]) {
                    // Guards against sending a release for a key whose held slot was already
                    // cleared.
                    if (HELD_SLOT[i] != -1) {
                        ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(HELD_SLOT[i], 2));
                    }
                    HELD_TICKS[i] = 0;
                    SENT_CHARGE_START[i] = false;
                    HELD_SLOT[i] = -1;
                }

                WAS_DOWN[i] = down;
            }
        }

        /**
         * Checks each snapshot binding every call and sends action 1 when its code goes down and
         * action 2 when it comes up.
         */
        public static void pollSkillTreeCtBinds(Minecraft mc) {
            if (mc.f_91074_ == null) return;
            long window = mc.m_91268_().m_85439_();
            for (CompoundTag bind : JjcRpgMenuScreen.physicalBindingsSnapshot()) {
                int code = bind.m_128451_("keyCode");
                String move = bind.m_128461_("move");
                int slot;
                try {
                    // Parses the text after the first colon, or the whole string if there is none.
                    // "x:4205" becomes 4205 % 100 = 5, while "x:4202" stays 4202, and non-numeric
                    // text skips the binding.
                    slot = Integer.parseInt(move.substring(move.indexOf(':') + 1).trim());
                    if (slot < 4201 || slot > 4203) slot %= 100; // physical moves 4201-4203 keep their code
                } catch (NumberFormatException e) {
                    continue;
                }
                // A binding counts as down only while no screen is open. A lone Alt, Ctrl or Shift
                // key never counts as down.
                boolean down = mc.f_91080_ == null && (code >= MOUSE_BIND_BASE
                        ? org.lwjgl.glfw.GLFW.glfwGetMouseButton(window, code - MOUSE_BIND_BASE) == org.lwjgl.glfw.GLFW.GLFW_PRESS
                        : !isModifierOnlyKey(code) && InputConstants.m_84830_(window, code));
                if (down && CT_BINDS_DOWN.add(code)) ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(slot, 1));
                if (!down && CT_BINDS_DOWN.remove(code)) ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(slot, 2));
            }
        }

        /**
         * Entry point with no arguments that fetches the Minecraft instance itself.
         */
        public static void pollSkillTreeCtBindsFromMixin() {
            pollSkillTreeCtBinds(Minecraft.m_91087_());
        }

        private static boolean isModifierOnlyKey(int keyCode) {
            return keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT
                    || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT
                    || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL
                    || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL
                    || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT
                    || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT;
        }

        private static int getSlotForIndex(int index) {
            // Bounds page and index, then numbers slots from 1; for example, page 1 with index 3
            // gives 1 + 10 + 3 = 14.
            return 1 + (Math.max(0, Math.min(MAX_PAGE, page)) * MOVES_PER_PAGE) + Math.max(0, Math.min(MOVES_PER_PAGE - 1, index));
        }

        /**
         * Sends releases only for keys whose press was sent and whose slot is still recorded; the
         * arrays are left for resetHeldState to clear.
         */
        private static void releaseAnyHeldCharge() {
            for (int i = 0; i < QUICK_MOVE_KEYS.length; i++) {
                if (SENT_CHARGE_START[i] && HELD_SLOT[i] != -1) {
                    ModNetwork.CHANNEL.sendToServer(new SelectMoveSlotPacket(HELD_SLOT[i], 2));
                }
            }
        }

        private static void resetHeldState() {
            for (int i = 0; i < QUICK_MOVE_KEYS.length; i++) {
                WAS_DOWN[i] = false;
                HELD_TICKS[i] = 0;
                SENT_CHARGE_START[i] = false;
                HELD_SLOT[i] = -1;
            }
        }

        /**
         * Page 2 displays as "page 3: slots 21-30", since the page is zero-based.
         */
        private static void showPageMessage(Minecraft minecraft) {
            if (minecraft.f_91074_ == null) return;
            int start = (page * MOVES_PER_PAGE) + 1;
            int end = start + MOVES_PER_PAGE - 1;
            minecraft.f_91074_.m_5661_(Component.m_237113_("JJC quick-cast page " + (page + 1) + ": slots " + start + "-" + end), true);
        }
    }
}
