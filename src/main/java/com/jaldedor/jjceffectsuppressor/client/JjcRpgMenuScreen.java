/*
 * Client-side menu screen that shows a player's RPG record and guides a new player through
 * choosing a race, then a path (archetype), then an innate technique. All data comes from one
 * static CompoundTag snapshot that receiveData replaces whenever the server sends it, so every
 * open or later instance reads the same state. Each change of view runs the widget rebuild, which
 * adds only the buttons for the current view; each frame then draws the book panel and that view's
 * artwork beneath those buttons. Every player action goes to the server as an RpgMenuActionPacket
 * carrying an action name and one string value, and most of them are followed by a "request"
 * refresh. Key binding is two-step: a Bind button stores the move as pending, and the next key
 * press or mouse click completes it by updating the local binding list and sending the new binding
 * to the server.
 */
package com.jaldedor.jjceffectsuppressor.client;

import com.jaldedor.jjceffectsuppressor.ModNetwork;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * The screen keeps its own navigation state (view, pages, pending bind, hover easing) per
 * instance, while DATA is static and shared; opening a new instance keeps the data but starts
 * navigation fresh.
 */
public class JjcRpgMenuScreen extends Screen {
    /**
     * Replaced wholesale by receiveData, but also changed locally by a race click and by a
     * finished key bind, so the menu shows those changes before the server's next snapshot
     * arrives.
     */
    private static CompoundTag DATA = new CompoundTag();
    /**
     * Decides which widgets the rebuild adds and which renderer each frame calls; change it
     * through switchView so that pages are reset, a refresh is requested and the widgets are
     * rebuilt.
     */
    private View view = View.HOME;
    /**
     * Recreated on every widget rebuild of the Party view and set to null for every other view, so
     * it must be null-checked before use.
     */
    private EditBox partyNameBox;
    /**
     * Carries the typed party name across rebuilds: the rebuild copies the old box's text here
     * before clearing widgets, and the new box starts from it.
     */
    private String partyNameDraft = "My Party";
    /**
     * A non-blank value means the screen is waiting for a key or mouse button; both input handlers
     * then send that input to finishPendingBind rather than handling it normally.
     */
    private String pendingBindMoveKey = "";
    /**
     * Display text only, used in the "Press any key" prompt and the Bind description line; the
     * bind itself uses pendingBindMoveKey.
     */
    private String pendingBindMoveName = "";
    /**
     * Clamped against the current move count and rows per page whenever the bindings page is laid
     * out or new data arrives.
     */
    private int skillPage = 0;
    private int techniquePage = 0;
    /**
     * Rows per bindings page from the most recent layout; the starting value lets clampSkillPage
     * work before the first layout has run.
     */
    private int rowsThisPage = SKILL_MOVES_PER_PAGE;
    /**
     * Must equal a node's "branch" string exactly for that node to be shown in the skill tree.
     */
    private String skillTreeBranch = "Health";
    /**
     * Updated at the start of every render and read by the hover and hit tests; -1 means no frame
     * has been drawn yet, so nothing counts as hovered until then.
     */
    private int lastMouseX = -1, lastMouseY = -1;

    // ═══ RACE PAGE palette: human leaf, curse leaf, and the seam between ═══
    private static final int HU_PAGE = 0xFFA8916A; // human leaf
    private static final int HU_INK = 0xFF3D2C17;  // human body text
    private static final int SEAM        = 0xFF080503; // the torn seam between the leaves
    /**
     * The page sound plays only when the hovered name changes to a non-empty one, so moving within
     * one row or off the index stays silent.
     */
    private String lastHoveredArchetype = ""; // to detect hover change for the page sound
    /**
     * Pixel offset of the race-page divider from the panel centre; eased each frame toward +58,
     * -58 or 0, and used by both the drawing and the click test.
     */
    private float dividerEase = 0f;

    /**
     * Can be set to an archetype with no kits, or to "" after a race click; the technique list
     * then falls back to the first archetype that has kits.
     */
    private String selectedArchetype = "Brawler";
    /**
     * Empty until a technique card is opened; the detail view draws a fallback message when
     * kitById finds no kit for it.
     */
    private String detailKitId = "";
    /**
     * Only used as the starting value of rowsThisPage; the real count is recomputed from screen
     * height in addSkillButtons.
     */
    private static final int SKILL_MOVES_PER_PAGE = 4;
    /**
     * Order of the skill tree tabs; the tab width is computed from the number of entries, so
     * adding a branch narrows every tab.
     */
    private static final String[] JI_BRANCHES = {"Health", "Focus", "Technique", "Body", "Innates"};

    /**
     * Candidate paths for the human book; a path is listed only if at least one kit names it as
     * its archetype.
     */
    private static final String[] ARCHETYPES_HUMAN = {"Brawler", "Striker", "Controller", "Summoner", "Specialist"};
    private static final String[] ARCHETYPES_CURSE = {"The Maw", "Ruin", "Blight", "Brood"};
    /**
     * Drawn struck through under the curse book's index as a caption; these names get no buttons
     * and cannot be chosen.
     */
    private static final String[] DISSOLVED_CURSE = {"Specialist"};

    /**
     * The book's race picks which archetype list is used for the index, the tabs and the fallback
     * selection.
     */
    private String[] archetypes() {
        return curseBook() ? ARCHETYPES_CURSE : ARCHETYPES_HUMAN;
    }

    /**
     * A missing "race" reads as an empty string, so the human book and theme are the default until
     * the race is known.
     */
    private boolean curseBook() {
        return "Curse".equalsIgnoreCase(DATA.m_128461_("race"));
    }

    /**
     * Called on init and again at the start of every frame, so a race change from receiveData or a
     * race click recolours the next frame without the screen being re-initialised.
     */
    private void applyTheme() {
        if (curseBook()) {
            COL_PANEL = 0xF00E0A08; COL_PANEL_INNER = 0xEE100C09; COL_PANEL_SHADE = 0xCC050302;
            COL_ACCENT = 0xFF6B2547; COL_ACCENT_DARK = 0xFF3D1830;
            COL_TEXT = 0xFFC4BBA1; COL_TEXT_SOFT = 0xFFB9AE93; COL_TEXT_DIM = 0xFF6B6252;
            COL_BAR_TRACK = 0xFF070504; COL_BAR_FILL = 0xFF6B2547;
            COL_BAR_FILL_HI = 0xFF8F3B63; COL_BAR_MAXED = 0xFF8F8570;
            COL_BAR_MAXED_HI = 0xFFB0A68E; COL_BAR_EDGE = 0xFF2B2418;
        } else {
            COL_PANEL = 0xF0A8916A; COL_PANEL_INNER = 0xEEB09A70; COL_PANEL_SHADE = 0xCC8C7749;
            COL_ACCENT = 0xFF6E1D16; COL_ACCENT_DARK = 0xFF8A6F2A;
            COL_TEXT = 0xFF3D2C17; COL_TEXT_SOFT = 0xFF6B5533; COL_TEXT_DIM = 0xFF8A7550;
            COL_BAR_TRACK = 0xFF8C7749; COL_BAR_FILL = 0xFF8A6F2A;
            COL_BAR_FILL_HI = 0xFFB8952F; COL_BAR_MAXED = 0xFF6E1D16;
            COL_BAR_MAXED_HI = 0xFF9A3227; COL_BAR_EDGE = 0xFF7D6842;
        }
    }

    /**
     * The HU_ and CU_ constants colour only the race page, which always shows both leaves no
     * matter which race is chosen; the COL_ fields below follow the chosen race.
     */
    private static final int HU_EDGE   = 0xFF8C7749; // human rules and seam fringe
    private static final int HU_SOFT   = 0xFF6B5533; // faded captions
    private static final int HU_RUBRIC = 0xFF6E1D16; // chapter rubric
    private static final int CU_PAGE   = 0xFF0B0705; // curse leaf
    private static final int CU_EDGE   = 0xFF3A3228; // curse rules and seam fringe
    private static final int CU_SOFT   = 0xFF6B6252; // faded captions
    private static final int CU_BRUISE = 0xFF6B2547; // bruised rubric

    private static final int CU_BONE   = 0xFFC4BBA1; // bone (body text)

    // Theme colours, set by applyTheme() from the book's race.
    private int COL_PANEL;
    private int COL_PANEL_INNER;
    private int COL_PANEL_SHADE;
    private int COL_ACCENT;
    private int COL_ACCENT_DARK;
    private int COL_TEXT;
    private int COL_TEXT_SOFT;
    private int COL_TEXT_DIM;
    private int COL_BAR_TRACK;
    private int COL_BAR_FILL;
    private int COL_BAR_FILL_HI;
    private int COL_BAR_MAXED;
    private int COL_BAR_MAXED_HI;
    private int COL_BAR_EDGE;

    /**
     * First index row's text Y and the row pitch, shared by hit testing, the invisible row buttons
     * and drawing; for example, the third row (i = 2) sits at 122 + 2 × 22 = 166.
     */
    private static final int HALL_ROW_START = 122;
    private static final int HALL_ROW_H = 22;

    public JjcRpgMenuScreen() {
        // The title component is not drawn by this class's render, which draws its own banner text
        // instead.
        super(Component.m_237113_("JJC RPG Menu"));
    }

    /**
     * Entry point for server data; it swaps the snapshot, then either opens the menu on a forced
     * request or adjusts the view of a menu that is already open.
     */
    public static void receiveData(CompoundTag data) {
        // Read from the old snapshot before it is replaced, so the third rule below can spot the
        // moment a kit first becomes chosen (false before, true now).
        boolean hadChosenKit = DATA.m_128471_("hasChosenKit");
        // A null payload becomes an empty tag, so every later read falls back to defaults instead
        // of failing.
        DATA = data == null ? new CompoundTag() : data;
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a player and a level the data is still stored, but no screen is opened or
        // changed.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;

        // A forced open happens only when no other screen is showing; if another screen is open,
        // the request does nothing this time.
        if (DATA.m_128471_("forceOpenMenu") && minecraft.f_91080_ == null) {
            JjcRpgMenuScreen screen = new JjcRpgMenuScreen();
            // A forced open starts at race selection, or at the archetype index once a race is
            // already recorded.
            screen.view = initialSelectionView();
            minecraft.m_91152_(screen);
            return;
        }

        // Rules for an open menu in priority order: a forced open pulls any non-selection view
        // back to selection; a forced open on the archetype index with no race goes back to race
        // choice; a newly chosen kit moves the player from selection to the record.
        if (minecraft.f_91080_ instanceof JjcRpgMenuScreen screen) {
            if (DATA.m_128471_("forceOpenMenu")
                    && screen.view != View.CT_SELECT
                    && screen.view != View.CT_DETAIL
                    && screen.view != View.RACE_SELECT
                    && screen.view != View.ARCHETYPE_SELECT) {
                screen.view = initialSelectionView();
            } else if (DATA.m_128471_("forceOpenMenu") && screen.view == View.ARCHETYPE_SELECT && !DATA.m_128471_("hasChosenRace")) {
                screen.view = View.RACE_SELECT;
            } else if (DATA.m_128471_("hasChosenKit") && !hadChosenKit
                    && (screen.view == View.ARCHETYPE_SELECT || screen.view == View.CT_SELECT
                    || screen.view == View.CT_DETAIL || screen.view == View.RACE_SELECT)) {
                screen.view = View.HOME;
            }
            // New data can shrink the move list, so the page is clamped and the widgets are
            // rebuilt to show the new values.
            screen.clampSkillPage();
            screen.m_232761_();
        }
    }

    /**
     * Toggle bound to a key: closes this menu if it is open and allowed to close, otherwise opens
     * it only when no other screen is showing.
     */
    public static void toggleManually() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        if (minecraft.f_91080_ instanceof JjcRpgMenuScreen open) {
            // During mandatory selection with no kit chosen, closing is refused and the toggle
            // does nothing.
            if (!open.m_6913_()) return;
            minecraft.m_91152_(null);
            return;
        }
        if (minecraft.f_91080_ != null) return;

