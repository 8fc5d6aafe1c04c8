/*
 * Runs the whole game through static state that one instance fronts. The constructor loads the
 * font, the sheets that share the atlas, the tileset and the music, fills the projectile pool and
 * the 5x5 building grid with empty slots, then shows the title. Each frame, update advances
 * clamped time, lets Stats and RoutineRunner run the mission script, and ticks buildings, squads,
 * projectiles and effects; paint then draws either a menu screen or the map with its HUD. Key
 * events go by scene: to the menu list, whose entries carry action numbers that choose dispatches;
 * to the panel and choice overlays, which post script events; or to the base and battle controls.
 * Progress is saved as ten bytes in slot 2 for the campaign or slot 3 for skirmish.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: the title and settings menus, the base and battle scenes on the map, the world (squads,
 * buildings, projectiles, effects), the HUD, saves and the glue that runs the mission script.
 * GameCanvas drives it with update, paint and the key events; the rest of the code reads and
 * writes its static state.
 */
public final class GameState {
    // Scenes. 1, 2, 3, 6 and 7 are the ones the script code names.
    static final int SCENE_TITLE = 0, SCENE_BATTLE = 1, SCENE_PANEL = 3, SCENE_SETTINGS = 4,
            SCENE_LANGUAGE = 5, SCENE_BASE = 6, SCENE_CHOICE = 7, SCENE_MORE_GAMES = 8,
            SCENE_DIFFICULTY = 9, SCENE_BUILD = 10;
    // Events the game posts to the mission script.
    static final int EVENT_LEVEL_START = 37, EVENT_BATTLE = 1000, EVENT_TIMEOUT = 1001,
            EVENT_BASE_LOST = 1002;
    // Key bits from GameCanvas.
    static final int KEY_UP = 0x201, KEY_DOWN = 0x8002, KEY_LEFT = 0x804, KEY_RIGHT = 0x2008,
            KEY_SELECT = 0x1010, KEY_LEFT_SOFT = 0x20, KEY_RIGHT_SOFT = 0x40;
    // Resource ids of the DataReader packing.
    static final int RES_FONT = 1, RES_FONT_IMAGE = 2, RES_PANEL = 3, RES_BACKGROUND = 4,
            RES_SKIRMISH = 6, RES_PLAYER_UNITS = 7, RES_ENEMY_UNITS = 8, RES_HEADS = 9,
            RES_ATLAS = 10, RES_BUILDINGS = 11, RES_TURRET = 12, RES_EXPLOSION = 13,
            RES_EFFECTS = 14, RES_OBJECTS = 15, RES_TILESET = 16, RES_PRODUCTS = 21,
            MUSIC_BASE = 47, MUSIC_BATTLE = 48;
    // Text ids of the game's own strings.
    static final int TXT_TITLE = 1, TXT_MENU = 2, TXT_SOUND_ON = 9, TXT_VIBRATION_ON = 11,
            TXT_LANGUAGE = 13, TXT_BACK = 14, TXT_DIFFICULTY = 15, TXT_EASY = 16, TXT_GOLD = 19,
            TXT_POWER = 20, TXT_LEVEL = 21, TXT_TIME = 22, TXT_QUIT = 23, TXT_BATTLE = 25,
            TXT_SELL = 27, TXT_REPAIR = 28, TXT_NO_GOLD = 30, TXT_TAKEN = 31, TXT_PAUSED = 32,
            TXT_SQUAD = 33, TXT_STRIKES = 35, TXT_BUILDINGS = 36, TXT_COMPLETE = 47, TXT_BASE = 50;

    static Random random = new Random();
    /**
     * The sum of clamped frame deltas, so it stands still while paused.
     */
    static long gameTime;
    /**
     * -1 until the first update, which then counts as a zero-length frame.
     */
    private static long lastTime = -1;
    static boolean paused;
    /**
     * Bits of the keys currently down: onKeyDown adds them, onKeyUp removes them, and update uses
     * them to pan the map.
     */
    private static int held;

    static int scene;
    /**
     * The scene an open panel or choice overlay goes back to; setScene sets it only when an
     * overlay opens over a non-overlay scene.
     */
    private static int returnScene;
    /**
     * Parallel lists: items holds text ids (a negative value -1 - n stands for locale n) and
     * itemActions the action number that choose runs.
     */
    private static int[] items = new int[12];
    private static int[] itemActions = new int[12];
    private static int itemCount;
    static int selectionIndex;

    // Progress and money.
    static boolean skirmishMode;
    static int currentLevel, campaignLevel, skirmishLevel;
    static int gold, score, rewardValue, pendingReset, unitBudget;
    /**
     * Difficulty codes; difficultyName maps code 10 to text TXT_EASY, 11 to the next text id and
     * 12 to the one after.
     */
    static int[] difficulties = new int[] { 10, 11, 12 };
    static int difficultyIndex, difficultyCode;
    static boolean levelEnded, bountyEnabled, vibrationOn = true, soundOn = true;
    static int enemyKills, playerLosses;

    // World.
    static Squad[][] squads = new Squad[3][16];
    static int[] squadCounts = new int[3];
    static int sideZeroCount, squadUpdates;
    static Squad selectedSquad;
    static int selectedIndex;
    /**
     * Up to 64 actors for painting; addActor ignores any beyond that.
     */
    private static Actor[] actors = new Actor[64];
    private static int actorCount;
    /**
     * The 5x5 base grid at index z * 5 + x. Empty cells hold Tower.EMPTY_SLOT, whose type is -1,
     * and never null.
     */
    static Tower[] towers = new Tower[25];
    private static int[] buildingCounts = new int[10];
    static int ownedTypes, builtTypes, powerDemand;
    static int baseOriginX, baseOriginY, baseCellX, baseCellZ;
    static int cursorX, cursorY, cellHighlightX = -1, cellHighlightY = -1;
    static int scrollTileX = -1, scrollTileY = -1;
    /**
     * Up to 16 running effects, held as an animator and a map position at the same index in three
     * parallel arrays.
     */
    private static FrameAnimator[] effectAnims = new FrameAnimator[16];
    private static int[] effectX = new int[16], effectY = new int[16];
    private static int effectCount;
    private static boolean battleOn;

