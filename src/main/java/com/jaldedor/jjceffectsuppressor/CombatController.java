/*
 * Keeps per-player countdowns and Curse Circulation stat modifiers in the player's persistent data
 * and attribute instances. The native domain cooldown window is a counter that onPlayerTick lowers
 * once per player tick and shouldAllowNativeDomainCooldownEffect treats as open while above zero.
 * The release cleanup window is the counter SelectMoveSlotPacket sets to 4, counted down by
 * tickRpgQuickcastReleaseCleanup, which clears the quickcast entries when it runs out.
 * applyCurseCirculationAttributes replaces five attribute modifiers through setModifier, each
 * under its own fixed UUID.
 */
package com.jaldedor.jjceffectsuppressor;

import com.jaldedor.jjceffectsuppressor.rpg.CurseCirculation;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Combat-side timers and Curse Circulation attribute modifiers: the native domain cooldown
 * window, the quickcast release cleanup and the per-level Circulation stat modifiers.
 */
public final class CombatController {
    /**
     * Fixed IDs let each call find and remove the modifier it added before, so reapplying replaces
     * it instead of stacking a second copy.
     */
    private static final UUID CC_STRENGTH_ID = UUID.fromString("5b0f3c1e-7a61-4d2e-9c1a-3f0b6e2a1c01");
    private static final UUID CC_WEAPON_HANDLING_ID = UUID.fromString("5b0f3c1e-7a61-4d2e-9c1a-3f0b6e2a1c02");
    private static final UUID CC_SPEED_ID = UUID.fromString("5b0f3c1e-7a61-4d2e-9c1a-3f0b6e2a1c03");
    private static final UUID CC_DEFENSE_ID = UUID.fromString("5b0f3c1e-7a61-4d2e-9c1a-3f0b6e2a1c04");
    private static final UUID CC_VITALITY_ID = UUID.fromString("5b0f3c1e-7a61-4d2e-9c1a-3f0b6e2a1c05");

    private CombatController() {
    }

    /**
     * True only for a non-null player whose counter is above zero; nothing here lowers it,
     * onPlayerTick does.
     */
    public static boolean shouldAllowNativeDomainCooldownEffect(Player player) {
        return player != null && player.getPersistentData().m_128451_("jjces_allow_native_domain_cooldown_ticks") > 0;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase counts, and only when the level's f_46443_ flag is false, so each
        // player tick lowers the counter once: a counter of 3 keeps the window open for three
        // ticks.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = event.player.getPersistentData();
        int ticks = data.m_128451_("jjces_allow_native_domain_cooldown_ticks");
        // Stops at zero; an absent or zero counter is left alone.
        if (ticks > 0) {
            data.m_128405_("jjces_allow_native_domain_cooldown_ticks", ticks - 1);
        }
    }

    /** Counts the post-release window down; when it closes, the quickcast state is cleared. */
    public static boolean tickRpgQuickcastReleaseCleanup(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int ticks = data.m_128451_("jjces_rpg_release_cleanup_ticks");
        if (ticks <= 0) {
            return false;
        }
        data.m_128405_("jjces_rpg_release_cleanup_ticks", ticks - 1);
        // Checks the value before the decrement: with 4 set on release, calls one to three only
        // count down, the fourth sees 1, stores 0 and clears the entries, and the fifth returns
        // false. The holding flag is not touched here, as the release already set it false.
        if (ticks == 1) {
            data.m_128473_("jjces_rpg_forced_move_key");
            data.m_128473_("jjces_rpg_active_quickcast_key");
            data.m_128473_("jjces_rpg_active_quickcast_slot");
            data.m_128473_("jjces_allow_internal_jjc_change");
            data.m_128405_("jjces_rpg_quickcast_ticks", 0);
        }
        return true;
    }

    /**
     * Levels become amounts per stat: strength and weapon handling add 0.02 a level as
     * MULTIPLY_TOTAL (level 5 gives 0.1, a tenth more of the total), while speed adds 0.005,
     * defense 0.5 and vitality 1.0 a level flat, so defense 3 adds 1.5. A level of 0 leaves no
     * modifier.
     */
    public static void applyCurseCirculationAttributes(ServerPlayer player, int strength, int weaponHandling, int speed, int defense, int vitality) {
        setModifier(player, Attributes.f_22281_, CC_STRENGTH_ID, "Curse Circulation strength", 0.02D * strength, AttributeModifier.Operation.MULTIPLY_TOTAL);
        setModifier(player, Attributes.f_22283_, CC_WEAPON_HANDLING_ID, "Curse Circulation weapon handling", 0.02D * weaponHandling, AttributeModifier.Operation.MULTIPLY_TOTAL);
        setModifier(player, Attributes.f_22279_, CC_SPEED_ID, "Curse Circulation speed", 0.005D * speed, AttributeModifier.Operation.ADDITION);
        setModifier(player, Attributes.f_22284_, CC_DEFENSE_ID, "Curse Circulation defense", 0.5D * defense, AttributeModifier.Operation.ADDITION);
        setModifier(player, Attributes.f_22276_, CC_VITALITY_ID, "Curse Circulation vitality", 1.0D * vitality, AttributeModifier.Operation.ADDITION);
        CurseCirculation.persisted(player).m_128405_("jjces_cc_speed_level", speed);
    }

    private static void setModifier(ServerPlayer player, Attribute attribute, UUID id, String name, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        // The old modifier with this ID goes first, so a zero amount only removes it and any other
        // amount replaces it.
        instance.m_22120_(id);
        if (amount != 0.0D) {
            instance.m_22125_(new AttributeModifier(id, name, amount, operation));
        }
    }

    /** Whether Stun Weakness is refused on this player; the mod keeps no stun state, so never. */
    public static boolean shouldBlockPlayerStunWeakness(Player player) {
        return false;
    }

    /** Whether a staggered JJC mob's attack is cancelled; the mod keeps no stagger state, so never. */
    public static boolean shouldCancelJjcMobAttackProcedure(Entity entity) {
        return false;
    }

    /** Whether an addon combat sound is muted on the client; the mod tracks none, so never. */
    public static boolean shouldMuteAddonCombatSound(SoundEvent event) {
        return false;
    }
}
