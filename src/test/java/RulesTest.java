/*
 * Checks single game rules by reading, writing and invoking the game's members by name through a
 * Game helper, with one static Game shared by every test in the class. The hero and the actors in
 * Actor.actors are shared state. stand resets the hero before each check, and the tests that
 * overwrite an enemy or ghost script write {48, 0, -48, 0, 2} back at their end. Static flags such
 * as Actor.inputLocked and Actor.probeX also persist between tests, so they are set explicitly
 * wherever a check depends on them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on level 0 as loaded by the game, with its frame loop
 * stopped so that each call is the only thing that moves.
 */
public class RulesTest {
    /**
     * Parameter-type arrays passed to invoke and invokeOn, selecting the no-argument overload and
     * the single-int overload.
     */
    static final Class<?>[] NONE = new Class<?>[0];
    static final Class<?>[] INT = new Class<?>[]{int.class};
    static Game game;
    static Object hero;

    @BeforeClass
    public static void loadLevelZero() throws Exception {
        game = Game.toPlay();
        game.stop();
        hero = game.get("Actor.hero");
    }

    @AfterClass
    public static void forget() {
        game = null;
    }

    static Object actor(int slot) throws Exception {
        // Slots come from PlayTest's constants; a slot reads null once its actor has been removed,
        // as happens after a box is collected.
        return ((Object[]) game.get("Actor.actors"))[slot];
    }

    static Object call(Object actor, String method) throws Exception {
        // The name is qualified with the Actor class and no arguments are passed, so only
        // no-argument Actor methods can be reached this way.
        return game.invokeOn(actor, "Actor." + method, NONE);
    }

    /** The hero standing at x, y with no motion, in state 0. */
    static void stand(int x, int y) throws Exception {
        // Velocities and pushes are zeroed as well, so motion left by an earlier test or a carrier
        // push cannot move the hero on the next call.
        game.setActor(hero, "x", x);
        game.setActor(hero, "y", y);
        for (String field : new String[]{"velX", "velY", "pushX", "pushY"}) {
            game.setActor(hero, field, 0);
        }
        // setAnimation(0, true) also puts the hero back in state 0, so a state 12 set by an
        // earlier check does not carry into the next one.
        game.invokeOn(hero, "Actor.setAnimation", new Class<?>[]{int.class, boolean.class}, 0, true);
    }

    @Test
    public void keysMapToTheirBitsAndAPressLastsOneFrame() throws Exception {
        // Each pair is a key code and the bit mapKey must return. The digit codes 48 to 57, 42 and
        // 35 each own a bit. The codes -1 to -5 share the bits of 50, 56, 52, 54 and 53, while -6
        // and -7 get 4096 and 8192. An unlisted code such as 99 gives 0.
        int[][] keys = {{50, 1}, {-1, 1}, {56, 16}, {-2, 16}, {52, 64}, {-3, 64}, {54, 4}, {-4, 4}, {53, 256},
                {-5, 256}, {-6, 4096}, {-7, 8192}, {49, 128}, {51, 2}, {55, 32}, {57, 8}, {48, 1024},
                {42, 2048}, {35, 512}, {99, 0}};
        for (int[] key : keys) {
            assertEquals(key[1], game.invoke("ThiefGameCanvas.mapKey", INT, key[0]));
        }
        // Pressing 54 makes bit 4 both pressed and held. The first updateKeys still reports it
        // pressed, the second clears only the pressed part, and the release then clears held.
        game.invoke("ThiefGameCanvas.keyPressed", INT, 54);
        assertEquals(true, game.invoke("ThiefGameCanvas.isKeyPressed", INT, 4));
        game.invoke("ThiefGameCanvas.updateKeys", NONE);
        assertEquals(true, game.invoke("ThiefGameCanvas.isKeyPressed", INT, 4));
        game.invoke("ThiefGameCanvas.updateKeys", NONE);
        assertEquals(false, game.invoke("ThiefGameCanvas.isKeyPressed", INT, 4));
        assertEquals(true, game.invoke("ThiefGameCanvas.isKeyHeld", INT, 4));
        game.invoke("ThiefGameCanvas.keyReleased", INT, 54);
        assertEquals(false, game.invoke("ThiefGameCanvas.isKeyHeld", INT, 4));
    }

