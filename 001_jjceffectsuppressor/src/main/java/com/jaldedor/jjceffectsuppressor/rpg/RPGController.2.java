package com.jaldedor.jjceffectsuppressor.rpg;
import com.jaldedor.jjceffectsuppressor.SixEyesSuppressor;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import java.util.List;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RPGController {

    public record KitInfo(String id, String displayName, int base, String race, String archetype, String lore, String playstyle) {
        public String description() {
            return playstyle;
        }
    }

    public static final List<KitInfo> AVAILABLE_KITS = List.of(
            new KitInfo("star_rage", "Star Rage", 900, "Human", "Brawler", "A body becomes a falling star when cursed mass gathers around it. Every step feels heavier, every strike lands like a buried anvil, and Garuda turns the battlefield into a collision course.", "Melee-main bruiser. Build mass, command Garuda, force trades, and win through heavy close-range pressure."),
            new KitInfo("heavenly_restriction", "Heavenly Restriction", -100, "Human", "Brawler", "Cursed energy is carved away until only the body remains. No spell, no chant, no mercy—just speed, timing, and strength sharpened past human limits.", "Pure physical duelist. Keeps melee tools, scales with grade, and wins through movement, spacing, and weapon pressure."),
            new KitInfo("ratio", "Ratio", 1300, "Human", "Brawler", "A hidden line divides the target into a perfect weakness. The technique rewards clean execution, turning one measured strike into a cruel calculation.", "Precision melee punish kit. Mark openings, commit to weapon hits, and punish predictable movement."),
            new KitInfo("boogie_woogie", "Boogie Woogie", 2000, "Human", "Brawler", "A clap turns distance into a lie. Friend, foe, and object trade places before anyone can trust where the fight actually is.", "Swap brawler. Create confusion, scramble spacing, and turn melee trades into mix-ups."),
            new KitInfo("divergent_fist", "Divergent Fist", 2100, "Human", "Brawler", "The first impact lands in flesh; the second arrives late, like cursed thunder chasing the punch. Simple, brutal, and hard to ignore.", "Aggressive brawler. Stay close, chain pressure, and use delayed impact to force respect."),
            new KitInfo("projection", "Projection Sorcery", 1900, "Human", "Brawler", "Movement is cut into frames and failure is punished by stillness. The user fights like a flickering animation nobody else can follow.", "Speed duelist. Use burst routes, avoidance, and timing to open melee windows."),
            new KitInfo("new_shadow_style", "New Shadow Style", 3100, "Human", "Brawler", "A quiet sword school made for surviving monsters. Its circle is small, its patience is sharp, and its blade moves when the enemy overextends.", "Defensive swordsman. Use simple-domain style control and counters to survive stronger kits."),

            new KitInfo("shrine", "Malevolent Shrine", 100, "Human", "Striker", "Invisible cuts sweep across the world like a butcher's altar made into a battlefield. When the shrine opens, even the air feels sharpened.", "Slash striker. Use Dismantle to pressure, Cleave to punish close range, and Furnace as the slow cash-out."),
            new KitInfo("choso", "Blood Manipulation", 1000, "Curse", "Striker", "Blood becomes wire, spear, shield, and bomb. The user bleeds into the fight, shaping every drop into pressure.", "Technical striker. Chip, set Convergence, then punish with Piercing Blood or Supernova."),
            new KitInfo("disaster_flames", "Disaster Flames", 400, "Curse", "Striker", "The curse of the volcano turns silence into heat. Stone glows, air burns, and every escape route starts to feel like a furnace door.", "Fire pressure kit. Deny space with flames and land heavy, telegraphed punish moves."),
            new KitInfo("ryu", "Granite Blast", 1200, "Human", "Striker", "Raw cursed output condenses into cannon fire. There is little trickery here—just a blast strong enough to make blocking feel foolish.", "Output striker. Slow, readable, but threatening beams and heavy ranged punishment."),
            new KitInfo("mythical_beast_amber", "Mythical Beast Amber", 3000, "Human", "Striker", "The body is rewired into a storm. Lightning answers every movement, but the gift burns hot enough to become its own timer.", "Temporary power striker. Create a strong pressure window and finish before the cost catches up."),
            new KitInfo("black_bird_manipulation", "Black Bird Manipulation", 1100, "Human", "Striker", "A tiny life becomes a cursed missile. The sky itself becomes suspicious when every crow might be a sacrifice.", "Single-command burst kit. Force the enemy to respect Bird Strike timing and angles."),
            new KitInfo("crystal_formation", "Crystal Formation", 4700, "Curse", "Striker", "Cursed crystal grows like teeth from the earth, turning pressure into shards, bombs, and glittering traps.", "Projectile striker. Layer crystal shots and punish predictable approaches with delayed bursts."),
            new KitInfo("stone_formation", "Stone Formation", 3200, "Curse", "Striker", "The ground remembers violence. Stone hands and spears rise where the enemy thought their footing was safe.", "Grounded punish kit. Strong against linear movement and forced paths."),

            new KitInfo("limitless", "Limitless", 200, "Human", "Controller", "Distance is folded into a private law. Blue drags, Red rejects, and Purple punishes anyone who forgets space belongs to the user.", "Spacing controller. Pull enemies into melee, reset bad trades, defend with Infinity, and punish hard reads."),
            new KitInfo("cursed_speech", "Cursed Speech", 300, "Human", "Controller", "Words leave the mouth carrying weight. A command can lock bone, crush breath, or make the body betray its owner.", "Control kit. Low direct damage, strong roots, forced movement, and punish windows."),
            new KitInfo("sky_manipulation", "Sky Manipulation", 3800, "Human", "Controller", "The sky becomes a sheet that can be grabbed and broken. Angles bend, attacks slide away, and empty air turns sharp.", "Counter-control kit. Distort approaches, punish close mistakes, and control weird angles."),
            new KitInfo("antigravity", "Antigravity System", 4100, "Human", "Controller", "Weight becomes optional until it returns all at once. Enemies float, panic, then meet the ground like a verdict.", "Float-and-slam controller. Make movement unsafe and convert control into burst."),
            new KitInfo("ice_formation", "Ice Formation", 2400, "Curse", "Controller", "Cold cursed energy creeps across motion itself. Steps slow, breath fogs, and the finishing blow waits inside the frost.", "Root/slow controller. Deny movement, set delayed ice, and punish trapped targets."),
            new KitInfo("disaster_tides", "Disaster Tides", 800, "Curse", "Controller", "Deep water pressure follows the user onto land. Fish shadows circle, currents shove, and the arena starts moving against the enemy.", "Water/swarm controller. Control space with tides and fish pressure rather than raw burst."),
            new KitInfo("plant_manipulation", "Plant Manipulation", 1400, "Curse", "Controller", "Roots split stone and branches bloom where blood should be. The battlefield becomes a hungry forest.", "Snare controller. Trap movement, punish roots, and build toward Flower Offering."),
            new KitInfo("cockroach_manipulation", "Cockroach Manipulation", 2300, "Curse", "Controller", "A crawling tide ruins clean spacing. The swarm is weak alone, but panic makes every path worse.", "Disruption controller. Use swarm pressure and area denial to make melee unsafe."),

            new KitInfo("ten_shadows", "Ten Shadows", 600, "Human", "Summoner", "Shadows open like kennels beneath the feet. Each shikigami is a different answer, and mastery is knowing which shadow to call.", "Summon manager. Use shikigami to screen, body-block, zone, and scale pressure with grade."),
            new KitInfo("copy", "Copy", 500, "Human", "Summoner", "A bound curse carries stolen possibilities. The sword starts the fight; Rika makes the enemy answer for ignoring it.", "Adaptive conjurer. Fight with sword pressure, Rika peel, copied tools, and a linear ultimate punish."),
            new KitInfo("geto", "Cursed Spirit Manipulation", 1800, "Human", "Summoner", "Defeated curses do not rest; they are stored, released, and spent. Every victory becomes another shape in the user's arsenal.", "Setup summoner. Manage curse bodies, create pressure, then cash out with Uzumaki."),
            new KitInfo("dhruv_shikigami", "Orbiting Shikigami", 3700, "Human", "Summoner", "Shikigami carve invisible territory as they move. Cross the wrong path and space itself becomes the trap.", "Zone-control conjurer. Weak summons create dangerous routes and punish careless movement."),
            new KitInfo("cursed_corpses", "Cursed Corpses", 3300, "Human", "Summoner", "Artificial bodies wake under command, hollow but loyal. Numbers become pressure, and pressure becomes the opening.", "Command summoner. Use corpses to harass, screen, and punish distracted enemies."),
            new KitInfo("mahito", "Idle Transfiguration", 1500, "Curse", "Specialist", "The soul is clay under the hand. Bodies twist, helpers are made from horror, and one touch can turn confidence into panic.", "Technical disruptor. Use transfigured pressure and close touch-punishes to destabilize fights."),
            new KitInfo("idle_death_gamble", "Idle Death Gamble", 2900, "Human", "Specialist", "Luck becomes machinery. The train doors open, the music starts, and survival is a bet placed against the rules.", "Gamble specialist. Survive until probability swings and jackpot turns the fight around."),
            new KitInfo("judgeman", "Judgeman", 2700, "Human", "Specialist", "Combat becomes a courtroom and the enemy becomes evidence. The strike matters, but the verdict can matter more.", "Rule specialist. Force sentencing, exploit verdict states, and punish careless opponents."),
            new KitInfo("construction", "Construction", 3900, "Human", "Specialist", "Matter obeys an expensive imagination. Liquid metal, shaped weapons, and impossible geometry threaten anyone who waits too long.", "Creation specialist. Zone with constructs and threaten Perfect Sphere as a high-commitment finisher."),
            new KitInfo("contractual_recreation", "Contractual Re-Creation", 4400, "Human", "Specialist", "A receipt becomes a contract with reality. What was bought once can be demanded again with cursed interest.", "Object setup specialist. Recreate heavy objects, force movement, and punish trapped targets."),

            new KitInfo("jacobs_ladder", "Jacob's Ladder", 5000, "Human", "Striker", "A holy technique turned against curses. Light descends in a rung of judgment, and cursed energy unravels where it lands.", "Anti-curse striker. Punish cursed-technique users and zone with descending light."),
            new KitInfo("explode_air", "Explode Air", 5010, "Human", "Striker", "Air itself is primed like a fuse. A snap of intent turns empty space into a detonation nobody saw coming.", "Trap striker. Prime the air, force movement, and punish predictable approaches with blasts."),
            new KitInfo("shikigami_ino", "Shikigami Summon", 5020, "Human", "Summoner", "Borrowed shikigami answer a steady hand. Not the strongest bond, but a reliable one built on discipline.", "Support summoner. Screen with shikigami and trade steadily rather than bursting."),
            new KitInfo("boxing", "Cursed Energy Boxing", 5030, "Human", "Brawler", "Every punch is wrapped in cursed output. No technique, just fists refined into a language of pressure.", "Pure boxer. Close distance, chain hooks, and win the melee exchange outright."),
            new KitInfo("junpei_poison", "Poison Manipulation", 5040, "Human", "Controller", "Cursed poison seeps into the fight. Slow, patient, and cruel to anyone who cannot end it quickly.", "Damage-over-time controller. Apply poison, stall, and outlast."),
            new KitInfo("straw_doll", "Straw Doll Technique", 5050, "Human", "Striker", "Nail and hammer become a resonance with the enemy's body. A struck effigy is a struck foe.", "Resonance striker. Land the hammer, commit the nail, and cash out with Hairpin/Resonance pressure."),
            new KitInfo("new_shadow_style_miguel", "Black Rope", 5060, "Human", "Controller", "A cursed rope that drags on cursed energy itself. Techniques stutter and fail in its reach.", "Anti-technique controller. Suppress enemy cursed energy and win through disruption."),
            new KitInfo("wind_manipulation", "Wind Manipulation", 5070, "Human", "Controller", "The air answers as broom and blade. Gusts redirect approaches and carry the user above the fight.", "Aerial controller. Reposition, deflect, and punish from angles others cannot reach."),
            new KitInfo("zenin_ogi", "Projection Sorcery -Zenin-", 5080, "Human", "Brawler", "The Zenin frames are drilled into muscle. Move within the count or freeze; there is no third option.", "Frame-data brawler. Use projection routes to open melee and punish stalls."),
            new KitInfo("comedian", "Comedian", 5090, "Human", "Specialist", "Reality bends to the punchline. What the user imagines as a bit, the world is forced to play straight.", "Chaos specialist. Turn absurd rules into pressure and punish opponents who cannot adapt."),
            new KitInfo("stone_formation_ranta", "Stone Formation -Ranta-", 5100, "Curse", "Striker", "Cursed stone rises on command, shaped into spears and walls that answer the user's malice.", "Grounded punish striker. Layer stone attacks and deny linear movement."),
            new KitInfo("smallpox", "Smallpox Deity", 5110, "Curse", "Controller", "A plague given a face. Sickness spreads as pressure, and proximity becomes its own slow verdict.", "Plague controller. Spread affliction, zone through disease, and outlast the enemy."),
            new KitInfo("rozetsu", "Rozetsu", 5120, "Curse", "Brawler", "A dance of cursed limbs and shikigami claws. Beauty and violence share the same rhythm.", "Aggressive curse brawler. Chain dance pressure with shikigami strikes.")
    );

    // Values written to JJC's PlayerProfession variable.
    private static final double JJC_PROFESSION_SORCERER = 0.0;
    private static final double JJC_PROFESSION_CURSE_USER = 1.0;
    private static final double LEGACY_PHYSICAL_ATTACK_TECHNIQUE = 42.0;
    private static final double LEGACY_GRADE_FOUR_CURSE_POWER = 200.0;
    private static final boolean GRANT_HR_SIMPLE_DOMAIN_ENERGY = true;
    private static final double HR_CURSED_ENERGY_BASE = 60.0;

    public static KitInfo kitById(String id) {
        if (id == null) return null;
        for (KitInfo kit : AVAILABLE_KITS) {
            if (kit.id().equals(id)) {
                return kit;
            }
        }
        return null;
    }

    public static KitInfo kitByBase(int base) {
        for (KitInfo kit : AVAILABLE_KITS) {
            if (kit.base() == base) {
                return kit;
            }
        }
        return null;
    }

    public static boolean isKitTaken(ServerPlayer requester, String kitId) {
        if (requester == null || requester.m_20194_() == null || kitId == null || kitId.isBlank()) {
            return false;
        }

        if (ClaimedInnatesData.get(requester.m_20194_()).isClaimedByOther(requester, kitId)) {
            return true;
        }

        for (ServerPlayer other : requester.m_20194_().m_6846_().m_11314_()) {
            if (other.m_20148_().equals(requester.m_20148_())) {
                continue;
            }
            if (kitId.equals(RPGData.selectedKit(other))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Curse players may only pick Curse kits and everyone else only non-Curse kits.
     * An unknown or blank race allows any kit.
     */
    public static boolean isKitAllowedForRace(String race, KitInfo kit) {
        if (kit == null) return false;
        if (race == null || race.isBlank()) return true;

        boolean playerIsCurse = race.equalsIgnoreCase("Curse");
        boolean kitIsCurse = kit.race() != null && kit.race().equalsIgnoreCase("Curse");
        return playerIsCurse == kitIsCurse;
    }

    public static boolean isKitAllowedForRace(ServerPlayer player, KitInfo kit) {
        return isKitAllowedForRace(RPGData.race(player), kit);
    }

    public static void chooseRace(ServerPlayer player, String race) {
        if (player == null) return;
        String normalized = normalizeRace(race);
        RPGData.setRace(player, normalized);
        player.getPersistentData().m_128359_("jjces_rpg_forced_race", normalized);
        player.getPersistentData().m_128379_("jjces_rpg_race_chosen", true);
        applyProfessionToJjc(player, normalized);
        player.m_213846_(Component.m_237113_("Path set: " + normalized + ". Now choose your innate technique."));
        RpgMenuActionPacket.sendRefresh(player);
    }

    public static String normalizeRace(String race) {
        String r = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
        if (r.startsWith("curse") || r.equals("curse user") || r.equals("cursed")) return "Curse";
        return "Sorcerer";
    }

    public static boolean hasChosenRace(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_("jjces_rpg_race_chosen");
    }

    private static void applyProfessionToJjc(ServerPlayer player, String normalizedRace) {
        Object vars = getVars(player);
        if (vars == null) return;
        double profession = "Curse".equals(normalizedRace)
                ? JJC_PROFESSION_CURSE_USER
                : JJC_PROFESSION_SORCERER;
        setNumber(vars, "PlayerProfession", profession);
        syncJjcVars(vars, player);
    }

    public static void chooseKit(ServerPlayer player, String kitId) {
        KitInfo kit = kitById(kitId);
        if (kit == null) {
            player.m_213846_(Component.m_237113_("Unknown innate technique."));
            return;
        }
        if (!isKitAllowedForRace(player, kit)) {
            return;
        }
        String previousKit = RPGData.selectedKit(player);
        if (previousKit != null && !previousKit.isBlank() && !previousKit.equals(kit.id())) {
            player.m_213846_(Component.m_237113_("You already chose an innate technique. Your first choice is locked for this world."));
            return;
        }
        if (isKitTaken(player, kitId)) {
            player.m_213846_(Component.m_237113_(kit.displayName() + " is already claimed by another player."));
            return;
        }

        if (!ClaimedInnatesData.get(player.m_20194_()).claim(player, kit.id())) {
            player.m_213846_(Component.m_237113_(kit.displayName() + " is already claimed."));
            return;
        }

        boolean changedKit = previousKit == null || !previousKit.equals(kit.id());

        forceSorcererFlag(player);
        RPGData.setSelectedKit(player, kit.id());
        if (changedKit) {
            RPGData.clearMoveBindings(player);
            player.getPersistentData().m_128473_("jjces_rpg_active_quickcast_slot");
            player.getPersistentData().m_128473_("jjces_rpg_active_quickcast_key");
            player.getPersistentData().m_128473_("jjces_rpg_forced_move_key");
            player.getPersistentData().m_128473_("jjces_allow_internal_jjc_change");
        }
        applyVanillaAdvancementProgression(player, false);
        player.getPersistentData().m_128379_("jjces_innate_selection_complete", true);
        player.getPersistentData().m_128379_("jjces_rpg_seen_first_join_menu", true);
        player.getPersistentData().m_128405_("jjces_rpg_force_open_ticks", 0);
        player.getPersistentData().m_128379_("jjces_rpg_force_open_menu", false);
        player.getPersistentData().m_128405_("jjces_rpg_command_open_select_ticks", 0);

        applyChosenKitToJjc(player, kit);
        scheduleStarterItemCleanup(player);
        SixEyesSuppressor.schedule(player);
        player.m_213846_(Component.m_237113_("Selected innate technique: " + kit.displayName() + ". This technique is now claimed for this world."));
    }

}
