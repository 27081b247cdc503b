/*
 * Tracks each player's curse circulation (CC) balance in the player's persisted NBT, minting it
 * from vanilla advancements and moving it between players when one kills another. Each completed
 * mintable advancement pays 100 divided by the number of mintable advancements, and a ledger of
 * minted ids stops any advancement paying twice. mintForAdvancement pays for one advancement,
 * reconcileMint backfills completed ones missing from the ledger, and onLivingDeath passes player
 * deaths to onPlayerKilled. That method moves CC and then asks CurseUpgrades to drop levels the
 * victim can no longer cover. Spendable CC is the balance minus the CC held by bought upgrade
 * levels.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import com.jaldedor.jjceffectsuppressor.JJCEffectSuppressor;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CurseCirculation {

    public static final String CC_TAG = "jjces_cc";
    private static final String MINTED_TAG = "jjces_cc_minted";

    private static final double CROSS_TYPE_MULTIPLIER = 2.0;

    private static final double BASE_KILL_TRANSFER = 10.0;

    private CurseCirculation() {}

    /**
     * m_128469_ hands back a new empty compound when the key is missing; attaching it here makes
     * later writes to the returned tag stick to the player.
     */
    public static CompoundTag persisted(Player player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        }
        return persisted;
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        if (victim.m_9236_().f_46443_) {
            return;
        }
        ServerPlayer killer = resolvePlayerKiller(event.getSource());
        onPlayerKilled(victim, killer);
    }

    /**
     * Credits the player who caused the damage, or the player who owns the projectile that did;
     * any other death source yields null, and onPlayerKilled then moves nothing.
     */
    private static ServerPlayer resolvePlayerKiller(DamageSource source) {
        if (source == null) {
            return null;
        }
        if (source.m_7639_() instanceof ServerPlayer direct) {
            return direct;
        }
        if (source.m_7640_() instanceof Projectile proj
                && proj.m_19749_() instanceof ServerPlayer owner) {
            return owner;
        }
        return null;
    }

    public static double getCc(Player player) {
        if (player == null) {
            return 0.0;
        }
        // A missing key or a stored negative both read as 0.
        return Math.max(0.0, persisted(player).m_128459_(CC_TAG));
    }

    public static void setCc(Player player, double value) {
        if (player == null) {
            return;
        }
        CompoundTag pd = persisted(player);
        // Clamping at zero means a drain larger than the balance leaves 0, never a negative value.
        pd.m_128347_(CC_TAG, Math.max(0.0, value));
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, pd);
    }

    private static void addCcRaw(Player player, double delta) {
        setCc(player, getCc(player) + delta);
    }

    /**
     * For example a balance of 35 with three upgrade levels (30 held) leaves 5 spendable, less
     * than one level costs.
     */
    public static double getSpendableCc(ServerPlayer player) {
        return Math.max(0.0, getCc(player) - CurseUpgrades.heldCc(player));
    }

    public static void mintForAdvancement(ServerPlayer player, ResourceLocation advancementId) {
        if (player == null || advancementId == null) {
            return;
        }
        // An advancement that fails isMintable pays nothing.
        if (!isMintable(player.m_20194_().m_129889_().m_136041_(advancementId))) {
            return;
        }
        int total = countMintableAdvancements(player);
        if (total <= 0) {
            return;
        }

        // Type 8 reads the ledger as string entries; the linear scan returns early if this id was
        // already paid.
        ListTag minted = persisted(player).m_128437_(MINTED_TAG, 8);
        String key = advancementId.toString();
        for (int i = 0; i < minted.size(); i++) {
            if (key.equals(minted.m_128778_(i))) {
                return;
            }
        }

        minted.add(StringTag.m_129297_(key));
        persisted(player).m_128365_(MINTED_TAG, minted);
        // For example, with 50 mintable advancements each one pays 2.0 CC.
        double amount = 100.0 / total;
        addCcRaw(player, amount);

        JJCEffectSuppressor.LOGGER.info("[CC mint] {} earned {} -> +{} CC (total advancements={}, ledger now {}, balance {})",
                player.m_36316_().getName(), key, String.format("%.3f", amount),
                total, minted.size(), String.format("%.1f", getCc(player)));
    }

    public static void reconcileMint(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        int total = countMintableAdvancements(player);
        if (total <= 0) {
            return;
        }

        ListTag minted = persisted(player).m_128437_(MINTED_TAG, 8);
        Set<String> already = new HashSet<>();
        for (int i = 0; i < minted.size(); i++) {
            already.add(minted.m_128778_(i));
        }

        double add = 0.0;
        try {
            // Every completed mintable advancement not yet in the ledger is recorded and paid the
            // same share that mintForAdvancement would pay.
            for (Advancement advancement : player.m_20194_().m_129889_().m_136028_()) {
                if (!isMintable(advancement)) {
                    continue;
                }
                if (!player.m_8960_().m_135996_(advancement).m_8193_()) {
                    continue;
                }
                String key = advancement.m_138327_().toString();
                // Set.add returns false for ids already seen, so an id is paid at most once per
                // call even if listed twice.
                if (already.add(key)) {
                    minted.add(StringTag.m_129297_(key));
                    add += 100.0 / total;
                }
            }
        } catch (Throwable ignored) {
        }

        if (add > 0.0) {
            persisted(player).m_128365_(MINTED_TAG, minted);
            addCcRaw(player, add);
            JJCEffectSuppressor.LOGGER.info("[CC reconcile] {} backfilled +{} CC (total advancements={}, ledger now {}, balance {})",
                    player.m_36316_().getName(), String.format("%.1f", add),
                    total, minted.size(), String.format("%.1f", getCc(player)));
        }

        // the ledger never keeps more entries than there are mintable advancements; entries no longer mintable go first
        int mintedCount = minted.size();
        if (mintedCount > total) {
            // Walking from the end, only entries whose id no longer resolves to a mintable
            // advancement are removed, and the walk stops once the ledger size is down to total;
            // the balance is not changed by this trimming.
            for (int i = minted.size() - 1; i >= 0 && minted.size() > total; i--) {
                if (!isMintable(player.m_20194_().m_129889_().m_136041_(new ResourceLocation(minted.m_128778_(i))))) {
                    minted.remove(i);
                }
            }
            persisted(player).m_128365_(MINTED_TAG, minted);
        }
    }

    /**
     * Clearing the ledger and balance before reconciling leaves only the CC earned from completed
     * advancements, so CC gained from kills is lost; upgrade levels are left as they are.
     */
    public static void resetMintAndAdvancementCc(ServerPlayer player) {
        if (player == null) {
            return;
        }
        persisted(player).m_128473_(MINTED_TAG);
        setCc(player, 0.0);
        reconcileMint(player);
    }

    /**
     * Only advancements in the "minecraft" namespace whose m_138320_ value is not null count.
     */
    private static boolean isMintable(Advancement advancement) {
        return advancement != null
                && advancement.m_138327_() != null
                && "minecraft".equals(advancement.m_138327_().m_135827_())
                && advancement.m_138320_() != null;
    }

    /**
     * Any failure while walking the advancements stops the count at what was tallied so far.
     */
    private static int countMintableAdvancements(ServerPlayer player) {
        int total = 0;
        try {
            for (Advancement advancement : player.m_20194_().m_129889_().m_136028_()) {
                if (isMintable(advancement)) {
                    total++;
                }
            }
        } catch (Throwable ignored) {
        }
        return total;
    }

    /**
     * Worked example: base 10 doubles to 20 across types, four Fortune levels give 1.2, so nominal
     * is 24; a victim holding 15 loses only 15, and that amount is returned.
     */
    public static double onPlayerKilled(ServerPlayer victim, ServerPlayer killer) {
        if (victim == null) {
            return 0.0;
        }
        // Self-kills and kills with no player behind them move nothing.
        if (killer == null || killer == victim) {
            return 0.0;
        }
        double available = getCc(victim);
        if (available <= 0.0) {
            return 0.0;
        }

        double base = BASE_KILL_TRANSFER;
        if (isCrossType(victim, killer)) {
            base *= CROSS_TYPE_MULTIPLIER;
        }
        double fortune = 1.0 + CurseUpgrades.fortuneBonus(killer);
        double nominal = base * fortune;

        double transferred = Math.min(nominal, available);
        addCcRaw(victim, -transferred);
        addCcRaw(killer, transferred);
        // The victim's upgrade levels are trimmed after the drain so the CC they hold fits the
        // smaller balance.
        CurseUpgrades.decayToFit(victim);

        killer.m_213846_(Component.m_237113_("Circulating curse absorbed: +" + fmt(transferred) + " CC from " + victim.m_36316_().getName() + "."));
        victim.m_213846_(Component.m_237113_("Your circulating curse was drained: -" + fmt(transferred) + " CC."));
        return transferred;
    }

    private static boolean isCrossType(ServerPlayer a, ServerPlayer b) {
        return isCurse(a) != isCurse(b);
    }

    /**
     * A player counts as a curse if their race is "Curse" in any case, or if their profession
     * value is negative.
     */
    private static boolean isCurse(ServerPlayer player) {
        String race = RPGData.race(player);
        if (race != null && race.equalsIgnoreCase("Curse")) {
            return true;
        }
        Double profession = RPGController.jjcProfessionOrNull(player);
        return profession != null && profession < 0.0;
    }

    /**
     * Values within 0.05 of a whole number print as integers: 20.02 shows as "20", 12.5 as "12.5".
     */
    private static String fmt(double v) {
        return Math.abs(v - Math.rint(v)) < 0.05 ? String.valueOf((int) Math.rint(v)) : String.format("%.1f", v);
    }
}
