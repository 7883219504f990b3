/*
 * Runs one fight stage of the game as a state machine: update advances it once per frame, paint
 * draws it and handleKeys steers it, and all three share state through static fields. Entering a
 * lane (state 10) loads the sprite frames for hero, opponent and backdrop, builds a new Camera and
 * spawns the hero, and update spawns the opponent on the next frame. After that the lane passes
 * through intro (2), fight (3), round end (4), between rounds (5), a dialogue lead-in (6),
 * dialogue (7), defeat menu (8) and pause (9). State changes normally go through requestState and
 * take effect only at the start of the next update, while setState applies them at once. After
 * each round tryEndRound chooses another round, the next lane, the defeat menu or a PopupMenu
 * screen, based on mode and wins.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelController extends GameMode {

    /**
     * Sprite-frame ids per fighter group, indexed by heroCharacter or by a laneRoles value.
     * setupRound requests a whole group, and when hero and opponent share a group it gives entry 0
     * mirrorPalettes[..][1] and the other entries mirrorPalettes[..][0]. Entry 4 is null, and no
     * laneRoles row selects 4.
     */
    public static final short[][] spriteGroups = new short[][]{new short[]{15, 23, 24, 25}, new short[]{16, 32, 33, 34, 35, 36, 37}, new short[]{17, 26, 27, 28}, new short[]{18, 29, 30, 31}, null, new short[]{19, 20, 38}};

    public static final short[][][] levelTiles = new short[][][]{
            {null, null, null, null, null, null, null, {2, 3, 10, -50, 30, 10, 8, 2, 1, 0, 5, 0},
                    {3, 4, 10, -62, 37, 20, 10, 2, 1, 0, 5, 0},
                    {1, 4, 0, -25, 32, 12, 12, 2, 1, 0, 9, 0},
                    {3, 4, 12, -25, 30, 6, 6, 2, 1, 0, 5, 0}, null, null, null, null,
                    {2, 4, -5, -80, 22, 80, 4, 2, 2, 1, 2, 1}, null, null, null,
                    {4, 5, -5, -40, 22, 40, 5, 2, 3, 0, 9, 0}, null,
                    {2, 15, -5, -50, 46, 50, 5, 2, 2, 0, 3, 1},
                    {4, 5, -5, -40, 22, 40, 5, 2, 3, 0, 9, 1}, null,
                    null},
            {null, null, null, null, null, null, null, {4, 5, 20, -61, 37, 20, 12, 2, 1, 0, 5, 0},
                    {6, 9, 20, -61, 37, 20, 24, 2, 1, 0, 5, 0},
                    {5, 8, -10, -30, 50, 20, 12, 2, 2, 0, 9, 0},
                    {4, 6, 25, -31, 33, 10, 12, 2, 1, 0, 5, 0}, null, null, null, null,
                    null, null, null, null, null,
                    {7, 15, 30, -60, 45, 30, 4, 2, 1, 0, 2, 1}, null, null, null,
                    null},
            {null, null, null, null, null, null, null, {2, 3, 12, -50, 34, 12, 14, 4, 1, 0, 5, 0},
                    {4, 5, 10, -53, 32, 12, 8, 2, 1, 1, 5, 0},
                    {5, 6, -4, -20, 40, 12, 10, 2, 1, 0, 9, 0},
                    {3, 4, 6, -12, 30, 12, 8, 2, 1, 0, 9, 0}, null,
                    null, null, null, null, null, null, null,
                    null, null, null, null, null, null},
            {null, null, null, null, null, null, null, {1, 2, 12, -50, 40, 10, 8, 2, 1, 0, 5, 0},
                    {2, 3, 11, -70, 22, 34, 10, 2, 1, 0, 5, 0},
                    {1, 2, 0, -22, 34, 10, 12, 2, 1, 0, 5, 0},
                    {2, 3, 2, -8, 36, 7, 8, 2, 1, 0, 5, 0}, null,
                    null, null, null, {2, 10, 8, -15, 25, 15, 10, 2, 1, 1, 7, 1}, null, null,
                    null, null, null, {4, 5, 10, -60, 15, 20, 8, 2, 1, 1, 7, 1},
                    {3, 10, 20, -60, 25, 25, 25, 2, 1, 1, 10, 1}, null, null},
            {{0, 127, -10, -20, 15, 19, 7, 2, 1, 0, 10, 0},
                    {0, 127, -10, -20, 15, 19, 7, 2, 1, 0, 10, 0},
                    {0, 127, -10, -20, 15, 19, 7, 2, 1, 0, 10, 0},
                    {0, 127, -10, -20, 15, 19, 7, 2, 1, 0, 10, 0},
                    {0, 127, -10, -20, 15, 19, 7, 2, 1, 0, 10, 0},
                    {0, 127, -10, -20, 15, 19, 7, 2, 1, 0, 10, 0},
                    {0, 127, -10, -10, 15, 5, 7, 2, 1, 0, 10, 0},
                    {0, 127, -10, -20, 15, 19, 7, 2, 1, 0, 10, 0},
                    {0, 127, -10, -20, 15, 19, 7, 2, 1, 0, 10, 0}, null, null,
                    null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null}
    };

    /**
     * Cleared to 0 by setupRound and tryEndRound.
     */
    public static int phase = 0;
    /**
     * Camera for the current lane; setupRound releases Camera.current and builds a fresh one, and
     * paint draws the scene through it.
     */
    public static Camera stage;
    /**
     * Points at the last constructed controller; every other field is static, so a new controller
     * reuses whatever the previous one left.
     */
    public static LevelController instance = null;
    /**
     * Player fighter, recreated by each lane setup at x -5632; tryEndRound moves it back there
     * with full hp between rounds.
     */
    public static Actor hero;

    /**
     * Chooses the round-end text (strings 27 or 28) and, after the final lane, PopupMenu 9 rather
     * than 12.
     */
    public static boolean victory = false;

    public static final byte[] thresholds = new byte[]{20, 60, 100};

    /**
     * Four slots, but only slot 0 is spawned into here; the release loops walk every slot and skip
     * nulls.
     */
    public static Actor[] enemies = new Actor[4];

    /**
     * 1-based round within the current lane: setupRound sets 1, each extra round adds 1, and the
     * value becomes the label digit.
     */
    public static byte round = 0;

    /**
     * Current lane, indexing laneSprites, laneColors, stageOffsets, stageParams and the columns of
     * laneRoles; setState(10) advances it and wraps laneCount back to 0.
     */
    public static int laneIndex = 0;
    /**
     * Moves with laneIndex on every advance and retry but is never wrapped, so it can pass
     * laneCount - 1.
     */
    public static int lastLane = 0;
    /**
     * Set when the last lane's dialogue ends; tryEndRound then plays one more round with both
     * fighters reset to one win.
     */
    public static boolean finalRound = false;

    /**
     * Only setState writes this; update, paint and handleKeys branch on it every frame.
     */
    public static int state;

    /**
     * Read by tryEndRound and setState. Mode 1 leaves to PopupMenu 3 after any round. Mode 2 skips
     * bonus lanes and leaves once the opponent has a win. Other values play each lane until one
     * side has two wins.
     */
    public static int mode;

    /**
     * Set by requestState and consumed at the start of the next update, so a change asked for
     * during a frame takes effect, with setState's entry work, on the following update.
     */
    public static boolean pendingChange;

    /**
     * Target of the pending change; a second request before the next update overwrites the first.
     */
    public static int pendingState;
    /**
     * True from lane setup until state 11; gates grid updates, the blink countdown, the opponent
     * spawn and camera tracking in update.
     */
    public static boolean active;
    public static boolean initialized = false;
    /**
     * True while the pause menu is open; handleKeys then routes keys to the carousel and paint
     * draws the menu.
     */
    public static boolean showingOverlay;
    /**
     * Step for the black bars paint draws at top and bottom: each bar is 20 * (fadeLevel + 1)
     * pixels tall and is drawn only when fadeLevel > 0.
     */
    public static int fadeLevel = 0;

    /**
     * Hero hp recorded when mode 2 moves on to the next lane.
     */
    public static int savedHp;
    public static byte roundFlag = 0;
    /**
     * Frames spent in state 2; reaching 39 requests the fight, and paint times every intro graphic
     * from it.
     */
    public static int introTimer = 0;
    /**
     * Zero until the first frame of a lane or round has run; update spawns the opponent while it
     * is zero in round 1.
     */
    public static int startedFlag = 0;
    /**
     * Frames in state 4; paint flashes on 1 and 5, and the next step is chosen after 60.
     */
    public static int endTimer = 0;

    /**
     * Frames in state 6; reset only by lane setup.
     */
    public static int hitTimer = 0;
    /**
     * Frames in state 5; tryEndRound is called once it passes 5.
     */
    public static int idleTimer = 0;
    /**
     * Frames spent in state 10.
     */
    public static int waitTimer = 0;
    /**
     * Frames spent in state 11.
     */
    public static int pauseTimer = 0;
    /**
     * Counts down by 1 per active update and stops at 0.
     */
    public static byte blinkTimer = 0;

    /**
     * Byte copy of strings[21] whose last byte is overwritten with 48 + round: round 2 writes 50,
     * the ASCII code for '2'.
     */
    public static byte[] roundLabelBytes = Main.strings[21].getBytes();
    /**
     * Intro text: the patched round label, strings[20] for the final round, or strings[22] on a
     * bonus lane.
     */
    public static String roundLabel;
    public static byte textOffset;
    public static byte textSpeed;

    /**
     * Backdrop sprite-frame ids requested for each lane; its length (6) fixes laneCount, and rows
     * 1 to 2 and 3 to 5 repeat.
     */
    public static final short[][] laneSprites = new short[][]{new short[]{0, 1, 2}, new short[]{3, 4, 5}, new short[]{3, 4, 5}, new short[]{6, 7, 8, 9}, new short[]{6, 7, 8, 9}, new short[]{6, 7, 8, 9}};

    // Lane color
    public static final int[] laneColors = new int[]{2759696, 10603775, 10603775, 0, 0, 0};

    // Starting HP per character
    public static final short[] hpByClass = new short[]{120, 150, 120, 120, 5, 1};

    // String ids of the dialogue lines, one set per dialogue
    public static final byte[][][] dialogueLines = new byte[][][]{{{73}, {74}, {75}}, {{76}, {77}}};

    /**
     * Pause menu rows as string ids: selection 0 resumes, 1 is the two-entry sound carousel whose
     * index 0 means sound on, and 2 quits to PopupMenu 3.
     */
    public static final byte[][] pauseItems = new byte[][]{{17}, {8, 9}, {16}};

    static {
        // Rows of the defeat menu shown in state 8: selection 0 retries the lane and 1 leaves to
        // PopupMenu 12.
        PopupMenu.retryItems = new byte[][]{{17}, {16}};
    }

    /**
     * Row of dialogueLines in use: 0 for the closing dialogue on the last lane, 1 for the
     * third-lane dialogue.
     */
    public static short textSet;
    /**
     * Line within textSet; handleKeys steps it back after the last line because paint still
     * indexes with it.
     */
    public static short textIndex;
    /**
     * Characters revealed in the current line; paint adds 1 per frame, and a key press jumps to
     * the full length.
     */
    public static short charsShown;
    /**
     * Sprite id drawn beside the dialogue bubble.
     */
    public static byte portrait;
    /**
     * Per-lane origin passed to Camera.setOrigin when a lane is set up.
     */
    public static final byte[][] stageOffsets = new byte[][]{{88, 2}, {90, 40}, {90, 40}, {80, 2}, {80, 2}, {80, 2}};

    // Number of lanes
    public static final byte laneCount = (byte) laneSprites.length;

    // Per-lane parameters
    public static final short[][][] stageParams = new short[][][]{{{2, 25, 0, 0, 0}, {1, 32, 1, 89, 0}, {0, 100, 0, 0, 0}},
            {{5, 25, 0, -15, 0}, {4, 50, 0, 10, 0}, {3, 100, 0, 148, 0}},
            {{5, 25, 0, -15, 0}, {4, 50, 0, 10, 0}, {3, 100, 0, 148, 0}},
            {{8, 25, 0, 56, 0}, {7, 50, 0, -5, 0}, {9, 100, 0, -5, 0}, {6, 100, 0, 154, 0}},
            {{8, 25, 0, 56, 0}, {7, 50, 0, -5, 0}, {9, 100, 0, -5, 0}, {6, 100, 0, 154, 0}},
            {{8, 25, 0, 56, 0}, {7, 50, 0, -5, 0}, {9, 100, 0, -5, 0}, {6, 100, 0, 154, 0}}};

    // Lane to sprite group mapping (5=bonus)
    public static final byte[][] laneRoles = new byte[][]{{3, 5, 2, 5, 0, 1}, {3, 5, 2, 5, 0, 1}, {3, 5, 0, 5, 2, 1}, {0, 5, 2, 5, 3, 1}};

    /**
     * Hero's fighter group: the row of laneRoles (4 rows, so 0 to 3) and of mirrorPalettes, and
     * the index into spriteGroups.
     */
    public static byte heroCharacter;
    /**
     * Slot last written by addEffect; reset to 0 on lane setup, so the first effect of a lane
     * lands in slot 1.
     */
    public static byte spawnIndex = 0;
    /**
     * Current frame of each effect slot; paint advances it once per drawn frame.
     */
    public static int[] frameCounters = new int[10];
    /**
     * Whether each slot is drawn; cleared when its animation runs out or a lane is set up.
     */
    public static boolean[] effectActive = new boolean[10];
    /**
     * Per slot: x, y, effect type (the row of effectFrames and effectOffsets) and an extra value
     * stored by addEffect.
     */
    public static int[][] effectParams = new int[10][4];

    /**
     * Sprite ids of each effect type's frames; a row's length is that animation's length in
     * painted frames.
     */
    public static final byte[][] effectFrames = new byte[][]{{71, 72, 74}, {75, 76, 77}, {71, 73, 74}};

    // Effect coordinate offset data
    public static final byte[][] effectOffsets = new byte[][]{{4, 4, 6, 11, 10, 17}, {6, 7, 14, 16, 15, 18}, {4, 4, 6, 11, 10, 17}};

    /**
     * Horizontal limits for the fighters in 1/128 px, set for each lane in setupRound.
     */
    public static int stageMaxX;
    public static int stageMinX;

    /**
     * Palettes per hero character for a shared sprite group: [0] for the group's later frames, [1]
     * for its entry-0 frame.
     */
    public static final byte[][] mirrorPalettes = new byte[][]{{0, 1}, {4, 5}, {7, 8}, {2, 3}};

    /**
     * Counts paints since a menu opened, stopping at 10; from the second such paint on, paint
     * draws only the menu.
     */
    public static byte alphaLevel = 0;
    /**
     * Grid size: 3 columns of 8 rows each.
     */
    public static int gridCols = 3;

    public static int gridRows = 8;

    /**
     * Units updated each active frame by updateGrid; rebuilt empty on every lane setup.
     */
    public static Unit[][] grid;
    /**
     * Offscreen 176 x 29 image, created by the first enter and kept afterwards.
     */
    public static Image cacheImage;

    /**
     * Stores one less than the requested lane because enter calls setState(10), which advances the
     * lane before setting it up: initialLane 3 stores 2 and plays lane 3.
     */
    public LevelController ( int initialLane, int character) {
        instance = this;
        LevelController.laneIndex = initialLane - 1;
        LevelController.lastLane = initialLane - 1;
        heroCharacter = (byte) character;

        init();
    }

    /**
     * Loads graphics and resets per-lane state for lane, then rebuilds the camera and hero. It
     * runs inside setState(10) after laneIndex has moved, and it asks for state 2 through
     * requestState, so the intro starts on the next update.
     */
    private static void setupRound ( int lane) {

        LevelController.phase = 0;
        LevelController.roundLabelBytes = Main.strings[21].getBytes();
        LevelController.roundLabel = Main.strings[21];

        // Declare the sprite groups needed for the current stage
        GfxManager.requestFrames(new short[][]{{11, 13, 14, 21, 22, 39, 41, 42, 43}, spriteGroups[heroCharacter], spriteGroups[laneRoles[heroCharacter][laneIndex]], laneSprites[laneIndex]});

        // The remap runs only when the opponent uses the same sprite group as the player. Both
        // then draw from that group, and mirrorPalettes supplies the alternate palettes so the two
        // can be told apart.
        if (heroCharacter == laneRoles[heroCharacter][laneIndex]) {
            // Give the hero's frames a second palette for the opponent
            for (int k = 1; k < spriteGroups[heroCharacter].length; k++)
                GfxManager.setRequestedPalettes(spriteGroups[heroCharacter][k], new byte[]{-1, mirrorPalettes[heroCharacter][0]});

            // The group's entry-0 frame takes the second mirror palette; the later frames took the
            // first in the loop above.
            GfxManager.setRequestedPalettes(spriteGroups[heroCharacter][0], new byte[]{-1, mirrorPalettes[heroCharacter][1]});
        }

        // Also requests palette 9 for the first font.
        GfxManager.setRequestedPalettes(GfxManager.fontImageIds[0], new byte[]{-1, 9});

        // Loads everything requested above, so all requests must come before this call.
        GfxManager.loadRequestedFrames();

        // Start the round intro
        LevelController.requestState(2);
        // The label below reads finalRound before it is cleared further down.
        LevelController.round = 1;

        // Build round label
        if (isBonusLane()) {
            LevelController.roundLabel = Main.strings[22];
        } else if (finalRound) {
            LevelController.roundLabel = Main.strings[20];
        } else {
            // Round 1 writes 48 + 1 = 49, the code for '1', over the label's last byte.
            LevelController.roundLabelBytes[Main.strings[21].length() - 1] = (byte) (48 + LevelController.round);
            LevelController.roundLabel = new String(LevelController.roundLabelBytes);
        }

        LevelController.introTimer = 0;
        LevelController.startedFlag = 0;
        LevelController.endTimer = 0;
        LevelController.idleTimer = 0;
        LevelController.blinkTimer = 0;

        LevelController.waitTimer = 0;
        LevelController.pauseTimer = 0;

        // Cleared only after the label has been built.
        LevelController.finalRound = false;
        LevelController.roundFlag = 1;

        // The fighters' bounds in 1/128 px: a bonus lane keeps them to a narrower stretch.
        if (isBonusLane()) {
            // In pixels the bonus range is 15 to 116 (1920 / 128 and 14848 / 128), against -166 to
            // 166 on a normal lane.
            stageMaxX = 14848;
            stageMinX = 1920;
        } else {
            stageMaxX = 21248;
            stageMinX = -21248;
        }

        // Release the previous camera
        if (Camera.current != null) {
            // The old camera is released and cleared before the new one is made.
            Camera.current.release();
            Camera.current = null;
            LevelController.stage = null;
        }

        LevelController.stage = new Camera();

        // Init the stage
        LevelController.stage.setLayers(stageParams[lane]);

        LevelController.stage.setOrigin(stageOffsets[lane][0], stageOffsets[lane][1], true);

        // Init actor
        hero = new Actor();
        // Hero starts at x -5632, which is -44 px in 1/128 units and mirrors the opponent's +5632;
        // it passes null and -1 where the opponent's spawn passes hero and 0.
        hero.spawn(-5632, (short) 180, heroCharacter, null, -1, true);
        LevelController.stage.addActor(hero, (byte) 0);

    }

    /**
     * Per-frame step: apply the pending state, run grid, spawn and camera work while active,
     * advance the stage, then run the timer of the current state.
     */
    public final void update () {

        // Applied first, so setState(10) and its lane setup run before anything else this frame.
        LevelController.applyPendingState();

        if (LevelController.active) {

            // Grid units update before the stage does.
            LevelController.updateGrid(Main.ms_iFrame);

            if (LevelController.blinkTimer > 0) {
                LevelController.blinkTimer = (byte) (LevelController.blinkTimer - 1);
            }

            // After a lane setup the next update is in state 2 or 10, and both cases below raise
            // startedFlag on that frame, so the opponent is created once per lane.
            if (round == 1 && startedFlag == 0) {

                // Spawn the opponent at the start of the first round
                LevelController.enemies[0] = new Actor();

                // Opponent takes the lane's laneRoles group, starts at +5632 and receives the
                // hero.
                LevelController.enemies[0].spawn(5632, (short) 180, laneRoles[heroCharacter][laneIndex], LevelController.hero, 0, false);

                LevelController.stage.addActor(LevelController.enemies[0], (byte) 0);

            }

            // opponentX stays 0 on bonus lanes, so the camera centres on the hero alone. Otherwise
            // it centres on the midpoint of hero and opponent: screenX values 40 and 100 give
            // offsetX = -70.
            short opponentX = 0;

            // Set the camera horizontal position
            if (!isBonusLane() && LevelController.enemies[0] != null) {
                opponentX = LevelController.enemies[0].screenX;

                if (LevelController.enemies[0] != null && LevelController.enemies[0].screenX < opponentX) {
                    opponentX = LevelController.enemies[0].screenX;
                }
            }

            Camera.offsetX = -((hero.screenX + opponentX) / 2);

            // Set the camera vertical position
            if (LevelController.isBonusLane()) {
                // Uses a quarter of the fighters' summed height: heights 40 and 48 give offsetY =
                // -22.
                Camera.offsetY = -(hero.height / 4);
            } else {
                Camera.offsetY = -((hero.height + LevelController.enemies[0].height) / 4);
            }

            // Clamped to ±88, half of the 176-pixel screen width.
            if (Camera.offsetX > 88) {
                Camera.offsetX = 88;
            } else if (Camera.offsetX < -88) {
                Camera.offsetX = -88;
            }

            if (LevelController.isBonusLane()) {
                // Bonus lanes override the tracking with a fixed camera.
                Camera.offsetX = -88;
            }

        }

        // Stage animation stops while the defeat menu (state 8) is up; postUpdate and lateUpdate
        // still run.
        if (state != 8) {
            LevelController.stage.update(Main.ms_iFrame);
        }

        LevelController.stage.postUpdate();
        LevelController.stage.lateUpdate();

        switch (state) {

            case 2:

                ++introTimer;

                // The intro lasts 39 updates before the fight state is requested.
                if (introTimer == 39) {
                    LevelController.requestState(3);
                }

                if (startedFlag == 0) {

                    ++LevelController.startedFlag;

                    return;
                }

                break;

            case 3:

                // During the fight startedFlag only needs to be non-zero; it keeps counting.
                ++LevelController.startedFlag;

                return;

            case 4:

                ++endTimer;

                // After 60 frames of round-end display, the next step is chosen.
                if (endTimer > 60) {

                    // In mode 0, two hero wins on the last lane before the final round open the
                    // closing dialogue, through a 30-frame lead-in (state 6).
                    if (LevelController.mode == 0 && LevelController.laneIndex == LevelController.laneCount - 1 && hero.wins > 1 && !LevelController.finalRound) {

                        // Last stage cleared
                        LevelController.requestState(6);

                        LevelController.textSet = 0;
                        LevelController.charsShown = 0;
                        LevelController.textIndex = 0;

                        LevelController.portrait = 41;

                        LevelController.enemies[0].setAction(23);

                        return;
                    } else if (LevelController.laneIndex == 2 && hero.wins > 1 && PopupMenu.partnerCount == 0) {

                        // Third stage cleared
                        LevelController.requestState(7);

                        // Reached with two hero wins on the third lane when PopupMenu.partnerCount
                        // is 0; dialogue set 1 starts at once, without state 6.
                        LevelController.textSet = 1;
                        LevelController.charsShown = 0;
                        LevelController.textIndex = 0;

                        // Portrait follows the hero: character 1 shows sprite 41.
                        LevelController.portrait = (byte) (40 + hero.character);

                        return;
                    }

                    // Any other outcome waits in state 5.
                    LevelController.requestState(5);
                }

                break;

            case 5:

                ++idleTimer;

                // Every branch of tryEndRound requests a state or starts a GameMode, so it runs
                // once per visit to state 5, on the sixth frame.
                if (idleTimer > 5 && tryEndRound()) {
                    return;
                }

                break;

            case 6:

                ++hitTimer;

                // After 30 frames the opponent returns to action 0 and the dialogue opens.
                if (hitTimer >= 30) {
                    LevelController.requestState(7);

                    LevelController.enemies[0].setAction(0);

                    return;
                }

                break;

            case 10:

                ++LevelController.waitTimer;

                // First frame of state 10 marks the lane as started.
                if (LevelController.startedFlag == 0) {

                    ++LevelController.startedFlag;

                    return;
                }

                break;

            case 11:

                ++LevelController.pauseTimer;

                if (LevelController.startedFlag == 0) {

                    ++LevelController.startedFlag;

                    return;
                }

                break;
        }
    }

    /**
     * Draws any menu first, then backdrop, stage, effects and fighters, then the overlay for the
     * current state and the fade bars.
     */
    public final void paint (Graphics g) {

        // Softkey labels are reset on every paint and set again by the branches below; right label
        // 4 appears only while fighting.
        GameCanvas.rightIndex = 0;
        GameCanvas.leftIndex = 0;

        if (state == 3) {
            GameCanvas.rightIndex = 4;
        }

        if (showingOverlay) {

            // Paused
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 2;

            // Counts up to 10; only the first paint after opening falls through to the scene
            // below.
            if (LevelController.alphaLevel < 10) {
                LevelController.alphaLevel = (byte) (LevelController.alphaLevel + 1);
            }

            PopupMenu.drawTitle(69);

            // strings[19] is centred at x 88 under the title.
            GfxManager.drawText(g, 0, Main.strings[19], 88, 69 + PopupMenu.titleY, 0, 9);

            g.setColor(0);
            // Black panel 69 px tall under the title, closed by a 2-px orange line along its
            // bottom edge.
            g.fillRect(0, 69 + GfxManager.spriteDefs[39][4], 176, 69);

            // Border rendering
            g.setColor(208, 105, 1);

            g.fillRect(0, 138 + GfxManager.spriteDefs[39][4], 176, 2);

            PopupMenu.drawMenu(g);

            // From the second paint after opening, only the menu is redrawn; scene and state
            // overlays are skipped.
            if (alphaLevel > 1) {
                return;
            }
        }

        if (state == 8) {

            // Defeat menu
            GameCanvas.leftIndex = 1;

            GameCanvas.rightIndex = 2;

            if (LevelController.alphaLevel < 10) {
                alphaLevel = (byte) (LevelController.alphaLevel + 1);
            }

            PopupMenu.drawTitle(69);

            // Same layout as the pause menu, with strings[31] as heading.
            GfxManager.drawText(g, 0, Main.strings[31], 88, 69 + PopupMenu.titleY, 0, 9);

            g.setColor(0);

            g.fillRect(0, 69 + GfxManager.spriteDefs[39][4], 176, 69);

            // Border rendering
            g.setColor(208, 105, 1);

            g.fillRect(0, 138 + GfxManager.spriteDefs[39][4], 176, 2);

            PopupMenu.drawMenu(g);

            if (LevelController.alphaLevel > 1) {
                return;
            }
        }

        // The actors' prePaint runs before the backdrop fill.
        drawSprites(g, Main.ms_iFrame);

        // The top 104 rows take the lane color, read as 0xRRGGBB.
        g.setColor(laneColors[laneIndex]);

        g.fillRect(0, 0, 176, 104);

        LevelController.stage.paint(g, Main.ms_iFrame);

        // Animation rendering
        for (int slot = 0; slot < effectActive.length; ++slot) {
            if (effectActive[slot]) {
                // The sprite comes from the effect type and current frame, shifted by that frame's
                // offset pair and by the camera: type 0 at frame 1 draws sprite 72 at (x - 6 +
                // offsetX + 88, y - 11).
                GfxManager.drawSprite(effectFrames[effectParams[slot][2]][frameCounters[slot]], effectParams[slot][0] - effectOffsets[effectParams[slot][2]][frameCounters[slot] << 1] + Camera.offsetX + 88, effectParams[slot][1] - effectOffsets[effectParams[slot][2]][(frameCounters[slot] << 1) + 1], 0, 0);

                // Advances per paint, not per update.
                frameCounters[slot]++;

                if (frameCounters[slot] >= effectFrames[effectParams[slot][2]].length) {
                    // The slot is freed after its last frame, so a three-frame type lasts three
                    // paints.
                    effectActive[slot] = false;

                    frameCounters[slot] = 0;
                }
            }
        }

        LevelController.hero.paint(g);

        if (LevelController.enemies[0] != null) {
            LevelController.enemies[0].paint(g);
        }

        if (state == 2) {

            for (int line = 0; line < 8; ++line) {
                for (int layer = 0; layer < 2; ++layer) {

                    // Sliding gradient lines
                    g.setColor((8 - line) * 31, (8 - line) * 31, 255);

                    g.fillRect(176 - LevelController.introTimer * (16 << layer) + 176 * line / 8, 104 - (GfxManager.glyphTail >> 1) - 2 - layer * 3, 22, 1);

                    g.fillRect(LevelController.introTimer * (16 << layer) - 176 * line / 8, 104 + (GfxManager.glyphTail >> 1) + 2 + layer * 3, 22, 1);
                }
            }

            // The label shows for the first 19 frames; frames 20 and 28 draw no text.
            if (LevelController.introTimer < 20) {

                if (LevelController.introTimer <= 3) {
                    textOffset = 18;
                    textSpeed = -2;
                }

                LevelController.textOffset = (byte) (LevelController.textOffset + LevelController.textSpeed);

                if (textOffset <= -2) {

                    if (textSpeed < -3) {

                        LevelController.textSpeed = 2;

                        LevelController.textOffset = (byte) (-(LevelController.textOffset + 2) - 2 + (LevelController.isBonusLane() ? 2 : 0));

                    } else {
                        LevelController.textOffset = -2;
                        LevelController.textSpeed = -2;
                    }
                }

                LevelController.textSpeed = (byte) (LevelController.textSpeed - 1);

                // Bonus lanes use font 1 and strings[22]; other lanes use font 0 and the round
                // label.
                GfxManager.drawText(g, LevelController.isBonusLane() ? 1 : 0, LevelController.isBonusLane() ? Main.strings[22] : LevelController.roundLabel, 88, 104 + (GfxManager.glyphHead >> 1), 0, 9);

            } else if (LevelController.introTimer > 20 && LevelController.introTimer < 28) {
                // strings[23] blinks on alternate virtual frames from 21 to 27.
                if ((Main.ms_iFrameVirtual & 1) == 0) {
                    GfxManager.drawText(g, 0, Main.strings[23], 88, 104 + (GfxManager.glyphHead >> 1), 0, 9);
                }
            } else if (LevelController.introTimer > 28) {

                if (LevelController.introTimer == 29) {
                    LevelController.textOffset = 0;
                    LevelController.textSpeed = 5;
                }

                for (int pass = 0; pass < 2; ++pass) {
                    for (int layer = 0; layer < 2; ++layer) {
                        // With t = introTimer - 28 - 2 * layer, each layer draws while t is 1 to
                        // 7, so layer 1 starts two frames later; the color (10 - t) * 25 darkens
                        // as t grows.
                        if (LevelController.introTimer - 28 - (layer << 1) > 0 && LevelController.introTimer - 28 - (layer << 1) < 8) {

                            g.setColor((10 - (LevelController.introTimer - 28 - (layer << 1))) * 25, (10 - (LevelController.introTimer - 28 - (layer << 1))) * 25, 255);

                            // Shift binds looser than +, so glyphTail >> 1 + layer shifts by 1 +
                            // layer; the lines move apart 4 px per frame for layer 0 and 2 for
                            // layer 1.
                            g.fillRect(0, 104 - (GfxManager.glyphTail >> 1 + layer) - 2 - (LevelController.introTimer - 28) * (4 >> layer), 176, 1);

                            g.fillRect(0, 104 + (GfxManager.glyphTail >> 1 + layer) + 2 + (LevelController.introTimer - 28) * (4 >> layer), 176, 1);
                        }
                    }
                }

                GfxManager.drawText(g, 0, Main.strings[24], 88, 104 + (GfxManager.glyphHead >> 1), 0, 9);

                LevelController.textSpeed = (byte) (LevelController.textSpeed * 4 / 5);
                LevelController.textOffset = (byte) (LevelController.textOffset + LevelController.textSpeed);
            }
        } else if (state == 4) {

            // Full-screen white flash on round-end frames 1 and 5.
            if (LevelController.endTimer == 1 || LevelController.endTimer == 5) {

                g.setColor(255, 255, 255);

                g.fillRect(0, 0, 176, 208);
            }

            // Sprite 90, and from frame 5 sprite 91, are centred on x 77 and x 99 and
            // bottom-aligned at y 101, taking half of spriteDefs entry 3 off x and all of entry 4
            // off y.
            GfxManager.drawSprite(90, 77 - GfxManager.spriteDefs[90][3] / 2, 101 - GfxManager.spriteDefs[90][4], 0, 0);

            if (LevelController.endTimer >= 5) {
                GfxManager.drawSprite(91, 99 - GfxManager.spriteDefs[91][3] / 2, 101 - GfxManager.spriteDefs[91][4], 0, 0);
            }

            if (LevelController.endTimer >= 20) {

                g.setColor(0);

                // From frame 20 the result text follows victory.
                GfxManager.drawText(g, 0, victory ? Main.strings[27] : Main.strings[28], 88, 104, 0, 5);
            }
        } else if (state == 7) {

            // Text for interaction rendering
            int transform;
            int palette;

            int spriteX = 0;
            int textX = 0;

            // One more character per paint gives the typewriter reveal; handleKeys can jump it to
            // the end.
            ++charsShown;

            GameCanvas.leftIndex = 3;
            GameCanvas.rightIndex = 0;

            // Sprite 11 tiled every 36 px (x 0, 36, 72, 108, 144) in rows at y 41 and 75.
            for (int tileX = 0; tileX < 176; tileX += 36) {

                GfxManager.drawSprite(11, tileX, 41, 0, 0);

                GfxManager.drawSprite(11, tileX, 75, 0, 0);
            }

            // Red 0xFF4040 lines frame the panel at y 41 and y 111.
            g.setColor(16728128);

            g.fillRect(0, 41, 176, 1);

            g.fillRect(0, 111, 176, 1);

            // On the third lane the portrait sits at the left with the text beside it; elsewhere
            // it sits at x 135 with transform 2 and the text starts at x 8.
            if (laneIndex == 2) {
                spriteX = 8;
                textX = 58;
                transform = 0;
                palette = 0;
            } else {
                spriteX = 135;
                textX = 8;
                transform = 2;

                // Character 1 draws the portrait with palette 1.
                if (hero.character == 1) {
                    palette = 1;
                } else {
                    palette = 0;
                }
            }

            GfxManager.drawSprite(LevelController.portrait, spriteX, 44, palette, transform);

            // Draws only the first charsShown characters of the current line, in a 118-px bubble.
            GfxManager.drawBubble(g, LevelController.dialogueLines[LevelController.textSet][LevelController.textIndex], textX + 1, 45, 118, 1, 1, 8, 0, LevelController.charsShown);
        }

        if (state == 5) {
            // Before a further round the bars grow one step per paint, and the post-increment
            // makes fadeLevel settle alternating 6 and 5: at 6 the test passes, it becomes 7 and
            // is then set to 5. There are no bars when the opponent has two wins or is character
            // 5.
            if (LevelController.enemies[0].wins < 2 && LevelController.enemies[0].character != 5 && LevelController.fadeLevel++ > 5) {
                LevelController.fadeLevel = 5;
            }
        } else if (state == 2 && LevelController.fadeLevel-- < 0) {
            LevelController.fadeLevel = 0;
        }

        if (LevelController.fadeLevel > 0) {

            g.setColor(0, 0, 0);

            // fadeLevel 1 gives 40-px bars; at 6 each bar is 140 px and together they cover the
            // 208-px screen.
            g.fillRect(0, 0, 176, 20 * (fadeLevel + 1));

            g.fillRect(0, 208 - 20 * (fadeLevel + 1), 176, 208);
        }
    }

    /**
     * Handles per-state input: the pause softkey while fighting, dialogue advance in state 7, the
     * retry menu in state 8, and the pause overlay.
     */
    public final void handleKeys () {
        // Softkey 1 during the fight asks for state 9 and opens the pause menu at once; the sound
        // row starts at 0 when sound is on.
        if (state == 3) {
            if (GameCanvas.consumeSoftKey(1, true)) {

                requestState(9);

                showingOverlay = true;

                alphaLevel = 0;

                PopupMenu.showMenu(88, 131, pauseItems, null, 0, false);

                Carousel.setIndex(1, GameCanvas.soundOn ? 0 : 1);

                // Keys are cleared so the same press is not handled again by the menu.
                GameCanvas.clearKeys();
            }
        } else if (state == 7) {

            // A first press completes the current line; the next press moves on.
            if (LevelController.charsShown < Main.strings[dialogueLines[LevelController.textSet][LevelController.textIndex][0]].length()) {

                LevelController.charsShown = (short) Main.strings[dialogueLines[LevelController.textSet][LevelController.textIndex][0]].length();

                return;
            }

            LevelController.charsShown = 0;

            ++LevelController.textIndex;

            if (LevelController.textIndex >= LevelController.dialogueLines[LevelController.textSet].length) {

                if (LevelController.laneIndex == 2 && PopupMenu.partnerCount == 0) {

                    // On the third lane without a partner, the dialogue leaves for PopupMenu 3.
                    Main.StartMode(new PopupMenu(3));
                } else if (LevelController.laneIndex == LevelController.laneCount - 1) {

                    // On the last lane in mode 0, tryEndRound skips its end-of-game branch because
                    // state is 7 and sets up the final round with one win each.
                    LevelController.finalRound = true;

                    LevelController.tryEndRound();

                } else {

                    // On other lanes, hero, opponent and camera are released.
                    LevelController.releaseLane();
                }

                // Stepping back keeps textIndex a valid index for paint's next dialogue draw.
                --LevelController.textIndex;
                return;
            }

        } else if (state == 8) {

            // Retry menu
            Carousel.update();

            if (Carousel.singleEntry) {
                if (Carousel.selected == 0) {

                    // Retry
                    Actor.retries++;

                    // Stepped back so that setState(10)'s advance replays the same lane: lane 3
                    // goes to 2 and back to 3, and lane 0 goes to -1 and back to 0.
                    --LevelController.laneIndex;
                    --LevelController.lastLane;

                    // Old actors and camera are released before setupRound builds new ones.
                    LevelController.releaseLane();

                    // Applied immediately rather than requested, so the lane is rebuilt before the
                    // next update.
                    LevelController.setState(10);

                    PopupMenu.menu = null;

                    return;

                } else if (Carousel.selected == 1) {

                    PopupMenu.menu = null;

                    // Quitting from defeat leads to PopupMenu 12, the same screen tryEndRound uses
                    // for a lost final lane.
                    Main.StartMode(new PopupMenu(12));

                    return;
                }
            }
        } else if (showingOverlay) {

            Carousel.update();
            if (Carousel.moved) {
                if (Carousel.selected == 1) {
                    // Sound follows the carousel row as soon as it moves: index 0 means on.
                    GameCanvas.soundOn = Carousel.indexes[1] == 0;
                }
            } else if (Carousel.singleEntry) {
                if (Carousel.selected == 0) {

                    // Resume requests the fight state and restores the fight softkey labels.
                    LevelController.requestState(3);

                    showingOverlay = false;

                    GameCanvas.leftIndex = 0;

                    GameCanvas.rightIndex = 4;

                    PopupMenu.menu = null;

                } else if (Carousel.selected == 2) {

                    LevelController.showingOverlay = false;

                    // Quit leaves for PopupMenu 3 and resets its last choice.
                    Main.StartMode(new PopupMenu(3));

                    PopupMenu.menu = null;

                    PopupMenu.lastChoice = 0;

                    if (LevelController.laneIndex >= LevelController.laneCount - 1) {
                        // On or past the last lane both lane counters drop to -1, so the next
                        // advance starts at lane 0.
                        LevelController.laneIndex = (LevelController.lastLane = -1);
                    }
                }
            }

            // Softkey 1 resumes the same way as selection 0.
            if (GameCanvas.consumeSoftKey(1, true)) {

                LevelController.requestState(3);

                LevelController.showingOverlay = false;

                GameCanvas.leftIndex = 0;

                GameCanvas.rightIndex = 4;
            }

        }
    }

    /**
     * Decides what follows a finished round. It returns true when it has handed off to another
     * state or GameMode, and false when it has set up another round in the same lane and requested
     * state 2.
     */
    private static boolean tryEndRound () {
        LevelController.phase = 0;

        // The final round of the last lane in mode 0 ends the game, except when called from the
        // dialogue (state 7) that starts that round.
        if (LevelController.finalRound && LevelController.mode == 0 && LevelController.laneIndex == LevelController.laneCount - 1 && LevelController.state != 7) {

            if (!victory) {

                Main.StartMode(new PopupMenu(12));

            } else {

                Main.StartMode(new PopupMenu(9));
            }

            return true;
        }

        // Mode 1 leaves after one round, whatever the result.
        if (LevelController.mode == 1) {

            Main.StartMode(new PopupMenu(3));

            return true;

        } else if (LevelController.mode == 2) {

            // In mode 2 one opponent win ends the run; otherwise the hero's hp is kept and the
            // next lane follows.
            if (LevelController.enemies[0].wins > 0) {

                Main.StartMode(new PopupMenu(3));

                return true;
            }

            LevelController.savedHp = hero.hp;
            LevelController.requestState(10);

            return true;
        } else if (!LevelController.finalRound || finalRound && state != 7) {

            // Two hero wins move on to the next lane.
            if (LevelController.hero.wins > 1) {

                LevelController.requestState(10);

                return true;
            } else if (LevelController.enemies[0].wins > 1 || LevelController.enemies[0].character == 5) {

                // Opponent won: show the retry menu
                PopupMenu.showMenu(88, 131, PopupMenu.retryItems, null, 0, false);

                // Two opponent wins, or any finished round against character 5, bring up the
                // defeat menu.
                LevelController.requestState(8);

                alphaLevel = 0;

                return true;
            }
        }

        // Otherwise another round: timers reset, the round number goes up and both fighters are
        // reset.
        LevelController.requestState(2);

        LevelController.introTimer = 0;
        LevelController.startedFlag = 0;
        LevelController.endTimer = 0;
        LevelController.idleTimer = 0;

        LevelController.roundFlag = 1;
        LevelController.round++;

        // The final round starts both fighters at one win, so the next round win takes either of
        // them to two.
        if (finalRound) {

            LevelController.hero.wins = 1;
            enemies[0].wins = 1;

        }

        if (finalRound) {

            LevelController.roundLabel = Main.strings[20];

        } else {

            LevelController.roundLabelBytes[Main.strings[21].length() - 1] = (byte) (48 + LevelController.round);
            LevelController.roundLabel = new String(LevelController.roundLabelBytes);
        }

        // Hero and opponent return to ±5632 at y 180 with full hp for their character, action 0,
        // no velocity and no hit count.
        LevelController.hero.posX = -5632;
        LevelController.hero.posY = 180;
        // hpByClass by character: character 1 starts at 150, and characters 0, 2 and 3 at 120.
        LevelController.hero.hp = hpByClass[hero.character];

        LevelController.hero.setAction(0);

        LevelController.hero.velocityZ = LevelController.hero.velocityY = LevelController.hero.velocityX = 0;
        LevelController.hero.hitCounter = 0;

        LevelController.enemies[0].posX = 5632;
        LevelController.enemies[0].posY = 180;
        LevelController.enemies[0].hp = hpByClass[enemies[0].character];

        LevelController.enemies[0].setAction(0);

        LevelController.enemies[0].velocityZ = LevelController.enemies[0].velocityY = LevelController.enemies[0].velocityX = 0;
        LevelController.enemies[0].hitCounter = 0;

        return false;
    }

    /**
     * A lane is a bonus lane when the hero's laneRoles entry for it is 5.
     */
    public static boolean isBonusLane () {
        if (LevelController.laneRoles[heroCharacter][LevelController.laneIndex] == 5) {
            return true;
        }

        return false;
    }

    /**
     * Writes an effect into a ring of 10 slots and starts it at frame 0.
     */
    public static void addEffect (int x, int y, int type, int param) {

        // The index advances before the write and wraps after 9, so an eleventh effect reuses the
        // oldest slot.
        LevelController.spawnIndex = (byte) (LevelController.spawnIndex + 1);

        if (LevelController.spawnIndex > LevelController.effectParams.length - 1) {
            LevelController.spawnIndex = 0;
        }

        LevelController.effectParams[LevelController.spawnIndex][0] = x;
        LevelController.effectParams[LevelController.spawnIndex][1] = y;
        LevelController.effectParams[LevelController.spawnIndex][2] = type;
        LevelController.effectParams[LevelController.spawnIndex][3] = param;

        LevelController.frameCounters[spawnIndex] = 0;

        LevelController.effectActive[spawnIndex] = true;
    }

    /**
     * Releases hero, opponents and camera without clearing the references.
     */
    private static void releaseLane () {
        LevelController.hero.release();

        for (int i = 0; i < LevelController.enemies.length; i++) {
            if (LevelController.enemies[i] != null) {
                LevelController.enemies[i].release();
            }
        }

        LevelController.stage.release();
    }

    /**
     * The body runs once per process; later constructions skip it.
     */
    private static void init () {

        if (initialized) {
            return;
        }

        initialized = true;
    }

    public final void enter () {
        if (cacheImage == null) {
            // Created on the first entry only.
            cacheImage = Image.createImage(176, 29);

            cacheImage.getGraphics();
        }

        // Starts the first lane immediately rather than waiting for an update.
        LevelController.setState(10);
    }

    /**
     * Consumes a pending request at most once.
     */
    private static void applyPendingState () {
        if (pendingChange) {
            pendingChange = false;

            LevelController.setState(pendingState);
        }
    }

    /**
     * Defers the change to the start of the next update.
     */
    public static void requestState (int i) {
        LevelController.pendingState = i;
        LevelController.pendingChange = true;
    }

    /**
     * Sets state at once and runs its entry work: 10 advances to and sets up the next lane, and 11
     * stops the active updates.
     */
    private static void setState (int i) {
        state = i;

        switch (i) {

            case 10:

                // Both counters advance, but only laneIndex wraps: with 6 lanes, 5 becomes 6 and
                // then 0.
                ++LevelController.laneIndex;
                ++LevelController.lastLane;

                LevelController.hitTimer = 0;

                if (laneIndex == laneCount) {
                    LevelController.laneIndex = 0;
                }

                // Mode 2 steps past bonus lanes.
                if (LevelController.mode == 2) {
                    while (LevelController.laneRoles[heroCharacter][LevelController.laneIndex] == 5) {
                        LevelController.laneIndex++;
                    }
                }

                LevelController.active = true;

                LevelController.showingOverlay = false;

                // Every effect slot is emptied before the new lane starts.
                for (int slot = 0; slot < LevelController.frameCounters.length; slot++) {

                    LevelController.frameCounters[slot] = 0;

                    LevelController.effectActive[slot] = false;
                }

                LevelController.spawnIndex = 0;

                // Lane setup requests state 2; the grid is rebuilt empty after it.
                setupRound(LevelController.laneIndex);

                LevelController.grid = new Unit[LevelController.gridCols][LevelController.gridRows];

                for (int col = 0; col < LevelController.grid.length; col++) {
                    for (int row = 0; row < LevelController.grid[col].length; row++) {
                        LevelController.grid[col][row] = null;
                    }
                }
                break;

            case 11:

                LevelController.active = false;
                break;
        }
    }

    private static void updateGrid (int iFrame) {

        // Columns and rows are walked from last to first.
        for (int i = grid.length - 1; i >= 0; i--) {

            Unit aLive[] = grid[i];

            for (int j = aLive.length - 1; j >= 0; j--) {
                if (aLive[j] != null) {
                    aLive[j].update(iFrame);
                }
            }
        }
    }

    /**
     * Calls prePaint on each opponent slot in use, then on the hero.
     */
    private void drawSprites ( Graphics g, int iFrame) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].prePaint(g);
            }
        }

        LevelController.hero.prePaint(g);
    }

    /**
     * Releases the hero and clears its reference, then releases any opponents and the camera.
     */
    public final void exit () {
        if (hero != null) {
            hero.release();
            hero = null;

        }

        for (int i = 0; i < LevelController.enemies.length; i++) {
            if (LevelController.enemies[i] != null) {
                LevelController.enemies[i].release();
            }
        }

        if (LevelController.stage != null) {

            LevelController.stage.release();
        }

    }

}
