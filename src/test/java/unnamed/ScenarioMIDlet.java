/*
 * Runs the game MIDlet with a second thread that drives it like a user and prints a verdict. run
 * reads the scenario name and calls play, whose branches press keys by calling keyPressed and
 * keyReleased on whichever Displayable is current. They judge the outcome by polling GameScreen2's
 * static fields, and its private ones through reflection. Almost every scenario begins with
 * reachMenu or enterLevel, and the others build on helpers such as waitFor, which polls a Check
 * every 50 ms until it passes or time runs out. The verdict line and notifyDestroyed are what
 * GameTest's separate process waits for.
 */
package unnamed;

/**
 * The game's MIDlet with a scenario thread beside it: it waits for the game's states,
 * presses keys through the host (as a user would) and prints SCENARIO PASS or FAIL.
 * The scenario is named by the system property "scenario".
 */
public class ScenarioMIDlet extends JMIDlet implements Runnable {

    private Thread thread;
    static ScenarioMIDlet me;

    protected void startApp() {
        // The game must be started first so a screen is current before the scenario thread presses
        // anything.
        super.startApp();
        // startApp can be called again after a pause; the check keeps a single scenario thread.
        if (thread == null) {
            // me is set before the thread starts because the static key helpers look up the
            // Display through it.
            me = this;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        String name = System.getProperty("scenario");
        try {
            boolean ok = play(name);
            System.out.println(ok ? "SCENARIO PASS" : "SCENARIO FAIL");
            // After a failed exit scenario the program is left to end by itself, which is what
            // GameTest checks for in its output.
            if (ok || !"exit".equals(name)) {
                notifyDestroyed();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            System.out.println("SCENARIO FAIL " + t);
            notifyDestroyed();
        }
    }

    // ---- scenarios ----

    boolean play(String name) throws Exception {
        if (name.equals("menu")) {
            reachMenu();
            press(-5);
            // Passes once the level starts loading or is running, and only if the first level was
            // chosen.
            return waitFor("the first level loads", 10000, new Check() {
                boolean ok() throws Exception { return GameScreen2.loadMode == 4 || state() == 4; }
            }) && GameScreen2.levelIndex == 0;
        }
        if (name.equals("exit")) {
            reachMenu();
            press(-1);
            press(-5);
            // Waits while the game shuts itself down; play returns false because no pass line is
            // expected here.
            sleep(20000);
            return false;
        }
        if (name.equals("walk")) {
            enterLevel();
            int x0 = x();
            hold(-4, 1000);
            int x1 = x();
            hold(-3, 500);
            int x2 = x();
            hold(-4, 6000);
            int x3 = x();
            hold(-4, 1000);
            System.out.println("walk " + x0 + " " + x1 + " " + x2 + " " + x3 + " " + x());
            // Moving right must gain more than 20 pixels, moving left must go back, and a long
            // move right must stop between 180 and 208 and stay there on one more second of
            // holding.
            return x1 > x0 + 20 && x2 < x1 && x3 < 208 && x3 > 180 && x() == x3;
        }
        if (name.equals("jump")) {
            enterLevel();
            int ground = y();
            press(-4, false);
            // The direction key is kept down while the jump key is tapped at x 85, and the
            // smallest y (the highest point) is tracked until x 115.
            while (x() < 85) {
                sleep(20);
            }
            hold(-1, 300);
            int top = y();
            while (x() < 115) {
                top = Math.min(top, y());
                sleep(20);
            }
            release(-4);
            sleep(2000);
            System.out.println("jump " + ground + " " + top + " " + y() + " " + x());
            // The jump must rise more than 40 pixels and land exactly 40 above the starting
            // ground, between x 96 and 160.
            return top < ground - 40 && y() == ground - 40 && x() > 96 && x() < 160;
        }
        if (name.equals("clear")) {
            enterLevel();
            press(-4, false);
            sleep(3000);
            hold(-1, 300);
            sleep(600);
            int gate = x();
            // cameraX is compared after a shift by 8 bits, at the moment the player reaches the
            // gate.
            boolean cameraStopped = GameScreen2.cameraX >> 8 == 330 - 176;
            sleep(2500);
            release(-4);
            System.out.println("clear " + gate + " " + cameraStopped);
            return cameraStopped && waitFor("the debrief", 10000, new Check() {
                boolean ok() throws Exception { return state() == 6 && shown(305); }
            }) && GameScreen2.levelsCleared == 1;
        }
        if (name.equals("progress")) {
            reachMenu();
            press(-2);
            press(-4);
            press(-5);
            return waitFor("level 2", 10000, new Check() {
                boolean ok() throws Exception { return state() == 3 && GameScreen2.levelIndex == 1; }
            });
        }
        if (name.equals("fight")) {
            enterLevel();
            crossWall();
            boolean hurt = false;
            // Up to 40 rounds: step closer while the enemy is more than 24 pixels ahead, otherwise
            // hold the attack key; hurt records whether params[13] was ever 5 after a hit.
            for (int i = 0; i < 40 && !enemy().isDead(); i++) {
                if (enemy().getScaledX() - x() > 24) {
                    hold(-4, 100);
                    continue;
                }
                hold(-5, 180);
                hurt |= enemy().params[13] == 5;
                sleep(250);
            }
            sleep(1500);
            System.out.println("fight " + hurt + " " + enemy().isDead() + " " + GameScreen2.statsArray[3] + " " + count(16));
            // Passes if the enemy died, statsArray[3] counted it, and exactly one live actor of
            // type 16 is in the level list.
            return hurt && enemy().isDead() && GameScreen2.statsArray[3] == 1 && count(16) == 1;
        }
        if (name.equals("spells")) {
            enterLevel();
            int m0 = GameScreen2.player.params[5];
            press(55);
            sleep(400);
            int m1 = GameScreen2.player.params[5];
            press(57);
            sleep(400);
            int m2 = GameScreen2.player.params[5];
            press(48, false);
            sleep(120);
            int refused = damageTimer(2);
            release(48);
            sleep(300);
            System.out.println("spells " + m0 + " " + m1 + " " + m2 + " " + GameScreen2.player.params[5] + " " + refused);
            // Mana goes 100 to 60 to 20, so each of the two spells costs 40; the third is refused
            // with mana still 20 and damage timer 2 running.
            return m0 == 100 && m1 == 60 && m2 == 20 && GameScreen2.player.params[5] == 20 && refused > 0;
        }
        if (name.equals("die")) {
            enterLevel();
            crossWall();
            int first = 100;
            long end = System.currentTimeMillis() + 30000;
            // first keeps the 100 sentinel until health drops, so it records the first health
            // after a hit; the check first > 0 then proves a hit that did not kill at once.
            while (GameScreen2.player.health > 0 && System.currentTimeMillis() < end) {
                if (first == 100) {
                    first = GameScreen2.player.health;
                }
                sleep(20);
            }
            boolean overBack = retryAfterGameOver();
            System.out.println("die " + first + " " + overBack + " " + GameScreen2.statsArray[7]);
            return first < 100 && first > 0 && overBack && GameScreen2.statsArray[7] == 1;
        }
        if (name.equals("items")) {
            enterLevel();
            // Lowered beforehand so the pickups' gains show: health must reach 80 (+30) and mana
            // 60 (+40).
            GameScreen2.player.health = 50;
            GameScreen2.player.params[5] = 20;
            hold(-4, 800);
            sleep(200);
            String notice = (String) get("messageText");
            System.out.println("items " + GameScreen2.player.health + " " + GameScreen2.player.params[5] + " " + GameScreen2.statsArray[1] + " " + notice);
            return GameScreen2.player.health == 80 && GameScreen2.player.params[5] == 60 && GameScreen2.statsArray[1] == 2
                    && Actor.findActorById(21).isDead() && Actor.findActorById(22).isDead() && notice.indexOf("Got") >= 0 && notice.indexOf("Elixir") > 0;
        }
        if (name.equals("dialog")) {
            enterLevel();
            toStage1();
            // The dialog counts only when the queue is in status 2 with text 158 at its head.
            boolean dialog = holdUntil(-4, 3000, new Check() {
                boolean ok() throws Exception { return geti("queueStatus") == 2 && queued() == 158; }
            });
            sleep(300);
            press(-5);
            sleep(600);
            // After the first confirmation the head must be text 159 and selectionIds must exist,
            // meaning a choice is on screen.
            boolean choice = queued() == 159 && get("selectionIds") != null;
            press(-2);
            press(-5);
            sleep(800);
            String answer = (String) get("messageText");
            System.out.println("dialog " + dialog + choice + " " + answer);
            return dialog && choice && "The gate stays shut.".equals(answer) && GameScreen2.controlsEnabled;
        }
        if (name.equals("prompt") || name.equals("promptfail")) {
            enterLevel();
            toStage1();
            answerDialog();
            boolean started = holdUntil(-4, 3000, new Check() {
                boolean ok() throws Exception { return geti("promptState") == 2; }
            });
            sleep(300);
            if (name.equals("prompt")) {
                // In time, the key sequence is entered right after the prompt starts; otherwise
                // one key is pressed and 3.5 seconds pass. The head of the queue then tells which
                // event ran (164 or 165).
                keys(new int[] {-1, -5, 42});
            } else {
                press(-1);
                sleep(3500);
            }
            sleep(1000);
            int result = queued();
            press(-5);
            sleep(600);
            int x0 = x();
            hold(-3, 300);
            System.out.println("prompt " + started + " " + result + " " + x0 + " " + x());
            // Walking left afterwards proves control came back to the player.
            return started && result == (name.equals("prompt") ? 164 : 165) && x() < x0;
        }
        if (name.equals("cinematic")) {
            enterLevel();
            toStage1();
            answerDialog();
            holdUntil(-4, 3000, new Check() {
                boolean ok() throws Exception { return geti("promptState") == 2; }
            });
            sleep(4000);
            press(-5);
            sleep(500);
            holdUntil(-4, 5000, new Check() {
                boolean ok() throws Exception { return GameScreen2.activeChunk >= 0; }
            });
            sleep(1500);
            // Sampled 1.5 seconds into the cinematic: fadePhase of 0 or more, a moved camera, and
            // a type-14 actor partway across the screen.
            boolean letterbox = geti("fadePhase") >= 0;
            int camera = GameScreen2.cameraX >> 8;
            Actor walker = null;
            for (Actor a = Actor.actorLists[0]; a != null; a = a.next) {
                if (a.type == 14) {
                    walker = a;
                }
            }
            boolean walking = walker != null && walker.getScaledX() > 20 && walker.getScaledX() < 180;
            press(-6);
            // The skip must end the cinematic and return control within 1.5 seconds.
            boolean back = waitFor("the end", 1500, new Check() {
                boolean ok() throws Exception { return GameScreen2.activeChunk < 0 && GameScreen2.controlsEnabled; }
            });
            int slot = GameScreen2.player.findSpellSlot(3);
            int x0 = x();
            hold(-3, 300);
            System.out.println("cinematic " + letterbox + " " + camera + " " + walking + " " + back + " " + slot + " " + x0 + " " + x());
            // The cinematic's commands must also have added the spell in slot 3, with
            // spells[slot][1] equal to 1.
            return letterbox && camera > 0 && walking && back && slot >= 0 && GameScreen2.player.spells[slot][1] == 1 && x() < x0;
        }
        if (name.equals("warp")) {
            enterLevel();
            // Only item 21 is picked up before warping, so after the round trip 21 must still be
            // dead and 22 alive.
            holdUntil(-4, 2000, new Check() {
                boolean ok() throws Exception { return Actor.findActorById(21).isDead(); }
            });
            toStage1();
            int arrived = x();
            holdUntil(-3, 5000, new Check() {
                boolean ok() throws Exception { return GameScreen2.stageNumber == 0; }
            });
            waitFor("stage 0", 10000, new Check() {
                boolean ok() throws Exception { return state() == 4 && GameScreen2.loadMode == 8 && GameScreen2.stageNumber == 0; }
            });
            sleep(800);
            System.out.println("warp " + arrived + " " + x() + " " + Actor.findActorById(21).isDead() + Actor.findActorById(22).isDead());
            // Both arrivals must put the player between x 20 and 60.
            return arrived > 20 && arrived < 60 && x() > 20 && x() < 60 && Actor.findActorById(21).isDead() && !Actor.findActorById(22).isDead();
        }
        if (name.equals("pause")) {
            enterLevel();
            press(-7);
            boolean paused = waitFor("the pause menu", 3000, new Check() {
                boolean ok() throws Exception { return state() == 6 && GameScreen2.inMenu && shown(401); }
            });
            int x0 = x();
            hold(-4, 500);
            // Holding a direction while paused must not move the player.
            boolean frozen = x() == x0;
            press(-5);
            boolean resumed = waitFor("the level again", 3000, new Check() {
                boolean ok() throws Exception { return state() == 4 && !GameScreen2.inMenu && !shown(401); }
            });
            sleep(500);
            hold(-4, 500);
            boolean moves = x() > x0;
            boolean menu = pauseToMainMenu();
            System.out.println("pause " + paused + frozen + resumed + moves + menu);
            return paused && frozen && resumed && moves && menu;
        }
        if (name.equals("pages1")) {
            enterLevel();
            toStage1();
            press(-7);
            boolean paused = waitFor("the pause menu", 3000, new Check() {
                boolean ok() throws Exception { return state() == 6 && shown(401); }
            });
            sleep(500);
            press(-5);
            boolean resumed = waitFor("the stage again", 3000, new Check() {
                boolean ok() throws Exception { return state() == 4 && !shown(401); }
            });
            sleep(300);
            // Removing 100 health from a full-health player brings about the game over.
            GameScreen2.player.addHealth(-100);
            boolean overBack = retryAfterGameOver();
            sleep(500);
            boolean menu = pauseToMainMenu();
            System.out.println("pages1 " + paused + resumed + overBack + menu + " " + GameScreen2.stageNumber);
            return paused && resumed && overBack && menu;
        }
        if (name.equals("cheat")) {
            enterLevel();
            int before = GameScreen2.levelsCleared;
            // The sequence with a wrong last key must leave the level running; the correct one
            // must open the debrief and add one cleared level.
            keys(new int[] {35, 42, 35, 42, 35});
            sleep(1000);
            boolean ignored = state() == 4 && GameScreen2.loadMode == 8;
            keys(new int[] {35, 42, 35, 42, 49});
            boolean cleared = waitFor("the debrief", 10000, new Check() {
                boolean ok() throws Exception { return state() == 6 && shown(305); }
            });
            System.out.println("cheat " + ignored + cleared + " " + GameScreen2.levelsCleared);
            return ignored && cleared && GameScreen2.levelsCleared == before + 1;
        }
        if (name.equals("unpaid") || name.equals("paid")) {
            // Must be set before the menu so the level loaded afterwards sees it.
            GameFlags.isPaid = name.equals("paid");
            reachMenu();
            // The key sequence entered at the menu must make the next confirmation load level
            // index 1.
            keys(new int[] {42, 35, 42, 35, 49});
            press(-5);
            if (!waitFor("level 2", 10000, new Check() {
                boolean ok() throws Exception { return state() == 4 && GameScreen2.levelIndex == 1; }
            })) {
                return false;
            }
            sleep(3000);
            System.out.println("pay " + state() + " " + GameScreen2.loadMode + " " + shown(101));
            if (name.equals("unpaid")) {
                return state() == 6 && shown(101);
            }
            // paid: the level is there, behind the in-game menu that a return from an interruption opens
            press(-5);
            sleep(500);
            return state() == 4 && GameScreen2.levelIndex == 1 && !shown(101);
        }
        throw new IllegalArgumentException("no scenario " + name);
    }

    // ---- helpers ----

    abstract static class Check {
        abstract boolean ok() throws Exception;
    }

    /** starts the first level from the menu and waits until the player stands on the ground */
    void enterLevel() throws Exception {
        reachMenu();
        press(-5);
        if (!waitFor("the level", 20000, new Check() {
            boolean ok() throws Exception { return state() == 4 && GameScreen2.player != null; }
        })) {
            // Without a level every scenario would fail later on a null player, so it stops here
            // with a clear message.
            throw new IllegalStateException("the level did not start");
        }
        sleep(1500);
    }

    /** walks right to the wall and jumps over it, towards the enemy */
    void crossWall() throws Exception {
        hold(-4, 2500);
        press(-4, false);
        hold(-1, 300);
        long end = System.currentTimeMillis() + 3000;
        // Waits at most 3 seconds for the player to pass x 232 before letting go of the key.
        while (x() < 232 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        release(-4);
        sleep(300);
    }

    static Unit enemy() {
        // The first actor of type 12 in the level list; null if there is none, which callers turn
        // into a FAIL through the catch in run.
        for (Actor a = Actor.actorLists[0]; a != null; a = a.next) {
            if (a.type == 12) {
                return (Unit) a;
            }
        }
        return null;
    }

    /** live actors of a type in the level list */
    static int count(int type) {
        // Dead actors still in the list are not counted.
        int n = 0;
        for (Actor a = Actor.actorLists[0]; a != null; a = a.next) {
            if (a.type == type && !a.isDead()) {
                n++;
            }
        }
        return n;
    }

    /** the damage-frame timer i (2 = the mana notice) */
    static int damageTimer(int i) throws Exception {
        // -1 means the private array is not allocated yet.
        int[] t = (int[]) get("damageTimers");
        return t == null ? -1 : t[i];
    }

    static Object get(String field) throws Exception {
        return get(GameScreen2.class, null, field);
    }

    /**
     * getDeclaredField finds only fields declared on owner itself, not inherited ones; of is null
     * for static fields.
     */
    static Object get(Class owner, Object of, String field) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(of);
    }

    static int geti(String field) throws Exception {
        // The field must be an int, since its value comes back boxed as an Integer.
        return ((Integer) get(field)).intValue();
    }

    /** the text id of the dialog box at the head of the queue */
    static int queued() throws Exception {
        // actionTypes is indexed by queueHead to get the head entry.
        return ((int[]) get("actionTypes"))[geti("queueHead")];
    }

    /** holds a key until the check passes or the time is out */
    static boolean holdUntil(int key, long ms, Check check) throws Exception {
        press(key, false);
        boolean ok = waitFor("a check", ms, check);
        // The key is released even when the check times out, so it cannot stay down for the next
        // step.
        release(key);
        return ok;
    }

    /** walks into the dialog's trigger of stage 1 and answers the dialog and its choice */
    static void answerDialog() throws Exception {
        // The first confirmation opens the choice and the second accepts the one selected by
        // default.
        holdUntil(-4, 3000, new Check() {
            boolean ok() throws Exception { return geti("queueStatus") == 2; }
        });
        sleep(300);
        press(-5);
        sleep(500);
        press(-5);
        sleep(800);
    }

    /** waits for the game-over page and retries from it: whether the page showed, its title typed in to the end on the
     *  screen with no key pressed, and the player plays again with full health */
    static boolean retryAfterGameOver() throws Exception {
        boolean over = waitFor("the game-over page", 3000, new Check() {
            boolean ok() throws Exception { return state() == 6 && shown(411); }
        });
        sleep(1500);
        short[] title = (short[]) get(ControllerLayer.class, ControllerLayer.getLayer(413), "glyphWidths");
        // In wrapText's {count, start, end, ...} layout, index 2 * count holds the last line's
        // end; it must equal the length of the full title.
        over &= title[title[0] * 2] == "Game over".length();
        press(-5);
        boolean back = waitFor("play again", 3000, new Check() {
            boolean ok() throws Exception { return state() == 4 && !shown(411) && GameScreen2.player.health == 100; }
        });
        return over && back;
    }

    /** from the level, opens the pause menu and confirms Main menu: whether the main menu shows */
    static boolean pauseToMainMenu() throws Exception {
        // After opening the pause menu, the selection is moved once and confirmed.
        press(-7);
        sleep(500);
        press(-2);
        press(-5);
        return waitFor("the main menu", 10000, new Check() {
            boolean ok() throws Exception { return state() == 6 && GameScreen2.loadMode == 8 && shown(101); }
        });
    }

    /** walks left from the start into the warp and waits for stage 1 */
    static void toStage1() throws Exception {
        // The check passes as soon as the stage number changes; the wait below then waits for
        // loading to finish.
        holdUntil(-3, 4000, new Check() {
            boolean ok() throws Exception { return GameScreen2.stageNumber == 1; }
        });
        waitFor("stage 1", 10000, new Check() {
            boolean ok() throws Exception { return state() == 4 && GameScreen2.loadMode == 8 && GameScreen2.stageNumber == 1; }
        });
        sleep(800);
    }

    /** whether the menu layer with this id is shown */
    static boolean shown(int id) {
        ControllerLayer layer = ControllerLayer.getLayer(id);
        // A layer counts as shown only when it exists and has flag 8 set.
        return layer != null && layer.hasFlag(8);
    }

    static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
        }
    }

