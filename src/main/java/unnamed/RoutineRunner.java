/*
 * Runs a script of packed short words from Stats.script, and touches almost every part of game
 * state. runScript finds each frame marked by 123 and reads its argument count, routine number and
 * arguments. It then routes them to helpers that create or remove squads, place towers, pay
 * rewards, build bitmasks, show messages or choices, and switch levels. All state is shared
 * through static fields of GameState, Stats, Tower and MapView, and most squad routines locate
 * their target through findTeam by side and column. Routine 52 keeps re-entering runScript while
 * input arrives, until a nested routine 53 clears the loop flag.
 */
package unnamed;

public final class RoutineRunner {
    /**
     * Set by routine 35 and cleared there only when args[1] is 1; dispatchEvent copies it into
     * GameState.prevRoutineLocked before acting.
     */
    static boolean routineLocked;
    /**
     * Set by routine 35 when args[0] is 0; once true, enterLevel skips zeroing the registers and
     * rebuilding the board.
     */
    static boolean introDone;
    /**
     * Private, and only routine 53 sets it false, so routine 52's loop can only end through a
     * nested runScript call that reaches routine 53.
     */
    private static boolean looping = false;

    /**
     * Returns the squad on the given side whose teamId matches, or null when the side has no array
     * or no match; only the first squadCounts[side] entries are searched.
     */
    private static Squad findTeam(short side, short teamId) {
        // side is used directly as an index, so it must be a valid row of GameState.squads and
        // squadCounts.
        Squad[] squads = GameState.squads[side];
        if (squads == null) {
            return null;
        } else {
            int count = GameState.squadCounts[side];

            // A linear scan, so if two squads share a column value the earlier one is always
            // returned.
            for(int index = 0; index < count; ++index) {
                if (squads[index].column == teamId) {
                    return squads[index];
                }
            }

            return null;
        }
    }

    /**
     * Used by routine 16: loads the text for textId, centres it at y 149, and picks a random start
     * point either beside the screen or above it.
     */
    static void randomizeStart(int textId) {
        GameState.introText = Bootstrap.getCharRun(textId, null);
        Bootstrap.load(GameState.fontSheet);
        int centerX;
        // Shift binds looser than minus, so this is (240 - width) / 2; a width of 100 gives
        // centerX 70.
        GameState.introX = centerX = 240 - Bootstrap.measureWidth(GameState.introText) >> 1;
        GameState.introY = 149;
        int side;
        // Java's remainder keeps the dividend's sign, so side is -1, 0 or 1; with centerX 70, -1
        // puts startX at -170 and 1 puts it at 310, one screen width to either side.
        if ((side = GameState.random.nextInt() % 2) != 0) {
            GameState.startX = centerX + side * 240;
            // startY falls in 0..148, the same band the text sits above.
            GameState.startY = Math.abs(GameState.random.nextInt() % 149);
        } else {
            GameState.startX = Math.abs(GameState.random.nextInt() % 240);
            // The remainder is taken before the shift, giving -149..149; after abs and negation
            // startY lies in -149..0, on or above the top edge.
            GameState.startY = -Math.abs(GameState.random.nextInt() % 299 >> 1);
        }

        GameState.introReady = true;
        // The intro restarts from tick 0 with a fresh 1000 timer each time this runs.
        GameState.introTimer = 1000;
        GameState.introTick = 0;
    }

    /**
     * Argument layout: [0] side, [1] team column, [2] and [6] go to the Squad constructor, [3]
     * unit type, [4] and [5] the lowest and highest unit count. Frames with fewer than seven
     * arguments do nothing.
     */
    private static void addUnits(short[] args, boolean reload) {
        if (args.length >= 7) {
            short side = args[0];
            Squad squad = findTeam(side, args[1]);
            if (squad == null) {
                // A squad is only created when findTeam finds none, so repeated calls with the
                // same side and column add to one squad.
                squad = new Squad(side, args[1], args[2], args[6]);
                if (side == 0) {
                    // Side 0 holds at most two squads; a third request is dropped before it is
                    // stored and before any units are made.
                    if (GameState.squadCounts[0] == 2) {
                        return;
                    }

                    ++GameState.sideZeroCount;
                }

                // The new squad takes the next free index and squadCounts[side] grows by one.
                GameState.squads[side][GameState.squadCounts[side]++] = squad;
            }

            int roll;
            // Negation makes the roll non-negative for the range step below.
            if ((roll = GameState.random.nextInt()) < 0) {
                roll = -roll;
            }

            // Picks a count in [args[4], args[5]], so args[5] must be at least args[4]; with 2 and
            // 4 the remainder is taken by 3, giving 0..2 and a total of 2..4.
            int total = roll % (args[5] - args[4] + 1) + args[4];
            // a squad holds at most 5 actors; the rest are inserted at the front
            int appended = total + squad.count <= 5 ? total : 5 - squad.count;

            for(int unit = 0; unit < appended; ++unit) {
                squad.addUnit(new Actor(squad, (byte)args[3]));
            }

            // Example: a squad holding 3 units that rolls 4 appends 2 to reach 5, then passes the
            // other 2 to replaceUnit at positions 0 and 1.
            for(int unit = 0; unit < total - appended; ++unit) {
                squad.replaceUnit(new Actor(squad, (byte)args[3]), unit);
            }

            // Routine 13 and spawnRandomUnits pass true; routine 20 passes false and leaves
            // pending as it was.
            if (reload) {
                squad.pending = true;
            }

            // Only side-0 units draw from unitBudget; the total, appended and inserted units alike,
            // is subtracted.
            if (squad.lane == 0) {
                GameState.unitBudget -= total;
                return;
            }
        }

    }

