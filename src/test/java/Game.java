import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the Thief MIDlet in MicroEmulator as its headless front end does (the
 * game's classes come from the emulator's MIDlet class loader), presses keys through the
 * emulator's display and reads or sets the game's static fields.
 */
public final class Game {
    // kept between starts, so a second start sees the stores the first one wrote
    private static RecordStoreManager stores;
    static volatile String requestedUrl;

    final Object midlet;
    final ClassLoader loader;
    private final DisplayAccess display;

    private Game(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.display = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
    }

    /** A new start; with keepStores the record stores of the previous start stay. */
    static Game start(boolean keepStores) throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "Thief")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (keepStores && stores != null) {
            common.setRecordStoreManager(stores);
        }
        stores = common.getRecordStoreManager();
        common.initMIDlet(true);
        Game game = new Game(MIDletBridge.getCurrentMIDlet());
        game.until("the frame loop runs", () -> game.num("frameCounter") > 0, 100);
        return game;
    }

    /** Startup, logo, music prompt answered with the given soft key, then the main menu. */
    static Game toMenu(boolean keepStores, int answer) throws Exception {
        Game game = start(keepStores);
        game.until("the music prompt", () -> game.num("gameState") == 9, 200);
        game.tap(answer);
        game.until("the main menu", () -> game.num("gameState") == 2, 20);
        return game;
    }

    /** New game from the menu: story, then level 0 loaded into play. */
    static Game toPlay() throws Exception {
        Game game = toMenu(false, -6);
        game.tap(-6);
        game.until("the story", () -> game.num("gameState") == 7, 20);
        game.tap(50);
        game.until("play", () -> game.num("gameState") == 4, 60);
        return game;
    }

    /** Ends the frame loop and waits until the MIDlet has been destroyed. */
    void stop() throws Exception {
        set("running", false);
        until("the MIDlet ends", () -> get("Thief.instance") == null, 20);
    }

    Object get(String field) throws Exception {
        return field(field).get(null);
    }

    long num(String field) throws Exception {
        return ((Number) get(field)).longValue();
    }

    void set(String field, Object value) throws Exception {
        field(field).set(null, value);
    }

    /** A field of the canvas itself. */
    Object inst(String name) throws Exception {
        return field(name).get(display.getCurrent());
    }

    void setInst(String name, Object value) throws Exception {
        field(name).set(display.getCurrent(), value);
    }

    int[] stats() throws Exception {
        return (int[]) get("heroStats");
    }

    private Field field(String name) throws Exception {
        Field f;
        int dot = name.indexOf('.');
        if (dot > 0) {
            f = loader.loadClass(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        } else {
            f = loader.loadClass("ThiefGameCanvas").getDeclaredField(name);
        }
        f.setAccessible(true);
        return f;
    }

    /** A field of an actor instance (the hero when actor is null). */
    Object actor(Object actor, String name) throws Exception {
        return field("Actor." + name).get(actor == null ? get("Actor.hero") : actor);
    }

    int ai(Object actor, String name) throws Exception {
        return ((Number) actor(actor, name)).intValue();
    }

    void setActor(Object actor, String name, Object value) throws Exception {
        field("Actor." + name).set(actor == null ? get("Actor.hero") : actor, value);
    }

    Object call(String method) throws Exception {
        return invoke("ThiefGameCanvas." + method, new Class<?>[0]);
    }

    /** A method of the game ("Class.method"), on the canvas when it is not static. */
    Object invoke(String method, Class<?>[] types, Object... args) throws Exception {
        return invokeOn(display.getCurrent(), method, types, args);
    }

    Object invokeOn(Object target, String method, Class<?>[] types, Object... args) throws Exception {
        int dot = method.indexOf('.');
        Method m = loader.loadClass(method.substring(0, dot)).getDeclaredMethod(method.substring(dot + 1), types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    void press(int key) {
        display.keyPressed(key);
    }

    void release(int key) {
        display.keyReleased(key);
    }

    /** Holds the key for two frames, so that one frame reads it as pressed. */
    void tap(int key) throws Exception {
        press(key);
        frames(2);
        release(key);
        frames(1);
    }

    void hold(int key, int count) throws Exception {
        press(key);
        frames(count);
        release(key);
    }

    void frames(int count) throws Exception {
        long end = num("frameCounter") + count;
        until(count + " frames", () -> num("frameCounter") >= end, count + 50);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits for the condition, failing after about frames * 80 ms (at least 5 s). */
    void until(String what, Check check, int frames) throws Exception {
        long end = System.currentTimeMillis() + Math.max(5000, frames * 100L);
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }
}