    static int x() {
        return GameScreen2.player.getScaledX();
    }

    static int y() {
        return GameScreen2.player.getScaledY();
    }

    void reachMenu() throws Exception {
        if (!waitFor("the menu", 20000, new Check() {
            boolean ok() throws Exception { return state() == 6 && GameScreen2.loadMode == 8; }
        })) {
            throw new IllegalStateException("the menu did not show");
        }
        sleep(500);
    }

    /** GameScreen2's private state (1 boot, 3 loading, 4 level, 6 menu) */
    static int state() throws Exception {
        return geti("state");
    }

    /**
     * The check runs at once, then every 50 ms; a timeout line is printed so the captured output
     * shows which wait failed.
     */
    static boolean waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            sleep(50);
        }
        System.out.println("timed out waiting for " + what);
        return false;
    }

    /** presses and releases a key on the screen shown, as the keypad does */
    static void press(int key) throws Exception {
        // 150 ms down and 200 ms up, so consecutive presses register as separate presses.
        hold(key, 150);
        sleep(200);
    }

    static void hold(int key, int ms) throws Exception {
        press(key, false);
        sleep(ms);
        release(key);
    }

    /**
     * The boolean only tells this overload apart. A screen that is not the game canvas is cast to
     * a stage screen, and so any other Displayable would throw ClassCastException.
     */
    static void press(int key, boolean unused) {
        Object screen = javax.microedition.lcdui.Display.getDisplay(me).getCurrent();
        if (screen instanceof GameCanvas) {
            ((GameCanvas) screen).keyPressed(key);
        } else {
            ((GameScreen) screen).keyPressed(key);
        }
    }

    static void release(int key) {
        Object screen = javax.microedition.lcdui.Display.getDisplay(me).getCurrent();
        // Only the game canvas gets releases; stage screens receive presses only.
        if (screen instanceof GameCanvas) {
            ((GameCanvas) screen).keyReleased(key);
        }
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