    /**
     * Routine 37. Skirmish setup runs only on the first entry, before introDone is set. Every
     * entry records the level, recalculates and rebalances power, and sets loadState to -1.
     */
    private static void enterLevel() {
        GameState.selectedSquad = null;
        if (!introDone) {
            int index;
            // Zeroes every register, including 17, which the skirmish branch then sets again.
            for(index = 0; index < Stats.registers.length; ++index) {
                Stats.registers[index] = 0;
            }

            GameState.clearBoard();
            // Band 3 is used for skirmish and 2 for campaign, the same values routine 35 and
            // nextTurn's save call use.
            GameState.setLevelBand(
                    GameState.skirmishMode
                            ? 3
                            : 2);
            if (GameState.skirmishMode) {
                // Stat 17 is set before setupSkirmish, so anything in that setup that reads it
                // sees skirmish mode already flagged.
                Stats.registers[17] = 1;
                GameState.setupSkirmish();
                GameState.setupCampaign();

                // Hotspots 0 to 2 are not enqueued; spawnRandomUnits likewise only targets
                // hotspots from 3 upward.
                for(index = 3; index < MapView.hotspotCount; ++index) {
                    MapView.enqueue(index);
                }
            }
        }

        if (GameState.skirmishMode) {
            // Register 23 holds the current level as a byte, taken from the skirmish or campaign
            // counter by mode.
            Stats.registers[23] = (byte)GameState.skirmishLevel;
        } else {
            Stats.registers[23] = (byte)GameState.currentLevel;
        }

        // Recalculation comes before rebalancing here, in the same order as routine 3.
        Tower.recalculatePower();
        Tower.rebalancePower();
        // -1 here, set after the power work, while routine 35 sets loadState to 1.
        GameState.loadState = -1;
    }

    /**
     * Routine 38. Population counts and the stat at regionIndex are lowered by the squad's count
     * before the squad leaves the game state; a missing team changes nothing.
     */
    private static void removeTeam(short[] args) {
        Squad squad = findTeam(args[0], args[1]);
        if (squad != null) {
            for(int unit = 0; unit < squad.count; ++unit) {
                // Each unit lowers the counter for its own type in the squad's lane by one, so a
                // squad of mixed types adjusts several counters.
                Squad.adjustCounter(squad.units[unit].type, squad.lane, -1);
            }

            Stats.registers[squad.regionIndex] -= squad.count;
            GameState.removeSquad(squad);
        }
    }

    /**
     * Builds the text shown by event 10002. Summary mode opens with run 93; otherwise it opens
     * with run 144 unless register 17 is set, and with run 306 when power used exceeds capacity.
     * Both then list each nonempty side-0 squad with its unit count.
     */
    private static EncodedString buildMenuText(boolean summaryMode) {
        // Starts from an empty encoded string; each piece is joined with concat or append, and the
        // result is reassigned because every call returns a new value.
        EncodedString text = EncodedString.fromString("", 1);
        EncodedString header;
        if (!summaryMode) {
            if (Stats.registers[17] == 0) {
                text = text.concat(Bootstrap.getCharRun(144, GameState.language)).append("|");
            }

            if (Tower.powerCapacity < Tower.powerUsed) {
                text = text.concat(Bootstrap.getCharRun(306, GameState.language));
            }

            header = text.append("||");
        } else {
            header = text.concat(Bootstrap.getCharRun(93, GameState.language)).append("||");
        }

        text = header.concat(Bootstrap.getCharRun(94, GameState.language)).append("|");

        // Only the two side-0 slots are read, matching the cap addUnits puts on that side; team 0
        // uses run 83 and team 1 run 84.
        for(int team = 0; team < 2; ++team) {
            if (GameState.squads[0][team] != null) {
                if (GameState.squads[0][team].count > 0) {
                    text = text.concat(Bootstrap.getCharRun(team + 83, GameState.language)).append(
                            (new StringBuffer()).append(" ").append(GameState.squads[0][team].count).append("|")
                            .toString());
                } else {
                    // A side-0 squad with no units is not listed; instead it is marked unoccupied
                    // and sideZeroCount is lowered, so building this text also changes state.
                    GameState.squads[0][team].occupied = false;
                    --GameState.sideZeroCount;
                }
            }
        }

        return text;
    }

