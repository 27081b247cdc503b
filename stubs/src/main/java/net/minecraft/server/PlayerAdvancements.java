// Stand-in for Minecraft's PlayerAdvancements: one player's advancement progress.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public void m_135979_(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.criteria()));
    }

    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress current = m_135996_(advancement);
        boolean wasDone = current.m_8193_();
        boolean granted = current.m_8196_(criterion);
        if (granted && !wasDone && current.m_8193_()) {
            // Unlike Minecraft, completing an advancement grants no rewards and announces nothing
            // here.
            MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        }
        return granted;
    }

    public boolean m_135998_(Advancement advancement, String criterion) {
        return m_135996_(advancement).m_8209_(criterion);
    }
}
