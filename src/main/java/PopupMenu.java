/*
 * Runs the front-end screens, from the first language pick (state 2) through the sound prompt (15)
 * and splash (0) to the main menu (3) and its submenus, ending when a mode choice calls
 * Main.StartMode with a new LevelController. Each tick, update() first applies state changes that
 * handleKeys queued with queueState, then updateState advances the timers of the current state.
 * setState(state) changes the state at once, and every list screen is drawn and driven through the
 * static Carousel. Some states move forward from paint: the stats screen advances statsStep there
 * and the closing screen clears the soft keys there. Results come from the Actor counters and feed
 * a name entry (10) and a submit screen (11).
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screens as a state machine: setState enters a state, updateState runs timers each tick,
 * handleKeys takes input, paint draws. State, timers and selections are static, so they are
 * shared by every PopupMenu instance.
 */
public final class PopupMenu extends GameMode
{

    /**
     * Only records the state for enter() to apply. Because introShown is static, making any new
     * instance lets the next entry to state 3 replay the intro.
     */
    public PopupMenu(int state)
    {
        startState = state;
        introShown = false;
    }

    /**
     * Every entry turns the Carousel off, zeroes tickCount and clears pending keys, so nothing
     * from the previous screen carries over. Each case then builds its own list and sets the
     * soft-key indexes leftIndex and rightIndex.
     */
    private static void setState(byte state)
    {
        Carousel.active = false;
        currentState = state;
        tickCount = 0;
        GameCanvas.clearKeys();
        switch(state)
        {
        case 0:
            try
            {
                // A zero-length vibration works as a probe: if the call throws, both vibration
                // flags are cleared, and state 6 then leaves out the vibration row.
                DeviceControl.startVibra(0, 0L);
            }
            catch(Exception exception)
            {
                GameCanvas.canVibrate = false;
                GameCanvas.vibrateEnabled = false;
            }
            try
            {
                // A failed load is ignored and logoImage stays null, which paint checks before
                // drawing.
                logoImage = Image.createImage("/LogoTyphon.png");
            }
            catch(Exception exception1) { }
            GameCanvas.leftIndex = 0;
            GameCanvas.rightIndex = 0;
            return;

        case 2:
            showMenu(88, 156, startItems, null, languageIndex, true);
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 0;
            return;

        case 3:
            // introTimer is set to 20 only on the first entry after construction, so returning
            // from a submenu does not replay the fly-in; the timer keeps counting down instead.
            if(!introShown)
            {
                introTimer = 20;
                introShown = true;
            }
            showMenu(88, 156, mainMenuItems, null, lastChoice, true);
            GameCanvas.leftIndex = 0;
            GameCanvas.rightIndex = 0;
            return;

        case 4:
            Carousel.init(optionMenuItems, Main.strings[labelIndexes[1]], 88, 156, 0, false);
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 2;
            return;

        case 5:
            showMenu(88, 156, extraMenuItems, Main.strings[labelIndexes[2]], 0, false);
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 2;
            return;

        case 6:
            // Language and sound are always present (count 2); vibration adds a third, always last.
            menuItemCount = 1;
            menuItemCount++;
            if(GameCanvas.vibrateEnabled)
                menuItemCount++;
            byte items[][] = new byte[menuItemCount][];
            items[0] = languageItem;
            items[1] = soundItems;
            if(GameCanvas.vibrateEnabled)
                items[menuItemCount - 1] = vibrationItems;
            showMenu(88, 156, items, Main.strings[labelIndexes[3]], 0, false);
            // Index 0 of the sound row means on and 1 means off, matching handleKeys case 6, where
            // index 0 turns sound on.
            Carousel.setIndex(1, GameCanvas.soundOn ? 0 : 1);
            if(GameCanvas.vibrateEnabled)
                Carousel.setIndex(menuItemCount - 1, GameCanvas.canVibrate ? 0 : 1);
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 2;
            return;

        case 7:
            showMenu(88, 156, startItems, Main.strings[labelIndexes[4]], languageIndex, false);
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 2;
            return;

        case 8:
            // The list is placed higher (y 131) and opens on the second entry, which in handleKeys
            // case 8 queues a return to the main menu instead of quitting.
            showMenu(88, 131, yesNoItems, null, 1, false);
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 2;
            break;

        case 9:
            statRows[0][0] = Main.strings[41];
            statRows[1][0] = Main.strings[42];
            statRows[2][0] = Main.strings[43];
            statRows[3][0] = Main.strings[44];
            // heroCharacter indexes fighterItems, so it must stay in 0..2; state 16 only accepts
            // selections up to 2.
            statRows[0][1] = Main.strings[fighterItems[heroCharacter][0]];
            statRows[1][1] = String.valueOf(Actor.bestCombo);
            // Shows won over lost rounds: 3 won of 5 played gives "3/2".
            statRows[2][1] = Actor.roundsWon + "/" + (Actor.roundsPlayed - Actor.roundsWon);
            // A zero hitsAvailable is raised to 1 to keep the division defined, and the change is
            // written back to Actor. Integer division truncates: 30 of 40 shows 75/100, 2 of 3
            // shows 66/100.
            if(Actor.hitsAvailable == 0)
                Actor.hitsAvailable = 1;
            statRows[3][1] = (Actor.hitsMade * 100) / Actor.hitsAvailable + "/100";
            scrollTick = 0;
            statsStep = 0;
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 2;
            return;

        case 10:
            cursorPos = 0;
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 2;
            return;

        case 12:
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 2;
            return;

        case 13:
            pageIndex = 0;
            GameCanvas.leftIndex = 3;
            GameCanvas.rightIndex = 2;
            return;

        case 14:
            // These credit lines are filled from the current strings on each entry, so they follow
            // a language change.
            credits[1][2] = Main.strings[69];
            credits[1][5] = Main.strings[70];
            credits[1][9] = Main.strings[71];
            pageIndex = 0;
            GameCanvas.leftIndex = 3;
            GameCanvas.rightIndex = 2;
            return;

        case 15:
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 0;
            showMenu(88, 156, yesNoItems, Main.strings[labelIndexes[0]], 0, false);
            return;

        case 16:
            showMenu(88, 156, fighterItems, Main.strings[labelIndexes[5]], 0, false);
            GameCanvas.leftIndex = 1;
            GameCanvas.rightIndex = 2;
            return;

        default:
            break;
        }
    }