    /**
     * Routine 2: event[0] picks the action. 54 requests event 54 with 4, 10002 shows the squad
     * summary, and 10003 and 10004 show difficulty briefings. Any other value is a text id that
     * opens a panel in scene 3.
     */
    public static void dispatchEvent(short[] event) {
        // The lock state is snapshotted before any case runs, so handlers see the value from
        // before this event.
        GameState.prevRoutineLocked = routineLocked;
        switch(event[0]) {
            case 54:
                GameState.requestEvent(54, 4);
                return;
            case 10002: {
                EncodedString summary = buildMenuText(event[1] > 0);
                GameState.showMessage(summary, 0);
                return;
            }
            case 10003: {
                EncodedString title = Bootstrap.getCharRun(73 + event[1], null);
                // Run 73 + event[1] is the title. The "||" and run 91 part has its placeholder
                // filled with run 61 + difficulty, then run 92, the difficulty name and run 150
                // are added; it is shown with mode 6.
                GameState.showMessage(title.append((new StringBuffer()).append("||").append(Bootstrap.getCharRun(91, GameState.language)).toString()).substitute(Bootstrap.getCharRun(61 + GameState.difficulties[GameState.difficultyIndex], GameState.language).toString()).append((new StringBuffer()).append("||").append(Bootstrap.getCharRun(92, GameState.language)).append(" ").append(GameState.difficultyName(GameState.difficulties[GameState.difficultyIndex])).append(" ").append(Bootstrap.getCharRun(150, GameState.language)).toString()), 6);
                return;
            }
            case 10004: {
                // The difficulty value is offset by 10: a value of 10 selects title run 104 and
                // substitution run 95, and each step up moves both by one; shown with mode 7.
                EncodedString title = Bootstrap.getCharRun(104 + GameState.difficulties[GameState.difficultyIndex] - 10, null);
                GameState.showMessage(title.append((new StringBuffer()).append("||").append(Bootstrap.getCharRun(91, GameState.language)).toString()).substitute(Bootstrap.getCharRun(95 + GameState.difficulties[GameState.difficultyIndex] - 10, GameState.language).toString()).append((new StringBuffer()).append("||").append(Bootstrap.getCharRun(92, GameState.language)).append(" ").append(GameState.difficultyName(GameState.difficulties[GameState.difficultyIndex])).append(" ").append(Bootstrap.getCharRun(150, GameState.language)).toString()), 7);
                return;
            }
            default: {
                EncodedString text = Bootstrap.getCharRun(event[0], null);
                // The panel gets the current font and panel sheets, and its size comes from
                // panelBounds[2] and [3].
                GameState.panel = new Panel(event[0], GameState.fontSheet, text, GameState.panelSheet, GameState.panelBounds[2], GameState.panelBounds[3]);
                GameState.setScene(3);
            }
        }
    }

    /**
     * Advances the level up to a cap of 10 in skirmish mode and 12 otherwise. Reaching the cap
     * still pays the reward, but skips progress tracking, advanceLevel and saving.
     */
    public static void nextTurn() {
        SoundPlayer.stop();
        // Example: a campaign at level 11 moves to 12 and pays the reward, but 12 equals the cap,
        // so nothing is saved. A later call at 12 only runs the resets below.
        int limit = 12;
        if (GameState.skirmishMode) {
            limit = 10;
        }

        int reward;
        if (GameState.currentLevel < limit) {
            ++GameState.currentLevel;
            // The reward is computed after the increment and is added to both score and gold.
            reward = GameState.computeReward();
            GameState.score += reward;
            GameState.gold += reward;
            if (GameState.currentLevel != limit) {
                if (GameState.skirmishMode) {
                    GameState.skirmishLevel = GameState.currentLevel;
                } else {
                    GameState.campaignLevel = GameState.currentLevel;
                }

                GameState.advanceLevel();
                // The save argument uses the same 3 or 2 values as setLevelBand.
                GameState.saveProgress(
                        GameState.skirmishMode
                                ? 3
                                : 2);
            }
        }

        // These run even at the cap: both bitmasks are cleared and routine 36 is queued.
        GameState.redraw = 1;
        GameState.buildableTypes = 0;
        GameState.flagsB = 0;
        GameState.queueRoutine(36);
    }