    // Script state.
    static int buildableTypes, flagsB, hudMode, hudFlags, loadState, game, redraw, mapReady, turnCount;
    static int highlightId, highlightSlot;
    static byte scriptValue;
    static boolean specialFlag, prevRoutineLocked;
    static boolean timerRunning;
    static long timerElapsed;
    static int timerLimit;
    static EncodedString introText;
    static int introX, introY, startX, startY, introTimer, introTick;
    static boolean introReady;
    static Panel panel;
    /**
     * x, y, width and height of the message panel; paint reads only the x and y.
     */
    static int[] panelBounds = new int[] { 10, 70, 220, 160 };
    static Panel[] choicePanels = new Panel[8];
    static short[] choiceEvents = new short[8];
    static int choiceCount, choiceCursor;
    private static EncodedString message;
    private static short[] messageLines;
    private static int messageEvent;
    static EncodedString language;

    // Level tables.
    static byte[][] waveTable;
    static int minGroup, maxGroup, spawnKind;
    static int timestampCount;
    static byte[] timestamps, timestampAmounts;
    static byte[] levelStats = new byte[] { 0, 0, 0, 0, 20, 10, 20, -10, 40, 20, 40, -20 };
    static int[] levelMaxes = new int[] { 0, 5, 12 };
    static int[] unitBounties = new int[] { 10, 15, 8, 30, 25 };
    // Per unit type (10..16, then 20..24): health, move delay, damage, armour.
    private static final short[][] UNIT_DATA = new short[][] {
            { 100, 30, 14, 1 }, { 90, 35, 25, 1 }, { 70, 20, 9, 0 }, { 200, 25, 16, 3 },
            { 80, 30, 6, 0 }, { 400, 40, 40, 6 }, { 300, 45, 50, 4 },
            { 100, 30, 12, 1 }, { 120, 35, 30, 2 }, { 60, 20, 0, 0 }, { 350, 40, 35, 6 },
            { 250, 45, 45, 4 } };

    // Art.
    static Object fontSheet;
    static Skeleton panelSheet, explosionAnim, effects;
    private static Skeleton playerSheet, enemySheet, headSheet;
    private static Image background;
    private static ProductMenuScreen moreGames;

    public GameState() {
        // The font comes first, because showTitle and every drawText need it.
        fontSheet = Bootstrap.parseResource(DataReader.loadImage(RES_FONT_IMAGE), DataReader.loadBytes(RES_FONT));
        // One atlas image is shared: every sheet loaded below gets it as its image 0.
        Image atlas = DataReader.loadImage(RES_ATLAS);
        panelSheet = loadSheet(RES_PANEL, atlas);
        playerSheet = loadSheet(RES_PLAYER_UNITS, atlas);
        enemySheet = loadSheet(RES_ENEMY_UNITS, atlas);
        headSheet = loadSheet(RES_HEADS, atlas);
        Tower.spriteSheet = loadSheet(RES_BUILDINGS, atlas);
        Tower.unitSprites = loadSheet(RES_TURRET, atlas);
        explosionAnim = loadSheet(RES_EXPLOSION, atlas);
        effects = loadSheet(RES_EFFECTS, atlas);
        Slot.sheet = loadSheet(RES_OBJECTS, atlas);
        MapView.tileset = DataReader.loadImage(RES_TILESET);
        MapView.loadModules(0);
        background = DataReader.loadImage(RES_BACKGROUND);
        // The 30 projectiles are allocated once and reused; resetLevel only sets their state back
        // to 0.
        Projectile.pool = new Projectile[30];
        for (int i = 0; i < 30; i++) {
            Projectile.pool[i] = new Projectile();
        }
        // Every cell must hold a Tower before update or paint call tick and draw on all 25.
        for (int i = 0; i < 25; i++) {
            towers[i] = Tower.EMPTY_SLOT;
        }
        SoundPlayer.load(MUSIC_BASE);
        SoundPlayer.load(MUSIC_BATTLE);
        showTitle();
        // The application property "Force-Locale", trimmed and compared without regard to case,
        // opens the language list instead of the title when it is "menu".
        String force = SDKMIDlet.readAppProperty("Force-Locale");
        if (force != null && force.trim().toLowerCase().equals("menu")) {
            showLanguages();
        }
    }

    private static Skeleton loadSheet(int id, Image image) {
        Skeleton sheet = new Skeleton();
        // The sheet is parsed from its data row, then its image slot 0 is set to the shared atlas.
        sheet.load(DataReader.loadBytes(id), 1, true);
        sheet.images[0] = image;
        return sheet;
    }

    static String text(int id) {
        // Resolves a text id in the current locale and converts it to a String.
        return Bootstrap.getCharRun(id, null).toString();
    }

    private static EncodedString str(String s) {
        return EncodedString.fromString(s, 1);
    }

    private static int saveSlot() {
        // Slot 2 holds campaign progress and slot 3 skirmish progress; showTitle checks both to
        // decide which Continue entries to show.
        return skirmishMode ? 3 : 2;
    }

    // ---------------------------------------------------------------- menus

    private static void setMenu(int newScene) {
        // Also clears the item list and puts the cursor on the first entry, so callers add items
        // afterwards.
        scene = newScene;
        itemCount = 0;
        selectionIndex = 0;
    }

    private static void addItem(int textId, int action) {
        items[itemCount] = textId;
        itemActions[itemCount++] = action;
    }

    static void showTitle() {
        SoundPlayer.stop();
        resetLevel();
        MapView.enabled = false;
        setMenu(SCENE_TITLE);
        // Actions: 1 new campaign, 2 new skirmish, 3 and 4 continue (listed only when that slot
        // has a save), 5 settings, 6 more games (only when moreGamesMode is not 0), 7 exit. With
        // no saves and moreGamesMode 0 the menu has five entries.
        addItem(TXT_MENU, 1);
        addItem(TXT_MENU + 1, 2);
        if (SaveStore.getInstance().load(2) != null) {
            addItem(TXT_MENU + 2, 3);
        }
        if (SaveStore.getInstance().load(3) != null) {
            addItem(TXT_MENU + 3, 4);
        }
        addItem(TXT_MENU + 4, 5);
        if (SDKMIDlet.moreGamesMode != 0) {
            addItem(TXT_MENU + 5, 6);
        }
        addItem(TXT_MENU + 6, 7);
    }

