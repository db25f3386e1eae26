/*
 * Each test runs one named scenario in a separate JVM, with MicroEmulator's Headless launcher
 * starting ScenarioMIDlet, and collects its combined output. Most tests then look for the SCENARIO
 * PASS line. Every run has its own record-store directory, cleared first unless the caller keeps
 * it, which lets the progress test run two processes over one store. A process that has not ended
 * within 120 seconds is killed, and the test fails showing the last 4000 characters of output.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the game in MicroEmulator (Headless, in its own JVM) with ScenarioMIDlet,
 * which plays one scenario through the host's key path and prints its verdict.
 */
public class GameTest {

    /** runs a scenario in a fresh emulator and returns what it printed */
    static String play(String scenario) throws Exception {
        // The store directory is named after the scenario and always starts empty.
        return play(scenario, new File("target/rms-" + scenario).getPath(), true);
    }

    static String play(String scenario, String rms, boolean freshRms) throws Exception {
        File store = new File(rms);
        if (freshRms) {
            deleteAll(store);
        }
        store.mkdirs();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The scenario reaches ScenarioMIDlet as a system property, user.home is pointed at the
        // store directory, and the emulator jar path comes from the microemu.jar property of the
        // test JVM.
        ProcessBuilder pb = new ProcessBuilder(java, "-Dscenario=" + scenario, "-Duser.home=" + store.getAbsolutePath(),
                "-cp", System.getProperty("microemu.jar"), "org.microemu.app.Headless", "--quit", "--rms", "file",
                "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "unnamed.ScenarioMIDlet");
        // Merging stderr makes stack traces printed by ScenarioMIDlet appear in the captured text.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        // A separate thread drains the output so the child cannot block on a full pipe while
        // waitFor is waiting; out is locked because both threads touch it.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = r.readLine()) != null;) {
                    synchronized (out) {
                        out.append(line).append('\n');
                    }
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.start();
        // 120 seconds covers the longest scenario sleeps, such as the exit scenario's 20-second
        // wait.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        // The join is bounded so a reader stuck on a killed process cannot hang the test.
        reader.join(5000);
        String text;
        synchronized (out) {
            text = out.toString();
        }
        // Every scenario must end the process by itself; a forced kill counts as a failure even if
        // the pass line was printed.
        assertTrue("the program did not end by itself:\n" + tail(text), ended);
        return text;
    }

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }

    static String tail(String text) {
        // Keeps the last 4000 characters, the part with the verdict and any timeout or stack
        // trace.
        return text.length() > 4000 ? text.substring(text.length() - 4000) : text;
    }

    static void assertPassed(String out) {
        assertTrue("scenario failed:\n" + tail(out), out.contains("SCENARIO PASS"));
    }

    @Test
    public void bootReachesTheMenuWithStartFocused() throws Exception {
        assertPassed(play("menu"));
    }

    @Test
    public void confirmingExitEndsTheProgram() throws Exception {
        // The exit scenario never prints a pass line; success is the exit line the program prints
        // while shutting down.
        String out = play("exit");
        assertTrue(tail(out), out.contains("CurrentStageName = EXIT"));
    }

    @Test
    public void keysWalkThePlayerBothWaysUntilAWallStopsIt() throws Exception {
        assertPassed(play("walk"));
    }

    @Test
    public void aJumpGoesUpAndLandsOnThePlatform() throws Exception {
        assertPassed(play("jump"));
    }

    @Test
    public void pauseFreezesTheLevelResumesItAndGoesBackToTheMenu() throws Exception {
        assertPassed(play("pause"));
    }

    @Test
    public void theSecondStagePausesAndItsGameOverOffersRetry() throws Exception {
        assertPassed(play("pages1"));
    }

    @Test
    public void aCheatSequenceClearsTheStageAndABrokenOneDoesNothing() throws Exception {
        assertPassed(play("cheat"));
    }

    @Test
    public void thePayPointSendsAnUnpaidPlayerBackToTheMenu() throws Exception {
        assertPassed(play("unpaid"));
    }

    @Test
    public void thePayPointLetsAPaidPlayerIntoTheLevel() throws Exception {
        assertPassed(play("paid"));
    }

    @Test
    public void aStageClearSavesTheProgressAndANewStartReadsIt() throws Exception {
        String rms = "target/rms-progress";
        // The first run starts with an empty store and the second keeps it, so the second run can
        // only pass by reading what the first one saved.
        assertPassed(play("clear", rms, true));
        assertPassed(play("progress", rms, false));
    }

    @Test
    public void thePlayersAttackHurtsAndKillsAnEnemyThatDropsItsItem() throws Exception {
        assertPassed(play("fight"));
    }

    @Test
    public void aSpellCostsManaAndIsRefusedWithoutIt() throws Exception {
        assertPassed(play("spells"));
    }

    @Test
    public void theEnemyHurtsThePlayerUntilItDiesAndTheGameOverOffersRetry() throws Exception {
        assertPassed(play("die"));
    }

    @Test
    public void pickupsGiveHealthAndManaWithTheirNoticeAndAreGone() throws Exception {
        assertPassed(play("items"));
    }

    @Test
    public void aTriggerOpensADialogWhoseChoiceRunsTheAnswersEvent() throws Exception {
        assertPassed(play("dialog"));
    }

    @Test
    public void aKeyPromptPassedInTimeRunsItsSuccessEvent() throws Exception {
        assertPassed(play("prompt"));
    }

    @Test
    public void aKeyPromptLeftToTimeOutRunsItsFailEvent() throws Exception {
        assertPassed(play("promptfail"));
    }

    @Test
    public void aCinematicPlaysItsCommandsAndTheLeftSoftKeySkipsIt() throws Exception {
        assertPassed(play("cinematic"));
    }

    @Test
    public void aWarpGoesToTheOtherStageAndBackWithThePickedItemStillGone() throws Exception {
        assertPassed(play("warp"));
    }
}
