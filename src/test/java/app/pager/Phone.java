package app.pager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.Statement;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless host in this JVM, with its records in a home folder
 * of its own, presses keys on the game canvas and waits for the game to react.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    public static File home = new File(System.getProperty("phone.home", "target"));
    public static int port = Integer.getInteger("phone.port", 0);
    private static Process server;

    // Starts the MIDlet with the JAD's properties plus the extra "Key: value" lines
    public static void start(String... extra) throws Exception {
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "test.jad");
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8")
                .replace("localhost:8765", "localhost:" + port));
        for (String line : extra) {
            String key = line.substring(0, line.indexOf(':') + 1);
            int at = text.indexOf(key);
            if (at >= 0) {
                text.delete(at, text.indexOf("\n", at) + 1);
            }
            text.append(line).append('\n');
        }
        try (FileWriter out = new FileWriter(jad)) {
            out.write(text.toString());
        }
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "file", "z.playw.neenya.NeenyaMIDlet", "--propertiesjad", jad.getPath()});
        waitFor("the first screen", () -> KeyState.lastTickTime != 0 && KeyState.strings[28].length() > 0);
    }

    /**
     * Runs each test in a JVM of its own, so that every test starts the MIDlet anew, and the
     * first start of a restart (runBefore) in one more, on the same records.
     */
    public static final TestRule OWN_JVM = (base, description) -> System.getProperty("phone.home") != null ? base : new Statement() {
        public void evaluate() throws Throwable {
            fork(Files.createTempDirectory(new File("target").toPath(), "phone").toFile(), freePort(), description.getClassName(), description.getMethodName());
        }
    };

    public static void runBefore(Class<?> test, String method) throws Exception {
        fork(home, port, test.getName(), method);
    }

    private static void fork(File home, int port, String test, String method) throws Exception {
        Process child = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Dphone.home=" + home.getAbsolutePath(), "-Dphone.port=" + port,
                "-cp", System.getProperty("java.class.path"), Phone.class.getName(), test, method).inheritIO().start();
        if (child.waitFor() != 0) {
            throw new AssertionError(method + " failed in its own JVM");
        }
    }

    // In the child JVM: a test through JUnit, or the first start of a restart as a plain method
    public static void main(String[] args) throws Exception {
        Class<?> test = Class.forName(args[0]);
        boolean passed = true;
        if (test.getMethod(args[1]).getAnnotation(Test.class) == null) {
            try {
                test.getMethod(args[1]).invoke(null);
            } catch (Exception e) {
                e.getCause().printStackTrace();
                passed = false;
            }
        } else {
            Result result = new JUnitCore().run(Request.method(test, args[1]));
            for (Failure failure : result.getFailures()) {
                System.err.println(failure.getTrace());
            }
            passed = result.wasSuccessful();
        }
        stopServer();
        System.exit(passed ? 0 : 1);
    }

    // Starts the server stand-in on the phone's port
    public static void startServer(String... args) throws Exception {
        String[] command = new String[4 + args.length];
        command[0] = "java";
        command[1] = "stubs/RankServer.java";
        command[2] = String.valueOf(port);
        command[3] = "101A1B2C3D4E5F6071";
        System.arraycopy(args, 0, command, 4, args.length);
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        server.getInputStream().read();
    }

    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // Presses and releases each key, giving the game a few steps for each
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            KeyState.instance.keyPressed(key);
            KeyState.instance.keyReleased(key);
            Thread.sleep(200);
        }
    }

    // Types letters and digits into a text entry
    public static void type(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            press(text.charAt(i));
        }
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void waitForScreen(int screen) throws Exception {
        waitFor("screen " + screen, () -> GameScreens.currentScreen == screen && KeyState.activeDialog == null && KeyState.level == null);
        Thread.sleep(150);
    }

    // Waits for a panel of the mode and returns its text
    public static String waitForPanel(int mode) throws Exception {
        waitFor("a panel of mode " + mode, () -> KeyState.activeDialog != null && KeyState.activeDialog.mode == mode);
        Thread.sleep(150);
        PagedListPanel panel = KeyState.activeDialog;
        return panel.pageChars == null ? "" : new String(panel.pageChars);
    }

    // Draws the game's current frame as the canvas does, and returns it
    public static Image draw() {
        Image image = Image.createImage(176, 208);
        KeyState.instance.paint(image.getGraphics());
        return image;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // From the language menu to the main menu, in English, with sound on
    public static void toMainMenu() throws Exception {
        waitForScreen(22);
        press(FIRE);
        waitForScreen(21);
        press(FIRE);
        waitForScreen(0);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
