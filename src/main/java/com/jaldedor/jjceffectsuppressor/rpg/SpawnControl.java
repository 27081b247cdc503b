/*
 * Decides, at the last stage of mob spawning, whether an entity from the jujutsucraft namespace
 * may appear through natural world spawning. onFinalizeSpawn filters by spawn type and namespace
 * and lets flagged quest spawns through. Any other entity in that namespace is cancelled unless
 * isAllowedNaturalCurse accepts it. That method classifies the registry path with ordered
 * substring checks built on containsAny. Vanilla monsters are forced through, while other
 * namespaces and other spawn reasons are left as earlier listeners set them.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SpawnControl {
    /**
     * Both the event handler and isAllowedNaturalCurse test membership here, so adding a namespace
     * widens both filters.
     */
    private static final Set<String> JJC_NAMESPACES = Set.of("jujutsucraft");

    private SpawnControl() {}

    /**
     * LOWEST priority runs this listener after the others, so any setSpawnCancelled call it makes
     * is the last one made on the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (event.getEntity() == null) return;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(event.getEntity().m_6095_());
        if (id == null) return;
        // Spawners, spawn eggs, commands and other spawn reasons return here before any cancel
        // decision.
        if (!isNaturalWorldSpawn(event.getSpawnType())) return;

        // Vanilla monsters are always let through natural world spawning.
        if ("minecraft".equals(id.m_135827_()) && event.getEntity() instanceof Monster) {
            event.setSpawnCancelled(false);
            return;
        }

        if (!JJC_NAMESPACES.contains(id.m_135827_())) return;

        // Quest-summoned curses should still work. Only natural world spawns are filtered.
        if (event.getEntity().getPersistentData().m_128471_("jjces_allow_natural_spawn")) return;
        if (event.getEntity().getPersistentData().m_128471_("jjcrpg_quest_spawn")) return;

        if (!isAllowedNaturalCurse(id)) {
            event.setSpawnCancelled(true);
        }
    }

    private static boolean isNaturalWorldSpawn(MobSpawnType type) {
        return type == MobSpawnType.NATURAL
                || type == MobSpawnType.CHUNK_GENERATION
                || type == MobSpawnType.PATROL
                || type == MobSpawnType.REINFORCEMENT;
    }

    /**
     * Earlier checks win: jujutsucraft:finger_bearer matches the allow list below but is rejected
     * first by isBlockedSpecialNaturalSpawn, and a path like curse_user_x is rejected by the
     * sorcerer list before its curse substring could allow it.
     */
    public static boolean isAllowedNaturalCurse(ResourceLocation id) {
        if (id == null || !JJC_NAMESPACES.contains(id.m_135827_())) return false;
        // Lowercased to match the lowercase needles; matching is by substring, so short needles
        // such as mai or ino hit anywhere in a longer path.
        String p = id.m_135815_().toLowerCase(Locale.ROOT);

        // These should not wander into normal worldgen/natural spawns.
        if (isBlockedSpecialNaturalSpawn(p)) return false;
        if (isTransfiguredHumanFamily(p)) return false;

        // Sorcerer-like humans/players stay available for real quest summons, not natural spawns.
        if (containsAny(p, "sorcerer", "socerer", "student", "curse_user", "curseuser", "player_clone",
                "gojo", "sukuna", "yuta", "okkotsu", "yuji", "itadori", "megumi", "nobara", "maki",
                "toji", "nanami", "todo", "hakari", "kashimo", "choso", "kamo", "kenjaku", "kaori",
                "uraume", "yorozu", "mei_mei", "mai", "utahime", "tengen", "mechamaru", "muta",
                "gakuganji", "remi", "kuroi", "usami", "wasuke", "kaito", "maruru", "kurosu",
                "rindo", "tsurugi", "iori", "ino", "daido")
                && !containsAny(p, "mahito", "transfigured", "cursed_spirit")) {
            return false;
        }

        // Natural curses allowed in normal world space.
        if (containsAny(p, "cursed_spirit", "curse", "cursed",
                "finger_bearer", "fly_head", "smallpox", "jogo", "hanami", "dagon",
                "mahito", "bathynomus", "kurourushi", "cockroach", "sea_serpent")) {
            return true;
        }

        // Unknown entity IDs stay blocked unless explicitly allowed above.
        return false;
    }

    /**
     * Exact cursed_spirit_grade_08 is blocked, while a path like cursed_spirit_grade_1 falls
     * through to the cursed_spirit allow rule.
     */
    private static boolean isBlockedSpecialNaturalSpawn(String path) {
        if (path == null) return false;
        return path.equals("stevenson_screen")
                || path.equals("cursed_spirit_grade_08")
                || containsAny(path,
                "stevenson_screen", "stevenson",
                "finger_bearer", "fingerbearer",
                "armory", "armoury", "samurai_in_armor");
    }

    private static boolean isTransfiguredHumanFamily(String path) {
        return containsAny(path,
                "transfigured_human", "transfigured",
                "idle_transfiguration", "body_repel", "human_car",
                "polymorphic_soul_isomer", "polymorphic", "soul_isomer");
    }

    private static boolean containsAny(String value, String... needles) {
        if (value == null) return false;
        for (String needle : needles) {
            if (needle != null && !needle.isBlank() && value.contains(needle)) return true;
        }
        return false;
    }
}
