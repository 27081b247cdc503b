// Stand-in for JujutsuCraft's JujutsucraftModItems: the items the mod looks up by id.
package net.mcreator.jujutsucraft.init;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Items register as soon as the class loads and are held directly, not as RegistryObject handles
 * from a DeferredRegister.
 */
public class JujutsucraftModItems {
    public static final Item SUKUNA_FINGER = register("sukuna_finger");
    public static final Item CURSED_TECHNIQUE_BOOK = register("cursed_technique_book");
    public static final Item CURSED_SPIRIT_ORB = register("cursed_spirit_orb");

    private static Item register(String path) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("jujutsucraft", path), new Item(new Item.Properties()));
    }
}
