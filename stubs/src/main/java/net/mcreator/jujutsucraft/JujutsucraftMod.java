// Stand-in for JujutsuCraft's main mod class: registers its content, variables, advancements and fame rule.
package net.mcreator.jujutsucraft;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod(JujutsucraftMod.MODID)
public class JujutsucraftMod {
    public static final String MODID = "jujutsucraft";

    private static final String[][] ADVANCEMENTS = {
            {"sorcerer_grade_4", "Grade 4 Sorcerer"},
            {"sorcerer_grade_3", "Grade 3 Sorcerer"},
            {"sorcerer_grade_2_semi", "Semi-Grade 2 Sorcerer"},
            {"sorcerer_grade_2", "Grade 2 Sorcerer"},
            {"sorcerer_grade_1_semi", "Semi-Grade 1 Sorcerer"},
            {"sorcerer_grade_1", "Grade 1 Sorcerer"},
            {"sorcerer_grade_special", "Special Grade Sorcerer"},
            {"reverse_cursed_technique_1", "Reverse Cursed Technique"},
            {"reverse_cursed_technique_2", "Reverse Cursed Technique: Output"},
            {"completely_physically_gifted", "Completely Physically Gifted"},
            {"mastery_simple_domain", "Simple Domain"},
            {"mastery_falling_blossom_emotion", "Falling Blossom Emotion"},
            {"mastery_domain_expansion", "Domain Expansion"}};

    public JujutsucraftMod() {
        // Loads the holder classes so their static fields register at once, where the mod hooks
        // its DeferredRegisters to the mod event bus here.
        for (Class<?> holder : new Class<?>[]{JujutsucraftModItems.class, JujutsucraftModMobEffects.class,
                JujutsucraftModEntities.class, JujutsucraftModGameRules.class}) {
            try {
                Class.forName(holder.getName(), true, holder.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        MinecraftForge.EVENT_BUS.register(JujutsucraftModVariables.class);
        MinecraftForge.EVENT_BUS.register(JujutsucraftMod.class);
    }

    @SubscribeEvent
    public static void addAdvancements(ServerAboutToStartEvent event) {
        ServerAdvancementManager manager = event.getServer().m_129889_();
        for (String[] entry : ADVANCEMENTS) {
            DisplayInfo display = new DisplayInfo(Component.m_237113_(entry[1]), Component.m_237113_("JujutsuCraft: " + entry[1]));
            manager.add(new Advancement(new ResourceLocation(MODID, entry[0]), display, "impossible"));
        }
    }

    @SubscribeEvent
    public static void gainFame(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(event.getEntity().m_6095_());
        if (id == null || !MODID.equals(id.m_135827_())
                || !player.m_20194_().m_129900_().m_46170_(JujutsucraftModGameRules.JUJUTSU_GAIN_FAME).m_46223_()) {
            return;
        }
        int fame = Math.max(1, Math.round(event.getEntity().m_21233_() / 10.0F));
        PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(new PlayerVariables());
        vars.PlayerFame += fame;
        vars.syncPlayerVariables(player);
        player.m_5661_(Component.m_237113_("Gained " + fame + " Reputation"), true);
    }
}
