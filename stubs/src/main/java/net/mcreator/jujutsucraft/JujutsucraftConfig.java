// Stand-in for JujutsuCraft's JujutsucraftConfig: the one COMMON value the mod reads and forces.
package net.mcreator.jujutsucraft;

public class JujutsucraftConfig {
    public static final BooleanValue doVanillaMobSpawning = new BooleanValue(false);

    public static class BooleanValue {
        private boolean value;

        public BooleanValue(boolean defaultValue) {
            this.value = defaultValue;
        }

        public Boolean get() {
            return value;
        }

        public void set(Boolean value) {
            this.value = value;
        }
    }
}