    private static void updateState()
    {
        // tickCount counts updates since the last setState, and the timed states below compare
        // against it.
        tickCount++;
        GfxManager.progressEnabled = false;
        switch(currentState)
        {
        case 0:
            // With splashFrames at 50, the splash leaves after 51 updates. The logo image is
            // dropped and a collection is requested once the main menu has been set.
            if(tickCount > splashFrames)
            {
                setState((byte)3);
                logoImage = null;
                System.gc();
                return;
            }
            break;

        case 2:
            return;

        case 3:
            // introTimer counts down on every main-menu tick: paint flies the pieces in while it
            // is above 0 and flashes at 0, and at -1 the shake starts with shakeCount 5.
            introTimer--;
            if(introTimer == -1)
                shakeCount = 5;
            if(shakeCount > 0)
            {
                // Random.nextInt() can be negative, so each offset lies between -(shakeCount-1)
                // and shakeCount-1: first up to ±4, then ±3, and so on. At shakeCount 1 the
                // remainder is 0, so the logo comes to rest at its base position.
                shakeX = random.nextInt() % shakeCount;
                shakeY = random.nextInt() % shakeCount;
                shakeCount--;
            }
            // Five ticks after the shake starts the music stops and sound 0 plays.
            if(introTimer == -6)
            {
                GameCanvas.stopMusic();
                GameCanvas.playSound(0);
            }
            // Soft key 1 is only enabled after the intro. handleKeys() ignores the menu until
            // leftIndex is 1, so input is blocked until then. Without sound, or once playState is
            // 4, this is 7 ticks after the fly-in ends; otherwise it is 81.
            if(introTimer < -80 || introTimer < -6 && (GameCanvas.playState == 4 || !GameCanvas.soundOn))
            {
                GameCanvas.leftIndex = 1;
                GameCanvas.rightIndex = 2;
                return;
            }
            break;

        case 9:
            // statsStep is raised by paint, one step every 8 painted frames; at step 9 soft key 1
            // returns, and past step 100 the screen queues the main menu.
            if(statsStep == 9)
                GameCanvas.leftIndex = 1;
            if(statsStep > 100)
            {
                queueState((byte)3);
                return;
            }
            break;

        case 11:
            // tickCount is raised here as well as at the top, so it grows by 2 per update. After
            // setState(11) the first update compares 1, the second compares 3 and starts the
            // submit thread once. The screen then leaves after about 100 updates.
            if(tickCount++ == 3)
                new ScoreSubmitThread().start();
            if(tickCount > 200)
            {
                System.gc();
                queueState((byte)3);
            }
            break;

        case 12:
            // The closing screen runs 60 ticks; paint uses ticks 26 onward for its closing bars.
            if(tickCount > 60)
            {
                queueState((byte)3);
                return;
            }
            break;

        case 15:
            // A startTime of 0 means no timestamp has been taken yet; once set, the splash follows
            // 1.5 seconds later.
            if(startTime != 0L && System.currentTimeMillis() - startTime >= 1500L)
            {
                setState((byte)0);
                return;
            }
            break;

        default:
            break;
        }
    }