    /**
     * Routine 33: each argument is a bit position, so {0, 3} gives 1 | 8 = 9. Java masks int shift
     * counts to five bits, so 32 lands on bit 0.
     */
    private static void setBuildableTypes(short[] bits) {
        GameState.buildableTypes = 0;

        for(int index = 0; index < bits.length; ++index) {
            GameState.buildableTypes |= 1 << bits[index];
        }

    }

    /**
     * Routine 34 builds flagsB the same way as buildableTypes, replacing the previous mask.
     */
    private static void setMaskBits(short[] bits) {
        GameState.flagsB = 0;

        for(int index = 0; index < bits.length; ++index) {
            GameState.flagsB |= 1 << bits[index];
        }

    }

    /**
     * Routine 45: args[2] is the target passed to every unit, and args[3] nonzero means enabled;
     * an unknown team changes nothing.
     */
    private static void setTeamFlag(short[] args) {
        Squad squad = findTeam(args[0], args[1]);
        boolean enabled = args[3] != 0;
        if (squad != null) {
            for(int unit = 0; unit < squad.count; ++unit) {
                squad.units[unit].setTarget(args[2], enabled);
            }

        }
    }

    /**
     * Routine 47: args[0] becomes hudMode and the rest are bit positions, so {2, 1, 4} gives mode
     * 2 and flags 2 | 16 = 18.
     */
    private static void setSelectionMask(short[] args) {
        GameState.hudMode = args[0];
        GameState.hudFlags = 0;

        for(int index = 1; index < args.length; ++index) {
            GameState.hudFlags |= 1 << args[index];
        }

    }

    /**
     * Routine 50: the 25 tower slots form the 5 by 5 grid that routine 22 indexes as row * 5 +
     * column; each is set back to Tower.WALL_SLOT.
     */
    public static void resetState() {
        for(int slot = 0; slot < 25; ++slot) {
            GameState.towers[slot] = Tower.WALL_SLOT;
        }

        // Alongside the towers, register 1 and both strike counters are zeroed and pendingReset is
        // cleared.
        Stats.registers[1] = 0;
        Tower.airStrikes = 0;
        Tower.artilleryStrikes = 0;
        GameState.pendingReset = 0;
        GameState.game = 1;
        GameState.redraw = 1;
    }

    /**
     * Takes (event id, text id) pairs; an odd trailing value is ignored because of the integer
     * division.
     */
    private static void showChoices(short[] pairs) {
        GameState.choiceCount = pairs.length / 2;
        int choice = 0;

        // offset moves two words per choice: pairs {7, 200, 9, 201} give choiceEvents {7, 9} and
        // panels from runs 200 and 201.
        for(int offset = 0; choice < GameState.choiceCount; ++choice) {
            GameState.choiceEvents[choice] = pairs[offset];
            GameState.choicePanels[choice] = new Panel(Bootstrap.getCharRun(pairs[offset + 1], null), GameState.panelSheet, 240, 28);
            offset += 2;
        }

        // The scene switches to 7 and the cursor then starts on the first choice.
        GameState.setScene(7);
        GameState.choiceCursor = 0;
    }

