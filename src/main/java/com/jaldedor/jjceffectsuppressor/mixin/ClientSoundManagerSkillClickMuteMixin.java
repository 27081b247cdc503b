/*
 * Mutes selected sounds on the client by cancelling SoundManager's play(SoundInstance) at its
 * head. A sound is muted if its registered SoundEvent passes
 * CombatController.shouldMuteAddonCombatSound, or if its id is one of a fixed set of "minecraft"
 * ids. Any other sound plays normally.
 */
package com.jaldedor.jjceffectsuppressor.mixin;

import com.jaldedor.jjceffectsuppressor.CombatController;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundManager.class)
public abstract class ClientSoundManagerSkillClickMuteMixin {
    @Inject(method = "play(Lnet/minecraft/client/resources/sounds/SoundInstance;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void jjc_effect_suppressor$muteSkillClick(SoundInstance sound, CallbackInfo ci) {
        if (sound == null) return;
        ResourceLocation id = sound.m_7904_();
        if (id == null) return;
        // The id is looked up in the sound event registry first, so the addon rule is checked
        // before the namespace filter below can return early.
        SoundEvent event = BuiltInRegistries.f_256894_.m_7745_(id);
        if (event != null && CombatController.shouldMuteAddonCombatSound(event)) {
            ci.cancel();
            return;
        }
        // Only ids whose m_135827_ value is "minecraft" go on to the fixed path list.
        if (!"minecraft".equals(id.m_135827_())) return;
        String path = id.m_135815_();
        if ("ui.button.click".equals(path)
                || "entity.player.attack.crit".equals(path)
                || "entity.player.attack.knockback".equals(path)
                || "entity.player.attack.sweep".equals(path)
                || "entity.player.attack.strong".equals(path)
                || "entity.player.attack.weak".equals(path)
                || "entity.player.attack.nodamage".equals(path)) {
            ci.cancel();
        }
    }
}
