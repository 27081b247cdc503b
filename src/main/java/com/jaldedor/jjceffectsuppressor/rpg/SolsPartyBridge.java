/*
 * Asks an optional party mod whether two players share a party, reaching its manager class only
 * through reflection. sameParty answers trivial cases first, then calls ensureLoaded, which looks
 * up the manager singleton and method once and caches them in static fields. Any failure makes
 * every later check return false for non-identical players until restart.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import com.jaldedor.jjceffectsuppressor.JJCEffectSuppressor;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraftforge.fml.ModList;

/** Optional ally checks for Sol's Party System without adding a hard dependency. */
public final class SolsPartyBridge {
    private static final String MOD_ID = "solspartysystem";
    private static final String MANAGER_CLASS = "com.solmochi.partysystem.party.PartyManager";

    /**
     * Set on the first lookup and never cleared, so initialisation is tried only once per run.
     */
    private static boolean attemptedInit = false;
    private static boolean available = false;
    private static Object managerInstance = null;
    private static Method areInSameParty = null;

    private SolsPartyBridge() {
    }

    public static boolean sameParty(UUID first, UUID second) {
        if (first == null || second == null) return false;
        // A player always counts as allied with themselves, even without the mod.
        if (first.equals(second)) return true;
        if (!ensureLoaded()) return false;
        try {
            Object result = areInSameParty.invoke(managerInstance, first, second);
            return result instanceof Boolean b && b;
        } catch (Throwable t) {
            // Clearing available makes ensureLoaded return false from now on, since attemptedInit
            // stays set and no retry happens.
            available = false;
            JJCEffectSuppressor.LOGGER.warn("Sol's Party System ally check failed; summon protection will ignore Sol's parties until restart.", t);
            return false;
        }
    }

    private static boolean ensureLoaded() {
        if (attemptedInit) return available;
        attemptedInit = true;

        try {
            // When the mod is absent, no class lookup is made, so its classes are never needed.
            if (!ModList.get().isLoaded(MOD_ID)) {
                available = false;
                return false;
            }
            Class<?> managerClass = Class.forName(MANAGER_CLASS);
            Method getInstance = managerClass.getMethod("getInstance");
            Method sameParty = managerClass.getMethod("areInSameParty", UUID.class, UUID.class);
            managerInstance = getInstance.invoke(null);
            areInSameParty = sameParty;
            // Usable only when both the singleton and the method were obtained.
            available = managerInstance != null && areInSameParty != null;
            if (available) {
                JJCEffectSuppressor.LOGGER.info("Detected Sol's Party System; JJC summon ally protection will respect Sol party membership.");
            }
        } catch (Throwable t) {
            available = false;
            JJCEffectSuppressor.LOGGER.warn("Could not initialize Sol's Party System integration; continuing without it.", t);
        }
        return available;
    }
}
