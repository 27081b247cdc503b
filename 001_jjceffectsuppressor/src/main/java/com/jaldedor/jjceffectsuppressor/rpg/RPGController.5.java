package com.jaldedor.jjceffectsuppressor.rpg;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class RPGController {
    private static final String[] JJC_GRADE_ADVANCEMENT_ORDER = new String[]{
            "sorcerer_grade_4",
            "sorcerer_grade_3",
            "sorcerer_grade_2_semi",
            "sorcerer_grade_2",
            "sorcerer_grade_1_semi",
            "sorcerer_grade_1",
            "sorcerer_grade_special"
    };

    private static final boolean PROMPT_UNTIL_INNATE_CHOSEN = true;

    public static final String COMMAND_OPEN_SELECT_TICKS = "jjces_rpg_command_open_select_ticks";

    private static int jjcGradeRankForGradeName(String grade) {
        String g = grade == null ? "" : grade.toLowerCase(Locale.ROOT);
        if (g.contains("special")) return 6;
        if (g.contains("semi grade 1")) return 4;
        if (g.equals("grade 1")) return 5;
        if (g.contains("semi grade 2")) return 2;
        if (g.equals("grade 2")) return 3;
        if (g.equals("grade 3")) return 1;
        return 0;
    }

    /**
     * Do not only grant advancements. Vanilla advancements are sticky, so if
     * someone sets grade back to 0 or lowers the grade, the old JJC grade
     * advancement must be revoked manually.
     */
    private static void enforceJjcSorcererGradeAdvancements(ServerPlayer player, String grade) {
        if (player == null || player.m_20194_() == null) return;
        int rank = jjcGradeRankForGradeName(grade);
        try {
            for (int i = 0; i < JJC_GRADE_ADVANCEMENT_ORDER.length; i++) {
                Advancement advancement = player.m_20194_()
                        .m_129889_()
                        .m_136041_(new ResourceLocation("jujutsucraft", JJC_GRADE_ADVANCEMENT_ORDER[i]));
                if (advancement == null) continue;
                if (i <= rank) awardAdvancement(player, advancement);
                else revokeAdvancement(player, advancement);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void enforceJjcRctAdvancements(ServerPlayer player, int rctLevel) {
        enforceExactJjcAdvancement(player, "reverse_cursed_technique_1", rctLevel >= 1);
        enforceExactJjcAdvancement(player, "reverse_cursed_technique_2", rctLevel >= 2);
    }

    private static void enforceExactJjcAdvancement(ServerPlayer player, String path, boolean unlocked) {
        if (player == null || player.m_20194_() == null || path == null) return;
        try {
            Advancement advancement = player.m_20194_()
                    .m_129889_()
                    .m_136041_(new ResourceLocation("jujutsucraft", path));
            if (advancement == null) return;
            if (unlocked) awardAdvancement(player, advancement);
            else revokeAdvancement(player, advancement);
        } catch (Throwable ignored) {
        }
    }

    private static void enforceJjcPhysicalGiftedAdvancement(ServerPlayer player, boolean unlocked) {
        enforceExactJjcAdvancement(player, "completely_physically_gifted", unlocked);
    }

    private static void enforceJjcAdvancementByName(ServerPlayer player, boolean unlocked, String... containsAll) {
        enforceJjcAdvancementByAnyName(player, unlocked, new String[][]{containsAll});
    }

    private static void enforceJjcAdvancementByAnyName(ServerPlayer player, boolean unlocked, String[][] anyContainsAll) {
        if (player == null || player.m_20194_() == null || anyContainsAll == null) return;
        try {
            for (Advancement advancement : player.m_20194_().m_129889_().m_136028_()) {
                if (advancement == null || advancement.m_138327_() == null) continue;
                ResourceLocation id = advancement.m_138327_();
                if (!"jujutsucraft".equals(id.m_135827_())) continue;
                String path = id.m_135815_().toLowerCase(Locale.ROOT);
                boolean match = false;
                for (String[] group : anyContainsAll) {
                    if (containsAll(path, group)) {
                        match = true;
                        break;
                    }
                }
                if (!match) continue;
                if (unlocked) awardAdvancement(player, advancement);
                else revokeAdvancement(player, advancement);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean containsAll(String haystack, String... needles) {
        if (haystack == null || needles == null) return false;
        String h = haystack.toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (needle == null || needle.isBlank()) continue;
            if (!h.contains(needle.toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    private static boolean hasAnyAdvancement(ServerPlayer player, String... ids) {
        if (player == null || player.m_20194_() == null || ids == null) return false;
        for (String id : ids) {
            try {
                Advancement advancement = player.m_20194_()
                        .m_129889_()
                        .m_136041_(new ResourceLocation(id));
                if (advancement != null && player.m_8960_().m_135996_(advancement).m_8193_()) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private static void awardAdvancement(ServerPlayer player, Advancement advancement) {
        if (player == null || advancement == null) return;
        try {
            AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
            if (progress.m_8193_()) return;
            for (String criterion : progress.m_8219_()) {
                player.m_8960_().m_135988_(advancement, criterion);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void revokeAdvancement(ServerPlayer player, Advancement advancement) {
        if (player == null || advancement == null) return;
        try {
            AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
            if (!progress.m_8193_()) return;
            for (String criterion : progress.m_8220_()) {
                player.m_8960_().m_135998_(advancement, criterion);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void preserveGetoStoredCursesBeforeDeathReapply(PlayerEvent.Clone event, ServerPlayer newPlayer) {
        if (event == null || newPlayer == null || !event.isWasDeath()) return;
        if (!isCursedSpiritManipulationPlayer(event.getOriginal()) && !isCursedSpiritManipulationPlayer(newPlayer)) return;

        CompoundTag snapshot = new CompoundTag();
        copyGetoPersistentDeathData(event.getOriginal().getPersistentData(), snapshot);

        boolean revivedCaps = false;
        try {
            event.getOriginal().reviveCaps();
            revivedCaps = true;
        } catch (Throwable ignored) {
        }

        try {
            if (event.getOriginal() instanceof ServerPlayer oldPlayer) {
                Object oldVars = getVars(oldPlayer);
                Object newVars = getVars(newPlayer);
                CompoundTag varsSnapshot = snapshotCsmJjcVars(oldVars);
                if (!varsSnapshot.m_128456_()) snapshot.m_128365_("vars", varsSnapshot);
                copyCsmJjcVars(oldVars, newVars);
                syncJjcVars(newVars, newPlayer);
            }
        } catch (Throwable ignored) {
        } finally {
            if (revivedCaps) {
                try {
                    event.getOriginal().invalidateCaps();
                } catch (Throwable ignored) {
                }
            }
        }

        if (!snapshot.m_128456_()) {
            newPlayer.getPersistentData().m_128365_("jjces_csm_death_preserve", snapshot);
            newPlayer.getPersistentData().m_128405_("jjces_csm_death_restore_ticks", 80);
        }
    }

    private static void restorePreservedGetoStoredCurses(ServerPlayer player) {
        if (player == null) return;
        CompoundTag snapshot = player.getPersistentData().m_128469_("jjces_csm_death_preserve");
        if (snapshot == null || snapshot.m_128456_()) return;
        if (!isCursedSpiritManipulationPlayer(player)) return;

        CompoundTag persistent = snapshot.m_128469_("persistent");
        if (persistent != null && !persistent.m_128456_()) {
            for (String key : persistent.m_128431_()) {
                try {
                    Tag value = persistent.m_128423_(key);
                    if (value != null) player.getPersistentData().m_128365_(key, value.m_6426_());
                } catch (Throwable ignored) {
                }
            }
        }

        Object vars = getVars(player);
        if (vars != null) {
            restoreCsmJjcVars(vars, snapshot.m_128469_("vars"));
            syncJjcVars(vars, player);
        }
    }

    private static void copyGetoPersistentDeathData(CompoundTag from, CompoundTag snapshot) {
        if (from == null || snapshot == null) return;
        CompoundTag persistent = new CompoundTag();
        for (String key : from.m_128431_()) {
            String lower = key == null ? "" : key.toLowerCase(Locale.ROOT);
            if (!shouldPreserveCsmName(lower)) continue;
            try {
                Tag value = from.m_128423_(key);
                if (value != null) persistent.m_128365_(key, value.m_6426_());
            } catch (Throwable ignored) {
            }
        }
        if (!persistent.m_128456_()) snapshot.m_128365_("persistent", persistent);
    }

    private static CompoundTag snapshotCsmJjcVars(Object vars) {
        CompoundTag out = new CompoundTag();
        if (vars == null) return out;
        for (Field field : vars.getClass().getFields()) {
            if (field == null || Modifier.isStatic(field.getModifiers())) continue;
            String name = field.getName();
            if (!shouldPreserveCsmField(name)) continue;
            try {
                Object value = field.get(vars);
                CompoundTag encoded = encodeSimpleCsmValue(value);
                if (!encoded.m_128456_()) out.m_128365_(name, encoded);
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    private static void copyCsmJjcVars(Object oldVars, Object newVars) {
        if (oldVars == null || newVars == null) return;
        for (Field oldField : oldVars.getClass().getFields()) {
            if (oldField == null || Modifier.isStatic(oldField.getModifiers())) continue;
            String name = oldField.getName();
            if (!shouldPreserveCsmField(name)) continue;
            try {
                Field newField = newVars.getClass().getField(name);
                if (newField == null || Modifier.isStatic(newField.getModifiers())) continue;
                Object value = oldField.get(oldVars);
                if (!isMeaningfulCsmStoredValue(value)) continue;
                copySimpleCsmValue(newField, newVars, value);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void restoreCsmJjcVars(Object vars, CompoundTag varsSnapshot) {
        if (vars == null || varsSnapshot == null || varsSnapshot.m_128456_()) return;
        for (String name : varsSnapshot.m_128431_()) {
            if (!shouldPreserveCsmField(name)) continue;
            try {
                Field field = vars.getClass().getField(name);
                if (field == null || Modifier.isStatic(field.getModifiers())) continue;
                decodeSimpleCsmValue(field, vars, varsSnapshot.m_128469_(name));
            } catch (Throwable ignored) {
            }
        }
    }

    private static CompoundTag encodeSimpleCsmValue(Object value) {
        CompoundTag tag = new CompoundTag();
        if (!isMeaningfulCsmStoredValue(value)) return tag;
        if (value instanceof Boolean b) {
            tag.m_128359_("type", "boolean");
            tag.m_128379_("value", b);
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            tag.m_128359_("type", "long");
            tag.m_128356_("value", ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            tag.m_128359_("type", "double");
            tag.m_128347_("value", ((Number) value).doubleValue());
        } else if (value instanceof String s) {
            if (s.isBlank()) return new CompoundTag();
            tag.m_128359_("type", "string");
            tag.m_128359_("value", s);
        }
        return tag;
    }

    private static void decodeSimpleCsmValue(Field field, Object target, CompoundTag encoded) {
        if (field == null || target == null || encoded == null || encoded.m_128456_()) return;
        try {
            Class<?> type = field.getType();
            String storedType = encoded.m_128461_("type");
            if (type == boolean.class || type == Boolean.class) {
                if ("boolean".equals(storedType)) field.set(target, encoded.m_128471_("value"));
                else if ("long".equals(storedType)) field.set(target, encoded.m_128454_("value") != 0L);
                else if ("double".equals(storedType)) field.set(target, encoded.m_128459_("value") != 0.0D);
            } else if (type == byte.class || type == Byte.class) {
                field.set(target, (byte) encoded.m_128454_("value"));
            } else if (type == short.class || type == Short.class) {
                field.set(target, (short) encoded.m_128454_("value"));
            } else if (type == int.class || type == Integer.class) {
                field.set(target, (int) encoded.m_128454_("value"));
            } else if (type == long.class || type == Long.class) {
                field.set(target, encoded.m_128454_("value"));
            } else if (type == float.class || type == Float.class) {
                field.set(target, (float) encoded.m_128459_("value"));
            } else if (type == double.class || type == Double.class) {
                field.set(target, encoded.m_128459_("value"));
            } else if (type == String.class) {
                field.set(target, encoded.m_128461_("value"));
            }
        } catch (IllegalAccessException | IllegalArgumentException ignored) {
        }
    }

    private static void copySimpleCsmValue(Field field, Object target, Object value) throws IllegalAccessException {
        if (field == null || target == null || value == null) return;
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(target, String.valueOf(value));
        } else if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean b) field.set(target, b);
            else if (value instanceof Number n) field.set(target, n.doubleValue() != 0.0D);
        } else if (value instanceof Number n) {
            if (type == double.class || type == Double.class) field.set(target, n.doubleValue());
            else if (type == float.class || type == Float.class) field.set(target, n.floatValue());
            else if (type == int.class || type == Integer.class) field.set(target, n.intValue());
            else if (type == long.class || type == Long.class) field.set(target, n.longValue());
            else if (type == short.class || type == Short.class) field.set(target, n.shortValue());
            else if (type == byte.class || type == Byte.class) field.set(target, n.byteValue());
        }
    }

    private static boolean isMeaningfulCsmStoredValue(Object value) {
        if (value == null) return false;
        if (value instanceof String s) return !s.isBlank() && !"null".equalsIgnoreCase(s);
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return Math.abs(n.doubleValue()) > 0.0001D;
        return false;
    }

    private static boolean shouldPreserveCsmField(String name) {
        if (name == null || name.isBlank()) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        if (isCommonTransientJjcField(lower)) return false;
        if (shouldPreserveCsmName(lower)) return true;
        // Numbered slot-like names (e.g. stored/capture entries with an index) also count as stored spirit data.
        return lower.matches(".*(slot|stock|stored|storage|capture|captured|absorb|absorbed|summon|entity|mob)[_a-z]*[0-9]+.*")
                || lower.matches(".*[0-9]+[_a-z]*(slot|stock|stored|storage|capture|captured|absorb|absorbed|summon|entity|mob).*");
    }

    private static boolean shouldPreserveCsmName(String lower) {
        if (lower == null || lower.isBlank()) return false;
        return lower.contains("geto")
                || lower.contains("kenjaku")
                || lower.contains("csm")
                || lower.contains("cursedspirit")
                || lower.contains("cursed_spirit")
                || lower.contains("curse_spirit")
                || lower.contains("cursemanip")
                || lower.contains("curse_manip")
                || lower.contains("spiritmanip")
                || lower.contains("spirit_manip")
                || lower.contains("uzumaki")
                || ((lower.contains("curse") || lower.contains("spirit"))
                && (lower.contains("stored")
                || lower.contains("storage")
                || lower.contains("stock")
                || lower.contains("slot")
                || lower.contains("capture")
                || lower.contains("captured")
                || lower.contains("absorb")
                || lower.contains("absorbed")
                || lower.contains("summon")
                || lower.contains("inventory")
                || lower.contains("previous")
                || lower.contains("next")));
    }

    private static boolean isCommonTransientJjcField(String lower) {
        if (lower == null) return true;
        return lower.equals("playercursepower")
                || lower.equals("playercursepowermax")
                || lower.equals("playercursetechnique")
                || lower.equals("playercursetechnique2")
                || lower.equals("playerselectcursetechnique")
                || lower.equals("playerselectcursetechniquename")
                || lower.equals("playerselectcursetechniquecost")
                || lower.equals("playerselectcursetechniquecostorgin")
                || lower.equals("overlaycursepower")
                || lower.equals("overlaycost")
                || lower.equals("secondtechnique")
                || lower.equals("physicalattack")
                || lower.equals("passivetechnique")
                || lower.equals("nochangetechnique")
                || lower.contains("cooldown")
                || lower.contains("press")
                || lower.contains("domain")
                || lower.contains("simpledomain")
                || lower.contains("guard")
                || lower.contains("health")
                || lower.contains("overlay")
                || lower.contains("timer")
                || lower.contains("tick");
    }

    private static boolean isCursedSpiritManipulationPlayer(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        String kit = RPGData.selectedKit(player);
        if (kit != null) {
            String lowerKit = kit.toLowerCase(Locale.ROOT);
            if (lowerKit.equals("geto")
                    || lowerKit.equals("cursed_spirit_manipulation")
                    || lowerKit.contains("geto")
                    || lowerKit.contains("cursed_spirit")) return true;
        }
        double base = currentTechniqueBase(player);
        if (Math.round(base) == 1800L) return true;
        String vars = allJjcVariableText(player);
        return vars.contains("geto")
                || vars.contains("cursed spirit manipulation")
                || vars.contains("curse spirit manipulation")
                || vars.contains("uzumaki");
    }

    private static void clearAddonCsmPreservationTags(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        data.m_128473_("jjces_csm_death_restore_ticks");
        data.m_128473_("jjces_csm_death_preserve");
    }

    private static void reapplyChosenKitSafelyAfterLoginOrRespawn(ServerPlayer player) {
        if (player == null) return;
        if (isSelectedCursedSpiritManipulationKit(player)) {
            // Cursed spirit manipulation kits are refreshed without going through the native select route.
            refreshChosenKitWithoutNativeSelect(player);
        } else {
            reapplyChosenKitIfPresent(player);
        }
    }
}
