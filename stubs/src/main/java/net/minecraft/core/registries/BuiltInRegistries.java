// Stand-in for net.minecraft.core.registries.BuiltInRegistries: the static game registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = new DefaultedMappedRegistry<>("pig", Registries.f_256939_);
    public static final DefaultedRegistry<Item> f_257033_ = new DefaultedMappedRegistry<>("air", Registries.f_256913_);
    public static final DefaultedRegistry<Block> f_256975_ = new DefaultedMappedRegistry<>("air", Registries.f_256747_);
    public static final Registry<MobEffect> f_256974_ = new MappedRegistry<>(Registries.f_256929_);
    public static final Registry<SoundEvent> f_256894_ = new MappedRegistry<>(Registries.f_256840_);
    public static final Registry<Attribute> f_256951_ = new MappedRegistry<>(Registries.f_256728_);

    static {
        // Like vanilla's bootstrap: the vanilla entries are in the registries as soon as they are used.
        for (String name : new String[]{"net.minecraft.world.item.Items", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.sounds.SoundEvents",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.level.block.Blocks"}) {
            try {
                // A class not on the classpath is skipped silently, leaving its registry without
                // those entries; Minecraft's bootstrap registers every vanilla entry.
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    private BuiltInRegistries() {
    }
}