    @Test
    public void splitLinesBreaksAtNewlinesAndBeforeTheCharacterThatOverflows() throws Exception {
        // Fifteen wide characters, a newline and two more: the first run has to wrap at width 40,
        // and the newline forces a break before the last two characters.
        String text = "一二三四五六七八九十一二三四五\n甲乙";
        String[] lines = (String[]) game.invoke("TextUtil.splitLines", new Class<?>[]{String.class, int.class}, text, 40);
        Font font = Font.getDefaultFont();
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(font.stringWidth(lines[i]) <= 40);
            // The last two lines are left out of the overflow check, because the line ending at
            // the newline may be short and the last line has no next line.
            if (i < lines.length - 2) {
                assertTrue(font.stringWidth(lines[i] + lines[i + 1].charAt(0)) > 40);
            }
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 3);
        assertEquals("甲乙", lines[lines.length - 1]);
        // Joined without separators, the lines must give back the text minus the newline, so no
        // character is lost or doubled and the newline itself is not kept.
        assertEquals(text.replace("\n", ""), joined.toString());
    }

    @Test
    public void theHeroFallsAndLandsOnTheFloor() throws Exception {
        // Starting at y 150, the hero must reach the floor at y 207, 57 px lower, within 20
        // move-and-tick pairs; the loop ends as soon as it rests there with no vertical speed.
        stand(60, 150);
        for (int i = 0; i < 20 && !(game.ai(hero, "y") == 207 && game.ai(hero, "velY") == 0); ++i) {
            call(hero, "move");
            call(hero, "tick");
        }
        assertEquals(207, game.ai(hero, "y"));
        assertEquals(0, game.ai(hero, "state"));
    }

    @Test
    public void aWallAheadStopsTheWalkAndOpenSpaceDoesNot() throws Exception {
        stand(424, 207);
        game.setActor(hero, "velX", 4);
        // The static probeX is set by hand before each call: with 420 the speed of 4 is kept, and
        // with 432 it drops to 0.
        game.set("Actor.probeX", 420);
        call(hero, "checkFeetAhead");
        assertEquals(4, game.ai(hero, "velX"));
        game.set("Actor.probeX", 432);
        call(hero, "checkFeetAhead");
        assertEquals(0, game.ai(hero, "velX"));
    }

    @Test
    public void deadlyTilesBlockInputAndFireTilesLetItRun() throws Exception {
        stand(230, 207);
        // At x 230, checkTile returns false and puts the hero in state 12, the same state a
        // ghost's touch gives.
        assertEquals(false, call(hero, "checkTile"));
        assertEquals(12, game.ai(hero, "state"));
        // stand has reset the state to 0, so the 12 seen after the tile at 246 comes from that
        // tile, even though checkTile still returns true.
        stand(246, 207);
        assertEquals(true, call(hero, "checkTile"));
        assertEquals(12, game.ai(hero, "state"));
        stand(296, 207);
        // onLadder is cleared first, so a true value afterwards can only come from the tile at
        // 296.
        game.setActor(hero, "onLadder", false);
        assertEquals(true, call(hero, "checkTile"));
        assertEquals(true, game.actor(hero, "onLadder"));
    }

    @Test
    public void aCarrierSetsTheHeroOnItsTopAndPushesIt() throws Exception {
        Object carrier = actor(PlayTest.CARRIER);
        game.setActor(carrier, "onScreen", true);
        stand(game.ai(carrier, "x"), game.ai(carrier, "y"));
        call(carrier, "updateCarrier");
        // Once caught, the hero is lifted to 8 px above the carrier's y, takes the carrier's
        // horizontal speed as its push, and input is locked.
        assertEquals(game.ai(carrier, "y") - 8, game.ai(hero, "y"));
        assertEquals(game.ai(carrier, "velX"), game.ai(hero, "pushX"));
        assertNotEquals(0, game.ai(hero, "pushX"));
        assertEquals(true, game.get("Actor.inputLocked"));

        // a rising hero passes through it
        game.set("Actor.inputLocked", false);
        stand(game.ai(carrier, "x"), game.ai(carrier, "y"));
        // With animation 4, the rising case, the hero keeps the carrier's own y instead of being
        // set on top.
        game.invokeOn(hero, "Actor.setAnimation", new Class<?>[]{int.class, boolean.class}, 4, true);
        call(carrier, "updateCarrier");
        assertEquals(game.ai(carrier, "y"), game.ai(hero, "y"));
        // inputLocked was cleared by hand after the catch, so false here shows this update did not
        // lock it again.
        assertEquals(false, game.get("Actor.inputLocked"));
    }

    @Test
    public void pathLegsRunTheirTicksThenTurnAndASingleLegSnapsHome() throws Exception {
        Object enemy = actor(PlayTest.ENEMY);
        // Both counters are reset so the path starts at its first leg, whatever an earlier test
        // left behind.
        game.setActor(enemy, "pathStep", 0);
        game.setActor(enemy, "pathTicks", 0);
        // For 24 calls the enemy stays on leg 0 at 2 px per call, 48 px in all, which matches the
        // first leg of {48, 0, -48, 0, 2}; the 25th call starts leg 1 at -2.
        for (int i = 0; i < 24; ++i) {
            assertEquals(0, game.ai(enemy, "pathStep"));
            call(enemy, "advancePath");
            assertEquals(2, game.ai(enemy, "velX"));
        }
        assertEquals(1, game.ai(enemy, "pathStep"));
        call(enemy, "advancePath");
        assertEquals(-2, game.ai(enemy, "velX"));

        // A single 8 px leg at speed 2 takes four calls; after them x must equal homeX even though
        // it was set to 500 before they began.
        game.setActor(enemy, "script", new short[]{8, 0, 2});
        game.setActor(enemy, "pathStep", 0);
        game.setActor(enemy, "pathTicks", 0);
        game.setActor(enemy, "x", 500);
        for (int i = 0; i < 4; ++i) {
            call(enemy, "advancePath");
        }
        assertEquals(game.ai(enemy, "homeX"), game.ai(enemy, "x"));
        // The two-leg script is written back so the later path and homing checks start from it.
        game.setActor(enemy, "script", new short[]{48, 0, -48, 0, 2});
    }

    @Test
    public void aHomingEnemyKeepsHeadingForTheHeroAboveIt() throws Exception {
        Object enemy = actor(PlayTest.ENEMY);
        int homeX = game.ai(enemy, "homeX");
        int homeY = game.ai(enemy, "homeY");
        // A script of {0} is the homing case; onScreen false and the enemy placed on its home
        // point fix where it starts.
        game.setActor(enemy, "script", new short[]{0});
        game.setActor(enemy, "onScreen", false);
        game.setActor(enemy, "x", homeX);
        game.setActor(enemy, "y", homeY);
        // The hero 40 px to the right of the enemy and 20 px above it gives a speed of 4 to the
        // right and 2 upward.
        stand(homeX + 40, homeY - 20);
        call(enemy, "updateMoving");
        assertEquals(4, game.ai(enemy, "velX"));
        assertEquals(-2, game.ai(enemy, "velY"));
        // within 16 px the vertical speed is kept, still upward
        stand(homeX + 8, homeY - 20);
        for (int i = 0; i < 2; ++i) {
            call(enemy, "updateMoving");
            assertEquals(-2, game.ai(enemy, "velY"));
        }
        game.setActor(enemy, "script", new short[]{48, 0, -48, 0, 2});
    }

    @Test
    public void aGhostWalksItsTwoLegsAndHurtsOnEveryFrameButItsHarmlessOne() throws Exception {
        Object ghost = actor(PlayTest.GHOST);
        game.setActor(ghost, "pathStep", 0);
        game.setActor(ghost, "pathTicks", 0);
        // moveTwoLegs walks the same 24-call leg at 2 and then turns to -2, just as the enemy's
        // path does.
        for (int i = 0; i < 24; ++i) {
            call(ghost, "moveTwoLegs");
            assertEquals(2, game.ai(ghost, "velX"));
        }
        call(ghost, "moveTwoLegs");
        assertEquals(-2, game.ai(ghost, "velX"));

        // Zero-length legs keep the ghost in place while the hero stands 6 px below it, so between
        // the two updates only the frame changes: frame 16 leaves state 0, and frame 15 sets 12.
        game.setActor(ghost, "script", new short[]{0, 0, 0, 0, 2});
        stand(game.ai(ghost, "x"), game.ai(ghost, "y") + 6);
        game.setActor(ghost, "frame", 16);
        call(ghost, "updateWalker");
        assertEquals(0, game.ai(hero, "state"));
        game.setActor(ghost, "frame", 15);
        call(ghost, "updateWalker");
        assertEquals(12, game.ai(hero, "state"));
        game.setActor(ghost, "script", new short[]{48, 0, -48, 0, 2});
    }

    @Test
    public void boxesAddALifeAProgressPointAndRefillTheBullets() throws Exception {
        // stats returns the game's own array, so the values written here are what the boxes add
        // to, and this same array is checked at the end.
        int[] stats = game.stats();
        stats[0] = 3;
        stats[1] = 0;
        stats[2] = 2;
        // Each box is collected by standing on it, after which its slot reads null. Starting from
        // {3, 0, 2}, the life box adds one, the progress box adds one, and the magazine sets
        // bullets to 6 rather than adding one.
        for (int slot : new int[]{PlayTest.LIFE, PlayTest.PROGRESS, PlayTest.MAGAZINE}) {
            Object box = actor(slot);
            stand(game.ai(box, "x"), game.ai(box, "y"));
            call(box, "collectItems");
            assertNull(actor(slot));
        }
        assertArrayEquals(new int[]{4, 1, 6}, stats);
    }
}
