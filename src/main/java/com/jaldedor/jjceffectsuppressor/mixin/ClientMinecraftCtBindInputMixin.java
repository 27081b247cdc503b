package com.jaldedor.jjceffectsuppressor.mixin;

import com.jaldedor.jjceffectsuppressor.client.ClientJjcMoveKeybinds;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Primary CT-bind input path: polls skill-tree CT binds at the start of
 * Minecraft#handleKeybinds, before individual KeyMapping#click processing.
 */
@Mixin(Minecraft.class)
public abstract class ClientMinecraftCtBindInputMixin {
    /**
     * Runs at HEAD so CT binds are polled once per keybind pass, before any KeyMapping click is
     * consumed. require = 0 lets the game still load if the target is not found.
     */
    @Inject(method = "handleKeybinds", at = @At("HEAD"), require = 0)
    private void jjc_effect_suppressor$pollSkillTreeCtBinds(CallbackInfo ci) {
        ClientJjcMoveKeybinds.ForgeBusEvents.pollSkillTreeCtBindsFromMixin();
    }
}
