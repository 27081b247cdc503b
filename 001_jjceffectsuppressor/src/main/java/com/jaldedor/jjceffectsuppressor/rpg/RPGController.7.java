package com.jaldedor.jjceffectsuppressor.rpg;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class RPGController {
    public record KitInfo(String id, String displayName, int base, String race, String archetype, String lore, String playstyle) {
        public String description(){ return playstyle; }
    }

    public static void skill(ServerPlayer player) {
        String moveKey=selectedMoveKey(player);
        String moveName=selectedMoveName(player);
        player.m_213846_(Component.m_237113_("Selected Move: " + moveName + " [" + moveKey + "]"));
        player.m_213846_(Component.m_237113_("Unlocked by tree: " + isMoveUnlockedBySkillTree(player, moveKey) + " | Innate Tier: " + innateUnlockedTier(player) + " | Damage bonus: +" + (int)Math.round((RPGData.moveDamageMultiplier(player, moveKey) - 1.0) * 100.0) + "%"));
        player.m_213846_(Component.m_237113_("Role: " + estimatedRole(moveName)));
        player.m_213846_(Component.m_237113_("V126: unlock moves/RCT/domain through Skill Tree nodes. This command is now informational only."));
    }

    public static void unlockCurrent(ServerPlayer player) {
        legacyProgressionRedirect(player);
    }

    public static void upgradeCurrent(ServerPlayer player) {
        legacyProgressionRedirect(player);
    }

    public static void unlockSkill(ServerPlayer player,String key,String label,int cost){
        legacyProgressionRedirect(player);
    }

    private static void grantJjcAdvancement(ServerPlayer player, String id){
        if(player==null||player.m_20194_()==null||id==null||id.isBlank()) return;
        try{
            Advancement adv=player.m_20194_().m_129889_().m_136041_(new ResourceLocation(id));
            if(adv==null) return;
            AdvancementProgress progress=player.m_8960_().m_135996_(adv);
            if(progress.m_8193_()) return;
            for(String criterion:progress.m_8219_()) player.m_8960_().m_135988_(adv,criterion);
        }catch(Throwable ignored){}
    }

    public static void upgradeCeCap(ServerPlayer player) {
        legacyProgressionRedirect(player);
    }

    public static void ceCore(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("==== Technique Branch Stats ====").m_130940_(ChatFormatting.DARK_PURPLE));
        player.m_213846_(Component.m_237113_("Capacity: " + RPGData.ceCap(player) + "/6000 | Output: " + RPGData.coreStat(player, "output") + "/10 | Efficiency: " + RPGData.coreStat(player, "efficiency") + "/10"));
        player.m_213846_(Component.m_237113_("Recovery: " + RPGData.coreStat(player, "recovery") + "/10 | Control: " + RPGData.coreStat(player, "control") + "/10 | SP: " + RPGData.statPoints(player) + " | Residue: " + CursedResidue.count(player)));
        player.m_213846_(Component.m_237113_("V126: these stats are upgraded only in Skill Tree > Technique."));
        player.m_213846_(link("[Open Skill Tree Info]", "/jjcrpg skill"));
    }

    public static void upgradeCeCoreStat(ServerPlayer player, String stat) {
        legacyProgressionRedirect(player);
    }

    private static void tickCeRecovery(ServerPlayer player){}

    public static int jjcCursedEnergy(ServerPlayer player){
        Object vars=getVars(player);
        if(vars==null) return 0;
        return (int)Math.round(getDouble(vars,"PlayerCursePower",0));
    }

    public static int jjcCursedEnergyMax(ServerPlayer player){
        Object vars=getVars(player);
        if(vars==null) return 0;
        return (int)Math.round(getDouble(vars,"PlayerCursePowerMAX",0));
    }

    public static void restoreCursedEnergy(ServerPlayer player,int amount){
        if(player==null||amount<=0) return;
        Object vars=getVars(player);
        if(vars==null) return;
        double max=getDouble(vars,"PlayerCursePowerMAX",0);
        if(max<=0) return;
        double current=getDouble(vars,"PlayerCursePower",max);
        if(current<=0||current>=max) return; // Skip when empty or already full.
        setNumber(vars,"PlayerCursePower",Math.min(max,current+amount));
        syncJjcVars(vars,player);
    }

    public static void syncCeCapToJjc(ServerPlayer player,boolean refillToNewCap){}

    public static void upgradeRefinement(ServerPlayer player,boolean rct) {
        legacyProgressionRedirect(player);
    }

    private static MutableComponent link(String text,String command){
        return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.AQUA).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    public static String selectedMoveKey(ServerPlayer player){
        String forcedQuickcast = player.getPersistentData().m_128461_("jjces_rpg_forced_move_key");
        if(player.getPersistentData().m_128451_("jjces_rpg_quickcast_ticks") > 0 && forcedQuickcast != null && !forcedQuickcast.isBlank()) return forcedQuickcast;
        Object vars=getVars(player);
        int selectedCode=(int)Math.round(getDouble(vars,"PlayerSelectCurseTechnique",0));
        boolean secondSlot=getBoolean(vars,"SecondTechnique",false);
        boolean rpgQuickcast = player.getPersistentData().m_128451_("jjces_rpg_quickcast_ticks") > 0;
        int physicalSlot = physicalSlotFromNameOrCode(getString(vars,"PlayerSelectCurseTechniqueName",""), selectedCode);
        // Physical slots 1-3 map to RPG slot codes 4201-4203.
        if(!secondSlot && !rpgQuickcast && physicalSlot >= 1 && physicalSlot <= 3){
            return String.valueOf(4200 + physicalSlot);
        }
        // Codes 4200-4210 are already RPG slot codes.
        if(selectedCode>=4200&&selectedCode<=4210) return String.valueOf(selectedCode);
        if(selectedCode>=100){
            int base=baseFromSkillCode(selectedCode);
            int slot=slotFromSkillCode(selectedCode);
            if(base>0&&slot>=0) return base+":"+slot;
            return String.valueOf(selectedCode);
        }
        if(selectedCode>0) return currentTechniqueBase(player)+":"+selectedCode;
        int skillCode=(int)Math.round(player.getPersistentData().m_128459_("skill"));
        if(skillCode>0){
            if(skillCode>=4200&&skillCode<=4210) return String.valueOf(skillCode);
            int base=baseFromSkillCode(skillCode);
            int slot=slotFromSkillCode(skillCode);
            if(base>0&&slot>=0) return base+":"+slot;
            return String.valueOf(skillCode);
        }
        int base=currentTechniqueBase(player);
        return base>0?(base+":1"):"unknown:1";
    }

    public static String selectedMoveName(ServerPlayer player){
        Object vars=getVars(player);
        String name=getString(vars,"PlayerSelectCurseTechniqueName","");
        return name==null||name.isBlank()?"Selected Move":name;
    }

    public static int currentTechniqueBase(ServerPlayer player){
        Object vars=getVars(player);
        double primary=getDouble(vars,"PlayerCurseTechnique",0);
        double secondary=getDouble(vars,"PlayerCurseTechnique2",0);
        boolean second=getBoolean(vars,"SecondTechnique",false);
        int chosenBase=normalizeTechniqueBase(second?secondary:primary);
        if(chosenBase>0) return chosenBase;
        int other=normalizeTechniqueBase(second?primary:secondary);
        if(other>0) return other;
        int fromSkill=baseFromSkillCode((int)Math.round(player.getPersistentData().m_128459_("skill")));
        if(fromSkill>0) return fromSkill;
        String selectedKit=RPGData.selectedKit(player);
        KitInfo kit=kitById(selectedKit);
        if(kit!=null) return kit.base();
        return 0;
    }

    private static int normalizeTechniqueBase(double raw){
        int v=(int)Math.round(raw);
        if(v<=0) return 0;
        if(v>=100) return baseFromSkillCode(v);
        return v*100;
    }
    private static int baseFromSkillCode(int code){
        if(code<=0)return 0;
        if(code>=4200&&code<=4210)return 0;
        if(code>=100)return (code/100)*100;
        return 0;
    }

    private static int slotFromSkillCode(int code){
        if(code<=0) return -1;
        if(code>=4200&&code<=4210) return code-4200;
        if(code>=100) return code%100;
        return code;
    }

    public static String currentTechniqueName(ServerPlayer player){
        KitInfo chosenKit=kitById(RPGData.selectedKit(player));
        if(chosenKit!=null) return chosenKit.displayName();
        return heuristicTechniqueName(player);
    }

    private static String heuristicTechniqueName(ServerPlayer player){
        int base=currentTechniqueBase(player);
        String selected=selectedMoveName(player).toLowerCase(Locale.ROOT);
        String varsText=allJjcVariableText(player);
        if(base==100||varsText.contains("sukuna")||varsText.contains("shrine")) return "Shrine";
        if(base==200||selected.contains("blue")||selected.contains("red")||selected.contains("purple")||selected.contains("infinity")||varsText.contains("gojo")||varsText.contains("limitless")) return "Limitless";
        if(base==500||selected.contains("rika")||selected.contains("pure love")||varsText.contains("yuta")||varsText.contains("rika")) return "Copy";
        if(base==600||selected.contains("nue")||selected.contains("toad")||selected.contains("shadow")||selected.contains("mahoraga")||selected.contains("elephant")||varsText.contains("tenshadows")||varsText.contains("ten shadows")) return "Ten Shadows";
        if(base==1800||selected.contains("uzumaki")||selected.contains("curse spirit")||varsText.contains("geto")||varsText.contains("cursed spirit manipulation")) return "Cursed Spirit Manipulation";
        if(base==1500||selected.contains("mahito")||selected.contains("idle")||selected.contains("soul")||varsText.contains("mahito")||varsText.contains("idle transfiguration")) return "Idle Transfiguration";
        if(base==1200||selected.contains("granite")||varsText.contains("ryu")||varsText.contains("granite")) return "Granite Blast";
        if(base==1000||selected.contains("choso")||selected.contains("blood")||selected.contains("wing king")||selected.contains("supernova")||varsText.contains("choso")||varsText.contains("blood manipulation")) return "Blood Manipulation";
        if(base==900||selected.contains("garuda")||selected.contains("star rage")||selected.contains("tsukumo")||selected.contains("yuki")||varsText.contains("tsukumo")||varsText.contains("yuki")||varsText.contains("star rage")||varsText.contains("garuda")) return "Star Rage";
        if(base==300||selected.contains("cursed speech")||varsText.contains("inumaki")) return "Cursed Speech";
        if(base==400||selected.contains("disaster flames")||selected.contains("ember")||varsText.contains("jogo")) return "Disaster Flames";
        if(base==700||selected.contains("lightning")||selected.contains("amber")||varsText.contains("kashimo")) return "Mythical Beast Amber";
        if(base==800||selected.contains("disaster tides")||varsText.contains("dagon")) return "Disaster Tides";
        if(base==1100||selected.contains("bird strike")||varsText.contains("mei mei")) return "Black Bird Manipulation";
        if(base==1300||selected.contains("ratio")||varsText.contains("nanami")) return "Ratio";
        if(base==1400||selected.contains("roots")||selected.contains("flower")||varsText.contains("hanami")) return "Plant Manipulation";
        if(base==1900||selected.contains("projection")||varsText.contains("naoya")) return "Projection Sorcery";
        if(base==2000||selected.contains("boogie")||varsText.contains("todo")) return "Boogie Woogie";
        if(base==2100||selected.contains("divergent")||varsText.contains("itadori")) return "Divergent Fist";
        if(base==2300||selected.contains("cockroach")||varsText.contains("kurourushi")) return "Cockroach Manipulation";
        if(base==2400||selected.contains("ice")||varsText.contains("uraume")) return "Ice Formation";
        if(base==2700||selected.contains("judgeman")||selected.contains("sentencing")||varsText.contains("higuruma")) return "Judgeman";
        if(base==2900||selected.contains("death gamble")||selected.contains("jackpot")||varsText.contains("hakari")) return "Idle Death Gamble";
        if(base==3100||selected.contains("new shadow")||varsText.contains("kusakabe")) return "New Shadow Style";
        if(base==3200||selected.contains("stone")||varsText.contains("chojuro")) return "Stone Formation";
        if(base==3300||selected.contains("cursed corpses")||varsText.contains("yaga")) return "Cursed Corpses";
        if(base==3700||selected.contains("moon dregs")||varsText.contains("dhruv")) return "Orbiting Shikigami";
        if(base==3800||selected.contains("sky")||selected.contains("thin ice")||varsText.contains("takako")) return "Sky Manipulation";
        if(base==3900||selected.contains("construction")||selected.contains("perfect sphere")||varsText.contains("yorozu")) return "Construction";
        if(base==4100||selected.contains("antigravity")||varsText.contains("kaori")) return "Antigravity System";
        if(base==4400||selected.contains("contractual")||varsText.contains("reggie")) return "Contractual Re-Creation";
        if(base==4700||selected.contains("crystal")||varsText.contains("crystal")) return "Crystal Formation";
        if(base==-100||varsText.contains("maki")||varsText.contains("physically gifted")) return "Heavenly Restriction";
        if(selected.contains("nue")||selected.contains("toad")||selected.contains("shadow")||selected.contains("mahoraga")||selected.contains("elephant")) return "Ten Shadows";
        if(selected.contains("blue")||selected.contains("red")||selected.contains("purple")||selected.contains("infinity")) return "Limitless";
        if(selected.contains("cleave")||selected.contains("dismantle")||selected.contains("malevolent")||selected.contains("furnace")) return "Shrine";
        if(selected.contains("rika")||selected.contains("pure love")) return "Copy";
        if(selected.contains("uzumaki")||selected.contains("curse spirit")) return "Cursed Spirit Manipulation";
        if(selected.contains("idle")||selected.contains("soul")) return "Idle Transfiguration";
        if(selected.contains("blood")||selected.contains("piercing")) return "Blood Manipulation";
        if(selected.contains("garuda")||selected.contains("star rage")||selected.contains("tsukumo")||selected.contains("yuki")) return "Star Rage";
        if(selected.contains("mahito")||selected.contains("idle")||selected.contains("soul")) return "Idle Transfiguration";
        KitInfo selectedKit=kitById(RPGData.selectedKit(player));
        if(selectedKit!=null&&selectedKit.base()==base) return selectedKit.displayName();
        return "Technique "+base;
    }

}
