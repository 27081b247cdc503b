package com.jaldedor.jjceffectsuppressor.client;

import com.jaldedor.jjceffectsuppressor.ModNetwork;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

public class JjcRpgMenuScreen extends Screen {

    private static CompoundTag DATA = new CompoundTag();
    private View view = View.HOME;
    private EditBox partyNameBox;
    private String pendingBindMoveKey = "";
    private String pendingBindMoveName = "";
    private int skillPage = 0;
    private int techniquePage = 0;
    private int rowsThisPage = 4;
    // Jujutsu skill tree UI — branch tab and the selected archetype for technique browsing.
    private String skillTreeBranch = "Health";
    private String selectedArchetype = "Brawler";
    private String detailKitId = "";

    private static final int SKILL_MOVES_PER_PAGE = 4;

    // Jujutsu skill tree branches.
    private static final String[] JI_BRANCHES = {"Health", "Focus", "Technique", "Strength", "Innates"};
    private static final String[] ARCHETYPES = {"Brawler", "Striker", "Controller", "Summoner", "Specialist"};

    private static final int COL_PANEL = 0xF01A1A1D;
    private static final int COL_PANEL_INNER = 0xEE24242A;
    private static final int COL_PANEL_SHADE = 0xCC0D0D10;
    private static final int COL_ACCENT = 0xFFCFC7B2;
    private static final int COL_ACCENT_DARK = 0xFF6B6558;
    private static final int COL_TEXT = 0xFFEDE7D8;
    private static final int COL_TEXT_SOFT = 0xFFB9B2A2;
    private static final int COL_TEXT_DIM = 0xFF7E7869;
    // Grade progress bar.
    private static final int COL_BAR_TRACK = 0xFF101013;
    private static final int COL_BAR_FILL = 0xFFB8A15E;
    private static final int COL_BAR_FILL_HI = 0xFFD8C88A;
    private static final int COL_BAR_MAXED = 0xFFB0483C;
    private static final int COL_BAR_MAXED_HI = 0xFFD46A56;
    private static final int COL_BAR_EDGE = 0xFF54503F;
    // First row y of the curse-circulation stat list.
    private static final int CIRC_ROW_START = 90;

    public JjcRpgMenuScreen() {
        super(Component.m_237113_("JJC RPG Menu"));
    }

    public static void receiveData(CompoundTag data) {
        boolean hadChosenKit = DATA.m_128471_("hasChosenKit");
        DATA = data == null ? new CompoundTag() : data;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;

        if (DATA.m_128471_("forceOpenMenu") && minecraft.f_91080_ == null) {
            JjcRpgMenuScreen screen = new JjcRpgMenuScreen();
            screen.view = initialSelectionView();
            minecraft.m_91152_(screen);
            return;
        }

        if (minecraft.f_91080_ instanceof JjcRpgMenuScreen screen) {
            if (DATA.m_128471_("forceOpenMenu") && screen.view != View.CT_SELECT && screen.view != View.CT_DETAIL && screen.view != View.RACE_SELECT && screen.view != View.ARCHETYPE_SELECT) {
                screen.view = initialSelectionView();
            } else if (DATA.m_128471_("forceOpenMenu") && screen.view == View.ARCHETYPE_SELECT && !DATA.m_128471_("hasChosenRace")) {
                screen.view = View.RACE_SELECT;
            } else if (DATA.m_128471_("hasChosenKit") && !hadChosenKit && (screen.view == View.ARCHETYPE_SELECT || screen.view == View.CT_SELECT || screen.view == View.CT_DETAIL || screen.view == View.RACE_SELECT)) {
                screen.view = View.HOME;
            }
            screen.clampSkillPage();
            screen.m_232761_();
        }
    }