    public final void handleKeys()
    {
        // Most list states share one pattern: return while the Carousel is off, let soft key 1 go
        // back, call Carousel.update(), and act when singleEntry reports a confirmed entry with
        // its index in selected.
        switch(currentState)
        {
        case 0:
            return;

        case 2:
            if(!Carousel.active)
                return;
            // This is the first language pick; once strings are reloaded it goes on to the sound
            // prompt.
            Carousel.update();
            if(Carousel.singleEntry)
            {
                languageIndex = Carousel.selected;
                // Strings are reloaded before setState(15), because that state reads its title
                // from strings.
                Main.strings = Main.Load1DStringArray(Main.languageFiles[languageIndex], 115, 0, -1);
                setState((byte)15);
                return;
            }
            break;

        case 3:
            if(Carousel.active)
            {
                // Input is ignored until updateState has finished the intro and set leftIndex to
                // 1.
                if(GameCanvas.leftIndex != 1)
                    return;
                if(GameCanvas.consumeSoftKey(1, true))
                {
                    setState((byte)8);
                    return;
                }
                Carousel.update();
                if(Carousel.singleEntry)
                {
                    // lastChoice is kept so the main menu reopens on the same entry.
                    lastChoice = Carousel.selected;
                    if(Carousel.selected == 0)
                    {
                        // Submenus are queued, not set, so the new Carousel is built at the start
                        // of the next update and not in the middle of this update() call.
                        queueState((byte)4);
                        return;
                    }
                    if(Carousel.selected == 1)
                    {
                        queueState((byte)5);
                        return;
                    }
                    if(Carousel.selected == 2)
                    {
                        queueState((byte)6);
                        return;
                    }
                    if(Carousel.selected == 3)
                    {
                        queueState((byte)8);
                        Carousel.selected = 1;
                        return;
                    }
                }
            }
            break;

        case 4:
            if(!Carousel.active)
                return;
            if(GameCanvas.consumeSoftKey(1, true))
            {
                setState((byte)3);
                return;
            }
            Carousel.update();
            if(Carousel.singleEntry)
            {
                if(Carousel.selected == 0)
                {
                    queueState((byte)16);
                    // Entry 0 goes through character select with mode 0. Entries 1 and 2 skip it,
                    // fix the hero at 0 or 2, clear the Actor counters and lastScore, and start
                    // play at once.
                    LevelController.mode = 0;
                    return;
                }
                if(Carousel.selected == 1)
                {
                    heroCharacter = 0;
                    Actor.hitsAvailable = 0;
                    Actor.hitsMade = 0;
                    Actor.roundsWon = 0;
                    Actor.roundsPlayed = 0;
                    Actor.bestCombo = 0;
                    lastScore = 0;
                    LevelController.mode = 1;
                    // The Carousel is turned off before the mode switch so it neither draws nor
                    // reads keys in the meantime.
                    Carousel.active = false;
                    Main.StartMode(new LevelController(0, heroCharacter));
                    return;
                }
                if(Carousel.selected == 2)
                {
                    heroCharacter = 2;
                    Actor.hitsAvailable = 0;
                    Actor.hitsMade = 0;
                    Actor.roundsWon = 0;
                    Actor.roundsPlayed = 0;
                    Actor.bestCombo = 0;
                    lastScore = 0;
                    LevelController.mode = 2;
                    Carousel.active = false;
                    Main.StartMode(new LevelController(0, heroCharacter));
                    return;
                }
            }
            break;

        case 5:
            if(!Carousel.active)
                return;
            if(GameCanvas.consumeSoftKey(1, true))
            {
                setState((byte)3);
                return;
            }
            Carousel.update();
            if(Carousel.singleEntry)
            {
                if(Carousel.selected == 0)
                {
                    queueState((byte)13);
                    return;
                }
                if(Carousel.selected == 1)
                {
                    queueState((byte)14);
                    return;
                }
            }
            break;

        case 6:
            if(!Carousel.active)
                return;
            if(GameCanvas.consumeSoftKey(1, true))
            {
                setState((byte)3);
                return;
            }
            Carousel.update();
            // Moving sideways on a row applies the setting at once: the sound row plays sound 0
            // when switched on and stops music when switched off, and the vibration row vibrates
            // for 100 as feedback when switched on.
            if(Carousel.moved)
            {
                if(Carousel.selected == 1)
                    if(Carousel.indexes[1] == 0)
                    {
                        GameCanvas.soundOn = true;
                        GameCanvas.playSound(0);
                    } else
                    {
                        GameCanvas.stopMusic();
                        GameCanvas.soundOn = false;
                    }
                // The vibration row is the last one, so menuItemCount - 1 points at it only when
                // vibrateEnabled added it.
                if(Carousel.selected == menuItemCount - 1 && GameCanvas.vibrateEnabled)
                {
                    if(Carousel.indexes[menuItemCount - 1] == 0)
                    {
                        GameCanvas.canVibrate = true;
                        GameCanvas.vibrate(100);
                        return;
                    }
                    GameCanvas.canVibrate = false;
                    return;
                }
                break;
            }
            // Confirming the language row opens the language list; the other rows act only on
            // sideways moves.
            if(Carousel.singleEntry && Carousel.selected == 0)
            {
                queueState((byte)7);
                return;
            }
            break;

        case 7:
            if(!Carousel.active)
                return;
            if(GameCanvas.consumeSoftKey(1, true))
            {
                queueState((byte)6);
                return;
            }
            Carousel.update();
            if(Carousel.singleEntry)
            {
                // In this list the selected index is itself the language index into
                // Main.languageFiles.
                languageIndex = Carousel.selected;
                // The queued state 6 reads its title from strings when applied, so it
                // already uses the reloaded strings.
                Main.strings = Main.Load1DStringArray(Main.languageFiles[languageIndex], 115, 0, -1);
                queueState((byte)6);
                return;
            }
            break;

        case 8:
            if(!Carousel.active)
                return;
            if(GameCanvas.consumeSoftKey(1, true))
            {
                setState((byte)3);
                return;
            }
            Carousel.update();
            if(Carousel.singleEntry)
            {
                // Entry 0 quits; entry 1 queues the main menu.
                if(Carousel.selected == 0)
                    Main.quit();
                if(Carousel.selected == 1)
                    queueState((byte)3);
            }
            break;

        case 9:
            // Any call while on the stats screen switches to state 12, the timed screen that leads
            // back to the main menu.
            setState((byte)12);
            if(!Carousel.active)
                return;
            Carousel.update();
            if(Carousel.singleEntry)
            {
                if(Carousel.selected == 0)
                {
                    setState((byte)10);
                    return;
                }
                setState((byte)12);
                return;
            }
            break;

        case 10:
            if(GameCanvas.consumeSoftKey(1, true))
            {
                setState((byte)3);
                return;
            }
            // Action 2 moves the cursor down and action 5 moves it up, within 0..9; the else means
            // at most one move per call.
            if(GameCanvas.consumeAction(2, true) && cursorPos > 0)
                cursorPos--;
            else
            if(GameCanvas.consumeAction(5, true) && cursorPos < 9)
                cursorPos++;
            // Letters wrap both ways through the 27-entry alphabet: adding length - 1 is a step
            // back, so 0 (space) becomes 26 ('Z'), and 26 + 1 wraps to 0.
            if(GameCanvas.consumeAction(1, true))
                nameLetters[cursorPos] = (nameLetters[cursorPos] + (alphabet.length - 1)) % alphabet.length;
            else
            if(GameCanvas.consumeAction(6, true))
                nameLetters[cursorPos] = (nameLetters[cursorPos] + 1) % alphabet.length;
            // The name is confirmed by action 8 or soft key 0; if action 8 is taken, soft key 0 is
            // not consumed.
            if(!GameCanvas.consumeAction(8, true) && !GameCanvas.consumeSoftKey(0, true))
                break;
            char letters[] = new char[10];
            for(int i = 0; i < 10; i++)
                letters[i] = alphabet[nameLetters[i]];

            // trim drops leading and trailing spaces (alphabet entry 0), so a name of only spaces
            // becomes the empty string.
            enteredName = (new String(letters)).trim();
            setState((byte)11);
            return;

        case 12:
            setState((byte)3);
            return;

        case 13:
            // Each call turns one page. The screen goes back to the extras list once the page
            // passes the last one or soft key 1 is pressed, so paint never reads helpPages out of
            // range.
            pageIndex++;
            if(pageIndex < helpPages.length && !GameCanvas.consumeSoftKey(1, true))
                break;
            setState((byte)5);
            return;

        case 14:
            // Action 2 goes back a page and anything else goes forward; leaving either end, at -1
            // or at 2, returns to the extras list.
            if(GameCanvas.consumeAction(2, true))
                pageIndex--;
            else
                pageIndex++;
            if(pageIndex < credits.length && pageIndex >= 0 && !GameCanvas.consumeSoftKey(1, true))
                break;
            setState((byte)5);
            return;

        case 15:
            if(!Carousel.active)
                return;
            Carousel.update();
            if(Carousel.singleEntry)
            {
                // Entry 0 of the yes/no list turns sound on; any other entry turns it off.
                if(Carousel.selected == 0)
                    GameCanvas.soundOn = true;
                else
                    GameCanvas.soundOn = false;
                // The timestamp lets updateState case 15 time the move to the splash.
                startTime = System.currentTimeMillis();
                setState((byte)0);
                return;
            }
            break;

        case 16:
            if(!Carousel.active)
                return;
            if(GameCanvas.consumeSoftKey(1, true))
            {
                setState((byte)4);
                return;
            }
            Carousel.update();
            // Entries above 2 are ignored, because heroCharacter must stay inside fighterItems.
            if(Carousel.singleEntry && Carousel.selected <= 2)
            {
                // heroCharacter takes the selection directly, hence the 2 limit.
                heroCharacter = Carousel.selected;
                Actor.hitsAvailable = 0;
                Actor.hitsMade = 0;
                Actor.roundsWon = 0;
                Actor.roundsPlayed = 0;
                Actor.bestCombo = 0;
                lastScore = 0;
                // The Carousel instance is dropped before play; showMenu makes a new one the next
                // time a list is shown.
                menu = null;
                Main.StartMode(new LevelController(0, heroCharacter));
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Enters the start state before the sprite frames and palettes are requested and loaded, then
     * marks the canvas as being in a menu. The random seed comes from the clock, so the shake
     * differs between runs.
     */
    public final void enter()
    {
        setState((byte)startState);
        random.setSeed(System.currentTimeMillis());
        GfxManager.requestFrames(new short[][] {
            new short[] {
                10, 11, 12, 13, 39, 41, 42
            }
        });
        GfxManager.setRequestedPalettes(12, new byte[] {
            -1, 6
        });
        GfxManager.setRequestedPalettes(GfxManager.fontImageIds[0], new byte[] {
            -1, 9
        });
        GfxManager.loadRequestedFrames();
        GameCanvas.inMenu = true;
    }

    // States are queued here and applied at the start of the next update.
    private static void queueState(byte state)
    {
        // At most 32 states can be queued between two updates; a 33rd would throw
        // ArrayIndexOutOfBoundsException.
        pendingStates[pendingCount] = state;
        pendingCount++;
    }

    private static void processQueue()
    {
        // Queued states are applied in order, and each setState runs in full, so the last one
        // queued is the one that stays current.
        for(int i = 0; i < pendingCount; i++)
            setState(pendingStates[i]);

        pendingCount = 0;
    }

    /**
     * Creates the Carousel instance on first use; the list itself is set up through the static
     * Carousel.init with the given position, title, start index and root flag.
     */
    public static void showMenu(int x, int y, byte items[][], String title, int selected, boolean rootMenu)
    {
        if(menu == null)
            menu = new Carousel();
        Carousel.init(items, title, x, y, selected, rootMenu);
    }

    public static void drawMenu(Graphics g)
    {
        if(Carousel.active)
            Carousel.paint(g);
    }

    public static void drawBackground(Graphics g, int type)
    {
        // Type 0 draws sprite 10 at the origin. Type 1 fills the 176x208 screen with a dark red
        // and centres sprite 12 on (88, 104) by subtracting half of spriteDefs entries 3 and 4;
        // for an entry 3 of 40 the x is 68.
        if(type == 0)
            GfxManager.drawSprite(10, 0, 0, 0, 0);
        if(type == 1)
        {
            g.setColor(65, 12, 12);
            g.fillRect(0, 0, 176, 208);
            GfxManager.drawSprite(12, 88 - GfxManager.spriteDefs[12][3] / 2, 104 - GfxManager.spriteDefs[12][4] / 2, 1, 0);
        }
    }

    public static void drawTitle(int y)
    {
        GfxManager.drawSprite(39, 0, y, 0, 0);
    }

    public final void update()
    {
        processQueue();
        updateState();
    }

    public final void paint(Graphics g)
    {
        switch(currentState)
        {
        case 0:
            // With splashFrames at 50, the black screen and logo show only on ticks 6 to 44, so
            // the first and last five ticks draw nothing here.
            if(tickCount > 5 && tickCount < splashFrames - 5)
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                if(logoImage != null)
                    g.drawImage(logoImage, 88, 104, 3);
            }
            break;

        case 2:
            if(!Carousel.active)
                break;
            drawBackground(g, 1);
            break;

        case 3:
            drawBackground(g, 0);
            // While introTimer is positive, sprites 16 to 19 come in from the four diagonals
            // toward (116, 52), each 17 px horizontally and 20 px vertically per tick. At 20 they
            // start 340 px and 400 px out, and at 1 they are 17 and 20 px away.
            if(introTimer > 0)
            {
                GfxManager.drawSprite(16, 116 - GfxManager.spriteDefs[16][3] - introTimer * 17, 52 - GfxManager.spriteDefs[16][4] - introTimer * 20, 0, 0);
                GfxManager.drawSprite(17, 116 + introTimer * 17, 52 - GfxManager.spriteDefs[17][4] - introTimer * 20, 0, 0);
                GfxManager.drawSprite(18, 116 - GfxManager.spriteDefs[18][3] - introTimer * 17, 52 + introTimer * 20, 0, 0);
                GfxManager.drawSprite(19, 116 + introTimer * 17, 52 + introTimer * 20, 0, 0);
                break;
            }
            // At introTimer 0 the screen flashes white and sound 2 plays, before sprite 12 is
            // drawn on top with the shake offsets.
            if(introTimer == 0)
            {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);
                GameCanvas.playSound(2);
            }
            GfxManager.drawSprite(12, 116 - GfxManager.spriteDefs[16][3] + shakeX, 52 - GfxManager.spriteDefs[16][4] + shakeY, 0, 0);
            break;

        case 4:
        case 5:
        case 6:
        case 7:
        case 16:
            drawBackground(g, 0);
            GfxManager.drawSprite(12, 116 - GfxManager.spriteDefs[16][3] + shakeX, 52 - GfxManager.spriteDefs[16][4] + shakeY, 0, 0);
            break;

        case 8:
            // The title sprite is drawn at y 69, with a black panel below it and a 2-pixel orange
            // rule 69 px further down.
            drawTitle(69);
            GfxManager.drawText(g, 0, Main.strings[72], 88, 69 + titleY + 0, 0, 9);
            g.setColor(0);
            g.fillRect(0, 69 + GfxManager.spriteDefs[39][4] + 0, 176, 69);
            g.setColor(208, 105, 1);
            g.fillRect(0, 138 + GfxManager.spriteDefs[39][4] + 0, 176, 2);
            break;

        case 9:
            g.setColor(65, 12, 12);
            g.fillRect(0, 0, 176, 208);
            drawTitle(1);
            GfxManager.drawText(g, 0, Main.strings[40], 88, titleY, 0, 9);
            int i;
            // Row i appears once statsStep exceeds i, one row per step. The loop leaves i at
            // min(4, statsStep), which places the lines below; at step 7 the label is at y 88 and
            // the score at y 100.
            for(i = 0; i < 4 && statsStep - 1 >= i; i++)
            {
                g.setColor(0xffffff);
                GfxManager.drawText(g, 1, statRows[i][0], 5, 40 + i * 12, 0, 8);
                GfxManager.drawText(g, 1, statRows[i][1], 171, 40 + i * 12, 0, 10);
            }

            if(statsStep > 5)
            {
                g.setColor(0xffffff);
                GfxManager.drawText(g, 1, Main.strings[45], 88, 40 + i * 12, 0, 9);
            }
            if(statsStep > 6)
                GfxManager.drawText(g, 0, String.valueOf(lastScore), 88, 40 + i * 12 + 12, 0, 9);
            scrollTick++;
            if(scrollTick >= 8)
            {
                scrollTick = 0;
                statsStep++;
            }
            break;

        case 10:
            g.setColor(65, 12, 12);
            g.fillRect(0, 0, 176, 208);
            drawTitle(1);
            GfxManager.drawText(g, 0, Main.strings[46], 88, titleY, 0, 9);
            g.setColor(0xffffff);
            // The cursor is hidden on one frame in six, giving a blink. It is two triangles of
            // five rows narrowing from 10 px to 2 px, one above the letter row and one below it.
            if(Main.ms_iFrame % 6 != 1)
            {
                for(int k = 0; k < 5; k++)
                    g.fillRect(textStartX + charWidth * cursorPos + k, 104 - barOffset - k, 10 - k * 2, 1);

            }
            if(Main.ms_iFrame % 6 != 1)
            {
                for(int l = 0; l < 5; l++)
                    g.fillRect(textStartX + charWidth * cursorPos + l, 109 + l, 10 - l * 2, 1);

            }
            // Each letter sits at textStartX + 1 + charWidth * n, the same grid the cursor uses.
            for(int n = 0; n < 10; n++)
                GfxManager.drawText(g, 0, String.valueOf(alphabet[nameLetters[n]]), textStartX + 1 + charWidth * n, 104, 0, 8);

            break;

        case 11:
            g.setColor(65, 12, 12);
            g.fillRect(0, 0, 176, 208);
            drawTitle(1);
            GfxManager.drawText(g, 0, Main.strings[47], 88, titleY, 0, 265);
            // The text shows for 12 of every 20 counts of tickCount, making it flash.
            if(tickCount % 20 < 12)
                GfxManager.drawText(g, 1, Main.strings[48], 88, 104, 0, 9);
            break;

        case 12:
            drawBackground(g, 1);
            GfxManager.drawText(g, 0, Main.strings[32], 88, 104, 0, 1);
            // After tick 25 the soft keys are cleared and black bars close in from the top and
            // bottom, 4 px per tick. At tick 26 each is 8 px, and they meet at the middle (104) at
            // tick 50.
            if(tickCount > 25)
            {
                GameCanvas.leftIndex = 0;
                GameCanvas.rightIndex = 0;
                g.setColor(0);
                g.fillRect(0, 0, 176, 4 * ((tickCount - 25) + 1));
                g.fillRect(0, 208 - 4 * ((tickCount - 25) + 1), 176, 208);
            }
            break;

        case 13:
            g.setColor(65, 12, 12);
            g.fillRect(0, 0, 176, 208);
            drawTitle(1);
            GfxManager.drawBubble(g, helpPages[pageIndex], 17, GfxManager.spriteDefs[39][4] + 10, 141, 1, 1, 10, 0, 5000);
            GfxManager.drawText(g, 0, Main.strings[12], 88, titleY, 0, 265);
            // The page counter is one-based, so the first page reads "1/8".
            GfxManager.drawText(g, 0, (pageIndex + 1) + "/" + helpPages.length, 88, 203, 0, 9);
            break;

        case 14:
            g.setColor(65, 12, 12);
            g.fillRect(0, 0, 176, 208);
            drawTitle(1);
            GfxManager.drawText(g, 0, Main.strings[13], 88, titleY, 0, 265);
            int lineY = GfxManager.spriteDefs[39][4];
            // The space under the title is split into one more gap than the page has lines: 6 gaps
            // for the 5-line page 0 and 12 for the 11-line page 1. Each line is drawn 5 px above
            // its step.
            int lineStep = (208 - GfxManager.spriteDefs[39][4]) / (credits[pageIndex].length + 1);
            if(pageIndex == 0)
            {
                lineY += lineStep;
                GfxManager.drawText(g, 0, credits[0][0], 88, lineY - 5, 0, 1);
                lineY += lineStep;
                GfxManager.drawText(g, 0, credits[0][1], 88, lineY - 5, 0, 1);
                lineY += lineStep;
                GfxManager.drawText(g, 0, credits[0][2], 88, lineY - 5, 0, 1);
                lineY += lineStep;
                GfxManager.drawText(g, 0, credits[0][3], 88, lineY - 5, 0, 1);
                lineY += lineStep;
                GfxManager.drawText(g, 0, credits[0][4], 88, lineY - 5, 0, 1);
                break;
            }
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][0], 88, lineY - 5, 0, 1);
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][1], 88, lineY - 5, 0, 1);
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][2], 88, lineY - 5, 0, 1);
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][3], 88, lineY - 5, 0, 1);
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][4], 88, lineY - 5, 0, 1);
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][5], 88, lineY - 5, 0, 1);
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][6], 88, lineY - 5, 0, 1);
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][7], 88, lineY - 5, 0, 1);
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][8], 88, lineY - 5, 0, 1);
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][9], 88, lineY - 5, 0, 1);
            lineY += lineStep;
            GfxManager.drawText(g, 0, credits[1][10], 88, lineY - 5, 0, 1);
            break;

        case 15:
            drawBackground(g, 1);
            break;

        default:
            break;
        }
        if(Carousel.active)
            drawMenu(g);
        // A 2-pixel black strip along the bottom edge is drawn last, over every state.
        g.setColor(0);
        g.fillRect(0, 207, 176, 2);
    }

    /**
     * Length of the splash in updates, used by both updateState and paint.
     */
    public static byte splashFrames = 50;
    public static Image logoImage;
    public static String credits[][] = {
        {
            "Copyright (c) 2006", "Example Studio Ltd.", "", "", "www.studio.example"
        }, 
        {
            "- Example Studio team -", "", "", "Alex Doe", "", "", "Sam Roe", "Chris Poe", "", "", 
            "Pat Moe"
        }
    };
    /**
     * Indexes into Main.strings for the titles of the startup, option, extras, settings, language
     * and character lists.
     */
    public static final byte labelIndexes[] = {
        33, 81, 83, 85, 14, 81
    };
    public static byte languageIndex = 0;
    /**
     * Each menu array holds rows of indexes into Main.strings; a row with two entries, like the
     * sound and vibration rows, is a setting whose value setIndex selects as 0 or 1.
     */
    public static final byte fighterItems[][] = {
        {
            37
        }, {
            38
        }, {
            39
        }
    };
    public static final byte mainMenuItems[][] = {
        {
            81
        }, {
            83
        }, {
            85
        }, {
            15
        }
    };
    public static final byte optionMenuItems[][] = {
        {
            5
        }, {
            6
        }, {
            7
        }
    };
    public static final byte extraMenuItems[][] = {
        {
            12
        }, {
            13
        }
    };
    public static final byte languageItem[] = {
        14
    };
    public static final byte soundItems[] = {
        8, 9
    };
    public static final byte vibrationItems[] = {
        10, 11
    };
    /**
     * Starts as the main-menu length and is rebuilt by state 6 to 2 or 3 rows.
     */
    public static byte menuItemCount;
    public static final byte yesNoItems[][] = {
        {
            34
        }, {
            35
        }
    };
    public static final byte startItems[][] = {
        {
            0
        }, {
            1
        }
    };
    /**
     * Counts down from 20 on main-menu ticks and stays negative after the intro, so equal-to
     * checks such as 0, -1 and -6 fire once per intro.
     */
    public static int introTimer;
    public static boolean introShown;
    public static short shakeCount;
    public static int shakeX;
    public static int shakeY;
    public static final byte barOffset;
    public static int cursorPos;
    public static final int charWidth;
    public static final int textStartX;
    public static char alphabet[];
    /**
     * Indexes into alphabet, copied into nameLetters when the class loads; state 10 resets only
     * the cursor, so an edited name stays between entries.
     */
    public static int initialNameLetters[] = {
        20, 25, 16, 8, 15, 14, 0, 0, 0, 0
    };
    public static int nameLetters[];
    public static String enteredName;
    public static byte lastChoice;
    public static int tickCount;
    public static byte pageIndex;
    public static long startTime;
    /**
     * Must stay in 0..2 because it indexes fighterItems in state 9.
     */
    public static byte heroCharacter;
    public static final byte helpPages[][] = {
        {
            87, 90, 93, 94
        }, {
            86, 95
        }, {
            89, 96, 97
        }, {
            88, 98, 99, 100
        }, {
            88, 101, 102, 103
        }, {
            88, 104, 105
        }, {
            88, 107, 108, 109
        }, {
            88, 110, 111, 112
        }
    };
    public static Random random = new Random();
    public static String statRows[][] = new String[4][2];
    public static byte scrollTick;
    public static byte statsStep;
    public static int lastScore;
    /**
     * -1 until enter() applies the first state, so no case matches before then.
     */
    public static byte currentState = -1;
    /**
     * Filled by queueState and drained by processQueue at the start of each update.
     */
    public static byte pendingStates[] = new byte[32];
    public static byte pendingCount = 0;
    public static int startState;
    public static Carousel menu;
    /**
     * Rows of the retry menu, continue and quit; LevelController's static block fills them.
     */
    public static byte retryItems[][];
    /**
     * Checked after the third lane of the story; nothing sets it.
     */
    public static int partnerCount;
    public static int shiftX;
    public static int shiftY;
    public static int extraCount;
    /**
     * The vertical centre of the title sprite plus half of glyphHead, used as the y of each screen
     * title.
     */
    public static final int titleY = GfxManager.spriteDefs[39][4] / 2 + GfxManager.glyphHead / 2;

    static 
    {
        // Set from the main menu length until state 6 rebuilds it.
        menuItemCount = (byte)mainMenuItems.length;
        barOffset = GfxManager.maxRowHeight[0];
        charWidth = GfxManager.textWidth(0, String.valueOf('W'), 1);
        // Centres nine character widths on the 176 px screen: for a width of 12 this gives (176 -
        // 108) / 2 = 34.
        textStartX = (176 - charWidth * 9) / 2;
        alphabet = new char[27];
        nameLetters = new int[10];
        // Entry 0 is a space and entries 1 to 26 are 'A' to 'Z', since 65 is 'A'.
        alphabet[0] = ' ';
        for(int i = 1; i < alphabet.length; i++)
            alphabet[i] = (char)(65 + (i - 1));

        for(int j = 0; j < initialNameLetters.length; j++)
            nameLetters[j] = initialNameLetters[j];

        lastChoice = 0;
        tickCount = 0;
        pageIndex = 0;
        // The hero starts at 1 until a mode choice or character select sets it.
        heroCharacter = 1;
    }

}