        JjcRpgMenuScreen screen = new JjcRpgMenuScreen();
        // Players who have already chosen a kit open on the record; others open on the selection
        // step they have reached.
        screen.view = DATA.m_128471_("hasChosenKit") ? View.HOME : initialSelectionView();
        minecraft.m_91152_(screen);
    }

    /**
     * False until the first snapshot with at least one entry has arrived, because DATA starts as
     * an empty tag.
     */
    public static boolean hasReceivedData() {
        return DATA != null && !DATA.m_128456_();
    }

    private static View initialSelectionView() {
        return DATA.m_128471_("hasChosenRace") ? View.ARCHETYPE_SELECT : View.RACE_SELECT;
    }

    /**
     * Returns a new list of the binding entries, so callers can add or remove elements without
     * changing DATA's list.
     */
    public static List<CompoundTag> physicalBindingsSnapshot() {
        List<CompoundTag> out = new ArrayList<>();
        // Type 10 asks for a list of compound tags; a missing key gives an empty list and so an
        // empty snapshot.
        ListTag list = DATA.m_128437_("physicalBindings", 10);
        for (int i = 0; i < list.size(); i++) out.add(list.m_128728_(i).m_6426_());
        return out;
    }

    @Override
    protected void m_7856_() {
        // Both caches are dropped on init, so a resource pack change takes effect the next time
        // the screen is opened or resized.
        resourceCache.clear();   // entering the screen re-reads the real resource state
        tomeFontCached = null;   // and re-asks whether the font is present
        applyTheme();
        // Each init asks the server for fresh data, and the widgets are built at once from
        // whatever snapshot is already held.
        requestRefresh();
        m_232761_();
    }

    @Override
    protected void m_232761_() {
        // The text must be saved before the widgets are cleared, because the old box is thrown
        // away and a new one is built from the draft.
        if (partyNameBox != null) partyNameDraft = partyNameBox.m_94155_();
        m_169413_();
        partyNameBox = null;
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        // Top of the content area handed to most of the per-view builders.
        int top = 84;

        if (view == View.HOME) {
            // Five view buttons, each 72 wide and 76 apart, starting 190 left of centre; on a
            // 400-wide screen they start at x = 10, 86, 162, 238 and 314, and the last one ends at
            // 386.
            View[] views = {View.PROFILE, View.PARTY, View.QUESTS, View.SKILL_TREE, View.INNATE_BINDINGS};
            for (int i = 0; i < views.length; i++) {
                addMenuButton(views[i].title, views[i], f_96543_ / 2 - 190 + i * 76, f_96544_ - 58, 72, 20);
            }
            m_142416_(Button.m_253074_(Component.m_237113_("Circulation"), b -> switchView(View.CIRCULATION)).m_252987_(f_96543_ / 2 - 150, f_96544_ - 34, 100, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_()).m_252987_(f_96543_ / 2 + 50, f_96544_ - 34, 100, 20).m_253136_());
            return;
        }

        // Circulation has its own footer that returns to the record, with no Refresh button.
        if (view == View.CIRCULATION) {
            addCirculationButtons(panelLeft, top);
            m_142416_(Button.m_253074_(Component.m_237113_("< Record"), b -> switchView(View.HOME)).m_252987_(panelLeft + 18, f_96544_ - 34, 92, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_()).m_252987_(panelRight - 100, f_96544_ - 34, 82, 20).m_253136_());
            return;
        }

        // While a kit is still unchosen, the four selection views get no Back, Refresh or Close
        // buttons, so the player cannot leave the choice; the archetype index alone gets a way
        // back to race choice.
        boolean mandatorySelection = !DATA.m_128471_("hasChosenKit")
                && (view == View.RACE_SELECT || view == View.ARCHETYPE_SELECT
                || view == View.CT_SELECT || view == View.CT_DETAIL);
        if (!mandatorySelection) {
            m_142416_(Button.m_253074_(Component.m_237113_("< Back"), b -> switchView(backView())).m_252987_(panelLeft + 18, f_96544_ - 34, 82, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), b -> requestRefresh()).m_252987_(f_96543_ / 2 - 40, f_96544_ - 34, 80, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_()).m_252987_(panelRight - 100, f_96544_ - 34, 82, 20).m_253136_());
        } else if (view == View.ARCHETYPE_SELECT) {
            m_142416_(Button.m_253074_(Component.m_237113_("< Path"), b -> switchView(View.RACE_SELECT)).m_252987_(panelLeft + 18, f_96544_ - 34, 92, 20).m_253136_());
        }

        // Home and Circulation returned earlier; views not listed here get only the footer
        // buttons.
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
            // The retired progression views show one shared pair of buttons pointing to the skill
            // tree.
            case CE_CAP, RCT, DOMAIN, COMBAT_STYLE, BINDING_VOWS -> addDeprecatedProgressionButtons(panelLeft + 24, top + 58);
            default -> {
            }
        }
    }

    private void addMenuButton(String label, View target, int x, int y, int w, int h) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), b -> switchView(target)).m_252987_(x, y, w, h).m_253136_());
    }

    // ═══ RACE PAGE ═══
    // Two leaves split by a divider that leans toward the hovered side.

    private int racePageTop() { return 64; }
    private int racePageBottom() { return f_96544_ - 44; }
    /**
     * The click test uses this same value, so the boundary between choosing human or curse moves
     * with the seam as it eases toward the hovered side.
     */
    private int raceDivider() { return ((panelLeft() + panelRight()) / 2) + (int) dividerEase; }

    /**
     * No widgets are added here: each whole leaf is the click target, and m_6375_ handles those
     * clicks directly.
     */
    private void addRaceButtons(int x, int y) { /* race clicks are handled in m_6375_ */ }



    /**
     * Reads the mouse position stored by render, so the hover state and the dimmed leaf follow the
     * cursor from the same frame.
     */
    private void renderRaceOverview(GuiGraphics g, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        int top = racePageTop();
        int bottom = racePageBottom();
        int divider = raceDivider();

        // The cursor counts only inside the page band and the panel; outside it neither side is
        // hovered and the divider eases back to the centre.
        boolean inPage = lastMouseY >= top && lastMouseY <= bottom
                && lastMouseX >= panelLeft && lastMouseX <= panelRight;
        boolean hoverLeft = inPage && lastMouseX < divider;
        boolean hoverRight = inPage && lastMouseX >= divider;

        // ── The two pages ──
        g.m_280509_(panelLeft, top, divider, bottom, HU_PAGE);
        g.m_280509_(divider, top, panelRight, bottom, CU_PAGE);

        // ── The torn seam along the divider: the seam texture if present,
        //    otherwise a drawn jagged line with fringe ticks on both sides.
        if (hasResource(TEX_SEAM)) {
            // A 16-pixel strip of the seam texture, centred on the divider, tiled down the full
            // page height.
            tileTexture(g, TEX_SEAM, divider - 8, top, divider + 8, bottom, 16, 64, 0, 0);
        } else {
            // Without the texture, each pixel row gets a 6-pixel dark bar shifted sideways by a
            // wobble made of two sine waves.
            for (int yy = top; yy < bottom; yy++) {
                // The sum stays between -5 and 5 before it is truncated; for yy = 4, 3·sin(1.48) ≈
                // 2.99 and 2·sin(4.52) ≈ -1.96, which gives 1.03 and so a bite of 1.
                int bite = (int) (Math.sin(yy * 0.37) * 3 + Math.sin(yy * 1.13) * 2);
                g.m_280509_(divider + bite - 3, yy, divider + bite + 3, yy + 1, SEAM);
                // Fringe ticks appear every 11th row on the human side and every 13th row on the
                // curse side, so the two fringes do not line up.
                if (yy % 11 == 0) g.m_280509_(divider + bite - 6, yy, divider + bite - 3, yy + 1, HU_EDGE);
                if (yy % 13 == 0) g.m_280509_(divider + bite + 3, yy, divider + bite + 6, yy + 1, CU_EDGE);
            }
        }

        // ── Left leaf inscription ──
        int pad = 16;
        // Text width of the left leaf; with a 520-wide panel it is 260 − 32 − 6 = 222 when centred
        // and 164 when the divider has eased 58 to the left, and the text is skipped below 40.
        int lw = divider - panelLeft - pad * 2 - 6;
        if (lw > 40) {
            int lx = panelLeft + pad;
            g.m_280614_(f_96547_, book("the ordered path"), lx, top + 14, HU_SOFT, false);
            g.m_280614_(f_96547_, book("Born as a Human"), lx, top + 30, HU_RUBRIC, false);
            g.m_280509_(lx, top + 42, lx + lw, top + 43, HU_EDGE);
            // Up to 10 lines at 12 pixels each; anything longer ends with an ellipsis added by
            // wrapText.
            renderLeaded(g, "Individuals capable of using sorcery. Most humans use these abilities to defend humanity from cursed spirits. Some, however, use their powers to do horrendous acts - at which point they'd be classified as a 'Curse User'.", lx, top + 52, lw, HU_INK, 10);
            g.m_280614_(f_96547_, book("recognized \u2022 graded \u2022 hunted with"), lx, bottom - 20, HU_SOFT, false);
        }

        // ── Right leaf inscription ──
        int rw = panelRight - divider - pad * 2 - 6;
        if (rw > 40) {
            int rx = divider + pad + 6;
            g.m_280614_(f_96547_, book("the other side of the line"), rx, top + 14, CU_SOFT, false);
            g.m_280614_(f_96547_, book("Born as a Curse"), rx, top + 30, CU_BRUISE, false);
            g.m_280509_(rx, top + 42, rx + rw, top + 43, CU_EDGE);
            renderLeaded(g, "A race of spiritual beings invisible to humans, incarnated from the cursed energy that leaks out of humans over time due to their negative emotions. Cursed spirits haunt and bring harm to humanity, and are consequently the primary targets of humans and their exorcist work.", rx, top + 52, rw, CU_BONE, 12);
            g.m_280614_(f_96547_, book("feared \u2022 unranked \u2022 unwritten"), rx, bottom - 20, CU_SOFT, false);
        }

        // ── Darken the leaf the cursor is NOT on ──
        if (hoverLeft) {
            g.m_280509_(divider, top, panelRight, bottom, 0x99000000);
        } else if (hoverRight) {
            g.m_280509_(panelLeft, top, divider, bottom, 0x99000000);
        }

        // ── Ease the divider toward the hovered side ──
        float target = hoverLeft ? 58f : hoverRight ? -58f : 0f;
        dividerEase += (target - dividerEase) * 0.18f;
    }

    // ═══ ARCHETYPE INDEX ═══
    // The index of paths stands left of the spine, with dot leaders to
    // roman-numeral counts; the entry for the hovered or selected path is on the right.

    private int spineX() { return panelLeft() + Math.max(150, (panelWidth() * 42) / 100); }
    private int indexLeft() { return panelLeft() + 18; }
    private int indexRight() { return spineX() - 14; }
    private int entryLeft() { return spineX() + 16; }
    private int entryRight() { return panelRight() - 18; }

    // Only paths that have at least one technique are listed.
    private List<String> visibleArchetypes() {
        List<String> out = new ArrayList<>();
        for (String a : archetypes()) {
            if (countKits(a) > 0) out.add(a);
        }
        return out;
    }

    private int hallRowY(int i) { return HALL_ROW_START + i * HALL_ROW_H; }

    // Hit detection uses the mouse position the renderer stores each frame.
    private String hoveredArchetype() {
        List<String> vis = visibleArchetypes();
        for (int i = 0; i < vis.size(); i++) {
            int rowY = hallRowY(i);
            if (lastMouseX >= indexLeft() && lastMouseX <= indexRight()
                    && lastMouseY >= rowY - 4 && lastMouseY < rowY - 4 + HALL_ROW_H) {
                return vis.get(i);
            }
        }
        return "";
    }

    /**
     * Which entry the right page shows: the hovered row first, then the selected path if it is
     * still listed, then the first listed path; empty only when no path has kits.
     */
    private String facingArchetype() {
        String hov = hoveredArchetype();
        if (!hov.isEmpty()) return hov;
        List<String> vis = visibleArchetypes();
        if (vis.contains(selectedArchetype)) return selectedArchetype;
        return vis.isEmpty() ? "" : vis.get(0);
    }

    // Invisible button over an index row; plays a page sound when pressed.

    private static class HitboxButton extends Button {
        HitboxButton(int x, int y, int w, int h, Component msg, OnPress onPress) {
            super(x, y, w, h, msg, onPress, f_252438_);
        }
        @Override public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) { /* invisible */ }
        @Override public void m_7435_(SoundManager sounds) {
            sounds.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 0.9f, 0.7f));
        }
    }

    /**
     * The buttons fill the index column (at least 40 wide) at each row's hit band; a click selects
     * the path, clears any open technique and goes to the technique list.
     */
    private void addArchetypeButtons(int x, int y) {
        List<String> vis = visibleArchetypes();
        for (int i = 0; i < vis.size(); i++) {
            String archetype = vis.get(i);
            m_142416_(new HitboxButton(indexLeft(), hallRowY(i) - 4,
                    Math.max(40, indexRight() - indexLeft()), HALL_ROW_H,
                    Component.m_237113_(archetype), b -> {
                selectedArchetype = archetype;
                detailKitId = "";
                techniquePage = 0;
                switchView(View.CT_SELECT);
            }));
        }
    }

    /**
     * Left column of path tabs and a paged grid of technique cards for the selected path.
     */
    private void addCtButtons(int x, int y) {
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        // If the selected path has no kits, for example "" after a race click, the first path with
        // kits is used; if none has kits the selection stays empty and the grid shows its
        // placeholder.
        if (kitsForArchetype(selectedArchetype).isEmpty()) {
            for (String a : archetypes()) { if (!kitsForArchetype(a).isEmpty()) { selectedArchetype = a; break; } }
        }
        int tabTop = 108;
        int top = 138;
        int bottom = f_96544_ - 64;
        int tabX = panelLeft + 14;
        int tabW = 100;
        int tabY = tabTop;
        // One tab per path with kits, 26 apart; the selected tab is inactive so it reads as the
        // current one.
        for (String archetype : archetypes()) {
            if (kitsForArchetype(archetype).isEmpty()) continue;
            Button tab = Button.m_253074_(Component.m_237113_(shortName(archetype, 14)), b -> {
                selectedArchetype = archetype;
                detailKitId = "";
                techniquePage = 0;
                switchView(View.CT_SELECT);
            }).m_252987_(tabX, tabY, tabW, 22).m_253136_();
            tab.f_93623_ = !selectedArchetype.equals(archetype);
            m_142416_(tab);
            tabY += 26;
        }
        List<CompoundTag> kits = kitsForArchetype(selectedArchetype);
        int gridX = panelLeft + 124;
        // Example: a 520-wide panel gives gridW = 520 − 124 − 16 = 380, which is 2 columns of (380
        // − 8) / 2 = 186; on a 360-tall screen rows = (296 − 138 − 30) / 50 = 2, so 4 cards fit
        // per page.
        int gridW = Math.max(160, panelRight - gridX - 16);
        int columns = gridW >= 320 ? 2 : 1;
        int gap = 8;
        int cardW = (gridW - gap * (columns - 1)) / columns;
        int cardH = 42;
        int rows = Math.max(1, (bottom - top - 30) / (cardH + gap));
        int perPage = Math.max(1, rows * columns);
        // Ceiling division with a floor of one page; 9 kits at 4 per page gives 3 pages, and an
        // empty list still has page 1.
        int pageCount = Math.max(1, (kits.size() + perPage - 1) / perPage);
        // The list can shrink after new data or a path change, so the page is clamped before the
        // slice is taken.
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
            // A check marks the player's own technique and a cross marks one claimed by someone
            // else; with no role, the archetype name is shown instead.
            String label = (chosen ? "✓ " : taken ? "✕ " : "") + kit.m_128461_("name") + " | " + role;
            Button button = Button.m_253074_(Component.m_237113_(shortName(label, Math.max(20, cardW / 6))), b -> {
                detailKitId = id;
                switchView(View.CT_DETAIL);
            }).m_252987_(bx, by, cardW, cardH).m_253136_();
            // Cards claimed by others are inactive, but the player's own claimed card stays
            // clickable so its details can still be read.
            button.f_93623_ = !taken || chosen;
            m_142416_(button);
        }
        if (kits.isEmpty()) {
            m_142416_(Button.m_253074_(Component.m_237113_("No techniques available in this path"), b -> {})
                    .m_252987_(gridX, top, gridW, 24).m_253136_()).f_93623_ = false;
        }
        // Page buttons rebuild widgets directly instead of switching view, so turning a page sends
        // no refresh request.
        if (pageCount > 1) {
            Button prev = Button.m_253074_(Component.m_237113_("< Page"), b -> {
                techniquePage = Math.max(0, techniquePage - 1);
                m_232761_();
            }).m_252987_(gridX, bottom - 20, 76, 20).m_253136_();
            prev.f_93623_ = techniquePage > 0;
            m_142416_(prev);
            m_142416_(Button.m_253074_(Component.m_237113_("Page " + (techniquePage + 1) + "/" + pageCount), b -> {})
                    .m_252987_(gridX + 82, bottom - 20, 100, 20).m_253136_()).f_93623_ = false;
            Button next = Button.m_253074_(Component.m_237113_("Page >"), b -> {
                techniquePage = Math.min(pageCount - 1, techniquePage + 1);
                m_232761_();
            }).m_252987_(gridX + 188, bottom - 20, 76, 20).m_253136_();
            next.f_93623_ = techniquePage < pageCount - 1;
            m_142416_(next);
        }
    }

    /**
     * Back and Confirm for one technique; a kit that can no longer be found leaves only a way back
     * to the list.
     */
    private void addCtDetailButtons(int x, int y) {
        CompoundTag kit = kitById(detailKitId);
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int buttonY = f_96544_ - 58;
        if (kit == null) {
            m_142416_(Button.m_253074_(Component.m_237113_("Back to Techniques"), b -> switchView(View.CT_SELECT)).m_252987_(panelLeft + 24, buttonY, 150, 20).m_253136_());
            return;
        }
        boolean taken = kit.m_128471_("taken");
        boolean chosen = detailKitId.equals(DATA.m_128461_("selectedKit"));
        String confirm = chosen ? "Selected" : taken ? "Already Claimed" : "Confirm: " + kit.m_128461_("name");
        m_142416_(Button.m_253074_(Component.m_237113_("< Back"), b -> switchView(View.CT_SELECT)).m_252987_(panelLeft + 24, buttonY, 95, 20).m_253136_());
        Button confirmButton = Button.m_253074_(Component.m_237113_(shortName(confirm, 32)), b -> sendAction("choose_kit", detailKitId)).m_252987_(panelRight - 205, buttonY, 180, 20).m_253136_();
        // Confirm is usable only while the kit is unclaimed and the player has no kit yet;
        // pressing it just sends choose_kit, and the view changes once the server's data arrives.
        confirmButton.f_93623_ = !taken && !DATA.m_128471_("hasChosenKit");
        m_142416_(confirmButton);
    }

    /**
     * Returns the first kit whose id matches, or null when there is none or the id is null.
     */
    private CompoundTag kitById(String id) {
        ListTag kits = DATA.m_128437_("kits", 10);
        for (int i = 0; i < kits.size(); i++) {
            CompoundTag kit = kits.m_128728_(i);
            if (id != null && id.equals(kit.m_128461_("id"))) return kit;
        }
        return null;
    }

    /**
     * Kits for one path, in the server's order, with blank ids skipped and only the first entry
     * kept for a repeated id.
     */
    private List<CompoundTag> kitsForArchetype(String archetype) {
        LinkedHashMap<String, CompoundTag> byId = new LinkedHashMap<>();
        ListTag kits = DATA.m_128437_("kits", 10);
        // Before a kit is chosen, kits marked not allowed are hidden; a kit without an "allowed"
        // entry counts as allowed, and after a kit is chosen every kit of the path is listed.
        boolean filterRace = !DATA.m_128471_("hasChosenKit");
        for (int i = 0; i < kits.size(); i++) {
            CompoundTag kit = kits.m_128728_(i);
            String id = kit.m_128461_("id");
            if (id.isBlank() || byId.containsKey(id)) continue;
            String cat = kit.m_128461_("archetype");
            if (archetype.equals(cat) && (!filterRace || !kit.m_128441_("allowed") || kit.m_128471_("allowed"))) {
                byId.put(id, kit);
            }
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * Builds the whole filtered list on every call, and it is called several times per index row
     * each frame.
     */
    private int countKits(String archetype) {
        return kitsForArchetype(archetype).size();
    }

    private String archetypeDescription(String archetype) {
        return switch (archetype) {
            case "Brawler" -> "Sorcery worn on the body. Close the distance, endure the trade, break them by hand.";
            case "Striker" -> "Cursed energy made destructive. Flame, stone, blood, and burst that ends exchanges.";
            case "Controller" -> "Rule the ground between you. Zoning, displacement, denial, and space made hostile.";
            case "Summoner" -> "Fight through bound things. Shikigami, corpses, and curses that answer to your vow.";
            case "The Maw" -> "It goes in close because that is where the eating happens. Touch is the whole technique.";
            case "Ruin" -> "Something was standing. Now it is not. The distinction is the only thing recorded here.";
            case "Blight" -> "Nothing is struck. Things simply stop being able to continue, in an order it chose.";
            case "Brood" -> "One is nothing. It was never one. Counting them is the mistake that kills the counter.";
            // Covers "Specialist" and any path name not listed above.
            default -> "Techniques that argue with reality itself. Contracts, souls, judgement, and strange conditions.";
        };
    }

    private void addProfileButtons(int x, int y) {
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh Profile"), b -> requestRefresh()).m_252987_(x, y + 112, 300, 20).m_253136_());
    }

    private void addPartyButtons(int x, int y) {
        partyNameBox = new EditBox(f_96547_, x, y, 300, 20, Component.m_237113_("Party Name"));
        partyNameBox.m_94199_(32);
        partyNameBox.m_94144_(partyNameDraft);
        m_142416_(partyNameBox);
        // The supplier is read when the button is pressed, so the current box text is sent; the
        // "My Party" fallback applies only if the box is gone by then.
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

    /**
     * Skill tree: a row of branch tabs, then the current branch's nodes in two columns, each a buy
     * button with a caption button below it.
     */
    private void addJujutsuSkillTreeButtons(int x, int y) {
        int panelLeft = panelLeft() + 14;
        int branchY = 118;
        // With a 520-wide panel each tab is (520 − 48) / 5 − 2 = 92 wide, with 62 as the minimum.
        int branchW = Math.max(62, (panelWidth() - 40 - 8) / JI_BRANCHES.length - 2);
        for (int i = 0; i < JI_BRANCHES.length; i++) {
            String branch = JI_BRANCHES[i];
            String label = branch.equals(skillTreeBranch) ? "» " + branch : branch;
            Button branchButton = Button.m_253074_(Component.m_237113_(label), b -> {
                skillTreeBranch = branch;
                m_232761_();
            }).m_252987_(panelLeft + i * (branchW + 2), branchY, branchW, 20).m_253136_();
            // The current branch's tab is inactive and marked with », which shows which branch is
            // open.
            branchButton.f_93623_ = !branch.equals(skillTreeBranch);
            m_142416_(branchButton);
        }

        ListTag nodes = DATA.m_128437_("jiNodes", 10);
        int top = 150;
        int rowH = 46;
        // Two columns with a 6-pixel gap; a 520-wide panel gives (520 − 46) / 2 = 237 per column.
        int colW = (panelWidth() - 40 - 6) / 2;
        int index = 0;
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag node = nodes.m_128728_(i);
            if (!skillTreeBranch.equals(node.m_128461_("branch"))) continue;
            int col = index % 2;
            int row = index / 2;
            int xx = panelLeft + col * (colW + 6);
            int yy = top + row * rowH;
            // Nodes are placed until the next one would pass 44 pixels above the screen bottom;
            // the remaining nodes of the branch are not shown, since this view has no paging.
            if (yy + 37 > f_96544_ - 44) break;
            String id = node.m_128461_("id");
            String name = node.m_128461_("name");
            int level = node.m_128451_("level");
            // The maximum is floored at 1 so a missing value never shows as "x/0".
            int max = Math.max(1, node.m_128451_("max"));
            int cost = node.m_128451_("cost");
            boolean req = node.m_128471_("prereqUnlocked");
            boolean maxed = node.m_128471_("maxed");
            String label;
            // Three label states: maxed shows a check and level, a missing prerequisite shows
            // LOCKED, and otherwise level, maximum and SP cost are shown.
            if (maxed) label = "✓ " + shortName(name, 18) + " " + level + "/" + max;
            else if (!req) label = "LOCKED: " + shortName(name, 14);
            else label = shortName(name, 15) + " " + level + "/" + max + "  " + cost + "SP";
            Button nodeButton = Button.m_253074_(Component.m_237113_(label), b -> sendAction("ji_node", id))
                    .m_252987_(xx, yy, colW, 20).m_253136_();
            // Only nodes with their prerequisite met and not yet maxed can be clicked; a click
            // sends the node id as ji_node.
            nodeButton.f_93623_ = req && !maxed;
            m_142416_(nodeButton);
            String desc = shortName(node.m_128461_("description"), 30);
            // An inactive button used as a caption for the node's shortened description.
            Button descButton = Button.m_253074_(Component.m_237113_(desc), b -> {})
                    .m_252987_(xx, yy + 20, colW, 16).m_253136_();
            descButton.f_93623_ = false;
            m_142416_(descButton);
            index++;
        }
    }

    /**
     * Innate bindings: one locked label plus one Bind button per move on the current page, with a
     * Domain bind button at the bottom.
     */
    private void addSkillButtons(int x, int y) {
        ListTag moves = DATA.m_128437_("moves", 10);
        int panelLeft = panelLeft() + 20;
        boolean bindingKey = !pendingBindMoveKey.isBlank();
        // While a bind prompt is showing, the whole list moves down 20 pixels to make room for it.
        int top = bindingKey ? 164 : 144;
        int rowH = 26;
        int footerTop = f_96544_ - 70;
        // Rows that fit above the footer, clamped to 1..5; a 300-tall screen gives (230 − 148) /
        // 26 = 3 and a 400-tall screen gives 7, capped at 5.
        rowsThisPage = Math.max(1, Math.min(5, Math.max(1, (footerTop - top - 4) / rowH)));

        if (bindingKey) {
            // Pressing the prompt clears the pending bind, so this one button both shows the
            // target and cancels it.
            m_142416_(Button.m_253074_(Component.m_237113_("Press any key for: " + shortName(pendingBindMoveName, 28) + "  [Cancel]"), b -> {
                pendingBindMoveKey = "";
                pendingBindMoveName = "";
                m_232761_();
            }).m_252987_(panelLeft, 106, Math.min(420, panelWidth() - 40), 20).m_253136_());
        }

        int totalMoves = moves.size();
        int pageCount = Math.max(1, (totalMoves + rowsThisPage - 1) / rowsThisPage);
        if (skillPage >= pageCount) skillPage = pageCount - 1;
        if (skillPage < 0) skillPage = 0;
        int startIndex = skillPage * rowsThisPage;
        int endIndex = Math.min(totalMoves, startIndex + rowsThisPage);

        // The pager appears only when the moves do not all fit on one page.
        if (totalMoves > rowsThisPage) {
            int pageY = bindingKey ? 136 : 112;
            m_142416_(Button.m_253074_(Component.m_237113_("< Page"), b -> {
                skillPage = Math.max(0, skillPage - 1);
                m_232761_();
            }).m_252987_(panelLeft, pageY, 80, 20).m_253136_()).f_93623_ = skillPage > 0;
            m_142416_(Button.m_253074_(Component.m_237113_("Page " + (skillPage + 1) + "/" + pageCount), b -> {})
                    .m_252987_(panelLeft + 92, pageY, 156, 20).m_253136_()).f_93623_ = false;
            m_142416_(Button.m_253074_(Component.m_237113_("Page >"), b -> {
                skillPage = Math.min(pageCount - 1, skillPage + 1);
                m_232761_();
            }).m_252987_(panelLeft + 260, pageY, 80, 20).m_253136_()).f_93623_ = skillPage < pageCount - 1;
        }

        int row = 0;
        for (int i = startIndex; i < endIndex; i++) {
            CompoundTag m = moves.m_128728_(i);
            int yy = top + row * rowH;
            // Guards against a row spilling into the footer if rowsThisPage is larger than the
            // space allows.
            if (yy + 20 > footerTop) break;
            String key = m.m_128461_("key");
            String name = m.m_128461_("name");
            int absoluteIndex = m.m_128451_("absoluteIndex");
            boolean unlocked = m.m_128471_("unlocked");
            boolean prereq = m.m_128471_("prereqUnlocked");
            int tier = m.m_128451_("tier");
            String bound = boundKeyNameForMove(key);
            String shownName = shortName(name, 24);
            // Three states: unlocked shows a check and tier, locked with its prerequisite met
            // shows TREE LOCKED, and otherwise REQ LOCKED.
            String label = unlocked
                    ? "✓ " + shownName + "  Tier " + tier
                    : prereq ? "TREE LOCKED: " + shownName + " T" + tier : "REQ LOCKED: " + shownName;
            int rowW = Math.min(420, panelWidth() - 40);
            int bindW = 122;
            // With the full 420 row width the label takes 420 − 122 − 8 = 290 pixels, and never
            // less than 190 on narrow panels.
            int labelW = Math.max(190, rowW - bindW - 8);
            Button nodeButton = Button.m_253074_(Component.m_237113_(label), b -> {})
                    .m_252987_(panelLeft, yy, labelW, 20).m_253136_();
            nodeButton.f_93623_ = false;
            m_142416_(nodeButton);
            Button bindButton = Button.m_253074_(Component.m_237113_(unlocked ? "Bind: " + shortName(bound, 9) : "Bind: ---"), b -> {
                pendingBindMoveKey = key;
                // The move name gets a one-based position taken from the server's absoluteIndex,
                // so the player can tell apart moves with the same name.
                pendingBindMoveName = name + " [#" + (absoluteIndex + 1) + "]";
                m_232761_();
            }).m_252987_(panelLeft + labelW + 8, yy, bindW, 20).m_253136_();
            bindButton.f_93623_ = unlocked;
            m_142416_(bindButton);
            row++;
        }

        String domainKey = DATA.m_128461_("domainMoveKey");
        String domainName = DATA.m_128461_("domainMoveName").isBlank() ? "Domain Expansion" : DATA.m_128461_("domainMoveName");
        // Domain binding is offered only when the skill is unlocked and the server has given a
        // non-blank move key for it.
        boolean domainUnlocked = DATA.m_128471_("skillDomain") && !domainKey.isBlank();
        Button bindDomain = Button.m_253074_(Component.m_237113_(domainUnlocked ? "Bind Domain: " + boundKeyNameForMove(domainKey) : "Bind Domain: locked in Skill Tree"), b -> {
            pendingBindMoveKey = domainKey;
            pendingBindMoveName = domainName;
            m_232761_();
        }).m_252987_(panelLeft, footerTop + 6, Math.min(420, panelWidth() - 40), 20).m_253136_();
        bindDomain.f_93623_ = domainUnlocked;
        m_142416_(bindDomain);
    }

    /**
     * Returns the first binding for the move, using "Key n" when the stored name is blank and
     * "Unbound" when no binding exists.
     */
    private String boundKeyNameForMove(String moveKey) {
        ListTag list = DATA.m_128437_("physicalBindings", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            if (moveKey.equals(tag.m_128461_("move"))) return tag.m_128461_("keyName").isBlank() ? "Key " + tag.m_128451_("keyCode") : tag.m_128461_("keyName");
        }
        return "Unbound";
    }

    private String shortName(String name) { return shortName(name, 13); }

    /**
     * Shortens a label to at most maxChars characters (minimum 5), ending in an ellipsis when cut;
     * "Domain Expansion: Malevolent Shrine" at 13 first becomes "Domain: Malevolent Shrine", then
     * "Domain: Male…".
     */
    private String shortName(String name, int maxChars) {
        if (name == null) return "Move";
        int max = Math.max(5, maxChars);
        String n = name.replace("Domain Expansion", "Domain").replace("Ultimate cash-out", "Ultimate");
        return n.length() > max ? n.substring(0, max - 1) + "…" : n;
    }

    /**
     * Capacity button plus four core stat buttons; missing or non-positive maximum and step values
     * fall back to 6000 and 200.
     */
    private void addCeCapButtons(int x, int y) {
        int cap = i("ceCap");
        int max = i("ceCapMax") <= 0 ? 6000 : i("ceCapMax");
        int step = i("ceCapStep") <= 0 ? 200 : i("ceCapStep");
        int cost = i("ceCapUpgradeCost");
        // Maxed either when the server says so or when the capacity has reached its maximum,
        // whichever comes first.
        boolean maxed = b("ceCapMaxed") || cap >= max;
        String label = maxed ? "Capacity Maxed: " + cap + "/" + max : "Capacity +" + step + "  Cost: " + cost;
        Button capButton = Button.m_253074_(Component.m_237113_(label), b -> sendAction("ce_upgrade", "")).m_252987_(x, y, 260, 20).m_253136_();
        capButton.f_93623_ = !maxed;
        m_142416_(capButton);
        addCoreStatButton("Output", "ceOutput", "ceOutputCost", "ce_output", x, y + 26);
        addCoreStatButton("Efficiency", "ceEfficiency", "ceEfficiencyCost", "ce_efficiency", x, y + 52);
        addCoreStatButton("Recovery", "ceRecovery", "ceRecoveryCost", "ce_recovery", x, y + 78);
        addCoreStatButton("Control", "ceControl", "ceControlCost", "ce_control", x, y + 104);
    }

    /**
     * Core stats share one maximum, 10 when the server sends none; a maxed stat's button is
     * inactive.
     */
    private void addCoreStatButton(String label, String levelKey, String costKey, String action, int x, int y) {
        int level = i(levelKey);
        int max = i("ceCoreMax") <= 0 ? 10 : i("ceCoreMax");
        boolean maxed = level >= max;
        String text = maxed ? label + " Maxed: " + level + "/" + max : label + " " + level + "/" + max + "  Cost: " + i(costKey);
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
        // Both buttons are inactive captions; their press handler never runs.
        m_142416_(Button.m_253074_(Component.m_237113_("Combat Style Mastery: Coming Soon"), b -> requestRefresh()).m_252987_(x, y, 260, 20).m_253136_()).f_93623_ = false;
        m_142416_(Button.m_253074_(Component.m_237113_("Will cover melee, parry, block, Black Flash"), b -> requestRefresh()).m_252987_(x, y + 26, 260, 20).m_253136_()).f_93623_ = false;
    }

    private void addBindingVowButtons(int x, int y) {
        m_142416_(Button.m_253074_(Component.m_237113_("Binding Vows: Coming Soon"), b -> requestRefresh()).m_252987_(x, y, 260, 20).m_253136_()).f_93623_ = false;
        m_142416_(Button.m_253074_(Component.m_237113_("Vow Marks: " + i("vowMarks") + " | Risk/reward builds later"), b -> requestRefresh()).m_252987_(x, y + 26, 260, 20).m_253136_()).f_93623_ = false;
    }

    /**
     * The first button jumps to the skill tree; the second is an inactive caption.
     */
    private void addDeprecatedProgressionButtons(int x, int y) {
        m_142416_(Button.m_253074_(Component.m_237113_("Moved into Skill Tree in V126"), b -> switchView(View.SKILL_TREE)).m_252987_(x, y, 260, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Use branches instead of old Residue tabs"), b -> switchView(View.SKILL_TREE)).m_252987_(x, y + 26, 260, 20).m_253136_()).f_93623_ = false;
    }

    private void addActionButton(String label, String action, int x, int y, int w, int h) {
        addActionButton(label, action, () -> "", x, y, w, h);
    }

    /**
     * The value is fetched when the button is pressed rather than when it is built, which lets an
     * action send text typed after the rebuild.
     */
    private void addActionButton(String label, String action, ValueProvider value, int x, int y, int w, int h) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), b -> sendAction(action, value.get())).m_252987_(x, y, w, h).m_253136_());
    }

    /**
     * Without a kit, every path leads back into selection (race choice stays put); with a kit, the
     * selection views unwind to the record.
     */
    private View backView() {
        if (view == View.CT_DETAIL) return View.CT_SELECT;
        if (view == View.CT_SELECT) return View.ARCHETYPE_SELECT;
        if (view == View.ARCHETYPE_SELECT) {
            if (DATA.m_128471_("hasChosenKit")) return View.HOME;
            return View.RACE_SELECT;
        }
        if (view == View.RACE_SELECT) return DATA.m_128471_("hasChosenKit") ? View.HOME : View.RACE_SELECT;
        return DATA.m_128471_("hasChosenKit") ? View.HOME : initialSelectionView();
    }

    /**
     * The bindings page survives only a switch to the bindings view itself, and the technique page
     * restarts on entering the index; every switch asks for fresh data and rebuilds.
     */
    private void switchView(View newView) {
        view = newView;
        if (newView != View.INNATE_BINDINGS) skillPage = 0;
        if (newView == View.ARCHETYPE_SELECT) techniquePage = 0;
        requestRefresh();
        m_232761_();
    }

    /**
     * Uses the rows per page from the last bindings layout, so a shrunken move list never leaves
     * the page past its end.
     */
    private void clampSkillPage() {
        int totalMoves = DATA.m_128437_("moves", 10).size();
        int pageCount = Math.max(1, (totalMoves + rowsThisPage - 1) / rowsThisPage);
        if (skillPage >= pageCount) skillPage = pageCount - 1;
        if (skillPage < 0) skillPage = 0;
    }

    /**
     * The single path for every player action; the server tells actions apart by the action name.
     */
    private void sendAction(String action, String value) {
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket(action, value));
    }

    /**
     * Sends the "request" action with an empty value; this runs on init, on every view switch, on
     * Refresh and after a bind.
     */
    private void requestRefresh() {
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket("request", ""));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        applyTheme();
        lastMouseX = mouseX; lastMouseY = mouseY;
        m_280273_(graphics);
        int panelLeft = panelLeft();
        int panelTop = 14;
        int panelRight = panelRight();
        int panelBottom = f_96544_ - 14;

        // A dark translucent tint over the whole screen, under the book panel.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x9C05050A);
        drawFramedPanel(graphics, panelLeft, panelTop, panelRight, panelBottom);

        // The banner switches once a kit is chosen, which marks the end of onboarding.
        String banner = DATA.m_128471_("hasChosenKit") ? "SORCERER REGISTER" : "INNATE TECHNIQUE HALL";
        graphics.m_280653_(f_96547_, book(banner), f_96543_ / 2, 22, COL_TEXT);
        graphics.m_280653_(f_96547_, book(view.title), f_96543_ / 2, 40, COL_TEXT_SOFT);
        graphics.m_280614_(f_96547_, book("record of deeds \u2022 innate technique \u2022 ascent of grade"), panelLeft + 18, 58, COL_TEXT_DIM, false);

        switch (view) {
            case RACE_SELECT -> renderRaceOverview(graphics, panelLeft, panelTop, panelRight, panelBottom);
            case ARCHETYPE_SELECT -> renderArchetypeOverview(graphics, panelLeft, panelTop, panelRight, panelBottom);
            case CT_SELECT -> renderTechniqueListOverlay(graphics, panelLeft, panelTop, panelRight, panelBottom);
            case CT_DETAIL -> renderTechniqueDetail(graphics, panelLeft, panelTop, panelRight, panelBottom);
            case HOME -> renderHomeOverview(graphics, panelLeft, panelTop, panelRight, panelBottom);
            case CIRCULATION -> renderCirculation(graphics, panelLeft, panelTop, panelRight, panelBottom);
            // The remaining views share one text box filled from descriptionLines.
            default -> renderStandardDescription(graphics, panelLeft, panelTop);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    // ═══ TOME TYPE ═══
    // The book font, used only when its font file is present.
    private static final ResourceLocation FONT_ID =
            new ResourceLocation("jjc_effect_suppressor", "tome");
    // The font file whose presence decides whether FONT_ID is applied.
    private static final ResourceLocation FONT_TTF = new ResourceLocation(
            "jjc_effect_suppressor", "font/im_fell_english.ttf");

    /** Text in the tome font when it is available, plain text otherwise. */
    private Component book(String s) {
        if (tomeFontAvailable()) {
            return Component.m_237113_(s).m_130938_(st -> st.m_131150_(FONT_ID));
        }
        return Component.m_237113_(s);
    }

    // Cached check for the font file; reset when the screen is initialised.
    private Boolean tomeFontCached = null;
    private boolean tomeFontAvailable() {
        if (tomeFontCached == null) {
            tomeFontCached = hasResource(FONT_TTF);
        }
        return tomeFontCached;
    }

    // ═══ TEXTURED PAGES ═══
    // A decorative GUI texture missing from a resource pack must fall through,
    // not crash.
    private static final ResourceLocation TEX_PAGE_SORCERER = new ResourceLocation("jjc_effect_suppressor", "textures/gui/page_sorcerer.png");
    private static final ResourceLocation TEX_PAGE_CURSE    = new ResourceLocation("jjc_effect_suppressor", "textures/gui/page_curse.png");
    private static final ResourceLocation TEX_GRIME         = new ResourceLocation("jjc_effect_suppressor", "textures/gui/grime.png");
    private static final ResourceLocation TEX_SEAM          = new ResourceLocation("jjc_effect_suppressor", "textures/gui/torn_seam.png");

    /**
     * -1 means not yet seeded; each is set once to a value from 0 to 63.
     */
    private int stainX = -1, stainY = -1; // per-player texture offset, seeded once per screen

    /**
     * Seeded from the player's UUID, so the same player sees the same page offsets every time;
     * with no player the seed is 0.
     */
    private void ensureStainSeed() {
        if (stainX >= 0) return;
        long seed = 0;
        if (Minecraft.m_91087_().f_91074_ != null) {
            seed = Minecraft.m_91087_().f_91074_.m_20148_().getLeastSignificantBits();
        }
        Random r = new Random(seed);
        stainX = r.nextInt(64);
        stainY = r.nextInt(64);
    }

    // Resource presence, cached until the screen is initialised again.
    private final Map<ResourceLocation, Boolean> resourceCache = new HashMap<>();

    // Y of the first Circulation row; buttons and labels share it.
    private static final int CIRC_ROW_START = 90;

    /**
     * Checks the client resource manager for the location; the answer is cached until the next
     * init.
     */
    private boolean hasResource(ResourceLocation rl) {
        Boolean cached = resourceCache.get(rl);
        if (cached != null) return cached;
        boolean present = Minecraft.m_91087_().m_91098_().m_213713_(rl).isPresent();
        resourceCache.put(rl, present);
        return present;
    }

    /**
     * Tiles a texture over the rectangle, clipped to it and shifted by the
     * given offset. Does nothing if the rectangle is empty or the texture is missing.
     */
    private void tileTexture(GuiGraphics g, ResourceLocation tex,
                             int left, int top, int right, int bottom,
                             int texW, int texH, int offX, int offY) {
        // An empty rectangle or a missing texture draws nothing, so callers need not check first.
        if (right <= left || bottom <= top) return;
        if (!hasResource(tex)) return;
        g.m_280588_(left, top, right, bottom);
        // The first tile starts floorMod(offset, size) pixels before the edge, which keeps the
        // shift between 0 and size−1 even for large or negative offsets; offX = 70 with 64-wide
        // tiles starts 6 pixels to the left, and clipping hides the overhang.
        for (int y = top - Math.floorMod(offY, texH); y < bottom; y += texH) {
            for (int x = left - Math.floorMod(offX, texW); x < right; x += texW) {
                g.m_280163_(tex, x, y, 0, 0, texW, texH, texW, texH);
            }
        }
        g.m_280618_();
    }

    /**
     * Dark gradients over an 18-pixel band along each edge of the rectangle.
     */
    private void drawCandleVignette(GuiGraphics g, int left, int top, int right, int bottom) {
        // Slowly flickering alpha for the edge gradients.
        float a = 0.30f + 0.025f * (float) Math.sin(System.currentTimeMillis() / 260.0);
        int alpha = ((int) (a * 255) & 0xFF) << 24;
        int strip = 18;
        g.m_280024_(left, top, right, top + strip, alpha, 0x00000000);                 // top
        g.m_280024_(left, bottom - strip, right, bottom, 0x00000000, alpha);           // bottom
        g.m_280024_(left, top, left + strip, bottom, alpha, 0x00000000);               // left
        g.m_280024_(right - strip, top, right, bottom, 0x00000000, alpha);             // right
    }

    /**
     * Draws the book: panel fill, the page texture tiled with a per-player
     * offset, a grime overlay, the candle vignette, the content well, and the
     * trim with its corner marks.
     */
    private void drawFramedPanel(GuiGraphics g, int left, int top, int right, int bottom) {
        // Layers are painted in order and each covers the last: fill, inner fill, page texture,
        // grime, vignette, content well, trim and rules.
        g.m_280509_(left, top, right, bottom, COL_PANEL);

        g.m_280509_(left + 3, top + 3, right - 3, bottom - 3, COL_PANEL_INNER);

        // THE PAGE: textured tiling, persistent per-player random offset.
        ensureStainSeed();
        ResourceLocation page = curseBook() ? TEX_PAGE_CURSE : TEX_PAGE_SORCERER;
        tileTexture(g, page, left + 3, top + 3, right - 3, bottom - 3, 64, 64, stainX, stainY);

        // Grime overlay at 0.25 alpha.
        if (hasResource(TEX_GRIME)) {
            RenderSystem.enableBlend();
            g.m_280246_(1f, 1f, 1f, 0.25f); // m_280246_ = guiGraphics.setColor(r,g,b,a)
            tileTexture(g, TEX_GRIME, left + 3, top + 3, right - 3, bottom - 3, 64, 64, stainX * 3, stainY * 5);
            g.m_280246_(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }

        // Edge shading over the texture.
        drawCandleVignette(g, left + 3, top + 3, right - 3, bottom - 3);

        // Darkened content well below the header.
        g.m_280509_(left + 10, top + 70, right - 10, bottom - 44, 0x55000000);

        // ── Trim band + L-corner stampings ─────────────────
        g.m_280509_(left, top, right, top + 2, COL_ACCENT);
        g.m_280509_(left, bottom - 2, right, bottom, COL_ACCENT);
        g.m_280509_(left, top, left + 2, bottom, COL_ACCENT_DARK);
        g.m_280509_(right - 2, top, right, bottom, COL_ACCENT_DARK);

        // Eight-pixel L-shaped marks inside each corner, just inside the 2-pixel trim.
        int c = 8;
        g.m_280509_(left + 2, top + 2, left + 2 + c, top + 3, COL_ACCENT);
        g.m_280509_(left + 2, top + 2, left + 3, top + 2 + c, COL_ACCENT);
        g.m_280509_(right - 2 - c, top + 2, right - 2, top + 3, COL_ACCENT);
        g.m_280509_(right - 3, top + 2, right - 2, top + 2 + c, COL_ACCENT);
        g.m_280509_(left + 2, bottom - 3, left + 2 + c, bottom - 2, COL_ACCENT);
        g.m_280509_(left + 2, bottom - 2 - c, left + 3, bottom - 2, COL_ACCENT);
        g.m_280509_(right - 2 - c, bottom - 3, right - 2, bottom - 2, COL_ACCENT);
        g.m_280509_(right - 3, bottom - 2 - c, right - 2, bottom - 2, COL_ACCENT);

        // Ruling under the title.
        g.m_280509_(left + 14, top + 52, right - 14, top + 53, COL_ACCENT_DARK);

        // Rule under the header at top+72.
        g.m_280509_(left + 14, top + 72, right - 14, top + 73, 0x66302E28);

    }

    /**
     * Progress bar toward the next grade, with labels above and a percentage below unless maxed.
     */
    private void drawGradeBar(GuiGraphics g, int x, int y, int width) {
        boolean maxed = b("gradeMaxed");
        float band = DATA.m_128457_("gradeBandProgress");
        float overall = DATA.m_128457_("gradePercent");
        // A maxed grade forces a full bar, then the band is clamped to 0..1, so bad server values
        // cannot overdraw the track.
        if (maxed) band = 1f;
        band = Math.max(0f, Math.min(1f, band));

        int height = 11;
        int fillMain = maxed ? COL_BAR_MAXED : COL_BAR_FILL;
        int fillHi = maxed ? COL_BAR_MAXED_HI : COL_BAR_FILL_HI;

        g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, COL_BAR_EDGE);
        g.m_280509_(x, y, x + width, y + height, COL_BAR_TRACK);

        // Fill width is rounded; a 400-wide bar at 0.37 fills round(148.0) = 148 pixels, and a
        // band of 0 draws no fill.
        int filled = Math.round(width * band);
        if (filled > 0) {
            // Main fill body
            g.m_280509_(x, y, x + filled, y + height, fillMain);
            // Lighter highlight stripe along the top 2px of the fill.
            g.m_280509_(x, y, x + filled, y + 2, fillHi);
        }
        // 1px cap at the right end of the track.
        g.m_280509_(x + width - 1, y, x + width, y + height, COL_ACCENT_DARK);

        // Labels above the bar; the maxed state uses the maxed highlight colour.
        String left = maxed ? "SPECIAL GRADE \u2014 ascension complete"
                : "Next: " + s("nextGrade");
        // The server sends the overall progress as a fraction; 0.425 shows as 43%.
        String right = i("gradeDone") + " / " + i("gradeTotal") + " advancements   (" + Math.round(overall * 100f) + "% overall)";
        g.m_280056_(f_96547_, left, x, y - 12, maxed ? COL_BAR_MAXED_HI : COL_TEXT, false);
        // The right label is measured so its end lines up with the bar's right edge.
        int rw = f_96547_.m_92895_(right);
        g.m_280056_(f_96547_, right, x + width - rw, y - 12, COL_TEXT_DIM, false);

        // ── Percentage to next grade below the bar ─────────────────
        if (!maxed) {
            int pctToNext = Math.round(band * 100f);
            String mid = pctToNext + "% to " + s("nextGrade");
            g.m_280056_(f_96547_, mid, x, y + height + 4, COL_TEXT_SOFT, false);
        }
    }



    /**
     * Record page: grade and bar, then race, innate, energy and curse lines, then a short note,
     * all over a shaded well that reaches to the footer.
     */
    private void renderHomeOverview(GuiGraphics graphics, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        // ── SORCERER RECORD: grade bar, then race, innate, energy and curse lines.
        int x = panelLeft + 22;
        int y = panelTop + 92;
        int boxW = panelRight - panelLeft - 44;
        int wellBottom = f_96544_ - 44;

        // ── The well: solid shade behind the text.
        graphics.m_280509_(x - 8, y - 10, x + boxW + 8, wellBottom, COL_PANEL_SHADE);
        graphics.m_280509_(x - 8, y - 10, x + boxW + 8, y - 9, COL_ACCENT_DARK);

        // ── Player record ──
        graphics.m_280056_(f_96547_, "SORCERER RECORD", x, y, COL_TEXT, false);
        String grade = s("grade");
        boolean maxed = b("gradeMaxed");
        graphics.m_280056_(f_96547_, "Grade", x, y + 18, COL_TEXT_DIM, false);
        graphics.m_280056_(f_96547_, grade, x + 46, y + 18, maxed ? COL_BAR_MAXED_HI : COL_ACCENT, false);
        drawGradeBar(graphics, x, y + 48, boxW - 8);

        int infoY = y + 78;
        graphics.m_280509_(x, infoY - 6, x + boxW - 8, infoY - 5, 0x66302E28);  // ruled separator

        graphics.m_280056_(f_96547_, "Race", x, infoY, COL_TEXT_DIM, false);
        graphics.m_280056_(f_96547_, s("race"), x + 46, infoY, COL_TEXT_SOFT, false);
        graphics.m_280056_(f_96547_, "Innate", x, infoY + 14, COL_TEXT_DIM, false);
        graphics.m_280056_(f_96547_, s("techniqueName"), x + 46, infoY + 14, COL_TEXT_SOFT, false);
        graphics.m_280056_(f_96547_, "Energy", x, infoY + 28, COL_TEXT_DIM, false);
        // Players with Heavenly Restriction get a fixed line in place of energy and residue
        // numbers.
        String energy = b("heavenlyRestriction")
                ? "Heavenly Restriction — no cursed energy"
                : i("jjcCe") + " / " + i("jjcCeMax") + "    Residue: " + i("residue");
        graphics.m_280056_(f_96547_, energy, x + 46, infoY + 28, COL_TEXT_SOFT, false);
        graphics.m_280056_(f_96547_, "Curse", x, infoY + 42, COL_TEXT_DIM, false);
        String cc = ccFmt(dbl("cc")) + " CC   (" + ccFmt(dbl("ccSpendable")) + " free to invest)";
        graphics.m_280056_(f_96547_, cc, x + 46, infoY + 42, COL_BAR_FILL_HI, false);

        renderWrapped(graphics, "Circulating curse is taken from those you slay and lost to those who slay you. Spend it in Circulation to sharpen yourself - but what you cannot hold, you lose.", x, infoY + 60, boxW - 8, COL_TEXT_DIM, 3);
    }

    // ── Ten upgrade rows, in the order they appear on the page. ──
    private static final String[] CIRC_STATS = {
            "STRENGTH", "WEAPON_HANDLING", "CE_RESERVE", "SPEED", "DEFENSE",
            "VITALITY", "RCT_EFFICIENCY", "CT_PROFICIENCY", "SHIKIGAMI_PROFICIENCY", "FORTUNE"
    };

    private String circName(String id) {
        return switch (id) {
            case "STRENGTH" -> "Strength";
            case "WEAPON_HANDLING" -> "Weapon Handling";
            case "CE_RESERVE" -> "CE Reserve";
            case "SPEED" -> "Speed";
            case "DEFENSE" -> "Defense";
            case "VITALITY" -> "Vitality";
            case "RCT_EFFICIENCY" -> "RCT Efficiency";
            case "CT_PROFICIENCY" -> "CT Proficiency";
            case "SHIKIGAMI_PROFICIENCY" -> "Shikigami Proficiency";
            case "FORTUNE" -> "Fortune";
            // Unknown ids are shown as they are.
            default -> id;
        };
    }

    // Per-level effect text shown under each row.
    private String circEffect(String id) {
        return switch (id) {
            case "STRENGTH" -> "+2% melee damage / level";
            case "WEAPON_HANDLING" -> "+2% attack speed / level";
            case "CE_RESERVE" -> "+100 max cursed energy / level";
            case "SPEED" -> "+0.005 sprint speed / level";
            case "DEFENSE" -> "+0.5 armor / level";
            case "VITALITY" -> "+1 max health / level";
            case "RCT_EFFICIENCY" -> "+2% heal, -2% CE cost / level";
            case "CT_PROFICIENCY" -> "+2% cursed technique damage / level";
            case "SHIKIGAMI_PROFICIENCY" -> "+2% shikigami HP & damage / level";
            case "FORTUNE" -> "+5% CC gained from kills / level";
            default -> "";
        };
    }

    /**
     * Missing upgrade data reads as level 0 and, in the next method, as locked.
     */
    private int circRowLevel(String id) {
        return DATA.m_128469_("ccUpgrades").m_128469_(id).m_128451_("level");
    }

    private boolean circRowUnlocked(String id) {
        return DATA.m_128469_("ccUpgrades").m_128469_(id).m_128471_("unlocked");
    }

    // ── Circulation's buttons on unlocked rows: '-' refunds a level (when there
    //    is one), '+' buys a level when enough CC is free.
    private void addCirculationButtons(int panelLeft, int top) {
        int rowY = CIRC_ROW_START;
        int rowH = 22;
        int right = panelRight() - 22;
        // Computed once for all rows: every "+" is enabled or disabled together, and with
        // ccPerLevel missing (read as 0) any non-negative free CC enables them.
        boolean canBuy = dbl("ccSpendable") >= i("ccPerLevel");
        for (String id : CIRC_STATS) {
            boolean unlocked = circRowUnlocked(id);
            int level = circRowLevel(id);
            if (unlocked) {
                // "-" appears only when a level is held to refund; "+" always appears on unlocked
                // rows, inactive when CC is short.
                if (level > 0) {
                    m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> sendAction("cc_refund", id))
                            .m_252987_(right - 46, rowY - 2, 20, 18).m_253136_());
                }
                Button plus = Button.m_253074_(Component.m_237113_("+"), b -> sendAction("cc_buy", id))
                        .m_252987_(right - 22, rowY - 2, 20, 18).m_253136_();
                plus.f_93623_ = canBuy;
                m_142416_(plus);
            }
            rowY += rowH;
        }
    }

    /**
     * Header with held, free and per-level CC, then one row per stat with its level, per-level
     * effect, and a right-aligned reason when locked.
     */
    private void renderCirculation(GuiGraphics g, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        int x = panelLeft + 22;
        int boxW = panelRight - panelLeft - 44;

        String header = ccFmt(dbl("cc")) + " CC held    "
                + ccFmt(dbl("ccSpendable")) + " free    "
                + i("ccPerLevel") + " CC per level";
        g.m_280056_(f_96547_, header, x, 62, COL_BAR_FILL_HI, false);
        g.m_280509_(x, 76, panelRight - 22, 77, COL_ACCENT_DARK);

        int rowY = CIRC_ROW_START;
        int rowH = 22;
        for (String id : CIRC_STATS) {
            boolean unlocked = circRowUnlocked(id);
            int level = circRowLevel(id);
            int nameCol = unlocked ? COL_TEXT : COL_TEXT_DIM;
            int effCol = unlocked ? COL_TEXT_SOFT : COL_TEXT_DIM;
            String name = circName(id) + (level > 0 ? "  Lv " + level : "");
            g.m_280056_(f_96547_, name, x, rowY, nameCol, false);
            g.m_280056_(f_96547_, circEffect(id), x + 4, rowY + 10, effCol, false);
            if (!unlocked) {
                // Two stats give a specific unlock reason; every other locked stat just says
                // "locked".
                String why = id.equals("RCT_EFFICIENCY") ? "locked - requires RCT"
                        : id.equals("SHIKIGAMI_PROFICIENCY") ? "locked - requires a shikigami"
                        : "locked";
                int rw = f_96547_.m_92895_(why);
                g.m_280056_(f_96547_, why, panelRight - 22 - rw, rowY, COL_TEXT_DIM, false);
            }
            rowY += rowH;
        }
    }

    // ═══ ARCHETYPE SELECT — "INDEX OF PATHS" ═══
    // Left of the spine: the index, dot leaders to roman-numeral technique
    // counts. Right of the spine: the entry for the hovered or selected path.

    /** Uppercase Roman numeral; "-" for zero or less. */
    private String roman(int n) {
        if (n <= 0) return "-";
        int[] vals = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] sym = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < vals.length && n > 0; i++) {
            while (n >= vals[i]) { out.append(sym[i]); n -= vals[i]; }
        }
        return out.toString();
    }

    /** Lead leader — a row of dots filling the gap between a name and its count. */
    private void drawLeader(GuiGraphics g, int x1, int x2, int y, int color) {
        for (int x = x1; x < x2; x += 3) g.m_280509_(x, y, x + 1, y + 1, color);
    }

    /** A score mark — a 2px bar struck through text. */
    private void drawScore(GuiGraphics g, int x1, int x2, int y, int color) {
        g.m_280509_(x1, y, x2, y + 2, color);
    }

    /** An illuminated initial: a coloured block with the letter drawn at double scale. */
    private void drawDropCap(GuiGraphics g, char c, int x, int y, int glyphColor, int blockColor) {
        g.m_280509_(x - 3, y - 3, x + 19, y + 21, blockColor);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280614_(f_96547_, book(String.valueOf(c)), 0, 0, glyphColor, false);
        g.m_280168_().m_85849_();
    }

    /** A margin note, drawn slightly rotated. */
    private void drawMarginalia(GuiGraphics g, String text, int x, int y, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-2.5f));
        g.m_280614_(f_96547_, book(text), 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Wrapped text with 12px line spacing, at most maxLines lines.
     *  @return the height used by the block (at least 12)
     */
    private int renderLeaded(GuiGraphics g, String text, int x, int y, int maxWidth, int color, int maxLines) {
        int yy = y, lines = 0;
        for (Component line : wrapText(text, maxWidth, maxLines)) {
            g.m_280614_(f_96547_, line, x, yy, color, false);
            yy += 12;
            lines++;
        }
        return Math.max(12, lines * 12);
    }

    /** Returns the rendered height so the caller can position the NEXT element under THIS one. */
    private int renderWrapped(GuiGraphics g, String text, int x, int y, int maxWidth, int color, int maxLines) {
        int yy = y, lines = 0;
        for (Component line : wrapText(text, maxWidth, maxLines)) {
            g.m_280614_(f_96547_, line, x, yy, color, false);
            yy += 10;
            lines++;
        }
        return Math.max(10, lines * 10);
    }

    /**
     * Greedy word wrap that measures through book(), so lines break at the widths of the font
     * actually drawn.
     */
    private List<Component> wrapText(String text, int maxWidth, int maxLines) {
        List<Component> wrapped = new ArrayList<>();
        if (text == null) text = "";

        // ── Greedy word wrap, measured in the tome font ──
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (f_96547_.m_92852_(book(candidate)) > maxWidth && line.length() > 0) {
                wrapped.add(book(line.toString()));
                line.setLength(0);
                line.append(word);
                // Stops as soon as the limit is reached; the remaining words are dropped, and the
                // ellipsis logic below marks the cut.
                if (wrapped.size() >= maxLines) break;
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (wrapped.size() < maxLines && line.length() > 0) wrapped.add(book(line.toString()));
        // Keeps the list at maxLines at most before the ellipsis check runs.
        if (wrapped.size() > maxLines) wrapped = wrapped.subList(0, maxLines);

        // ── Ellipsis on the last line when it overflows or text was cut off ──
        if (wrapped.size() == maxLines && f_96547_.m_92852_(book(wrapped.get(wrapped.size() - 1).getString())) > maxWidth) {
            String last = wrapped.get(wrapped.size() - 1).getString();
            while (last.length() > 4 && f_96547_.m_92852_(book(last + "…")) > maxWidth) {
                last = last.substring(0, last.length() - 1);
            }
            wrapped.set(wrapped.size() - 1, book(last + "…"));
        } else if (words.length > 0 && wrapped.size() == maxLines) {
            String original = String.join(" ", words);
            String rendered = String.join(" ", wrapped.stream().map(Component::getString).toList());
            if (original.length() > rendered.length() + 5) {
                String last = wrapped.get(wrapped.size() - 1).getString();
                while (last.length() > 4 && f_96547_.m_92852_(book(last + "…")) > maxWidth) {
                    last = last.substring(0, last.length() - 1);
                }
                wrapped.set(wrapped.size() - 1, book(last + "…"));
            }
        }
        return wrapped;
    }

    /**
     * Archetype index: two page planes split by a jagged spine, the index rows on the left and the
     * facing path's entry on the right.
     */
    private void renderArchetypeOverview(GuiGraphics g, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        boolean curse = curseBook();
        int spine = spineX();
        int pageTop = 72;
        int pageBottom = panelBottom - 40;

        // ── Two page planes split by a shaded spine ──
        g.m_280509_(panelLeft + 10, pageTop, spine - 4, pageBottom, COL_PANEL_INNER);
        g.m_280509_(spine + 4, pageTop, panelRight - 10, pageBottom, COL_PANEL_INNER);
        g.m_280509_(spine - 4, pageTop, spine + 4, pageBottom, COL_PANEL_SHADE);
        // Jagged line down the spine.
        for (int yy = pageTop; yy < pageBottom; yy += 2) {
            // Cycles -1, 0, 1 every 7 pixels of height; at yy = 72, 72 / 7 = 10 and 10 % 3 = 1, so
            // the jag is 0.
            int jag = ((yy / 7) % 3) - 1;
            g.m_280509_(spine + jag, yy, spine + jag + 1, yy + 2, COL_BAR_EDGE);
        }

        // ── Left page: the index. Clicking a row opens that Path. ──
        String heading = curse ? "What Remains" : "Index of Paths";
        g.m_280614_(f_96547_, book(heading), indexLeft(), 96, COL_ACCENT, false);
        g.m_280509_(indexLeft(), 107, indexRight(), 108, COL_ACCENT_DARK);

        List<String> vis = visibleArchetypes();
        String facing = facingArchetype();
        String hov = hoveredArchetype();
        // The page sound is triggered from the render loop, on the first frame a new non-empty row
        // is hovered.
        if (!hov.isEmpty() && !hov.equals(lastHoveredArchetype)) {
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_11887_, 1.6f, 0.16f));
        }
        lastHoveredArchetype = hov;
        for (int i = 0; i < vis.size(); i++) {
            String a = vis.get(i);
            int rowY = hallRowY(i);
            boolean isFacing = a.equals(facing);

            // The facing row gets a shaded band behind it, so the selected path stays marked when
            // nothing is hovered.
            if (isFacing) g.m_280509_(indexLeft() - 4, rowY - 4, indexRight(), rowY + 12, COL_PANEL_SHADE);

            String count = roman(countKits(a));
            int nameW = f_96547_.m_92852_(book(a));
            int countW = f_96547_.m_92852_(book(count));
            g.m_280614_(f_96547_, book(a), indexLeft(), rowY, isFacing ? COL_ACCENT : COL_TEXT, false);
            g.m_280614_(f_96547_, book(count), indexRight() - countW, rowY, COL_TEXT_SOFT, false);
            // Dots run from 4 pixels after the name to 4 pixels before the right-aligned count.
            drawLeader(g, indexLeft() + nameW + 4, indexRight() - countW - 4, rowY + 4, COL_TEXT_DIM);
        }

        // The curse book lists its dissolved paths, struck through, under the index.
        if (curse) {
            // Dissolved paths start just below the last real row and take 28 pixels each, room for
            // the struck name and its margin note.
            int rowY = hallRowY(vis.size()) + 4;
            for (String gone : DISSOLVED_CURSE) {
                int w = f_96547_.m_92852_(book(gone));
                g.m_280614_(f_96547_, book(gone), indexLeft(), rowY, COL_TEXT_DIM, false);
                drawScore(g, indexLeft() - 2, indexLeft() + w + 2, rowY + 3, COL_ACCENT);
                drawMarginalia(g, "nothing here is special.", indexLeft() + 4, rowY + 13, COL_ACCENT_DARK);
                rowY += 28;
            }
        }

        // ── Right page: entry for the hovered or selected Path ──
        if (!facing.isEmpty()) {
            int ex = entryLeft();
            int ew = entryRight() - ex;
            // Guarded by the non-empty check above, since the drop cap takes the name's first
            // character.
            drawDropCap(g, facing.charAt(0), ex, 96, COL_PANEL_INNER, COL_ACCENT);
            g.m_280614_(f_96547_, book(facing), ex + 26, 100, COL_TEXT, false);
            g.m_280509_(ex, 124, entryRight(), 125, COL_ACCENT_DARK);
            int used = renderLeaded(g, archetypeDescription(facing), ex, 134, ew, COL_TEXT_SOFT, 6);
            // Singular "technique" only for a count of exactly one.
            String tally = roman(countKits(facing)) + (countKits(facing) == 1 ? " technique" : " techniques");
            g.m_280614_(f_96547_, book(tally), ex, 134 + used + 8, COL_TEXT_DIM, false);
        }
    }

    /**
     * Draws text beside the tab column; the cards and tabs themselves are widgets drawn over this
     * afterwards.
     */
    private void renderTechniqueListOverlay(GuiGraphics graphics, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        int top = 78;
        graphics.m_280509_(panelLeft + 122, top - 6, panelRight - 12, panelBottom - 42, COL_PANEL_SHADE);
        graphics.m_280056_(f_96547_, selectedArchetype + " Techniques", panelLeft + 132, top, COL_TEXT, false);
        renderWrapped(graphics, archetypeDescription(selectedArchetype), panelLeft + 132, top + 14, panelRight - panelLeft - 150, COL_TEXT_SOFT, 2);
        renderWrapped(graphics, "Inspect a technique card to read lore, strengths, weaknesses, and playstyle before claiming it.", panelLeft + 132, top + 38, panelRight - panelLeft - 150, COL_TEXT_DIM, 2);
        graphics.m_280056_(f_96547_, "Archetypes", panelLeft + 18, top, COL_TEXT, false);
    }

    /**
     * Technique details: name, path line and status, then five sections stacked by the y each one
     * returns.
     */
    private void renderTechniqueDetail(GuiGraphics g, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        CompoundTag kit = kitById(detailKitId);
        int x = panelLeft + 22;
        int y = 68;
        int w = panelRight - panelLeft - 44;
        g.m_280509_(x - 8, y - 8, x + w + 8, panelBottom - 76, 0x77000000);
        if (kit == null) { g.m_280056_(f_96547_, "No technique selected.", x, y, COL_TEXT, false); return; }
        // A kit claimed by the player counts as selected rather than claimed.
        boolean taken = kit.m_128471_("taken") && !detailKitId.equals(DATA.m_128461_("selectedKit"));
        boolean chosen = detailKitId.equals(DATA.m_128461_("selectedKit"));
        String status = chosen ? "SELECTED" : taken ? "CLAIMED" : "AVAILABLE";
        int statusColor = chosen ? 0xFF7CFF9E : taken ? 0xFF777777 : COL_ACCENT;
        g.m_280056_(f_96547_, kit.m_128461_("name"), x, y, COL_TEXT, false);
        g.m_280056_(f_96547_, kit.m_128461_("archetype") + " • " + kit.m_128461_("role") + " • " + kit.m_128461_("race"), x, y + 12, COL_TEXT_SOFT, false);
        g.m_280056_(f_96547_, status, panelRight - 94, y, statusColor, false);
        int yy = y + 34;
        yy = renderSection(g, "Lore", kit.m_128461_("lore"), x, yy, w, 3);
        yy = renderSection(g, "Playstyle", kit.m_128461_("playstyle"), x, yy + 4, w, 3);
        yy = renderSection(g, "Strengths", kit.m_128461_("strengths"), x, yy + 4, w, 2);
        yy = renderSection(g, "Weaknesses", kit.m_128461_("weaknesses"), x, yy + 4, w, 2);
        renderSection(g, "Difficulty", kit.m_128461_("difficulty"), x, yy + 4, w, 1);
    }

    /**
     * Heading, then the text wrapped 18 pixels narrower than the block and indented 10; blank text
     * shows a dash; returns the y just below the last line.
     */
    private int renderSection(GuiGraphics g, String title, String text, int x, int y, int w, int maxLines) {
        g.m_280056_(f_96547_, title + ":", x, y, COL_TEXT, false);
        List<Component> lines = wrapText(text == null || text.isBlank() ? "—" : text, w - 18, maxLines);
        int yy = y + 11;
        for (Component line : lines) {
            g.m_280614_(f_96547_, line, x + 10, yy, COL_TEXT_DIM, false);
            yy += 10;
        }
        return yy;
    }

    /**
     * Fallback text box for views without their own renderer; lines stop at the box bottom rather
     * than spilling over the buttons.
     */
    private void renderStandardDescription(GuiGraphics graphics, int panelLeft, int panelTop) {
        int textLeft = panelLeft + 20;
        int textY = 72;
        int maxWidth = panelWidth() - 40;
        // Never lower than 130, and higher on short screens; a 200-tall screen gives 104.
        int boxBottom = Math.min(f_96544_ - 96, 130);
        graphics.m_280509_(textLeft - 8, textY - 8, panelLeft + panelWidth() - 12, boxBottom, 0x33000000);
        for (Component line : descriptionLines()) {
            if (textY > boxBottom - 12) break;
            // Each entry may wrap to two lines, and the next starts 5 pixels below what it used.
            textY += renderWrapped(graphics, line.getString(), textLeft, textY, maxWidth, COL_TEXT_DIM, 2) + 5;
        }
    }

    /**
     * Panel width clamps to 380..520: a 450-wide screen gives 426, while a 300-wide screen still
     * gives 380, which overhangs both edges.
     */
    private int panelWidth() { return Math.max(380, Math.min(520, f_96543_ - 24)); }
    private int panelLeft() { return f_96543_ / 2 - panelWidth() / 2; }
    private int panelRight() { return panelLeft() + panelWidth(); }

    /**
     * Text for the fallback box, built fresh each frame from DATA and the screen's state; views
     * with their own renderer never reach it.
     */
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
                    if (kit.m_128471_("taken") && !detailKitId.equals(DATA.m_128461_("selectedKit"))) lines.add(Component.m_237113_("This technique is already claimed.").m_130940_(ChatFormatting.DARK_GRAY));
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
                if (!pendingBindMoveKey.isBlank()) lines.add(Component.m_237113_("Waiting for key: " + shortName(pendingBindMoveName, 28)).m_130940_(ChatFormatting.YELLOW));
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
            default -> {}
        }
        return lines;
    }

    /**
     * Missing or blank strings show as "None" instead of an empty gap.
     */
    private String s(String key) { return DATA.m_128461_(key).isBlank() ? "None" : DATA.m_128461_(key); }
    /**
     * Missing keys read as 0 or false, so absent server fields show as zero or locked.
     */
    private int i(String key) { return DATA.m_128451_(key); }
    private boolean b(String key) { return DATA.m_128471_(key); }
    private double dbl(String key) { return DATA.m_128459_(key); }
    /**
     * Values within 0.05 of a whole number print as integers: 12.97 gives "13", 12.5 gives "12.5".
     */
    private String ccFmt(double v) { return Math.abs(v - Math.rint(v)) < 0.05 ? String.valueOf((int) Math.rint(v)) : String.format("%.1f", v); }
    private String yn(String key) { return b(key) ? "Unlocked" : "Locked"; }

    /**
     * Returns the name of the first binding with this index, or "Unbound".
     */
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
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelPendingBind();
                return true;
            }
            // Consumed without binding, so a modifier pressed alone does not become the bound key.
            if (isModifierOnlyKey(keyCode)) return true; // a modifier alone waits for the next key
            String keyName = InputConstants.m_84827_(keyCode, scanCode).m_84875_().getString();
            // Keys whose display name is blank fall back to "Key" plus the code.
            if (keyName == null || keyName.isBlank()) keyName = "Key " + keyCode;
            finishPendingBind(keyCode, keyName);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // On the race page a left click on either half chooses that race.
        if (view == View.RACE_SELECT && button == 0
                && mouseY >= racePageTop() && mouseY <= racePageBottom()
                && mouseX >= panelLeft() && mouseX <= panelRight()) {
            // Widgets get the click first.
            if (super.m_6375_(mouseX, mouseY, button)) return true;
            boolean human = mouseX < raceDivider();
            String chosen = human ? "Sorcerer" : "Curse";
            sendAction("choose_race", chosen);
            // DATA is updated before the server replies, so the archetype index at once shows the
            // chosen race's paths and theme.
            DATA.m_128359_("race", chosen);
            DATA.m_128379_("hasChosenRace", true);
            // Cleared so the index falls back to its first listed path rather than a path from the
            // other race.
            selectedArchetype = "";
            switchView(View.ARCHETYPE_SELECT);
            return true;
        }
        if (!pendingBindMoveKey.isBlank()) {
            // Widgets first, so the Cancel prompt still works; any other click becomes the
            // binding.
            if (super.m_6375_(mouseX, mouseY, button)) return true;
            // Mouse buttons are stored above a fixed base so they cannot collide with key codes; a
            // left click (button 0) becomes the base itself, labelled "Mouse 1".
            int bindCode = ClientJjcMoveKeybinds.MOUSE_BIND_BASE + Math.max(0, button);
            finishPendingBind(bindCode, "Mouse " + (button + 1));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Finishes a pending bind: rejects unreadable codes, warns about clashes without blocking,
     * stores the binding locally, sends it, then clears the prompt and rebuilds.
     */
    private void finishPendingBind(int bindCode, String keyName) {
        if (bindCode <= 0) {
            tellBindProblem("That key could not be read. Pick a different key.");
            return;
        }
        String conflict = conflictingKeybindName(bindCode);
        if (!conflict.isBlank()) {
            // A clash is only reported; the bind still goes ahead.
            tellBindProblem("Bound anyway. Note: this key is also used by " + conflict + ".");
        }
        if (keyName == null || keyName.isBlank()) keyName = "Key " + bindCode;
        String moveKey = pendingBindMoveKey;
        upsertLocalPhysicalBinding(bindCode, keyName, moveKey);
        // Sent as "code|name|move"; any bar in the key name becomes a slash so the name adds no
        // extra separators.
        sendAction("skill_bind_key", bindCode + "|" + keyName.replace("|", "/") + "|" + moveKey);
        pendingBindMoveKey = "";
        pendingBindMoveName = "";
        requestRefresh();
        m_232761_();
    }

    /**
     * Replaces the binding list so that each key code and each move appears at most once.
     */
    private static void upsertLocalPhysicalBinding(int bindCode, String keyName, String moveKey) {
        if (moveKey == null || moveKey.isBlank() || bindCode <= 0) return;
        ListTag oldList = DATA.m_128437_("physicalBindings", 10);
        ListTag next = new ListTag();
        for (int i = 0; i < oldList.size(); i++) {
            CompoundTag existing = oldList.m_128728_(i);
            // Drops old entries on the same key or for the same move; binding R to move A, when R
            // was on B and A was on G, removes both entries before adding R to A.
            if (existing.m_128451_("keyCode") == bindCode) continue;
            if (moveKey.equals(existing.m_128461_("move"))) continue;
            next.add(existing.m_6426_());
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("keyCode", bindCode);
        tag.m_128359_("keyName", keyName == null || keyName.isBlank() ? "Key " + bindCode : keyName);
        tag.m_128359_("move", moveKey);
        tag.m_128359_("moveName", moveNameForKey(moveKey));
        next.add(tag);
        DATA.m_128365_("physicalBindings", next);
    }

    /**
     * Looks up a display name in the moves list, then the domain move, and falls back to the key
     * itself.
     */
    private static String moveNameForKey(String moveKey) {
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

    /**
     * Only clears the pending state and rebuilds; nothing is sent to the server.
     */
    private void cancelPendingBind() {
        pendingBindMoveKey = "";
        pendingBindMoveName = "";
        m_232761_();
    }

    /**
     * Shown to the local player when one is present; otherwise the message is dropped.
     */
    private void tellBindProblem(String message) {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_5661_(Component.m_237113_(message), true);
        }
    }

    /**
     * Only the left and right Shift, Control and Alt keys count; other modifier-like keys can be
     * bound.
     */
    private boolean isModifierOnlyKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_LEFT_SHIFT
                || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT
                || keyCode == GLFW.GLFW_KEY_LEFT_CONTROL
                || keyCode == GLFW.GLFW_KEY_RIGHT_CONTROL
                || keyCode == GLFW.GLFW_KEY_LEFT_ALT
                || keyCode == GLFW.GLFW_KEY_RIGHT_ALT;
    }

    /**
     * Returns the translated name of the first bound key mapping that uses the same code and the
     * same device type, or "" when there is none.
     */
    private String conflictingKeybindName(int bindCode) {
        if (f_96541_ == null || f_96541_.f_91066_ == null || bindCode <= 0) return "";
        boolean mouseBind = bindCode >= ClientJjcMoveKeybinds.MOUSE_BIND_BASE;
        // The base is subtracted from mouse binds so the code can be compared with a raw mouse
        // button number.
        int rawCode = mouseBind ? bindCode - ClientJjcMoveKeybinds.MOUSE_BIND_BASE : bindCode;

        for (KeyMapping mapping : f_96541_.f_91066_.f_92059_) {
            if (mapping == null || mapping.m_90862_()) continue;
            InputConstants.Key key = mapping.getKey();
            if (key == null) continue;
            if (key.m_84873_() != rawCode) continue;
            // A mouse bind matches only mouse mappings and a key bind matches only non-mouse ones,
            // so mouse button 0 and keyboard code 0 never clash.
            if (mouseBind && key.m_84868_() != InputConstants.Type.MOUSE) continue;
            if (!mouseBind && key.m_84868_() == InputConstants.Type.MOUSE) continue;

            // The mod's own quick-move keys are not reported as conflicts.
            String mappingName = mapping.m_90860_() == null ? "" : mapping.m_90860_();
            if (mappingName.startsWith("key.jjc_effect_suppressor.quick_move_")) continue;
            return Component.m_237115_(mappingName).getString();
        }
        return "";
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game from pausing while the menu is open.
        return false;
    }

    @Override
    public boolean m_6913_() {
        boolean choosing = view == View.RACE_SELECT || view == View.ARCHETYPE_SELECT || view == View.CT_SELECT || view == View.CT_DETAIL;
        return !choosing || DATA.m_128471_("hasChosenKit");
    }

    /**
     * Supplies an action's value when the button is pressed rather than when it is built.
     */
    private interface ValueProvider {
        String get();
    }

    /**
     * Each view's title is drawn under the banner and used as the label of the record's view
     * buttons.
     */
    private enum View {
        RACE_SELECT("Choose Your Path"), ARCHETYPE_SELECT("Choose Archetype"), CT_SELECT("Choose Innate Technique"), CT_DETAIL("Technique Details"),
        HOME("Record"), CIRCULATION("Curse Circulation"), PROFILE("Profile"), PARTY("Party"), QUESTS("Quest Board"), SKILL_TREE("Skill Tree"),
        INNATE_BINDINGS("Innate Bindings"), CE_CAP("Cursed Energy Core"), COMBAT_STYLE("Combat Style"), RCT("RCT Refinement"), DOMAIN("Domain Mastery"), BINDING_VOWS("Binding Vows");
        private final String title;
        View(String title) { this.title = title; }
    }
}