    public static void toggleManually() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        if (minecraft.f_91080_ instanceof JjcRpgMenuScreen open) {
            if (open.m_6913_()) minecraft.m_91152_(null);
            return;
        }
        if (minecraft.f_91080_ != null) return;
        JjcRpgMenuScreen screen = new JjcRpgMenuScreen();
        screen.view = DATA.m_128471_("hasChosenKit") ? View.HOME : initialSelectionView();
        minecraft.m_91152_(screen);
    }

    public static boolean hasReceivedData() {
        return DATA != null && !DATA.m_128456_();
    }

    private static View initialSelectionView() {
        return DATA.m_128471_("hasChosenRace") ? View.ARCHETYPE_SELECT : View.RACE_SELECT;
    }

    public static List<CompoundTag> physicalBindingsSnapshot() {
        List<CompoundTag> out = new ArrayList<>();
        ListTag list = DATA.m_128437_("physicalBindings", 10);
        for (int i = 0; i < list.size(); i++) out.add(list.m_128728_(i).m_6426_());
        return out;
    }

    @Override
    protected void m_7856_() {
        requestRefresh();
        m_232761_();
    }

    @Override
    protected void m_232761_() {
        m_169413_();
        partyNameBox = null;
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int top = 84;

        if (view == View.HOME) {
            m_142416_(Button.m_253074_(Component.m_237113_("Circulation"), b -> switchView(View.CIRCULATION))
                .m_252987_(f_96543_ / 2 - 150, f_96544_ - 34, 100, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 + 50, f_96544_ - 34, 100, 20).m_253136_());
            return;
        }

        if (view == View.CIRCULATION) {
            addCirculationButtons(panelLeft, top);
            m_142416_(Button.m_253074_(Component.m_237113_("< Record"), b -> switchView(View.HOME))
                .m_252987_(panelLeft + 18, f_96544_ - 34, 92, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(panelRight - 100, f_96544_ - 34, 82, 20).m_253136_());
            return;
        }

        // Kit selection/detail is mandatory on first use; no Close escape.
        boolean mandatorySelection = !DATA.m_128471_("hasChosenKit") && (view == View.RACE_SELECT || view == View.ARCHETYPE_SELECT || view == View.CT_SELECT || view == View.CT_DETAIL);
        if (!mandatorySelection) {
            m_142416_(Button.m_253074_(Component.m_237113_("< Back"), b -> switchView(backView()))
                .m_252987_(panelLeft + 18, f_96544_ - 34, 82, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), b -> requestRefresh())
                .m_252987_(f_96543_ / 2 - 40, f_96544_ - 34, 80, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(panelRight - 100, f_96544_ - 34, 82, 20).m_253136_());
        } else if (view == View.ARCHETYPE_SELECT) {
            m_142416_(Button.m_253074_(Component.m_237113_("< Path"), b -> switchView(View.RACE_SELECT))
                .m_252987_(panelLeft + 18, f_96544_ - 34, 92, 20).m_253136_());
        }

        switch (view) {
            case RACE_SELECT -> addRaceButtons(panelLeft + 20, top);
            case ARCHETYPE_SELECT -> addArchetypeButtons(panelLeft + 20, top);
            case CT_SELECT -> addCtButtons(panelLeft + 20, top);
            case CT_DETAIL -> addCtDetailButtons(panelLeft + 20, top);
            case PROFILE -> addProfileButtons(panelLeft + 24, top + 58);
            case PARTY -> addPartyButtons(panelLeft + 24, top + 58);
            case QUESTS -> addQuestButtons(panelLeft + 24, top + 58);
            case SKILL_TREE -> addJujutsuSkillTreeButtons(panelLeft + 20, top);
            case INNATE_BINDINGS -> addSkillButtons(panelLeft + 20, top + 12);
            case CE_CAP, RCT, DOMAIN, COMBAT_STYLE, BINDING_VOWS -> addDeprecatedProgressionButtons(panelLeft + 24, top + 58);
            default -> { }
        }
    }

    private void addMenuButton(String label, View target, int x, int y, int w, int h) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), b -> switchView(target)).m_252987_(x, y, w, h).m_253136_());
    }

    private void addRaceButtons(int x, int y) {
        int panelLeft = panelLeft();
        int startX = panelLeft + 20;
        int startY = 222;
        int cardW = panelWidth() - 40;
        int cardH = 34;
        int gap = 12;
        m_142416_(Button.m_253074_(Component.m_237113_("Walk as a Human"), b -> { sendAction("choose_race", "Sorcerer"); switchView(View.ARCHETYPE_SELECT); })
            .m_252987_(startX, startY, cardW, cardH).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Fall as a Curse"), b -> { sendAction("choose_race", "Curse"); switchView(View.ARCHETYPE_SELECT); })
            .m_252987_(startX, startY + cardH + gap, cardW, cardH).m_253136_());
    }

    private void addArchetypeButtons(int x, int y) {
        int panelLeft = panelLeft();
        int startX = panelLeft + 20;
        int startY = 126;
        int cardW = panelWidth() - 40;
        int cardH = 32;
        int gap = 9;
        for (int i = 0; i < ARCHETYPES.length; i++) {
            String archetype = ARCHETYPES[i];
            int rowY = startY + i * (cardH + gap);
            String label = archetype + "  •  " + countKits(archetype) + " techniques";
            m_142416_(Button.m_253074_(Component.m_237113_(shortName(label, 46)), b -> { selectedArchetype = archetype; detailKitId = ""; techniquePage = 0; switchView(View.CT_SELECT); })
                .m_252987_(startX, rowY, cardW, cardH).m_253136_());
        }
    }

    private void addCtButtons(int x, int y) {
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        if (kitsForArchetype(selectedArchetype).isEmpty()) {
            for (String a : ARCHETYPES) if (!kitsForArchetype(a).isEmpty()) { selectedArchetype = a; break; }
        }
        int tabTop = 108;
        int top = 138;
        int bottom = f_96544_ - 64;
        int tabX = panelLeft + 14;
        int tabW = 100;
        int tabY = tabTop;
        for (String archetype : ARCHETYPES) {
            if (kitsForArchetype(archetype).isEmpty()) continue;
            Button tab = Button.m_253074_(Component.m_237113_(shortName(archetype, 14)), b -> { selectedArchetype = archetype; detailKitId = ""; techniquePage = 0; switchView(View.CT_SELECT); })
                .m_252987_(tabX, tabY, tabW, 22).m_253136_();
            tab.f_93623_ = !selectedArchetype.equals(archetype);
            m_142416_(tab);
            tabY += 26;
        }

        List<CompoundTag> kits = kitsForArchetype(selectedArchetype);
        int gridX = panelLeft + 124;
        int gridW = Math.max(160, panelRight - gridX - 16);
        int columns = gridW >= 320 ? 2 : 1;
        int gap = 8;
        int cardW = (gridW - gap * (columns - 1)) / columns;
        int cardH = 42;
        int rows = Math.max(1, (bottom - top - 30) / (cardH + gap));
        int perPage = Math.max(1, rows * columns);
        int pageCount = Math.max(1, (kits.size() + perPage - 1) / perPage);
        if (techniquePage >= pageCount) techniquePage = pageCount - 1;
        if (techniquePage < 0) techniquePage = 0;
        int from = techniquePage * perPage;
        int to = Math.min(kits.size(), from + perPage);
        for (int i = from; i < to; i++) {
            CompoundTag kit = kits.get(i);
            int local = i - from;
            int col = local % columns;
            int row = local / columns;
            int bx = gridX + col * (cardW + gap);
            int by = top + row * (cardH + gap);
            String id = kit.m_128461_("id");
            boolean taken = kit.m_128471_("taken");
            boolean chosen = id.equals(DATA.m_128461_("selectedKit"));
            String role = kit.m_128461_("role");
            if (role.isBlank()) role = kit.m_128461_("archetype");
            String label = (chosen ? "✓ " : (taken ? "✕ " : "")) + kit.m_128461_("name") + " | " + role;
            Button button = Button.m_253074_(Component.m_237113_(shortName(label, Math.max(20, cardW / 6))), b -> { detailKitId = id; switchView(View.CT_DETAIL); })
                .m_252987_(bx, by, cardW, cardH).m_253136_();
            button.f_93623_ = !taken || chosen;
            m_142416_(button);
        }
        if (kits.isEmpty()) {
            m_142416_(Button.m_253074_(Component.m_237113_("No techniques available in this path"), b -> {})
                .m_252987_(gridX, top, gridW, 24).m_253136_()).f_93623_ = false;
        }
        if (pageCount > 1) {
            Button prev = Button.m_253074_(Component.m_237113_("< Page"), b -> { techniquePage = Math.max(0, techniquePage - 1); m_232761_(); }).m_252987_(gridX, bottom - 20, 76, 20).m_253136_();
            prev.f_93623_ = techniquePage > 0; m_142416_(prev);
            m_142416_(Button.m_253074_(Component.m_237113_("Page " + (techniquePage + 1) + "/" + pageCount), b -> {}).m_252987_(gridX + 82, bottom - 20, 100, 20).m_253136_()).f_93623_ = false;
            Button next = Button.m_253074_(Component.m_237113_("Page >"), b -> { techniquePage = Math.min(pageCount - 1, techniquePage + 1); m_232761_(); }).m_252987_(gridX + 188, bottom - 20, 76, 20).m_253136_();
            next.f_93623_ = techniquePage < pageCount - 1; m_142416_(next);
        }
    }

    private void addCtDetailButtons(int x, int y) {
        CompoundTag kit = kitById(detailKitId);
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int buttonY = f_96544_ - 58;
        if (kit == null) { m_142416_(Button.m_253074_(Component.m_237113_("Back to Techniques"), b -> switchView(View.CT_SELECT)).m_252987_(panelLeft + 24, buttonY, 150, 20).m_253136_()); return; }
        boolean taken = kit.m_128471_("taken");
        boolean chosen = detailKitId.equals(DATA.m_128461_("selectedKit"));
        String confirm = chosen ? "Selected" : (taken ? "Already Claimed" : "Confirm: " + kit.m_128461_("name"));
        Button back = Button.m_253074_(Component.m_237113_("< Back"), b -> switchView(View.CT_SELECT)).m_252987_(panelLeft + 24, buttonY, 95, 20).m_253136_();
        m_142416_(back);
        Button confirmButton = Button.m_253074_(Component.m_237113_(shortName(confirm, 32)), b -> sendAction("choose_kit", detailKitId)).m_252987_(panelRight - 205, buttonY, 180, 20).m_253136_();
        confirmButton.f_93623_ = !taken && !DATA.m_128471_("hasChosenKit");
        m_142416_(confirmButton);
    }

    private CompoundTag kitById(String id) {
        ListTag kits = DATA.m_128437_("kits", 10);
        for (int i = 0; i < kits.size(); i++) {
            CompoundTag kit = kits.m_128728_(i);
            if (id != null && id.equals(kit.m_128461_("id"))) return kit;
        }
        return null;
    }

    private List<CompoundTag> kitsForArchetype(String archetype) {
        LinkedHashMap<String, CompoundTag> byId = new LinkedHashMap<>();
        ListTag kits = DATA.m_128437_("kits", 10);
        boolean filterRace = !DATA.m_128471_("hasChosenKit");
        for (int i = 0; i < kits.size(); i++) {
            CompoundTag kit = kits.m_128728_(i);
            String id = kit.m_128461_("id");
            if (id.isBlank() || byId.containsKey(id)) continue;
            String cat = kit.m_128461_("archetype");
            if (!archetype.equals(cat)) continue;
            if (filterRace && kit.m_128441_("allowed") && !kit.m_128471_("allowed")) continue;
            byId.put(id, kit);
        }
        return new ArrayList<>(byId.values());
    }

    private int countKits(String archetype) {
        return kitsForArchetype(archetype).size();
    }

    private String archetypeDescription(String archetype) {
        return switch (archetype) {
            case "Brawler" -> "Sorcery worn on the body. Close the distance, endure the trade, break them by hand.";
            case "Striker" -> "Cursed energy made destructive. Flame, stone, blood, and burst that ends exchanges.";
            case "Controller" -> "Rule the ground between you. Zoning, displacement, denial, and space made hostile.";
            case "Summoner" -> "Fight through bound things. Shikigami, corpses, and curses that answer to your vow.";
            default -> "Techniques that argue with reality itself. Contracts, souls, judgement, and strange conditions.";
        };
    }

    private void addProfileButtons(int x, int y) {
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh Profile"), b -> requestRefresh()).m_252987_(x, y + 112, 300, 20).m_253136_());
    }

    private void addPartyButtons(int x, int y) {
        partyNameBox = new EditBox(f_96547_, x, y, 300, 20, Component.m_237113_("Party Name"));
        partyNameBox.m_94199_(32);
        partyNameBox.m_94144_("My Party");
        m_142416_(partyNameBox);
        addActionButton("Create Party", "party_create", () -> partyNameBox == null ? "My Party" : partyNameBox.m_94155_(), x, y + 28, 300, 20);
        addActionButton("Accept Invite", "party_accept", x, y + 56, 146, 20);
        addActionButton("Leave Party", "party_leave", x + 154, y + 56, 146, 20);
    }

    private void addQuestButtons(int x, int y) {
        addActionButton("Start Curse Swarm", "quest_swarm", x, y, 300, 20);
        addActionButton("Start Retrieve Cursed Object", "quest_retrieve", x, y + 26, 300, 20);
        addActionButton("Start Boss Hunt", "quest_boss", x, y + 52, 300, 20);
        addActionButton("Turn In Current Quest", "quest_turnin", x, y + 86, 146, 20);
        addActionButton("Abandon Quest", "quest_abandon", x + 154, y + 86, 146, 20);
    }

    // Skill tree: branch tabs on top, then the selected branch's nodes in two columns.
    private void addJujutsuSkillTreeButtons(int x, int y) {
        int panelLeft = panelLeft() + 14;
        int branchY = 118;
        int branchW = Math.max(62, (panelWidth() - 40 - 8) / JI_BRANCHES.length - 2);
        for (int i = 0; i < JI_BRANCHES.length; i++) {
            String branch = JI_BRANCHES[i];
            String label = branch.equals(skillTreeBranch) ? "» " + branch : branch;
            Button branchButton = Button.m_253074_(Component.m_237113_(label), b -> { skillTreeBranch = branch; m_232761_(); }).m_252987_(panelLeft + i * (branchW + 2), branchY, branchW, 20).m_253136_();
            branchButton.f_93623_ = !branch.equals(skillTreeBranch);
            m_142416_(branchButton);
        }

        ListTag nodes = DATA.m_128437_("jiNodes", 10);
        int top = 150;
        int rowH = 46;
        int colW = (panelWidth() - 40 - 6) / 2;
        int index = 0;
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag node = nodes.m_128728_(i);
            if (!skillTreeBranch.equals(node.m_128461_("branch"))) continue;
            int col = index % 2;
            int row = index / 2;
            int xx = panelLeft + col * (colW + 6);
            int yy = top + row * rowH;
            if (yy + 37 > f_96544_ - 44) break;
            String id = node.m_128461_("id");
            String name = node.m_128461_("name");
            int level = node.m_128451_("level");
            int max = Math.max(1, node.m_128451_("max"));
            int cost = node.m_128451_("cost");
            boolean req = node.m_128471_("prereqUnlocked");
            boolean maxed = node.m_128471_("maxed");
            String label;
            if (maxed) label = "✓ " + shortName(name, 18) + " " + level + "/" + max;
            else if (!req) label = "LOCKED: " + shortName(name, 14);
            else label = shortName(name, 15) + " " + level + "/" + max + "  " + cost + "SP";
            Button nodeButton = Button.m_253074_(Component.m_237113_(label), b -> sendAction("ji_node", id)).m_252987_(xx, yy, colW, 20).m_253136_();
            nodeButton.f_93623_ = req && !maxed;
            m_142416_(nodeButton);
            String desc = shortName(node.m_128461_("description"), 30);
            Button descButton = Button.m_253074_(Component.m_237113_(desc), b -> {}).m_252987_(xx, yy + 20, colW, 16).m_253136_();
            descButton.f_93623_ = false;
            m_142416_(descButton);
            index++;
        }
    }

    private void addSkillButtons(int x, int y) {
        ListTag moves = DATA.m_128437_("moves", 10);
        int panelLeft = panelLeft() + 20;
        // Rows move down while a bind prompt is shown so it stays clear of the page buttons.
        boolean bindingKey = !pendingBindMoveKey.isBlank();
        int top = bindingKey ? 164 : 144;
        int rowH = 26;
        int footerTop = f_96544_ - 70;
        rowsThisPage = Math.max(1, Math.min(5, Math.max(1, (footerTop - top - 4) / rowH)));

        if (bindingKey) {
            m_142416_(Button.m_253074_(Component.m_237113_("Press any key for: " + shortName(pendingBindMoveName, 28) + "  [Cancel]"), b -> { pendingBindMoveKey = ""; pendingBindMoveName = ""; m_232761_(); })
                    .m_252987_(panelLeft, 106, Math.min(420, panelWidth() - 40), 20).m_253136_());
        }

        int totalMoves = moves.size();
        int pageCount = Math.max(1, (totalMoves + rowsThisPage - 1) / rowsThisPage);
        if (skillPage >= pageCount) skillPage = pageCount - 1;
        if (skillPage < 0) skillPage = 0;
        int startIndex = skillPage * rowsThisPage;
        int endIndex = Math.min(totalMoves, startIndex + rowsThisPage);

        if (totalMoves > rowsThisPage) {
            int pageY = bindingKey ? 136 : 112;
            m_142416_(Button.m_253074_(Component.m_237113_("< Page"), b -> { skillPage = Math.max(0, skillPage - 1); m_232761_(); }).m_252987_(panelLeft, pageY, 80, 20).m_253136_()).f_93623_ = skillPage > 0;
            m_142416_(Button.m_253074_(Component.m_237113_("Page " + (skillPage + 1) + "/" + pageCount), b -> {}).m_252987_(panelLeft + 92, pageY, 156, 20).m_253136_()).f_93623_ = false;
            m_142416_(Button.m_253074_(Component.m_237113_("Page >"), b -> { skillPage = Math.min(pageCount - 1, skillPage + 1); m_232761_(); }).m_252987_(panelLeft + 260, pageY, 80, 20).m_253136_()).f_93623_ = skillPage < pageCount - 1;
        }

        int row = 0;
        for (int i = startIndex; i < endIndex; i++) {
            CompoundTag m = moves.m_128728_(i);
            int yy = top + row * rowH;
            if (yy + 20 > footerTop) break;
            String key = m.m_128461_("key");
            String name = m.m_128461_("name");
            int absoluteIndex = m.m_128451_("absoluteIndex");
            boolean unlocked = m.m_128471_("unlocked");
            boolean prereq = m.m_128471_("prereqUnlocked");
            int tier = m.m_128451_("tier");
            String bound = boundKeyNameForMove(key);
            String shownName = shortName(name, 24);
            String label = unlocked ? "✓ " + shownName + "  Tier " + tier : prereq ? "TREE LOCKED: " + shownName + " T" + tier : "REQ LOCKED: " + shownName;

            int rowW = Math.min(420, panelWidth() - 40);
            int bindW = 122;
            int labelW = Math.max(190, rowW - bindW - 8);
            Button nodeButton = Button.m_253074_(Component.m_237113_(label), b -> {}).m_252987_(panelLeft, yy, labelW, 20).m_253136_();
            nodeButton.f_93623_ = false;
            m_142416_(nodeButton);

            Button bindButton = Button.m_253074_(Component.m_237113_(unlocked ? ("Bind: " + shortName(bound, 9)) : "Bind: ---"), b -> { pendingBindMoveKey = key; pendingBindMoveName = name + " [#" + (absoluteIndex + 1) + "]"; m_232761_(); })
                    .m_252987_(panelLeft + labelW + 8, yy, bindW, 20).m_253136_();
            bindButton.f_93623_ = unlocked;
            m_142416_(bindButton);
            row++;
        }

        String domainKey = DATA.m_128461_("domainMoveKey");
        String domainName = DATA.m_128461_("domainMoveName").isBlank() ? "Domain Expansion" : DATA.m_128461_("domainMoveName");
        boolean domainUnlocked = DATA.m_128471_("skillDomain") && !domainKey.isBlank();
        Button bindDomain = Button.m_253074_(Component.m_237113_(domainUnlocked ? ("Bind Domain: " + boundKeyNameForMove(domainKey)) : "Bind Domain: locked in Skill Tree"), b -> { pendingBindMoveKey = domainKey; pendingBindMoveName = domainName; m_232761_(); })
                .m_252987_(panelLeft, footerTop + 6, Math.min(420, panelWidth() - 40), 20).m_253136_();
        bindDomain.f_93623_ = domainUnlocked;
        m_142416_(bindDomain);
    }

    private String boundKeyNameForMove(String moveKey) {
        ListTag list = DATA.m_128437_("physicalBindings", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            if (moveKey.equals(tag.m_128461_("move"))) return tag.m_128461_("keyName").isBlank() ? ("Key " + tag.m_128451_("keyCode")) : tag.m_128461_("keyName");
        }
        return "Unbound";
    }

    private String shortName(String name) { return shortName(name, 13); }
    private String shortName(String name, int maxChars) {
        if (name == null) return "Move";
        int max = Math.max(5, maxChars);
        String n = name.replace("Domain Expansion", "Domain").replace("Ultimate cash-out", "Ultimate");
        return n.length() > max ? n.substring(0, max - 1) + "…" : n;
    }

    private void addCeCapButtons(int x, int y) {
        int cap = i("ceCap");
        int max = i("ceCapMax") <= 0 ? 6000 : i("ceCapMax");
        int step = i("ceCapStep") <= 0 ? 200 : i("ceCapStep");
        int cost = i("ceCapUpgradeCost");
        boolean maxed = b("ceCapMaxed") || cap >= max;
        String label = maxed ? ("Capacity Maxed: " + cap + "/" + max) : ("Capacity +" + step + "  Cost: " + cost);
        Button capButton = Button.m_253074_(Component.m_237113_(label), b -> sendAction("ce_upgrade", "")).m_252987_(x, y, 260, 20).m_253136_();
        capButton.f_93623_ = !maxed;
        m_142416_(capButton);
        addCoreStatButton("Output", "ceOutput", "ceOutputCost", "ce_output", x, y + 26);
        addCoreStatButton("Efficiency", "ceEfficiency", "ceEfficiencyCost", "ce_efficiency", x, y + 52);
        addCoreStatButton("Recovery", "ceRecovery", "ceRecoveryCost", "ce_recovery", x, y + 78);
        addCoreStatButton("Control", "ceControl", "ceControlCost", "ce_control", x, y + 104);
    }

    private void addCoreStatButton(String label, String levelKey, String costKey, String action, int x, int y) {
        int level = i(levelKey);
        int max = i("ceCoreMax") <= 0 ? 10 : i("ceCoreMax");
        boolean maxed = level >= max;
        String text = maxed ? (label + " Maxed: " + level + "/" + max) : (label + " " + level + "/" + max + "  Cost: " + i(costKey));
        Button button = Button.m_253074_(Component.m_237113_(text), b -> sendAction(action, "")).m_252987_(x, y, 260, 20).m_253136_();
        button.f_93623_ = !maxed;
        m_142416_(button);
    }

    private void addRctButtons(int x, int y) {
        addActionButton("Upgrade RCT Refinement", "rct_upgrade", x, y, 260, 20);
    }

    private void addDomainButtons(int x, int y) {
        addActionButton("Upgrade Domain Refinement", "domain_upgrade", x, y, 260, 20);
        addActionButton("Unlock Domain Expansion", "skill_domain", x, y + 26, 260, 20);
        addActionButton("Upgrade RCT Refinement", "rct_upgrade", x, y + 52, 260, 20);
    }

    private void addCombatStyleButtons(int x, int y) {
        Button comingSoon = Button.m_253074_(Component.m_237113_("Combat Style Mastery: Coming Soon"), b -> requestRefresh()).m_252987_(x, y, 260, 20).m_253136_();
        comingSoon.f_93623_ = false;
        m_142416_(comingSoon);
        Button comingSoon2 = Button.m_253074_(Component.m_237113_("Will cover melee, parry, block, Black Flash"), b -> requestRefresh()).m_252987_(x, y + 26, 260, 20).m_253136_();
        comingSoon2.f_93623_ = false;
        m_142416_(comingSoon2);
    }

    private void addBindingVowButtons(int x, int y) {
        Button comingSoon = Button.m_253074_(Component.m_237113_("Binding Vows: Coming Soon"), b -> requestRefresh()).m_252987_(x, y, 260, 20).m_253136_();
        comingSoon.f_93623_ = false;
        m_142416_(comingSoon);
        Button comingSoon2 = Button.m_253074_(Component.m_237113_("Vow Marks: " + i("vowMarks") + " | Risk/reward builds later"), b -> requestRefresh()).m_252987_(x, y + 26, 260, 20).m_253136_();
        comingSoon2.f_93623_ = false;
        m_142416_(comingSoon2);
    }

    private void addDeprecatedProgressionButtons(int x, int y) {
        m_142416_(Button.m_253074_(Component.m_237113_("Moved into Skill Tree in V126"), b -> switchView(View.SKILL_TREE)).m_252987_(x, y, 260, 20).m_253136_());
        Button use = Button.m_253074_(Component.m_237113_("Use branches instead of old Residue tabs"), b -> switchView(View.SKILL_TREE)).m_252987_(x, y + 26, 260, 20).m_253136_();
        use.f_93623_ = false;
        m_142416_(use);
    }

    private void addActionButton(String label, String action, int x, int y, int w, int h) {
        addActionButton(label, action, () -> "", x, y, w, h);
    }

    private void addActionButton(String label, String action, ValueProvider value, int x, int y, int w, int h) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), b -> sendAction(action, value.get())).m_252987_(x, y, w, h).m_253136_());
    }

    private View backView() {
        if (view == View.CT_DETAIL) return View.CT_SELECT;
        if (view == View.CT_SELECT) return View.ARCHETYPE_SELECT;
        if (view == View.ARCHETYPE_SELECT) return DATA.m_128471_("hasChosenKit") ? View.HOME : (DATA.m_128471_("hasChosenRace") ? View.RACE_SELECT : View.RACE_SELECT);
        if (view == View.RACE_SELECT) return DATA.m_128471_("hasChosenKit") ? View.HOME : View.RACE_SELECT;
        return DATA.m_128471_("hasChosenKit") ? View.HOME : initialSelectionView();
    }

    private void switchView(View newView) { view = newView; if (newView != View.INNATE_BINDINGS) skillPage = 0; if (newView == View.ARCHETYPE_SELECT) techniquePage = 0; requestRefresh(); m_232761_(); }
    private void clampSkillPage() { int totalMoves = DATA.m_128437_("moves", 10).size(); int pageCount = Math.max(1, (totalMoves + rowsThisPage - 1) / rowsThisPage); if (skillPage >= pageCount) skillPage = pageCount - 1; if (skillPage < 0) skillPage = 0; }
    private void sendAction(String action, String value) { ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket(action, value)); }
    private void requestRefresh() { ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket("request", "")); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int panelLeft = panelLeft();
        int panelTop = 14;
        int panelRight = panelRight();
        int panelBottom = f_96544_ - 14;
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x9C05050A);
        drawFramedPanel(graphics, panelLeft, panelTop, panelRight, panelBottom);
        String banner = DATA.m_128471_("hasChosenKit") ? "SORCERER REGISTER" : "INNATE TECHNIQUE HALL";
        graphics.m_280653_(f_96547_, Component.m_237113_(banner), f_96543_ / 2, 22, COL_TEXT);
        graphics.m_280653_(f_96547_, Component.m_237113_(view.title), f_96543_ / 2, 40, COL_TEXT_SOFT);
        graphics.m_280056_(f_96547_, "record of deeds • innate technique • ascent of grade", panelLeft + 18, 58, COL_TEXT_DIM, false);

        switch (view) {
            case RACE_SELECT -> renderRaceOverview(graphics, panelLeft, panelTop, panelRight, panelBottom);
            case ARCHETYPE_SELECT -> renderArchetypeOverview(graphics, panelLeft, panelTop, panelRight, panelBottom);
            case CT_SELECT -> renderTechniqueListOverlay(graphics, panelLeft, panelTop, panelRight, panelBottom);
            case CT_DETAIL -> renderTechniqueDetail(graphics, panelLeft, panelTop, panelRight, panelBottom);
            case HOME -> renderHomeOverview(graphics, panelLeft, panelTop, panelRight, panelBottom);
            case CIRCULATION -> renderCirculation(graphics, panelLeft, panelTop, panelRight, panelBottom);
            default -> renderStandardDescription(graphics, panelLeft, panelTop);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    // Panel frame: dark body, accent edges, corner marks and header rules.
    private void drawFramedPanel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.m_280509_(left, top, right, bottom, COL_PANEL);
        graphics.m_280509_(left + 3, top + 3, right - 3, bottom - 3, COL_PANEL_INNER);
        // Content well for the body sections.
        graphics.m_280509_(left + 10, top + 70, right - 10, bottom - 44, 0x55000000);
        // Accent stroke around the frame.
        graphics.m_280509_(left, top, right, top + 2, COL_ACCENT);
        graphics.m_280509_(left, bottom - 2, right, bottom, COL_ACCENT);
        graphics.m_280509_(left, top, left + 2, bottom, COL_ACCENT_DARK);
        graphics.m_280509_(right - 2, top, right, bottom, COL_ACCENT_DARK);
        // Corner marks.
        int c = 8;
        graphics.m_280509_(left + 2, top + 2, left + 2 + c, top + 3, COL_ACCENT);
        graphics.m_280509_(left + 2, top + 2, left + 3, top + 2 + c, COL_ACCENT);
        graphics.m_280509_(right - 2 - c, top + 2, right - 2, top + 3, COL_ACCENT);
        graphics.m_280509_(right - 3, top + 2, right - 2, top + 2 + c, COL_ACCENT);
        graphics.m_280509_(left + 2, bottom - 3, left + 2 + c, bottom - 2, COL_ACCENT);
        graphics.m_280509_(left + 2, bottom - 2 - c, left + 3, bottom - 2, COL_ACCENT);
        graphics.m_280509_(right - 2 - c, bottom - 3, right - 2, bottom - 2, COL_ACCENT);
        graphics.m_280509_(right - 3, bottom - 2 - c, right - 2, bottom - 2, COL_ACCENT);
        // Header rule separating title from body.
        graphics.m_280509_(left + 14, top + 52, right - 14, top + 53, COL_ACCENT_DARK);
        graphics.m_280509_(left + 14, top + 72, right - 14, top + 73, 0x66302E28);
    }

    // Grade progress bar with the next grade and advancement count above it and the band progress below.
    private void drawGradeBar(GuiGraphics graphics, int x, int y, int width) {
        boolean maxed = b("gradeMaxed");
        float band = DATA.m_128457_("gradeBandProgress");
        float overall = DATA.m_128457_("gradePercent");
        if (maxed) band = 1.0F;
        band = Math.max(0F, Math.min(1F, band));
        int height = 11;
        int fillMain = maxed ? COL_BAR_MAXED : COL_BAR_FILL;
        int fillHi = maxed ? COL_BAR_MAXED_HI : COL_BAR_FILL_HI;

        // Outer frame, dark track, then the fill grading left-to-right.
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, COL_BAR_EDGE);
        graphics.m_280509_(x, y, x + width, y + height, COL_BAR_TRACK);
        int filled = Math.round(width * band);
        if (filled > 0) {
            graphics.m_280509_(x, y, x + filled, y + height, fillMain);
            graphics.m_280509_(x, y, x + filled, y + 2, fillHi); // bright top edge
        }
        graphics.m_280509_(x + width - 1, y, x + width, y + height, COL_ACCENT_DARK); // right cap

        // Labels above: the next grade and the advancement count.
        String left = maxed ? "SPECIAL GRADE — ascension complete" : ("Next: " + s("nextGrade"));
        String right = i("gradeDone") + " / " + i("gradeTotal") + " advancements   (" + Math.round(overall * 100) + "% overall)";
        graphics.m_280056_(f_96547_, left, x, y - 12, maxed ? COL_BAR_MAXED_HI : COL_TEXT, false);
        int rw = f_96547_.m_92895_(right);
        graphics.m_280056_(f_96547_, right, x + width - rw, y - 12, COL_TEXT_DIM, false);

        // Below: how far through the current band, so the bar number is legible at a glance.
        if (!maxed) {
            int pctToNext = Math.round(band * 100);
            String mid = pctToNext + "% to " + s("nextGrade");
            graphics.m_280056_(f_96547_, mid, x, y + height + 4, COL_TEXT_SOFT, false);
        }
    }

    private void renderHomeOverview(GuiGraphics graphics, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        int x = panelLeft + 22;
        int y = panelTop + 92;                  // clear of the header rule at top+72
        int boxW = panelRight - panelLeft - 44;
        int wellBottom = f_96544_ - 44;         // stop above the button row
        graphics.m_280509_(x - 8, y - 10, x + boxW + 8, wellBottom, COL_PANEL_SHADE);
        graphics.m_280509_(x - 8, y - 10, x + boxW + 8, y - 9, COL_ACCENT_DARK);
        graphics.m_280056_(f_96547_, "SORCERER RECORD", x, y, COL_TEXT, false);

        String grade = s("grade");
        boolean maxed = b("gradeMaxed");
        graphics.m_280056_(f_96547_, "Grade", x, y + 18, COL_TEXT_DIM, false);
        graphics.m_280056_(f_96547_, grade, x + 46, y + 18, maxed ? COL_BAR_MAXED_HI : COL_ACCENT, false);
        drawGradeBar(graphics, x, y + 48, boxW - 8);

        // Compact readout below the bar: identity first, then resources.
        int infoY = y + 78;
        graphics.m_280509_(x, infoY - 6, x + boxW - 8, infoY - 5, 0x66302E28);
        graphics.m_280056_(f_96547_, "Race", x, infoY, COL_TEXT_DIM, false);
        graphics.m_280056_(f_96547_, s("race"), x + 46, infoY, COL_TEXT_SOFT, false);
        graphics.m_280056_(f_96547_, "Innate", x, infoY + 14, COL_TEXT_DIM, false);
        graphics.m_280056_(f_96547_, s("techniqueName"), x + 46, infoY + 14, COL_TEXT_SOFT, false);
        graphics.m_280056_(f_96547_, "Energy", x, infoY + 28, COL_TEXT_DIM, false);
        String energy = b("heavenlyRestriction")
            ? "Heavenly Restriction — no cursed energy"
            : i("jjcCe") + " / " + i("jjcCeMax") + "    Residue: " + i("residue");
        graphics.m_280056_(f_96547_, energy, x + 46, infoY + 28, COL_TEXT_SOFT, false);

        graphics.m_280056_(f_96547_, "Curse", x, infoY + 42, COL_TEXT_DIM, false);
        String cc = ccFmt(dbl("cc")) + " CC   (" + ccFmt(dbl("ccSpendable")) + " free to invest)";
        graphics.m_280056_(f_96547_, cc, x + 46, infoY + 42, COL_BAR_FILL_HI, false);
        renderWrapped(graphics, "Circulating curse is taken from those you slay and lost to those who slay you. Spend it in Circulation to sharpen yourself - but what you cannot hold, you lose.", x, infoY + 60, boxW - 8, COL_TEXT_DIM, 3);
    }

    // The allocatable CC stats, in display order.
    private static final String[] CIRC_STATS = {"STRENGTH", "WEAPON_HANDLING", "CE_RESERVE", "SPEED", "DEFENSE", "VITALITY", "RCT_EFFICIENCY", "CT_PROFICIENCY", "SHIKIGAMI_PROFICIENCY", "FORTUNE"};
    private String circName(String id) { return switch (id) { case "STRENGTH" -> "Strength"; case "WEAPON_HANDLING" -> "Weapon Handling"; case "CE_RESERVE" -> "CE Reserve"; case "SPEED" -> "Speed"; case "DEFENSE" -> "Defense"; case "VITALITY" -> "Vitality"; case "RCT_EFFICIENCY" -> "RCT Efficiency"; case "CT_PROFICIENCY" -> "CT Proficiency"; case "SHIKIGAMI_PROFICIENCY" -> "Shikigami Proficiency"; case "FORTUNE" -> "Fortune"; default -> id; }; }
    private String circEffect(String id) { return switch (id) { case "STRENGTH" -> "+2% melee damage / level"; case "WEAPON_HANDLING" -> "+2% attack speed / level"; case "CE_RESERVE" -> "+100 max cursed energy / level"; case "SPEED" -> "+0.005 sprint speed / level"; case "DEFENSE" -> "+0.5 armor / level"; case "VITALITY" -> "+1 max health / level"; case "RCT_EFFICIENCY" -> "+2% heal, -2% CE cost / level"; case "CT_PROFICIENCY" -> "+2% cursed technique damage / level"; case "SHIKIGAMI_PROFICIENCY" -> "+2% shikigami HP & damage / level"; case "FORTUNE" -> "+5% CC gained from kills / level"; default -> ""; }; }

    private int circRowLevel(String id) { return DATA.m_128469_("ccUpgrades").m_128469_(id).m_128451_("level"); }
    private boolean circRowUnlocked(String id) { return DATA.m_128469_("ccUpgrades").m_128469_(id).m_128471_("unlocked"); }

    private void addCirculationButtons(int panelLeft, int top) {
        int rowY = CIRC_ROW_START;
        int rowH = 22;
        int right = panelRight() - 22;
        boolean canBuy = dbl("ccSpendable") >= i("ccPerLevel");
        for (String id : CIRC_STATS) {
            boolean unlocked = circRowUnlocked(id);
            int level = circRowLevel(id);
            if (unlocked) {
                if (level > 0) m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> sendAction("cc_refund", id)).m_252987_(right - 46, rowY - 2, 20, 18).m_253136_());
                Button plus = Button.m_253074_(Component.m_237113_("+"), b -> sendAction("cc_buy", id)).m_252987_(right - 22, rowY - 2, 20, 18).m_253136_();
                plus.f_93623_ = canBuy;
                m_142416_(plus);
            }
            rowY += rowH;
        }
    }

    private void renderCirculation(GuiGraphics graphics, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        int x = panelLeft + 22;
        int boxW = panelRight - panelLeft - 44;
        String header = ccFmt(dbl("cc")) + " CC held    " + ccFmt(dbl("ccSpendable")) + " free    " + i("ccPerLevel") + " CC per level";
        graphics.m_280056_(f_96547_, header, x, 62, COL_BAR_FILL_HI, false);
        graphics.m_280509_(x, 76, panelRight - 22, 77, COL_ACCENT_DARK);

        int rowY = CIRC_ROW_START;
        int rowH = 22;
        for (String id : CIRC_STATS) {
            boolean unlocked = circRowUnlocked(id);
            int level = circRowLevel(id);
            int nameCol = unlocked ? COL_TEXT : COL_TEXT_DIM;
            int effCol = unlocked ? COL_TEXT_SOFT : COL_TEXT_DIM;
            String name = circName(id) + (level > 0 ? "  Lv " + level : "");
            graphics.m_280056_(f_96547_, name, x, rowY, nameCol, false);
            graphics.m_280056_(f_96547_, circEffect(id), x + 4, rowY + 10, effCol, false);
            if (!unlocked) {
                String why = id.equals("RCT_EFFICIENCY") ? "locked - requires RCT" : id.equals("SHIKIGAMI_PROFICIENCY") ? "locked - requires a shikigami" : "locked";
                int rw = f_96547_.m_92895_(why);
                graphics.m_280056_(f_96547_, why, panelRight - 22 - rw, rowY, COL_TEXT_DIM, false);
            }
            rowY += rowH;
        }
    }

    private void renderRaceOverview(GuiGraphics graphics, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        int textLeft = panelLeft + 22;
        int boxW = panelRight - panelLeft - 44;
        renderWrapped(graphics, "Before your technique, choose what you are. This is a real distinction in the world: sorcerers and curses are treated differently by the jujutsu society and by the things that hunt it.", textLeft, 76, boxW, COL_TEXT_SOFT, 4);
        graphics.m_280056_(f_96547_, "Human", textLeft, 122, COL_ACCENT, false);
        renderWrapped(graphics, "A human who wields cursed energy by discipline. Recognized by the jujutsu society; graded, hunted for, hunted with.", textLeft, 134, boxW, COL_TEXT_DIM, 2);
        graphics.m_280056_(f_96547_, "Curse", textLeft, 176, COL_BAR_MAXED_HI, false);
        renderWrapped(graphics, "A cursed spirit user - born of dread, wielding the same techniques from the other side of the line. Feared, not ranked.", textLeft, 188, boxW, COL_TEXT_DIM, 2);
    }

    private void renderArchetypeOverview(GuiGraphics graphics, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        int textLeft = panelLeft + 22;
        int textY = 78;
        renderWrapped(graphics, "Choose a combat path first. Each archetype is a class identity with its own battlefield role and roster of innates. Claimed techniques appear unavailable.", textLeft, textY, panelRight - panelLeft - 44, COL_TEXT_SOFT, 4);
        graphics.m_280056_(f_96547_, "Paths", panelLeft + 22, 112, COL_TEXT, false);
    }

    private void renderTechniqueListOverlay(GuiGraphics graphics, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        // Overlay card column over the right side; archetypes remain in the left tab strip.
        int top = 78;
        graphics.m_280509_(panelLeft + 122, top - 6, panelRight - 12, panelBottom - 42, COL_PANEL_SHADE);
        graphics.m_280056_(f_96547_, selectedArchetype + " Techniques", panelLeft + 132, top, COL_TEXT, false);
        renderWrapped(graphics, archetypeDescription(selectedArchetype), panelLeft + 132, top + 14, panelRight - panelLeft - 150, COL_TEXT_SOFT, 2);
        renderWrapped(graphics, "Inspect a technique card to read lore, strengths, weaknesses, and playstyle before claiming it.", panelLeft + 132, top + 38, panelRight - panelLeft - 150, COL_TEXT_DIM, 2);
        graphics.m_280056_(f_96547_, "Archetypes", panelLeft + 18, top, COL_TEXT, false);
    }

    private void renderTechniqueDetail(GuiGraphics graphics, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        CompoundTag kit = kitById(detailKitId);
        int x = panelLeft + 22;
        int y = 68;
        int w = panelRight - panelLeft - 44;
        // Shaded detail body behind the text.
        graphics.m_280509_(x - 8, y - 8, x + w + 8, panelBottom - 76, 0x77000000);
        if (kit == null) { graphics.m_280056_(f_96547_, "No technique selected.", x, y, COL_TEXT, false); return; }
        boolean taken = kit.m_128471_("taken") && !detailKitId.equals(DATA.m_128461_("selectedKit"));
        boolean chosen = detailKitId.equals(DATA.m_128461_("selectedKit"));
        String status = chosen ? "SELECTED" : (taken ? "CLAIMED" : "AVAILABLE");
        int statusColor = chosen ? 0xFF7CFF9E : (taken ? 0xFF777777 : COL_ACCENT);
        graphics.m_280056_(f_96547_, kit.m_128461_("name"), x, y, COL_TEXT, false);
        graphics.m_280056_(f_96547_, kit.m_128461_("archetype") + " • " + kit.m_128461_("role") + " • " + kit.m_128461_("race"), x, y + 12, COL_TEXT_SOFT, false);
        graphics.m_280056_(f_96547_, status, panelRight - 94, y, statusColor, false);
        // Each section wraps to the detail width and is capped at a line count.
        int yy = y + 34;
        yy = renderSection(graphics, "Lore", kit.m_128461_("lore"), x, yy, w, 3);
        yy = renderSection(graphics, "Playstyle", kit.m_128461_("playstyle"), x, yy + 4, w, 3);
        yy = renderSection(graphics, "Strengths", kit.m_128461_("strengths"), x, yy + 4, w, 2);
        yy = renderSection(graphics, "Weaknesses", kit.m_128461_("weaknesses"), x, yy + 4, w, 2);
        renderSection(graphics, "Difficulty", kit.m_128461_("difficulty"), x, yy + 4, w, 1);
    }

    private int renderSection(GuiGraphics graphics, String title, String text, int x, int y, int w, int maxLines) {
        graphics.m_280056_(f_96547_, title + ":", x, y, COL_TEXT, false);
        List<Component> lines = wrapText(text == null || text.isBlank() ? "—" : text, w - 18, maxLines);
        int yy = y + 11;
        for (Component line : lines) { graphics.m_280614_(f_96547_, line, x + 10, yy, COL_TEXT_DIM, false); yy += 10; }
        return yy;
    }

    private void renderStandardDescription(GuiGraphics graphics, int panelLeft, int panelTop) {
        int textLeft = panelLeft + 20;
        int textY = 72;
        int maxWidth = panelWidth() - 40;
        int boxBottom = Math.min(f_96544_ - 96, 130);
        graphics.m_280509_(textLeft - 8, textY - 8, panelLeft + panelWidth() - 12, boxBottom, 0x33000000);
        for (Component line : descriptionLines()) {
            if (textY > boxBottom - 12) break;
            textY += renderWrapped(graphics, line.getString(), textLeft, textY, maxWidth, COL_TEXT_DIM, 2) + 5;
        }
    }

    private int renderWrapped(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color, int maxLines) {
        int yy = y;
        int lines = 0;
        for (Component line : wrapText(text, maxWidth, maxLines)) {
            graphics.m_280614_(f_96547_, line, x, yy, color, false);
            yy += 10; lines++;
        }
        return Math.max(10, lines * 10);
    }

    private List<Component> wrapText(String text, int maxWidth, int maxLines) {
        List<Component> wrapped = new ArrayList<>();
        if (text == null) text = "";
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (f_96547_.m_92895_(candidate) > maxWidth && !line.isEmpty()) {
                wrapped.add(Component.m_237113_(line.toString()));
                line.setLength(0); line.append(word);
                if (wrapped.size() >= maxLines) break;
            } else {
                line.setLength(0); line.append(candidate);
            }
        }
        if (wrapped.size() < maxLines) { if (!line.isEmpty()) wrapped.add(Component.m_237113_(line.toString())); }
        if (wrapped.size() > maxLines) wrapped = wrapped.subList(0, maxLines);
        if (wrapped.size() == maxLines && f_96547_.m_92895_(wrapped.get(wrapped.size() - 1).getString()) > maxWidth) {
            String last = wrapped.get(wrapped.size() - 1).getString();
            while (last.length() > 4 && f_96547_.m_92895_(last + "…") > maxWidth) last = last.substring(0, last.length() - 1);
            wrapped.set(wrapped.size() - 1, Component.m_237113_(last + "…"));
        } else if (words.length > 0 && wrapped.size() == maxLines) {
            String original = String.join(" ", words);
            String rendered = String.join(" ", wrapped.stream().map(Component::getString).toList());
            if (original.length() > rendered.length() + 5) {
                String last = wrapped.get(wrapped.size() - 1).getString();
                while (last.length() > 4 && f_96547_.m_92895_(last + "…") > maxWidth) last = last.substring(0, last.length() - 1);
                wrapped.set(wrapped.size() - 1, Component.m_237113_(last + "…"));
            }
        }
        return wrapped;
    }

    private int panelWidth() { return Math.max(380, Math.min(520, f_96543_ - 24)); }
    private int panelLeft() { return f_96543_ / 2 - panelWidth() / 2; }
    private int panelRight() { return panelLeft() + panelWidth(); }

    private List<Component> descriptionLines() {
        List<Component> lines = new ArrayList<>();
        switch (view) {
            case ARCHETYPE_SELECT -> {
                lines.add(Component.m_237113_("Choose an RPG archetype first. Each path contains one-of-a-kind innate abilities."));
                lines.add(Component.m_237113_("Selected techniques are claimed and grayed out for everyone else."));
            }
            case CT_SELECT -> {
                lines.add(Component.m_237113_("Path: " + selectedArchetype + " | Pick a technique to read its lore and playstyle."));
                lines.add(Component.m_237113_("Technique names are shown by innate ability, not by the canon user."));
            }
            case CT_DETAIL -> {
                CompoundTag kit = kitById(detailKitId);
                if (kit != null) {
                    lines.add(Component.m_237113_(kit.m_128461_("name") + "  [" + kit.m_128461_("archetype") + "]").m_130940_(ChatFormatting.GOLD));
                    lines.add(Component.m_237113_("Lore: " + shortName(kit.m_128461_("lore"), 62)));
                    lines.add(Component.m_237113_("Playstyle: " + shortName(kit.m_128461_("playstyle"), 62)));
                    if (kit.m_128471_("taken") && !detailKitId.equals(DATA.m_128461_("selectedKit"))) {
                        lines.add(Component.m_237113_("This technique is already claimed.").m_130940_(ChatFormatting.DARK_GRAY));
                    }
                } else {
                    lines.add(Component.m_237113_("Choose a technique to inspect."));
                }
            }
            case PROFILE -> {
                lines.add(Component.m_237113_("Grade: " + s("grade") + " | Level: " + i("level") + "/" + i("levelMax") + " | XP: " + i("xp") + "/" + i("xpToNext")));
                lines.add(Component.m_237113_("CE: " + i("ceCap") + "/" + i("ceCapMax") + " | Core O/E/R/C: " + i("ceOutput") + "/" + i("ceEfficiency") + "/" + i("ceRecovery") + "/" + i("ceControl")));
                lines.add(Component.m_237113_("Technique Mastery: " + i("techniqueMastery") + " | Domain Fragments: " + i("domainFragments") + " | Stat Points: " + i("statPoints")));
            }
            case PARTY -> {
                lines.add(Component.m_237113_(s("party")));
                lines.add(Component.m_237113_("Invites: " + s("invites")));
                lines.add(Component.m_237113_("Create, accept, or leave parties here."));
            }
            case QUESTS -> {
                lines.add(Component.m_237113_("Active Quest: " + s("quest")));
                lines.add(Component.m_237113_("Quest status, coordinates, and turn-in state stay in this GUI."));
                lines.add(Component.m_237113_("Retrieve quests require 30 seconds without being hit before turn-in."));
            }
            case SKILL_TREE -> {
                lines.add(Component.m_237113_("Branch: " + skillTreeBranch + " | Stat Points: " + i("statPoints") + " | Level: " + i("level") + "/" + i("levelMax")));
                lines.add(Component.m_237113_("Buy Awaken nodes, then follow prerequisite paths like an RPG skill tree."));
                lines.add(Component.m_237113_("Skill Tree is the only upgrade system: CE, melee, RCT, CT tiers, and Domain all live here."));
            }
            case INNATE_BINDINGS -> {
                lines.add(Component.m_237113_("Innate: " + s("techniqueName") + " | Tier: " + i("innateUnlockedTier") + " | Mastery: " + i("techniqueMastery")));
                lines.add(Component.m_237113_("Bind CT moves here after unlocking them from Skill Tree > Innates."));
                if (!pendingBindMoveKey.isBlank()) {
                    lines.add(Component.m_237113_("Waiting for key: " + shortName(pendingBindMoveName, 28)).m_130940_(ChatFormatting.YELLOW));
                }
            }
            case CE_CAP -> {
                lines.add(Component.m_237113_("Capacity: " + i("ceCap") + "/" + i("ceCapMax") + " | Residue: " + i("residue")));
                lines.add(Component.m_237113_("Output boosts damage. Efficiency lowers CT cost. Recovery adds passive CE regen."));
                lines.add(Component.m_237113_("Control lowers domain-style costs and can satisfy Domain unlock training."));
            }
            case RCT -> {
                lines.add(Component.m_237113_("RCT Refinement: " + i("rct") + "/5"));
                lines.add(Component.m_237113_("Higher levels reduce RCT cost once the JJC cost hook is finalized."));
                lines.add(Component.m_237113_("Upgrade cost scales with current level."));
            }
            case DOMAIN -> {
                lines.add(Component.m_237113_("Domain Refinement: " + i("domain") + "/5 | CE Control: " + i("ceControl") + "/" + i("ceCoreMax")));
                lines.add(Component.m_237113_("Domain Expansion requires Domain Refinement 3 or CE Control 6."));
                lines.add(Component.m_237113_("Domain Fragments are scaffolded for future investigations/bosses."));
            }
            case COMBAT_STYLE -> {
                lines.add(Component.m_237113_("Combat Style was folded into the Skill Tree."));
                lines.add(Component.m_237113_("Current melee tuning still comes from the existing combat layer."));
                lines.add(Component.m_237113_("This old tab was folded into the V126 Skill Tree."));
            }
            case BINDING_VOWS -> {
                lines.add(Component.m_237113_("Binding Vows will be optional risk/reward build modifiers."));
                lines.add(Component.m_237113_("Examples later: Heavy Output, Close-Range Sorcerer, Domain Gambit."));
                lines.add(Component.m_237113_("This old tab was folded into the V126 Skill Tree."));
            }
            case HOME -> {
                lines.add(Component.m_237113_("Jujutsu profile: CT balance, cooldowns, and onboarding are handled by this addon."));
                lines.add(Component.m_237113_("Level: " + i("level") + "/" + i("levelMax") + " | Grade: " + s("grade") + " | Innate: " + s("techniqueName")));
            }
            default -> { }
        }
        return lines;
    }

    private String s(String key) { return DATA.m_128461_(key).isBlank() ? "None" : DATA.m_128461_(key); }
    private int i(String key) { return DATA.m_128451_(key); }
    private boolean b(String key) { return DATA.m_128471_(key); }
    private double dbl(String key) { return DATA.m_128459_(key); }
    // Whole numbers stay whole ("101"), real fractions keep one decimal ("70.4").
    private String ccFmt(double v) { return Math.abs(v - Math.rint(v)) < 0.05 ? String.valueOf((int) Math.rint(v)) : String.format("%.1f", v); }
    private String yn(String key) { return b(key) ? "Unlocked" : "Locked"; }
    private String bindingName(int index) {
        ListTag bindings = DATA.m_128437_("bindings", 10);
        for (int i = 0; i < bindings.size(); i++) {
            CompoundTag tag = bindings.m_128728_(i);
            if (tag.m_128451_("index") == index) return tag.m_128461_("name").isBlank() ? "Unbound" : tag.m_128461_("name");
        }
        return "Unbound";
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!pendingBindMoveKey.isBlank()) {
            if (keyCode == 256) { cancelPendingBind(); return true; } // ESC cancels instead of closing
            String keyName = InputConstants.m_84827_(keyCode, scanCode).m_84875_().getString();
            if (keyName == null || keyName.isBlank()) keyName = "Key " + keyCode;
            finishPendingBind(keyCode, keyName);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // Mouse buttons can be bound too. Clicks on widgets still go to them first;
    // any other click binds the mouse button.
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!pendingBindMoveKey.isBlank()) {
            if (super.m_6375_(mouseX, mouseY, button)) return true;
            int bindCode = 10000 + Math.max(0, button);
            finishPendingBind(bindCode, "Mouse " + (button + 1));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    // Updates the local binding list first, then sends the binding to the server.
    private void finishPendingBind(int bindCode, String keyName) {
        if (bindCode <= 0) { tellBindProblem("That key could not be read. Pick a different key."); return; }
        String conflict = conflictingKeybindName(bindCode);
        if (!conflict.isBlank()) tellBindProblem("Bound anyway. Note: this key is also used by " + conflict + ".");
        if (keyName == null || keyName.isBlank()) keyName = "Key " + bindCode;
        String moveKey = pendingBindMoveKey;
        upsertLocalPhysicalBinding(bindCode, keyName, moveKey);
        sendAction("skill_bind_key", bindCode + "|" + keyName.replace("|", "/") + "|" + moveKey);
        pendingBindMoveKey = "";
        pendingBindMoveName = "";
        requestRefresh();
        m_232761_();
    }

    private static void upsertLocalPhysicalBinding(int bindCode, String keyName, String moveKey) {
        if (moveKey == null || moveKey.isBlank() || bindCode <= 0) return;
        ListTag oldList = DATA.m_128437_("physicalBindings", 10);
        ListTag next = new ListTag();
        for (int i = 0; i < oldList.size(); i++) {
            CompoundTag existing = oldList.m_128728_(i);
            if (existing.m_128451_("keyCode") == bindCode || moveKey.equals(existing.m_128461_("move"))) continue;
            next.add(existing.m_6426_());
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("keyCode", bindCode);
        tag.m_128359_("keyName", keyName == null || keyName.isBlank() ? "Key " + bindCode : keyName);
        tag.m_128359_("move", moveKey);
        tag.m_128359_("moveName", pendingSafeMoveName(moveKey));
        next.add(tag);
        DATA.m_128365_("physicalBindings", next);
    }

    private static String pendingSafeMoveName(String moveKey) {
        ListTag moves = DATA.m_128437_("moves", 10);
        for (int i = 0; i < moves.size(); i++) {
            CompoundTag m = moves.m_128728_(i);
            if (moveKey.equals(m.m_128461_("key"))) return m.m_128461_("name");
        }
        if (moveKey.equals(DATA.m_128461_("domainMoveKey"))) {
            String domainName = DATA.m_128461_("domainMoveName");
            return domainName.isBlank() ? "Domain Expansion" : domainName;
        }
        return moveKey;
    }

    private void cancelPendingBind() { pendingBindMoveKey = ""; pendingBindMoveName = ""; m_232761_(); }
    private void tellBindProblem(String message) {
        if (f_96541_ != null && f_96541_.f_91074_ != null) f_96541_.f_91074_.m_5661_(Component.m_237113_(message), true);
    }
    private boolean isModifierOnlyKey(int keyCode) {
        return keyCode == 340 || keyCode == 344 || keyCode == 341 || keyCode == 345
            || keyCode == 342 || keyCode == 346;
    }

    private String conflictingKeybindName(int bindCode) {
        if (f_96541_ == null || f_96541_.f_91066_ == null || bindCode <= 0) return "";
        boolean mouseBind = bindCode >= 10000;
        int rawCode = mouseBind ? bindCode - 10000 : bindCode;
        for (KeyMapping mapping : f_96541_.f_91066_.f_92059_) {
            if (mapping == null || mapping.m_90862_()) continue;
            InputConstants.Key key = mapping.getKey();
            if (key == null || key.m_84873_() != rawCode) continue;
            if (mouseBind && key.m_84868_() != InputConstants.Type.MOUSE) continue;
            if (!mouseBind && key.m_84868_() == InputConstants.Type.MOUSE) continue;
            String mappingName = mapping.m_90860_() == null ? "" : mapping.m_90860_();
            if (mappingName.startsWith("key.jjc_effect_suppressor.quick_move_")) continue;
            return Component.m_237115_(mappingName).getString();
        }
        return "";
    }

    @Override public boolean m_7043_() { return false; }
    public boolean m_6913_() { boolean choosing = view == View.RACE_SELECT || view == View.ARCHETYPE_SELECT || view == View.CT_SELECT || view == View.CT_DETAIL; return !choosing || DATA.m_128471_("hasChosenKit"); }

    private interface ValueProvider { String get(); }
    private enum View {
        RACE_SELECT("Choose Your Path"), ARCHETYPE_SELECT("Choose Archetype"), CT_SELECT("Choose Innate Technique"), CT_DETAIL("Technique Details"),
        HOME("Record"), CIRCULATION("Curse Circulation"), PROFILE("Profile"), PARTY("Party"), QUESTS("Quest Board"),
        SKILL_TREE("Skill Tree"), INNATE_BINDINGS("Innate Bindings"), CE_CAP("Cursed Energy Core"), COMBAT_STYLE("Combat Style"),
        RCT("RCT Refinement"), DOMAIN("Domain Mastery"), BINDING_VOWS("Binding Vows");
        private final String title;
        View(String title) { this.title = title; }
    }
}
