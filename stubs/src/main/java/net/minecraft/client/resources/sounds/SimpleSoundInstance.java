// Stand-in for Minecraft's SimpleSoundInstance: a UI sound of a registered sound event.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;

    private SimpleSoundInstance(SoundEvent sound) {
        this.sound = sound;
    }

    /**
     * Pitch and volume are dropped; Minecraft keeps both on the instance.
     */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound);
    }

    @Override
    public ResourceLocation m_7904_() {
        return BuiltInRegistries.f_256894_.m_7981_(sound);
    }
}