    /**
     * Only words equal to 123 start a frame: the marker, one skipped word, the argument count, the
     * routine number, then the arguments. All other words are passed over.
     */
    public static void runScript() {
        for(int pos = 0; pos < Stats.scriptLength; ++pos) {
            int index = 0;
            switch(Stats.script[pos]) {
                case 123:
                    // The word right after the marker is stepped over unread.
                    ++pos;
                    byte argCount = (byte)Stats.script[pos++];
                    byte routine = (byte)Stats.script[pos++];
                    short[] args = new short[argCount];

                    // After the arguments pos points past them, and the for loop's ++pos then also
                    // steps over the next word.
                    for(index = 0; index < argCount; ++index) {
                        args[index] = Stats.script[pos++];
                    }

                    // Routine numbers with no case here are read and then ignored.
                    switch(routine) {
                        case 2:
                            dispatchEvent(args);
                            break;
                        case 3:
                            // Routine 3 restarts the level: reset, init, power recalculate and
                            // rebalance, scene 1, mode 0, then sound 48 played on a forever loop.
                            GameState.levelEnded = false;
                            GameState.resetLevel();
                            GameState.initLevel();
                            Tower.recalculatePower();
                            Tower.rebalancePower();
                            GameState.setScene(1);
                            GameState.setMode(0);
                            SoundPlayer.stop();
                            SoundPlayer.setLoopForever();
                            SoundPlayer.play(48);
                            break;
                        case 5:
                            if (GameState.skirmishMode) {
                                // Timestamp bytes are scaled by 10 and compared with the level
                                // timer in seconds; the first slot not yet past gives the bonus,
                                // and when none qualifies the bonus is 0.
                                long now = GameState.timerElapsed / 1000L;
                                int bonus = 0;

                                // Example: timestamps {3, 6}, amounts {50, 20}, 45 s elapsed: 30
                                // >= 45 fails, 60 >= 45 holds, so the bonus is 200. Masking with
                                // 255 reads the bytes as 0..255.
                                for(int slot = 0; slot < GameState.timestampCount; ++slot) {
                                    if ((GameState.timestamps[slot] & 255) * 10 >= now) {
                                        bonus = (GameState.timestampAmounts[slot] & 255) * 10;
                                        break;
                                    }
                                }

                                GameState.gold += bonus;
                                GameState.score += bonus;
                            }

                            // The bonus applies only in skirmish mode, but nextTurn runs in both
                            // modes.
                            nextTurn();
                            break;
                        case 6:
                            GameState.queueRoutine(6);
                            break;
                        case 13:
                            addUnits(args, true);
                            break;
                        case 14:
                            // Register 17 is the same one enterLevel sets for skirmish and
                            // buildMenuText checks.
                            Stats.registers[17] = 1;
                            break;
                        case 15:
                            GameState.rewardValue = args[0];
                            // When args[1] is 1, gold is zeroed before the reward is added, so the
                            // reward becomes the whole balance.
                            if (args[1] == 1) {
                                GameState.gold = 0;
                            }

                            if (GameState.skirmishMode) {
                                if (args[0] != 0) {
                                    // A nonzero reward in skirmish mode is replaced by a fixed
                                    // amount set by difficulty; other difficulty codes add
                                    // nothing, and rewardValue keeps args[0].
                                    switch(GameState.difficultyCode) {
                                        case 0:
                                            GameState.gold += 1500;
                                            GameState.rewardValue = 1500;
                                            break;
                                        case 1:
                                            GameState.gold += 1200;
                                            GameState.rewardValue = 1200;
                                            break;
                                        case 2:
                                            GameState.gold += 800;
                                            GameState.rewardValue = 800;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    GameState.gold += args[0];
                                    GameState.rewardValue = args[0];
                                }
                            } else {
                                GameState.gold += args[0];
                                GameState.rewardValue = args[0];
                            }
                            break;
                        case 16:
                            Stats.registers[18] = 1;
                            // Register 18 is set before the intro text named by args[0] is loaded
                            // and placed.
                            randomizeStart(args[0]);
                            break;
                        case 20:
                            addUnits(args, false);
                            break;
                        case 21:
                            GameState.selectedSquad = null;
                            // Selection by argument count: none selects the player position with
                            // false, two select a team when args[1] is above 100 or the tower base
                            // otherwise, and any other count selects hotspot args[0].
                            if (args.length == 0) {
                                GameState.selectCell(MapView.playerX, MapView.playerY, false);
                            } else if (args.length == 2) {
                                if (args[1] > 100) {
                                    // findTeam's result is used directly, so the team must exist
                                    // for this branch.
                                    Squad target = findTeam(args[0], args[1]);
                                    GameState.selectCell(target.homeX, target.homeY, true);
                                } else {
                                    GameState.selectCell(Tower.baseX, Tower.baseY, true);
                                }
                            } else {
                                GameState.selectCell(MapView.hotspots[args[0]][0], MapView.hotspots[args[0]][1], true);
                            }
                            break;
                        case 22: {
                            // Argument layout: [0] passed to Tower, [1] tower type (-1 empties the
                            // slot), [2] column, [3] row. Slot index is row * 5 + column, so
                            // column 2, row 3 is slot 17. Other lengths only rebalance.
                            if (args.length == 4) {
                                if (args[1] == -1) {
                                    index = args[3] * 5 + args[2];
                                    GameState.towers[index] = Tower.EMPTY_SLOT;
                                } else {
                                    index = args[3] * 5 + args[2];
                                    // A nonzero type aimed at an occupied slot is moved to a
                                    // random free slot; type 0 always overwrites its own slot.
                                    if (GameState.towers[args[2] + args[3] * 5].type != -1 && args[1] != 0) {
                                        int column = args[2];
                                        int row = args[3];

                                        // occupied: pick random slots until a free one turns up
                                        while (GameState.towers[column + row * 5].type >= 0) {
                                            // Columns and rows are redrawn in 0..4 until a slot
                                            // with a negative type appears.
                                            column = Math.abs(GameState.random.nextInt()) % 5;
                                            row = Math.abs(GameState.random.nextInt()) % 5;
                                        }

                                        GameState.towers[row * 5 + column] = new Tower((byte)args[1], args[0], (byte)column, (byte)row, false);
                                    } else {
                                        GameState.towers[index] = new Tower((byte)args[1], args[0], (byte)args[2], (byte)args[3], false);
                                    }
                                }

                                // Placing type 0 also moves the cursor to the requested cell, even
                                // if it was already occupied.
                                if (args[1] == 0) {
                                    GameState.cursorX = args[2];
                                    GameState.cursorY = args[3];
                                }
                            }

                            Tower.rebalancePower();
                            break;
                        }
                        case 25: {
                            short hotspot = args[0];
                            short hotspotX = MapView.hotspots[hotspot][0];
                            short hotspotY = MapView.hotspots[hotspot][1];
                            // The scroll tile is snapped down to a multiple of 16: a hotspot at 37
                            // gives 32.
                            GameState.scrollTileX = hotspotX - hotspotX % 16;
                            GameState.scrollTileY = hotspotY - hotspotY % 16;
                            break;
                        }
                        case 29:
                            for(index = 0; index < args.length; ++index) {
                                MapView.enqueue(args[index]);
                            }
                            break;
                        case 31:
                            switch(args[0]) {
                                case 1:
                                    GameState.loadLevelSetup();
                                    break;
                                case 2:
                                    // pendingReset is zero while computeReward runs and restored
                                    // afterwards, then cleared anyway, so it always ends at 0.
                                    int savedReset = GameState.pendingReset;
                                    GameState.pendingReset = 0;
                                    int reward = GameState.computeReward();
                                    GameState.score += reward;
                                    GameState.gold += reward;
                                    GameState.pendingReset = savedReset;
                                    Tower.airStrikes = 0;
                                    Tower.artilleryStrikes = 0;
                                    GameState.pendingReset = 0;
                                    GameState.resetCash();
                                    // The reward was added to gold a few lines earlier but gold is
                                    // zeroed here, so only score keeps it; argument values other
                                    // than 1 and 2 do nothing.
                                    GameState.gold = 0;
                            }
                            break;
                        case 33:
                            setBuildableTypes(args);
                            break;
                        case 34:
                            setMaskBits(args);
                            break;
                        case 35: {
                            // The lock stays on unless exactly two arguments are given and args[1]
                            // is 1.
                            routineLocked = true;
                            if (args.length == 2) {
                                if (args[0] == 0) {
                                    GameState.setLevelBand(
                                            GameState.skirmishMode
                                                    ? 3
                                                    : 2);
                                    // With args[0] 0, the band is set here and introDone keeps the
                                    // next enterLevel from wiping registers and the board.
                                    introDone = true;
                                }

                                if (args[1] == 1) {
                                    routineLocked = false;
                                }
                            }

                            GameState.setScene(6);
                            GameState.selectionIndex = 0;
                            GameState.selectedSquad = null;
                            // loadState 1 with power capacity and use both zeroed; enterLevel
                            // later sets loadState to -1 and recomputes power.
                            GameState.loadState = 1;
                            Tower.powerCapacity = 0;
                            Tower.powerUsed = 0;
                            SoundPlayer.play(47);
                            break;
                        }
                        case 36:
                            // Selects nothing when the team is missing, since findTeam then
                            // returns null.
                            GameState.selectedSquad = findTeam(args[0], args[1]);
                            break;
                        case 37:
                            enterLevel();
                            break;
                        case 38:
                            removeTeam(args);
                            break;
                        case 39: {
                            Squad moving = findTeam(args[0], args[1]);
                            if (moving != null) {
                                // The squad stores hotspot args[2] as its target and each current
                                // unit is sent toward it; an unknown team is ignored.
                                short destX = MapView.hotspots[args[2]][0];
                                short destY = MapView.hotspots[args[2]][1];
                                moving.targetX = destX;
                                moving.targetY = destY;

                                for(int unit = 0; unit < moving.count; ++unit) {
                                    moving.units[unit].moveTowards(destX, destY);
                                }
                            }
                            break;
                        }
                        case 40:
                            GameState.highlightId = args[1];
                            GameState.highlightSlot = args[0];
                            break;
                        case 42: {
                            // args[2] and args[3] choose one grid slot, args[1] a tower type and
                            // args[4] the health. Example: {x, 3, -1, -1, 500} skips the slot step
                            // and sets every type-3 tower to 500.
                            if (args[3] > -1 && args[2] > -1) {
                                index = args[3] * 5 + args[2];
                                if (GameState.towers[index].type >= 0) {
                                    GameState.towers[index].health = args[4];
                                    GameState.towers[index].maxHealth = args[4];
                                }
                            }

                            if (args[1] >= 0) {
                                for(index = 0; index < GameState.towers.length; ++index) {
                                    if (GameState.towers[index].type == args[1]) {
                                        GameState.towers[index].health = args[4];
                                        GameState.towers[index].maxHealth = args[4];
                                    }
                                }
                            }
                            break;
                        }
                        case 43:
                            GameState.specialFlag = true;
                            break;
                        case 44:
                            switch(args[0]) {
                                case 17:
                                    // args[0] 17 adds args[1] air strikes and 18 adds artillery
                                    // strikes; other codes are ignored.
                                    Tower.airStrikes += args[1];
                                    break;
                                case 18:
                                    Tower.artilleryStrikes += args[1];
                            }
                            break;
                        case 45:
                            setTeamFlag(args);
                            break;
                        case 46: {
                            GameState.timerRunning = true;
                            GameState.timerElapsed = 0L;
                            // minutes and seconds to milliseconds
                            GameState.timerLimit = (args[0] * 60 + args[1]) * 1000 + 500;
                            break;
                        }
                        case 47:
                            setSelectionMask(args);
                            break;
                        case 48:
                            GameState.resetLevel();
                            break;
                        case 50:
                            resetState();
                            break;
                        case 51:
                            // args[1] is the X and args[0] the Y, the reverse of most routines
                            // here.
                            GameState.cellHighlightX = args[1];
                            GameState.cellHighlightY = args[0];
                            break;
                        case 52:
                            looping = true;

                            // keeps running script input until routine 53 clears the flag
                            while(looping) {
                                // Each successful poll runs the whole script again from the start;
                                // this loop spins until that nested run reaches routine 53.
                                if (Stats.pollInput()) {
                                    runScript();
                                }
                            }
                            break;
                        case 53:
                            looping = false;
                            break;
                        case 54:
                            showChoices(args);
                            break;
                        case 56:
                            setTeamHealth(args);
                            break;
                        case 57:
                            GameState.selectedSquad = null;
                            break;
                        case 58:
                            applyPercentage(args);
                            break;
                        case 59:
                            spawnRandomUnits();
                            break;
                        case 60:
                            // The argument is stored as a byte before routine 37 is queued.
                            GameState.scriptValue = (byte)args[0];
                            GameState.queueRoutine(37);
                            break;
                        case 61:
                            // Register 38 is zeroed once gold reaches ten times args[0], e.g. 500
                            // gold for an argument of 50.
                            if (GameState.gold >= args[0] * 10) {
                                Stats.registers[38] = 0;
                            }
                    }
                // Case 123 falls through to this empty default after its routine, so nothing more
                // happens.
                default:
            }
        }

    }

    /**
     * Routine 56: args[2] becomes each unit's health and base maximum. The result of findTeam is
     * used directly, so the team must exist.
     */
    private static void setTeamHealth(short[] args) {
        Squad squad = findTeam(args[0], args[1]);

        for(int unit = 0; unit < squad.count; ++unit) {
            squad.units[unit].health = args[2];
            squad.units[unit].maxHealthBase = args[2];
        }

    }

    /**
     * Routine 58: each built tower's maximum is reset to its type's build cost and health set to
     * that percentage. Cost 400 at 75 gives 300; multiplying before dividing keeps the precision.
     */
    private static void applyPercentage(short[] args) {
        short percent = args[0];

        for(int slot = 0; slot < GameState.towers.length; ++slot) {
            if (GameState.towers[slot].type >= 0) {
                GameState.towers[slot].maxHealth = Tower.buildCosts[GameState.towers[slot].type];
                GameState.towers[slot].health = GameState.towers[slot].maxHealth * percent / 100;
            }
        }

    }

    /**
     * brackets[1..5] are upper bounds; zero entries are skipped and the first bound at or above
     * the roll wins. With {n, 2, 4, 6, 0, 0} a roll of 3 gives bracket 1, and -1 means none fits.
     */
    private static int findBracket(int roll, byte[] brackets) {
        for(int bracket = 0; bracket < 5; ++bracket) {
            if (brackets[bracket + 1] != 0 && roll <= brackets[bracket + 1]) {
                return bracket;
            }
        }

        return -1;
    }

    /**
     * Routine 59: the wave row comes from register 20. Entry 0 holds the total to spawn, 1..5 the
     * bracket bounds and 6..10 the units left per bracket. Units are grouped into new side-1
     * squads.
     */
    private static void spawnRandomUnits() {
        byte wave = Stats.registers[20];
        int remaining = GameState.waveTable[wave][0];
        short[] unitArgs = new short[7];
        unitArgs[0] = 1;
        // Min and max count are both set to 1 below, so every addUnits call adds exactly one unit.
        unitArgs[2] = 2;

        while(remaining != 0) {
            int groupSize;
            // groupSize falls in minGroup..maxGroup-1, capped at what remains: with 2 and 5 it is
            // 2..4, and maxGroup must exceed minGroup.
            if ((groupSize = GameState.minGroup + Math.abs(Stats.rng.nextInt()) % (GameState.maxGroup - GameState.minGroup)) > remaining) {
                groupSize = remaining;
            }

            unitArgs[1] = (short)GameState.spawnKind;
            // Each group goes to a random hotspot from 3 to hotspotCount-1 and uses spawnKind as
            // its column, so consecutive groups form separate squads.
            unitArgs[6] = (byte)(Math.abs(Stats.rng.nextInt()) % (MapView.hotspotCount - 3) + 3);
            remaining -= groupSize;

            while(groupSize > 0) {
                int roll = Math.abs(Stats.rng.nextInt()) % 6 + 1;

                int bracket;
                // reroll until the chosen bracket still has units left
                for(bracket = findBracket(roll, GameState.waveTable[wave]); GameState.waveTable[wave][bracket + 6] <= 0; bracket = findBracket(roll, GameState.waveTable[wave])) {
                    roll = Math.abs(Stats.rng.nextInt()) % 6 + 1;
                }

                // The unit type is bracket + 20, and that bracket's stock in entries 6..10 drops
                // by one per unit.
                unitArgs[3] = (byte)(bracket + 20);
                unitArgs[4] = 1;
                unitArgs[5] = 1;
                --GameState.waveTable[wave][bracket + 6];
                --groupSize;
                addUnits(unitArgs, true);
            }

            // spawnKind keeps growing across calls, so later waves continue from the last column
            // used.
            ++GameState.spawnKind;
        }

    }

    /**
     * The map is disabled before its arrays are dropped, then System.gc asks the VM to reclaim
     * them.
     */
    static void clearMapData() {
        MapView.enabled = false;
        MapView.tileMap = null;
        MapView.hotspots = null;
        MapView.sprites = null;
        MapView.chunkSizes = null;
        MapView.chunkPointsX = null;
        MapView.chunkPointsY = null;
        MapView.queue = null;
        System.gc();
    }

    /**
     * Clears the old map, loads levelId, then centres the view. It also places the player mid-map
     * and sizes the collision grid in 16-pixel cells.
     */
    static void loadMap(byte levelId) {
        clearMapData();
        MapView.levelId = levelId;
        MapView.loadLevel();
        // Centres a 240-wide view: a 480-pixel map gives scrollX 120.
        MapView.scrollX = MapView.mapPixelWidth - 240 >> 1;
        MapView.scrollY = MapView.mapPixelHeight - 299 >> 1;
        MapView.pendingDx = 0;
        MapView.pendingDy = 0;
        MapView.resetView();
        MapView.playerX = MapView.mapPixelWidth >> 1;
        MapView.playerY = MapView.mapPixelHeight >> 1;
        // The collision grid is measured in 16-pixel tiles, the same size used to snap scroll
        // tiles.
        CollisionMap.mapWidth = MapView.mapPixelWidth / 16;
        CollisionMap.mapHeight = MapView.mapPixelHeight / 16;
        MapView.setViewport(28, 251, MapView.mapPixelWidth, MapView.mapPixelHeight);
        MapView.loadCollisionMap();
        // The map is re-enabled only after the collision map is loaded.
        MapView.enabled = true;
    }
}
