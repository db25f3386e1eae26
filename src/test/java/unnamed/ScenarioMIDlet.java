package unnamed;

import org.microemu.MIDletBridge;

/**
 * The game's MIDlet with a scenario thread beside it: it waits for the game's states,
 * presses keys through the host (as a user would) and prints SCENARIO PASS or FAIL.
 * The scenario is named by the system property "scenario".
 */
public class ScenarioMIDlet extends JMIDlet implements Runnable {

    private Thread thread;

    protected void startApp() {
        super.startApp();
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        String name = System.getProperty("scenario");
        try {
            boolean ok = play(name);
            System.out.println(ok ? "SCENARIO PASS" : "SCENARIO FAIL");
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
            return waitFor("the first level loads", 10000, new Check() {
                boolean ok() throws Exception { return GameScreen2.loadMode == 4 || state() == 4; }
            }) && GameScreen2.levelIndex == 0;
        }
        if (name.equals("exit")) {
            reachMenu();
            press(-1);
            press(-5);
            sleep(20000);
            return false;
        }
        throw new IllegalArgumentException("no scenario " + name);
    }

    // ---- helpers ----

    abstract static class Check {
        abstract boolean ok() throws Exception;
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
        java.lang.reflect.Field f = GameScreen2.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(null);
    }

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

    /** presses and releases a key through the host's display, as the keypad does */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(350);
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
