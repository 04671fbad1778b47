import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RagMerchant in MicroEmulator's headless host, once per JVM, and reaches the running canvas
 * through the MIDlet's own class loader by reflection. Keys go through the display's event queue
 * like a player's; every read or write of the canvas runs on that queue's thread, between frames.
 */
public abstract class MidletHarness {
    static Object game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"RagMerchant"});
            game = runningGame();
        }
    }

    /** The canvas the MIDlet holds now, in its static field game. */
    static Object runningGame() throws ReflectiveOperationException {
        Field running = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField("game");
        running.setAccessible(true);
        return running.get(null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Runs r on the event thread after everything already queued, such as earlier keys. */
    static void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        display().getDisplay().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            assertTrue("event thread did not answer", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static void key(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            onEventThread(() -> { });
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the game loop has painted n more frames. */
    static void frames(int n) {
        int start = i("frameCounter");
        waitFor(n + " frames", () -> i("frameCounter") - start >= n);
    }

    static Field field(String name) {
        try {
            Field f = game.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        Object[] value = new Object[1];
        onEventThread(() -> {
            try {
                value[0] = field(name).get(game);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return value[0];
    }

    /** A number or a boolean (as 1 or 0) read from the canvas. */
    static int asInt(Object v) {
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static int i(String name) {
        return asInt(get(name));
    }

    /** One row of one of the canvas's String[][] tables, such as menuTexts or storyTexts. */
    static String[] row(String table, int index) {
        return ((String[][]) get(table))[index];
    }

    static int at(String array, int index) {
        return asInt(Array.get(get(array), index));
    }

    /** Sets name/value pairs in one go; "array[i]" names an element of a primitive array. */
    static void set(Object... pairs) {
        onEventThread(() -> {
            try {
                for (int p = 0; p < pairs.length; p += 2) {
                    String name = (String) pairs[p];
                    Object value = pairs[p + 1];
                    int bracket = name.indexOf('[');
                    if (bracket > 0) {
                        Object array = field(name.substring(0, bracket)).get(game);
                        int index = Integer.parseInt(name.substring(bracket + 1, name.length() - 1));
                        Array.set(array, index, convert(array.getClass().getComponentType(), value));
                    } else {
                        Field f = field(name);
                        f.set(game, convert(f.getType(), value));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    static Object convert(Class<?> type, Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (type == byte.class) {
            return n.byteValue();
        }
        if (type == short.class) {
            return n.shortValue();
        }
        return n.intValue();
    }

    /** Calls one of the canvas's own methods on the event thread; ints and booleans as given. */
    static Object call(String name, Object... args) {
        Object[] result = new Object[1];
        onEventThread(() -> {
            for (Method m : game.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        result[0] = m.invoke(game, args);
                        return;
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            throw new AssertionError("no method " + name);
        });
        return result[0];
    }

    static int callInt(String name, Object... args) {
        return asInt(call(name, args));
    }

    /** Closes a field popup as a player does: a key once the box is open and has stood 500 ms. */
    static void closePopup() {
        waitFor("the popup to open", () -> i("textDelay") == 0 && ((Long) get("popupOpenTime")) != 0L);
        long opened = (Long) get("popupOpenTime");
        waitFor("the popup to stand 500 ms", () -> System.currentTimeMillis() - opened > 550);
        key('5');
    }

    /** Puts a monster of the given type in a slot, dx pixels right of the hero, idle and not hunting. */
    static void placeMonster(int slot, int type, int dx, int hp) {
        String s = "[" + slot + "]";
        set("monsterType" + s, type, "monsterImages" + s, Array.get(get("sprites"), 19 + type), "monsterHp" + s, hp,
                "monsterX" + s, i("playerX") + dx, "monsterY" + s, i("playerY"), "monsterFrame" + s, 0,
                "monsterActive" + s, false, "monsterState" + s, 0);
    }

    /** The main menu's list, as a player sees it after the title. */
    static void toMainMenu() {
        set("gameState", 1, "subState", 1, "menuState", 0, "menuCursor", 0, "fastMode", true,
                "menuItems", row("menuTexts", 0));
    }

    /** A started game in town, on the location choice. */
    static void toTown() {
        call("newGame");
        set("gameState", 2, "subState", 1, "shopState", 0, "shopCursor", 0, "storyStep", 1, "fastMode", true,
                "soundOn", true, "optionCursor", 0, "scrollTop", 0, "cursorRow", 0);
    }

    /** Through the town's gate into the field, past the quest popup, with no monster about. */
    static void toField() {
        toTown();
        key('5');
        closePopup();
        set("monsterState[0]", -1, "monsterState[1]", -1, "monsterState[2]", -1, "hp", 30000, "mp", 30000, "moveState", 0,
                "menuTab", 0, "attrRow", 0, "attrScroll", 0, "skillRow", 0, "skillScroll", 0, "equipRow", 0,
                "equipScroll", 0, "itemRow", 0, "itemScroll", 0, "settingsRow", 0);
    }
}