    private static void showSettings() {
        setMenu(SCENE_SETTINGS);
        // The label shows the current state: text TXT_SOUND_ON when on, the next id ("Sound: off")
        // when off. Actions 8 and 9 toggle, 10 opens the languages and 11 goes back.
        addItem(soundOn ? TXT_SOUND_ON : TXT_SOUND_ON + 1, 8);
        addItem(vibrationOn ? TXT_VIBRATION_ON : TXT_VIBRATION_ON + 1, 9);
        addItem(TXT_LANGUAGE, 10);
        addItem(TXT_BACK, 11);
    }

    /** The build menu of the base cursor's cell: the allowed types on an empty cell, else sell and repair. */
    private static void showBuildMenu() {
        // Cell index z * 5 + x of the cursor; the same formula is used by build and sellOrRepair.
        Tower t = towers[cursorY * 5 + cursorX];
        setMenu(SCENE_BUILD);
        if (t.type == -1) {
            // Lists types 1-9 whose bit is set in buildableTypes, with action 40 + type; type 0 is
            // never offered.
            for (int type = 1; type < 10; type++) {
                if ((buildableTypes & 1 << type) != 0) {
                    addItem(TXT_BUILDINGS + type, 40 + type);
                }
            }
        } else if (t.type >= 0 && t.team == 0) {
            // The player's own building: type 0 cannot be sold, and repair appears only when the
            // building is damaged.
            if (t.type != 0) {
                addItem(TXT_SELL, 50);
            }
            if (t.health < t.maxHealth) {
                addItem(TXT_REPAIR, 51);
            }
        } else {
            // Another team's building: the message appears and only Back is listed.
            showMessage(str(text(TXT_TAKEN)), 0);
        }
        // Action 12 returns to the base scene.
        addItem(TXT_BACK, 12);
    }

    /**
     * Dispatches by action number: ranges 20-29 pick a difficulty, 30-39 a locale, 40-49 a
     * building type and 50 sells; any other number reaches the last branch and repairs.
     */
    private static void choose(int action) {
        if (action == 1 || action == 2) {
            skirmishMode = action == 2;
            setMenu(SCENE_DIFFICULTY);
            for (int i = 0; i < difficulties.length; i++) {
                addItem(TXT_EASY + i, 20 + i);
            }
            addItem(TXT_BACK, 11);
        } else if (action == 3 || action == 4) {
            // Loads the saved progress of slot 2 or 3 and starts at its level.
            setLevelBand(action == 3 ? 2 : 3);
            startLevel();
        } else if (action == 5 || action == 8 || action == 9) {
            if (action == 8) {
                soundOn = !soundOn;
                SoundPlayer.setEnabled(soundOn);
            } else if (action == 9) {
                vibrationOn = !vibrationOn;
            }
            showSettings();
            // Keeps the cursor on the entry that was toggled: action 8 leaves it at 0 and action 9
            // at 1; coming from the title (action 5) puts it at 0.
            selectionIndex = action == 5 ? 0 : action - 8;
        } else if (action == 6) {
            openMoreGames();
        } else if (action == 7) {
            SDKMIDlet.stop();
        } else if (action == 10) {
            showLanguages();
        } else if (action == 11) {
            showTitle();
        } else if (action == 12) {
            scene = SCENE_BASE;
        } else if (action >= 20 && action < 30) {
            // A new game from level 0 with no gold and no score is saved at once, so the matching
            // Continue entry appears on the title.
            difficultyIndex = difficultyCode = action - 20;
            currentLevel = gold = score = 0;
            saveProgress(saveSlot());
            startLevel();
        } else if (action >= 30 && action < 40) {
            // The title is rebuilt so its entries are drawn in the new locale.
            Bootstrap.setLocale(action - 30);
            showTitle();
        } else if (action >= 40 && action < 50) {
            build(action - 40);
        } else {
            sellOrRepair(action == 50);
        }
    }

    /** Lists the locales by their own names, in the header's order. */
    private static void showLanguages() {
        setMenu(SCENE_LANGUAGE);
        try {
            // Adds entries until getLocaleOrder throws past the last locale, or until all 12 item
            // slots are used.
            for (int i = 0; i < items.length; i++) {
                int locale = Bootstrap.getLocaleOrder(i);
                // The negative text id tells paintMenu to draw the locale's own name; the action
                // 30 + locale selects it.
                addItem(-1 - locale, 30 + locale);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // past the last locale
        }
    }

    private static void openMoreGames() {
        // Mode 2 hands the link to the platform and stays on the current screen; any exception
        // from the request is dropped.
        if (SDKMIDlet.moreGamesMode == 2) {
            try {
                SDKMIDlet.instance.platformRequest(SDKMIDlet.moreGamesUri);
            } catch (Exception e) {
            }
            return;
        }
        moreGames = new ResourceScreen();
        // The product screen gets the font in each of its five resource slots and reads row 21 for
        // its entries.
        moreGames.resources = new Object[] { fontSheet, fontSheet, fontSheet, fontSheet, fontSheet };
        moreGames.loadData(DataReader.loadBytes(RES_PRODUCTS));
        moreGames.init();
        scene = SCENE_MORE_GAMES;
    }

    // ---------------------------------------------------------------- base

    static void build(int type) {
        // Every outcome returns to the base scene; gold is deducted and the building placed only
        // on an empty cell with enough gold.
        int cell = cursorY * 5 + cursorX;
        scene = SCENE_BASE;
        if (towers[cell].type != -1) {
            showMessage(str(text(TXT_TAKEN)), 0);
        } else if (gold < Tower.buildCosts[type]) {
            showMessage(str(text(TXT_NO_GOLD)), 0);
        } else {
            gold -= Tower.buildCosts[type];
            towers[cell] = new Tower((byte) type, 0, (byte) cursorX, (byte) cursorY, true);
        }
    }

    /**
     * Selling refunds half the build cost and repairing costs a quarter, both by integer division:
     * a cost of 150 refunds 75 and repairs for 37.
     */
    static void sellOrRepair(boolean sell) {
        int cell = cursorY * 5 + cursorX;
        Tower t = towers[cell];
        scene = SCENE_BASE;
        if (sell) {
            gold += Tower.buildCosts[t.type] / 2;
            demolish(cell);
        } else if (gold < Tower.buildCosts[t.type] / 4) {
            showMessage(str(text(TXT_NO_GOLD)), 0);
        } else {
            gold -= Tower.buildCosts[t.type] / 4;
            t.repair();
        }
    }

    /** Takes the building off its cell, powers the rest again and reports a lost base. */
    static void demolish(int cell) {
        Tower t = towers[cell];
        t.demolish(cell);
        // The cell is emptied before power is recalculated, so the removed building is no longer
        // counted.
        towers[cell] = Tower.EMPTY_SLOT;
        Tower.recalculatePower();
        Tower.rebalancePower();
        // The loss of the player's type 0 building posts EVENT_BASE_LOST, which the mission
        // handles as event 1002.
        if (t.type == 0 && t.team == 0) {
            Stats.post(EVENT_BASE_LOST, 0);
        }
    }

    static void setGridCell(int x, int z, Tower t) {
        towers[z * 5 + x] = t;
    }

    static void adjustBuildingCount(Tower t, int delta) {
        // Empty slots (type -1) have no count.
        if (t.type < 0) {
            return;
        }
        buildingCounts[t.type] += delta;
        // Clears the player's owned bit for a type once its count drops to 0 or below; nothing
        // here sets the bit.
        if (t.team == 0 && buildingCounts[t.type] <= 0) {
            ownedTypes &= ~(1 << t.type);
        }
        redraw = 1;
    }

    static void updateBuilding(Tower t) {
        redraw = 1;
    }

    /** Selectable objects are found through MapView.sprites and their flag, so no list is kept. */
    static void addSelectable(Slot slot) {
    }

    /** The player's building of that type (-1: any) nearest to x, y, or the first one found. */
    static int findTarget(int x, int y, int type, boolean nearest, Actor actor) {
        Tower best = null;
        int bestDistance = 0;
        // Scans all 25 cells. With nearest false the first match in cell order wins; with nearest
        // true a later building replaces it only when strictly closer.
        for (int i = 0; i < 25; i++) {
            Tower t = towers[i];
            if (t.type >= 0 && t.team == 0 && (type == -1 || t.type == type)) {
                int d = MathUtil.distanceSq(t.x - x, t.y - y);
                if (best == null || nearest && d < bestDistance) {
                    best = t;
                    bestDistance = d;
                }
            }
        }
        if (best == null) {
            return -1;
        }
        // A side effect: the actor's target becomes the chosen building.
        actor.target = best;
        // Packs x into the high 16 bits and y into the low 16, so the pair splits back correctly
        // only while y stays between 0 and 65535; -1 means no building matched.
        return best.x << 16 | best.y;
    }

    // ---------------------------------------------------------------- units

    /** Gives a new actor its type's sheets and numbers. */
    static void register(Actor actor) {
        short[] data = UNIT_DATA[actor.type < 20 ? actor.type - 10 : actor.type - 13];
        actor.bodySkin = actor.type < 20 ? playerSheet : enemySheet;
        // Only types 15, 16 and 23 get a separate head sheet.
        actor.headSkin = actor.type == 15 || actor.type == 16 || actor.type == 23 ? headSheet : null;
        actor.health = actor.maxHealthBase = data[0];
        actor.moveDelay = data[1];
        actor.attackDamage = data[2];
        actor.armour = data[3];
    }

    static void addActor(Actor actor) {
        // When all 64 slots are used the actor is left out of the list.
        if (actorCount < actors.length) {
            actors[actorCount++] = actor;
        }
    }

    static void removeActor(Actor actor) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                // The last actor moves into the freed slot, so removal is quick but the order of
                // actors changes.
                actors[i] = actors[--actorCount];
                actors[actorCount] = null;
                return;
            }
        }
    }

    static void removeSquad(Squad squad) {
        int side = squad.lane;
        for (int i = 0; i < squadCounts[side]; i++) {
            if (squads[side][i] == squad) {
                // The shift keeps the remaining squads in order, which matters because
                // selectedIndex indexes squads[0].
                System.arraycopy(squads[side], i + 1, squads[side], i, squadCounts[side] - i - 1);
                squads[side][--squadCounts[side]] = null;
                break;
            }
        }
        for (int i = 0; i < squad.count; i++) {
            removeActor(squad.units[i]);
        }
        if (selectedSquad == squad) {
            selectedSquad = null;
        }
    }

    static void refreshSquads() {
        // A squad that is no longer occupied loses the selection.
        if (selectedSquad != null && !selectedSquad.occupied) {
            selectedSquad = null;
        }
        redraw = 1;
    }

    static void spawnEffect(int x, int y, Skeleton sheet, byte kind) {
        // A new effect is ignored while 16 are running.
        if (effectCount < effectAnims.length) {
            effectAnims[effectCount] = new FrameAnimator(sheet);
            effectAnims[effectCount].setAnimation(kind, (byte) 0, (byte) 1);
            effectX[effectCount] = x;
            effectY[effectCount++] = y;
        }
    }

    /** Moves the view so x, y is in its centre, at once or as an animated scroll. */
    static void selectCell(int x, int y, boolean animated) {
        MapView.playerX = x;
        MapView.playerY = y;
        // The pending scroll is the distance from the current view centre to x, y, and it is
        // clamped to the map.
        MapView.pendingDx = x - (MapView.scrollX + MapView.viewWidth / 2);
        MapView.pendingDy = y - (MapView.scrollY + MapView.viewHeight / 2);
        MapView.clampScroll();
        if (!animated) {
            // One step of 1000 against the step of 12 per frame in update, so the scroll is
            // applied here at once.
            MapView.stepScroll(1000);
        }
    }

    /** Damages the enemy units around the view's centre with a strike of the given kind. */
    static void strike(int kind) {
        // Without a strike of that kind left, nothing happens and no strike is used.
        if ((kind == 0 ? Tower.airStrikes : Tower.artilleryStrikes) <= 0) {
            return;
        }
        if (kind == 0) {
            Tower.airStrikes--;
        } else {
            Tower.artilleryStrikes--;
        }
        int x = MapView.scrollX + MapView.viewWidth / 2;
        int y = MapView.scrollY + MapView.viewHeight / 2;
        spawnEffect(x, y, effects, (byte) 0);
        // Every side 1 unit within 60 pixels of the view centre takes 150 damage from an air
        // strike or 300 from artillery. Both loops run from the end, so if a hit removes a unit or
        // squad, the entries not yet visited keep their indices.
        for (int s = squadCounts[1] - 1; s >= 0; s--) {
            Squad squad = squads[1][s];
            for (int i = squad.count - 1; i >= 0; i--) {
                if (MathUtil.distance(squad.units[i].x - x, squad.units[i].y - y) <= 60) {
                    squad.units[i].takeDamage(kind == 0 ? 150 : 300);
                }
            }
        }
    }

    /** Sends the selected squad to the point under the view's centre. */
    private static void orderSquad() {
        // Called only while a squad is selected; the target is the view centre, cut to short for
        // moveTowards.
        Squad squad = selectedSquad;
        squad.targetX = MapView.scrollX + MapView.viewWidth / 2;
        squad.targetY = MapView.scrollY + MapView.viewHeight / 2;
        for (int i = 0; i < squad.count; i++) {
            squad.units[i].moveTowards((short) squad.targetX, (short) squad.targetY);
        }
    }

    // ---------------------------------------------------------------- level flow

    static void setScene(int newScene) {
        // Only a move from a non-overlay scene into an overlay records returnScene, so a choice
        // opened over a panel still returns to the map scene beneath.
        boolean overlay = scene == SCENE_PANEL || scene == SCENE_CHOICE;
        if ((newScene == SCENE_PANEL || newScene == SCENE_CHOICE) && !overlay) {
            returnScene = scene;
        }
        scene = newScene;
        redraw = 1;
    }

    static void setMode(int mode) {
        selectedSquad = null;
        // selectedIndex stores the mode number here.
        selectedIndex = mode;
    }

    static void showMessage(EncodedString text, int event) {
        message = text;
        messageEvent = event;
        Bootstrap.load(fontSheet);
        // Wraps the text to 200 pixels; messageLines[0] holds the line count that paint sizes the
        // box from. An event below 0 returns to the title when the box is dismissed, an event
        // above 0 is posted, and 0 does nothing.
        messageLines = Bootstrap.wrapLines(text, null, 200, (short) 0);
    }

    /** Queues a script event; the event that starts the next level ends the game at the last level. */
    static void queueRoutine(int id) {
        // Event 36 at level 10 or beyond in skirmish, or 12 or beyond in the campaign, shows the
        // completion message instead; its event -1 returns to the title when dismissed.
        if (id == 36 && currentLevel >= (skirmishMode ? 10 : 12)) {
            showMessage(str(text(TXT_COMPLETE)), -1);
            return;
        }
        Stats.post(id, 0);
    }

    /** Queues a script event due after the given number of seconds. */
    static void requestEvent(int id, int seconds) {
        // 1000L makes the product a long, so a large second count cannot overflow int.
        Stats.post(id, seconds * 1000L);
    }

    /** Starts the current level of the current mode: its map, its script and its first event. */
    static void startLevel() {
        startLevelQuietly();
        scene = SCENE_BASE;
        // Posts event 37, which the mission's first trigger answers with its start calls.
        queueRoutine(EVENT_LEVEL_START);
    }

    static void loadLevelSetup() {
        bountyEnabled = skirmishMode;
        RoutineRunner.loadMap((byte) 0);
        // Hotspot 0 of the loaded map is the base origin that drawCell measures the grid from.
        baseOriginX = MapView.hotspots[0][0];
        baseOriginY = MapView.hotspots[0][1];
    }

    /** Empties the board: every cell free and the collision map without building outlines. */
    static void clearBoard() {
        for (int i = 0; i < 25; i++) {
            towers[i] = Tower.EMPTY_SLOT;
        }
        for (int i = 0; i < 10; i++) {
            buildingCounts[i] = 0;
        }
        ownedTypes = builtTypes = 0;
        Tower.powerCapacity = Tower.powerUsed = 0;
        // The collision map is reloaded so no building outlines remain in it.
        MapView.loadCollisionMap();
    }

    /** Ends whatever runs on the level: squads, shots, effects, timer, messages and the intro. */
    static void resetLevel() {
        // Each side's squads are removed from the end, so removeSquad's shift moves nothing.
        for (int side = 0; side < 3; side++) {
            while (squadCounts[side] > 0) {
                removeSquad(squads[side][squadCounts[side] - 1]);
            }
            Squad.specialCounts[side] = 0;
        }
        // removeSquad has already taken their units out of the list; zeroing the count discards
        // any other actors.
        actorCount = 0;
        effectCount = 0;
        // The pool is checked because resetLevel can run before the constructor has created it.
        if (Projectile.pool != null) {
            for (int i = 0; i < 30; i++) {
                Projectile.pool[i].state = 0;
            }
        }
        sideZeroCount = 0;
        selectedSquad = null;
        selectedIndex = 0;
        timerRunning = false;
        battleOn = false;
        introReady = false;
        message = null;
        RoutineRunner.introDone = false;
    }

    static void initLevel() {
        // battleOn lets squads move in update and lets the level timer run.
        battleOn = true;
        enemyKills = playerLosses = 0;
        timerElapsed = 0;
    }

    /** The level's wave of random enemies: its row of the wave table, group sizes and bonus times. */
    static void setupSkirmish() {
        // The bytes ResourceGen.skirmish writes read as minGroup 1, maxGroup 4, two times 6 and
        // 18, amounts 50 and 20, then data[7] = 10 wave rows of 11 bytes each, starting at byte 8.
        byte[] data = DataReader.loadBytes(RES_SKIRMISH);
        minGroup = data[0];
        maxGroup = data[1];
        timestampCount = data[2];
        timestamps = new byte[timestampCount];
        timestampAmounts = new byte[timestampCount];
        System.arraycopy(data, 3, timestamps, 0, timestampCount);
        System.arraycopy(data, 3 + timestampCount, timestampAmounts, 0, timestampCount);
        int pos = 3 + 2 * timestampCount;
        waveTable = new byte[data[pos]][11];
        for (int i = 0; i < waveTable.length; i++) {
            System.arraycopy(data, pos + 1 + i * 11, waveTable[i], 0, 11);
        }
        spawnKind = 300;
        // The script's register 20 gets the wave row for this level, wrapping around the table:
        // level 12 with 10 rows uses row 2.
        Stats.registers[20] = (byte) (skirmishLevel % waveTable.length);
    }

    /** Per-level counters. */
    static void setupCampaign() {
        enemyKills = playerLosses = 0;
    }

    static void resetCash() {
        rewardValue = 0;
    }

    /** The reward for a won level: half the level's starting money and 100 a strike left. */
    static int computeReward() {
        // Also adds 5 per enemy kill: rewardValue 400, one strike of each kind left and 6 kills
        // give 200 + 200 + 30 = 430.
        return rewardValue / 2 + (Tower.airStrikes + Tower.artilleryStrikes) * 100 + enemyKills * 5;
    }

    static void advanceLevel() {
        // Reloads the level without posting the start event.
        levelEnded = true;
        startLevelQuietly();
    }

    private static void startLevelQuietly() {
        // Strikes are cleared first, then the level is reset, its map loaded and the script
        // loaded.
        Tower.airStrikes = Tower.artilleryStrikes = 0;
        resetLevel();
        loadLevelSetup();
        Stats.load();
    }

    static String difficultyName(int difficulty) {
        // Code 10 maps to text 16, 11 to 17 and 12 to 18.
        return text(TXT_EASY + difficulty - 10);
    }

    /** Reads the mode's saved progress of that slot, where there is one. */
    static void setLevelBand(int slot) {
        skirmishMode = slot == 3;
        byte[] data = SaveStore.getInstance().load(slot);
        // With no save, the current level, gold, score and difficulty stay as they are.
        if (data != null) {
            currentLevel = data[0];
            gold = readInt(data, 1);
            score = readInt(data, 5);
            difficultyIndex = difficultyCode = data[9];
        }
        if (skirmishMode) {
            skirmishLevel = currentLevel;
        } else {
            campaignLevel = currentLevel;
        }
    }

    static void saveProgress(int slot) {
        // Ten bytes: the level, gold and score as big-endian four-byte values, then the
        // difficulty; the level and difficulty keep only their low byte. Gold 1000 is stored as 00
        // 00 03 E8.
        byte[] data = new byte[10];
        data[0] = (byte) currentLevel;
        for (int i = 0; i < 4; i++) {
            data[1 + i] = (byte) (gold >> (24 - 8 * i));
            data[5 + i] = (byte) (score >> (24 - 8 * i));
        }
        data[9] = (byte) difficultyIndex;
        SaveStore.getInstance().save(slot, data);
    }

    private static int readInt(byte[] data, int pos) {
        // The & 0xFF stops each signed byte from spreading its sign: byte 0xE8 reads as -24 before
        // the mask and 232 after.
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    }

    public static void onPause() {
        // Freezes time in update; the next key press only clears the pause.
        paused = true;
    }

    public static void onResume() {
        redraw = 1;
    }

    static Image getBackgroundImage() {
        return background;
    }

    static void drawDefaultBackground(Graphics g) {
        g.setClip(0, 0, 240, 299);
        g.setColor(0x203018);
        g.fillRect(0, 0, 240, 299);
    }

    // ---------------------------------------------------------------- frame

    public void update(long time) {
        // Each frame counts at most 200 ms, and the first frame or a paused frame counts 0, so a
        // long stall cannot move the game in one jump.
        int delta = lastTime < 0 || paused ? 0 : (int) Math.min(time - lastTime, 200);
        lastTime = time;
        gameTime += delta;
        if (scene == SCENE_MORE_GAMES) {
            // The product screen handles its own keys and returns to the title once it stops
            // running.
            moreGames.handleKeys();
            if (!moreGames.running) {
                showTitle();
            }
            return;
        }
        // Menu scenes and the paused state stop here, so the script, buildings and squads advance
        // only on map scenes and overlays.
        if (paused || scene == SCENE_TITLE || scene >= SCENE_SETTINGS && scene <= SCENE_LANGUAGE || scene == SCENE_DIFFICULTY) {
            return;
        }
        // The script runs only when Stats reports pending input.
        if (Stats.pollInput()) {
            RoutineRunner.runScript();
        }
        // A scroll request from elsewhere is consumed once, as an animated scroll.
        if (scrollTileX >= 0) {
            selectCell(scrollTileX, scrollTileY, true);
            scrollTileX = -1;
        }
        if ((scene == SCENE_BATTLE || scene == SCENE_BASE) && message == null) {
            // In the base the arrows move the cursor, so only 2, 4, 6 and 8 scroll.
            MapView.moveCamera(scene == SCENE_BASE ? held & 0xA280 : held);
        }
        MapView.stepScroll(12);
        // The intro text stays for three times its travel time in milliseconds.
        if (introReady && (introTick += delta) > introTimer * 3) {
            introReady = false;
        }
        // Counts only while the battle is on; clearing timerRunning posts EVENT_TIMEOUT exactly
        // once.
        if (timerRunning && battleOn && (timerElapsed += delta) >= timerLimit) {
            timerRunning = false;
            Stats.post(EVENT_TIMEOUT, 0);
        }
        for (int i = 0; i < 25; i++) {
            towers[i].tick(gameTime, delta);
            // A building at zero health is removed in the same frame, which can post
            // EVENT_BASE_LOST.
            if (towers[i].type >= 0 && towers[i].health <= 0) {
                demolish(i);
            }
        }
        if (battleOn) {
            for (int side = 0; side < 3; side++) {
                // Runs from the last squad down, so removing the current squad does not skip
                // another.
                for (int i = squadCounts[side] - 1; i >= 0; i--) {
                    squads[side][i].moveUnits(gameTime, delta, true);
                }
            }
            Actor.playerAlert = false;
        }
        Projectile.update(gameTime);
        // A finished effect is replaced by the last one; running backwards, that replacement has
        // already been updated this frame.
        for (int i = effectCount - 1; i >= 0; i--) {
            effectAnims[i].update(delta);
            if (effectAnims[i].finished) {
                effectAnims[i] = effectAnims[--effectCount];
                effectX[i] = effectX[effectCount];
                effectY[i] = effectY[effectCount];
            }
        }
    }

    public void onKeyDown(int bits, long time) {
        // held is updated even while paused, so keys released during the pause are still tracked.
        held |= bits;
        if (paused) {
            paused = false;
            return;
        }
        if (scene == SCENE_MORE_GAMES) {
            // The first matching bit in this order gives the screen's flag: left soft 1, right
            // soft 2, select 4, up 8, down 16, left 32, right 64.
            moreGames.setKeyFlag((bits & KEY_LEFT_SOFT) != 0 ? 1 : (bits & KEY_RIGHT_SOFT) != 0 ? 2
                    : (bits & KEY_SELECT) != 0 ? 4 : (bits & KEY_UP) != 0 ? 8 : (bits & KEY_DOWN) != 0 ? 16
                    : (bits & KEY_LEFT) != 0 ? 32 : (bits & KEY_RIGHT) != 0 ? 64 : 0);
            return;
        }
        // The left soft key confirms just as the select key does.
        boolean select = (bits & (KEY_SELECT | KEY_LEFT_SOFT)) != 0;
        // An open message takes every key; only a confirm dismisses it.
        if (message != null) {
            if (select) {
                int event = messageEvent;
                message = null;
                if (event < 0) {
                    showTitle();
                } else if (event > 0) {
                    Stats.post(event, 0);
                }
            }
            return;
        }
        // The right soft key quits to the title from any map scene except the build menu, where it
        // means Back.
        if ((bits & KEY_RIGHT_SOFT) != 0 && MapView.enabled && scene != SCENE_BUILD) {
            showTitle();
            return;
        }
        switch (scene) {
            case SCENE_PANEL:
                if (select) {
                    scene = returnScene;
                    // Returns to the scene beneath, then posts the panel's own id as a script
                    // event.
                    Stats.post(panel.id, 0);
                }
                return;
            case SCENE_CHOICE:
                choiceCursor = moveCursor(bits, choiceCursor, choiceCount);
                if (select) {
                    scene = returnScene;
                    // Goes through queueRoutine, so choosing event 36 at the last level ends the
                    // game.
                    queueRoutine(choiceEvents[choiceCursor]);
                }
                return;
            case SCENE_BATTLE:
            case SCENE_BASE:
                if (scene == SCENE_BASE) {
                    baseKeys(bits);
                } else {
                    battleKeys(bits);
                }
                return;
            default:
                // Up and down wrap around the list; the right soft key acts as Back: action 12 in
                // the build menu, 11 (title) elsewhere.
                selectionIndex = moveCursor(bits, selectionIndex, itemCount);
                if (select) {
                    choose(itemActions[selectionIndex]);
                } else if ((bits & KEY_RIGHT_SOFT) != 0) {
                    choose(scene == SCENE_BUILD ? 12 : 11);
                }
        }
    }

    private static int moveCursor(int bits, int cursor, int count) {
        if ((bits & KEY_UP) != 0) {
            // Wraps: with 4 entries, up from 0 gives 3 and down from 3 gives 0.
            return (cursor + count - 1) % count;
        }
        if ((bits & KEY_DOWN) != 0) {
            return (cursor + 1) % count;
        }
        return cursor;
    }

    private static void baseKeys(int bits) {
        if ((bits & KEY_LEFT_SOFT) != 0) {
            // During a battle this only switches the view; before one it posts EVENT_BATTLE unless
            // the script holds the routine lock.
            if (battleOn) {
                scene = SCENE_BATTLE;
            } else if (!RoutineRunner.routineLocked) {
                Stats.post(EVENT_BATTLE, 0);
            }
            return;
        }
        if ((bits & KEY_SELECT) != 0) {
            showBuildMenu();
            return;
        }
        // Each axis moves one cell per press and stays within 0 to 4; right wins over left and
        // down over up.
        cursorX = Math.max(0, Math.min(4, cursorX + ((bits & KEY_RIGHT) != 0 ? 1 : (bits & KEY_LEFT) != 0 ? -1 : 0)));
        cursorY = Math.max(0, Math.min(4, cursorY + ((bits & KEY_DOWN) != 0 ? 1 : (bits & KEY_UP) != 0 ? -1 : 0)));
        MapView.scrollToTile(cursorY, cursorX);
    }

    private static void battleKeys(int bits) {
        if ((bits & KEY_LEFT_SOFT) != 0) {
            scene = SCENE_BASE;
            MapView.scrollToTile(cursorY, cursorX);
        } else if ((bits & KEY_SELECT) != 0) {
            if (selectedSquad != null) {
                orderSquad();
            } else if (squadCounts[0] > 0) {
                // The stored index wraps to the current squad count before it is used.
                selectedIndex %= squadCounts[0];
                selectedSquad = squads[0][selectedIndex];
            }
        } else if ((bits & 0x100) != 0 && squadCounts[0] > 0) {
            // Moves to the next squad, wrapping, and scrolls the view to its centre.
            selectedIndex = (selectedIndex + 1) % squadCounts[0];
            selectedSquad = squads[0][selectedIndex];
            selectCell(selectedSquad.centerX, selectedSquad.centerY, true);
        } else if ((bits & 0x80) != 0) {
            selectedSquad = null;
        } else if ((bits & 0x4000) != 0) {
            strike(0);
        } else if ((bits & 0x10000) != 0) {
            strike(1);
        }
    }

    public void onKeyUp(int bits) {
        held &= ~bits;
    }

    // ---------------------------------------------------------------- drawing

    public void paint(Graphics g) {
        Bootstrap.resetClip(g);
        Bootstrap.setGraphics(g);
        Bootstrap.load(fontSheet);
        if (scene == SCENE_MORE_GAMES) {
            moreGames.paint(g);
            return;
        }
        // Overlays show the map beneath unless they were opened over the title.
        boolean map = scene == SCENE_BATTLE || scene == SCENE_BASE || scene == SCENE_BUILD
                || (scene == SCENE_PANEL || scene == SCENE_CHOICE) && returnScene != SCENE_TITLE;
        if (map) {
            paintMap(g);
        } else {
            if (background != null) {
                g.drawImage(background, 0, 0, 20);
            } else {
                drawDefaultBackground(g);
            }
            g.setColor(0xFFFF80);
            Bootstrap.drawText(str(text(TXT_TITLE)), 120, 30, Graphics.HCENTER | Graphics.TOP);
        }
        // scene >= SCENE_DIFFICULTY also covers SCENE_BUILD, so the build menu is drawn over the
        // map.
        if (scene == SCENE_TITLE || scene >= SCENE_SETTINGS && scene <= SCENE_LANGUAGE || scene >= SCENE_DIFFICULTY) {
            paintMenu(g);
        }
        if (scene == SCENE_PANEL) {
            panel.draw(g, panelBounds[0], panelBounds[1], false);
        } else if (scene == SCENE_CHOICE) {
            // Choice panels are 32 pixels apart and centred on y = 150.
            int y = 150 - choiceCount * 16;
            for (int i = 0; i < choiceCount; i++) {
                choicePanels[i].draw(g, 0, y + i * 32, i == choiceCursor);
            }
        }
        if (message != null) {
            // The box height is the line count times the font spacing plus 12, and it is centred
            // on y = 150.
            int h = messageLines[0] * Bootstrap.getSpacing() + 12;
            g.setColor(0x402010);
            g.fillRect(10, 150 - h / 2, 220, h);
            g.setColor(0xFFFFFF);
            g.drawRect(10, 150 - h / 2, 219, h - 1);
            Bootstrap.drawLines(message, messageLines, 1, messageLines[0], 120, 150, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 130, 240, 40);
            Bootstrap.drawText(str(text(TXT_PAUSED)), 120, 142, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void paintMenu(Graphics g) {
        // Rows are 22 pixels apart and the list is centred on y = 150: five items start at y = 95.
        int top = 150 - itemCount * 11;
        g.setColor(0x101820);
        g.fillRect(16, top - 6, 208, itemCount * 22 + 8);
        for (int i = 0; i < itemCount; i++) {
            if (i == selectionIndex) {
                g.setColor(0x3355AA);
                g.fillRect(20, top + i * 22 - 2, 200, 20);
            }
            // Locale names are two-byte text, which the one-byte font does not draw, so they are
            // narrowed first.
            EncodedString item = items[i] < 0 ? str(Bootstrap.getPageRun(-1 - items[i], 0, null).toString()) : Bootstrap.getCharRun(items[i], null);
            // Build entries show the type's cost after its name.
            if (scene == SCENE_BUILD && itemActions[i] >= 40 && itemActions[i] < 50) {
                item = str(item.toString() + " " + Tower.buildCosts[itemActions[i] - 40]);
            }
            Bootstrap.drawText(item, 120, top + i * 22, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void paintMap(Graphics g) {
        // Draws back to front: tiles, buildings, the grid cursor, actors, the selected squad, map
        // objects, projectiles and effects; the HUD bars come last.
        MapView.render();
        Bootstrap.setGraphics(g);
        MapView.paint(g);
        for (int i = 0; i < 25; i++) {
            towers[i].draw(g);
        }
        if (scene == SCENE_BASE || scene == SCENE_BUILD) {
            drawCell(g, cursorX, cursorY, 0xFFFF00);
            if (cellHighlightX >= 0) {
                drawCell(g, cellHighlightX, cellHighlightY, 0x00FFFF);
            }
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].paint(g);
        }
        if (selectedSquad != null) {
            selectedSquad.drawUnits();
        }
        MapView.markNearObjects();
        // Stops at the end of the array or at its first empty entry.
        for (int i = 0; MapView.sprites != null && i < MapView.sprites.length && MapView.sprites[i] != null; i++) {
            MapView.sprites[i].draw(g);
        }
        Projectile.drawAll(g);
        for (int i = 0; i < effectCount; i++) {
            effectAnims[i].paint(g, effectX[i] - MapView.scrollX, effectY[i] - MapView.scrollY + MapView.viewOffsetY);
        }
        Bootstrap.resetClip(g);
        if (introReady) {
            // The intro text moves in a straight line from the start to its target over introTimer
            // milliseconds and then stays; at introTick 500 of 1000 it is halfway.
            int t = Math.min(introTick, introTimer);
            g.setColor(0xFFFFFF);
            Bootstrap.drawText(introText, startX + (introX - startX) * t / introTimer, startY + (introY - startY) * t / introTimer, 0);
        }
        g.setColor(0x101820);
        g.fillRect(0, 0, 240, 28);
        g.fillRect(0, 279, 240, 20);
        String power = text(TXT_POWER) + " " + Tower.powerUsed + "/" + Tower.powerCapacity;
        Bootstrap.drawText(str(text(TXT_GOLD) + " " + gold + "  " + power), 2, 0, 0);
        String line = text(TXT_LEVEL) + " " + (currentLevel + 1);
        if (timerRunning) {
            // Seconds left, shown as m:ss; 65000 ms left shows 1:05.
            int left = (int) Math.max(0, (timerLimit - timerElapsed) / 1000);
            line += "  " + text(TXT_TIME) + " " + left / 60 + ":" + (left % 60 < 10 ? "0" : "") + left % 60;
        }
        if (selectedSquad != null) {
            line += "  " + text(TXT_SQUAD) + " " + (selectedIndex + 1) + ": " + selectedSquad.count;
        } else if (Tower.airStrikes + Tower.artilleryStrikes > 0) {
            line += "  " + text(TXT_STRIKES) + " " + Tower.airStrikes + "/" + Tower.artilleryStrikes;
        }
        Bootstrap.drawText(str(line), 2, 14, 0);
        if (scene == SCENE_BASE || scene == SCENE_BATTLE) {
            // The left soft label is the same choice baseKeys makes: Base during a battle, Battle
            // in the base when a battle is on or the routine is unlocked, and nothing otherwise.
            int left = scene == SCENE_BATTLE ? TXT_BASE : battleOn || !RoutineRunner.routineLocked ? TXT_BATTLE : 0;
            if (left != 0) {
                Bootstrap.drawText(Bootstrap.getCharRun(left, null), 2, 282, 0);
            }
            Bootstrap.drawText(Bootstrap.getCharRun(TXT_QUIT, null), 238, 282, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /** Outlines a cell of the base grid, whose edges run 32 along one axis and 10 along the other. */
    private static void drawCell(Graphics g, int cellX, int cellZ, int color) {
        int x = baseOriginX + cellZ * 10 + (cellX << 5) - MapView.scrollX;
        int y = baseOriginY + (cellZ << 5) - cellX * 10 - MapView.scrollY + MapView.viewOffsetY;
        g.setColor(color);
        g.drawLine(x, y, x + 32, y - 10);
        g.drawLine(x + 32, y - 10, x + 42, y + 22);
        g.drawLine(x + 42, y + 22, x + 10, y + 32);
        g.drawLine(x + 10, y + 32, x, y);
    }
}
