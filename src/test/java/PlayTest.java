/*
 * Drives whole games through the Game helper: each test reaches play in level 0, moves the hero by
 * held keys or by writing its x and y, waits a number of frames and then checks game fields by
 * reflection. Slot constants index Actor.actors, and a slot turns null once its actor is removed.
 * Every test calls stop at its end so that the next one starts a fresh MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** New game and play in level 0, the next level and the ending (jobs 4, 8-12 and 18). */
public class PlayTest {
    /**
     * SELECT and BACK are the soft-key codes; UP, DOWN, LEFT, RIGHT and FIRE are the codes of the
     * digit keys 2, 8, 4, 6 and 5.
     */
    static final int SELECT = -6, BACK = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    // level 0's actor slots
    static final int LIFE = 1, PROGRESS = 2, GHOST = 3, ENEMY = 4, MAGAZINE = 5, SWITCH = 6, CARRIER = 7, DOOR = 8;

    static Object actor(Game game, int slot) throws Exception {
        return ((Object[]) game.get("Actor.actors"))[slot];
    }

    /**
     * Writes the hero's position directly, then waits two frames so that the game's own tile and
     * actor checks run at the new spot before the caller asserts.
     */
    static void place(Game game, int x, int y) throws Exception {
        game.setActor(null, "x", x);
        game.setActor(null, "y", y);
        game.frames(2);
    }

    @Test
    public void newGameShowsTheStoryThenLoadsLevelZeroWithEveryActorBound() throws Exception {
        // SELECT answers the music prompt and, at the menu, starts a new game that opens the story
        // in state 7.
        Game game = Game.toMenu(false, SELECT);
        game.tap(SELECT);
        assertEquals(7, game.num("gameState"));
        assertTrue(((String[]) game.inst("storyLines")).length > 5);
        // FIRE leaves the story, and loading may take up to 60 frames.
        game.tap(FIRE);
        game.until("play", () -> game.num("gameState") == 4, 60);
        assertEquals(0, game.num("level"));
        Object[] sprites = (Object[]) game.get("Sprite.sprites");
        Object[] actors = (Object[]) game.get("Actor.actors");
        // Level 0 binds nine actors, in slots 0 to 8.
        assertEquals(9, actors.length);
        for (Object actor : actors) {
            Object sprite = game.actor(actor, "sprites");
            // Actors of one kind share one Sprite from Sprite.sprites, and each actor's state must
            // index one of that sprite's sequences.
            assertSame(sprites[game.ai(actor, "kind")], sprite);
            java.lang.reflect.Field animations = sprite.getClass().getDeclaredField("animations");
            short[][] sequences = (short[][]) animations.get(sprite);
            assertTrue(game.ai(actor, "state") < sequences.length);
        }
        // The hero starts at 40, 207, and 207 is the ground line the later tests land on.
        assertEquals(40, game.ai(null, "x"));
        assertEquals(207, game.ai(null, "y"));
        game.stop();
    }

    @Test
    public void spriteDrawsItsFrameAtTheAnchorMirroredAsAsked() throws Exception {
        Game game = Game.toPlay();
        // Slot 1 of Sprite.sprites is the hero's sprite, drawn here with tile 0.
        Object hero = ((Object[]) game.get("Sprite.sprites"))[1];
        java.lang.reflect.Method draw = hero.getClass().getDeclaredMethod("draw", Graphics.class, int.class, int.class,
                boolean.class, boolean.class, int.class);
        int[] plain = drawn(draw, hero, false, false);
        int[] mirrored = drawn(draw, hero, true, false);
        int[] flipped = drawn(draw, hero, false, true);
        // the hero's frame 0 is 12 x 24 with its top-left 4 px left of and 24 px above the anchor
        assertArrayEquals(new int[]{46, 26, 57, 49}, plain);
        // Mirrored: left = 50 - (-4) - 12 = 42 and right = 42 + 12 - 1 = 53; unmirrored, the left
        // edge is 50 + (-4) = 46 and the right edge is 57.
        assertArrayEquals(new int[]{42, 26, 53, 49}, mirrored);
        // Flipped: top = 50 - (-24) - 24 = 50 and bottom = 73, while unflipped the frame spans
        // rows 26 to 49 above the anchor.
        assertArrayEquals(new int[]{46, 50, 57, 73}, flipped);
        game.stop();
    }

    /** Bounds {left, top, right, bottom} of what the sprite drew with its anchor at 50, 50. */
    static int[] drawn(java.lang.reflect.Method draw, Object sprite, boolean flipX, boolean flipY) throws Exception {
        // A black 100 x 100 canvas, so any non-black pixel counts as drawn; the box is inclusive
        // and stays {100, 100, -1, -1} if nothing shows.
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        draw.invoke(sprite, g, 50, 50, flipX, flipY, 0);
        int[] rgb = new int[100 * 100];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 100);
        int[] box = {100, 100, -1, -1};
        for (int i = 0; i < rgb.length; ++i) {
            // Only the low 24 colour bits are compared, so alpha does not count.
            if ((rgb[i] & 0xFFFFFF) != 0) {
                // Pixel i sits at column i % 100 and row i / 100; pixel 5050 is at 50, 50.
                box[0] = Math.min(box[0], i % 100);
                box[1] = Math.min(box[1], i / 100);
                box[2] = Math.max(box[2], i % 100);
                box[3] = Math.max(box[3], i / 100);
            }
        }
        return box;
    }

    @Test
    public void heroWalksJumpsCrouchesClimbsAndShootsWhileTheCameraFollows() throws Exception {
        Game game = Game.toPlay();
        // Six frames of RIGHT take the hero from x 40 to at least 60.
        game.hold(RIGHT, 6);
        game.frames(2);
        assertTrue(game.ai(null, "x") >= 60);
        assertEquals(0, game.ai(null, "state"));

        // Holding key 9 crouches: the draw top rises from -24 to -12, half the height, and the
        // hero still moves right while the key is held.
        game.press(57);
        game.frames(3);
        assertEquals(-12, game.ai(null, "drawTop"));
        int x = game.ai(null, "x");
        game.frames(2);
        assertTrue(game.ai(null, "x") > x);
        game.release(57);
        game.frames(2);
        // Releasing the key restores the full 24 px height.
        assertEquals(-24, game.ai(null, "drawTop"));

        game.tap(UP);
        assertTrue(game.ai(null, "y") < 207);
        game.until("landing", () -> game.ai(null, "y") == 207 && game.ai(null, "velY") == 0, 40);
        // Key 1 jumps to the left with a horizontal speed of -4.
        game.press(49);
        game.until("the diagonal jump", () -> game.ai(null, "y") < 207, 5);
        assertEquals(-4, game.ai(null, "velX"));
        game.release(49);
        game.until("landing", () -> game.ai(null, "y") == 207 && game.ai(null, "velY") == 0, 40);

        game.tap(FIRE);
        // One shot costs a bullet, taking the count from 6 to 5, and adds one fireball to
        // Actor.spawned.
        assertEquals(5, game.stats()[2]);
        assertEquals(1, ((java.util.Vector<?>) game.get("Actor.spawned")).size());

        // x 296 is at a ladder: holding UP climbs, and after release y stays put, so the hero
        // hangs on the ladder.
        place(game, 296, 207);
        assertEquals(Boolean.TRUE, game.actor(null, "onLadder"));
        game.press(UP);
        game.until("the climb", () -> game.ai(null, "y") < 160, 30);
        game.release(UP);
        game.frames(2);
        int y = game.ai(null, "y");
        game.frames(3);
        assertEquals(y, game.ai(null, "y"));
        // The camera keeps the hero 88 px from the left edge: 296 - 88 = 208.
        assertEquals(296 - 88, game.num("cameraX"));
        game.stop();
    }

    @Test
    public void deadlyAndFireTilesGhostsAndEnemiesKillAndTheHeroRespawnsWithEveryActorHome() throws Exception {
        Game game = Game.toPlay();
        int enemyHome = game.ai(actor(game, ENEMY), "homeX");
        // x 230 on the ground is a deadly tile: the hero enters state 12, then respawns at x 40
        // with one life fewer (3 to 2) and the enemy back within 4 px of its home.
        place(game, 230, 207);
        assertEquals(12, game.ai(null, "state"));
        game.until("the respawn", () -> game.ai(null, "state") == 0, 40);
        assertEquals(40, game.ai(null, "x"));
        assertEquals(2, game.stats()[0]);
        assertTrue(Math.abs(game.ai(actor(game, ENEMY), "x") - enemyHome) <= 4);

        // x 246 is a fire tile and costs another life, taking the count from 2 to 1.
        place(game, 246, 207);
        assertEquals(12, game.ai(null, "state"));
        game.until("the respawn", () -> game.ai(null, "state") == 0, 40);
        assertEquals(1, game.stats()[0]);

        // the ghost floats above the ground, so only a jump reaches it
        Object ghost = actor(game, GHOST);
        place(game, 60, 207);
        // Moving the hero to the ghost's x at y 180, above the ground, is enough for its touch to
        // kill within five frames.
        game.setActor(null, "x", game.ai(ghost, "x"));
        game.setActor(null, "y", 180);
        game.until("the ghost's touch", () -> game.ai(null, "state") == 12, 5);
        game.stop();
    }

    @Test
    public void aFireballDestroysTheEnemy() throws Exception {
        Game game = Game.toPlay();
        // From x 130, the shot fired after the wait reaches the enemy.
        place(game, 130, 207);
        Object enemy = actor(game, ENEMY);
        // a shot needs more than 10 ticks since the last one
        game.frames(10);
        game.tap(FIRE);
        // A hit puts the enemy in state 25, and a later frame clears its slot.
        game.until("the hit", () -> game.ai(enemy, "state") == 25, 20);
        game.until("the enemy's removal", () -> actor(game, ENEMY) == null, 20);
        game.stop();
    }

    @Test
    public void boxesGiveALifeProgressAndBulletsAndThreeProgressGiveALife() throws Exception {
        Game game = Game.toPlay();
        game.frames(10);
        // Firing first drops the bullets to 5, so that the magazine later shows its gain.
        game.tap(FIRE);
        assertEquals(5, game.stats()[2]);
        // With progress at 2, the progress box brings it to 3, which turns into a life and resets
        // progress to 0: lives go 3 + 1 from the life box + 1 = 5.
        game.stats()[1] = 2;
        game.hold(RIGHT, 14);
        assertNull(actor(game, LIFE));
        assertNull(actor(game, PROGRESS));
        assertEquals(5, game.stats()[0]);
        assertEquals(0, game.stats()[1]);
        // The magazine at x 216 adds a bullet, taking the count from 5 to 6.
        place(game, 216, 207);
        assertNull(actor(game, MAGAZINE));
        assertEquals(6, game.stats()[2]);
        game.stop();
    }

    @Test
    public void theSwitchOpensTheDoorAndTheExitLeadsToLevelOne() throws Exception {
        Game game = Game.toPlay();
        // The exit at 456, 143 does nothing while the door is unpowered.
        place(game, 456, 143);
        assertEquals(Boolean.FALSE, game.get("Actor.exited"));
        // The switch at 328, 143 sets Actor.powered, and the door then animates to its open frame
        // 6.
        place(game, 328, 143);
        assertEquals(Boolean.TRUE, game.get("Actor.powered"));
        Object door = actor(game, DOOR);
        game.until("the door open", () -> game.ai(door, "frame") == 6, 30);
        // Only now does standing at the exit set Actor.exited, and FIRE loads level 1 with the
        // power reset.
        place(game, 456, 143);
        assertEquals(Boolean.TRUE, game.get("Actor.exited"));
        game.tap(FIRE);
        game.until("level 1", () -> game.num("level") == 1 && game.num("gameState") == 4, 80);
        assertEquals(Boolean.FALSE, game.get("Actor.powered"));
        game.stop();
    }

    @Test
    public void theCarrierCarriesTheHero() throws Exception {
        Game game = Game.toPlay();
        Object carrier = actor(game, CARRIER);
        place(game, 340, 143);
        // Waits until the carrier is near its home (x 370 or less) and moving right, so that the
        // hero can step on.
        game.until("the carrier at home", () -> game.ai(carrier, "x") <= 370 && game.ai(carrier, "velX") > 0, 100);
        game.press(RIGHT);
        game.until("the hero on it", () -> game.ai(null, "x") >= game.ai(carrier, "x") - 4, 20);
        game.release(RIGHT);
        game.frames(2);
        int offset = game.ai(null, "x") - game.ai(carrier, "x");
        game.frames(10);
        // Riding keeps the hero's offset on the carrier within 4 px over ten frames, at height
        // 143.
        assertEquals(offset, game.ai(null, "x") - game.ai(carrier, "x"), 4);
        assertEquals(143, game.ai(null, "y"));
        game.until("the far end", () -> game.ai(carrier, "x") >= 428, 40);
        game.hold(RIGHT, 10);
        game.frames(3);
        // At the carrier's far end (x 428 or more), walking right carries the hero off onto ground
        // at height 143.
        assertTrue(game.ai(null, "x") >= 432);
        assertEquals(143, game.ai(null, "y"));
        game.stop();
    }

    @Test
    public void theEndingRollsTheCreditsKillsTheHeroAndReturnsToTheMenu() throws Exception {
        Game game = Game.toPlay();
        // Connection.paid is a static switch in the emulator's SMS layer; with it set, the unlock
        // purchase below goes through, and resetting it in finally keeps later tests unpaid.
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            // Level 5 with power and exit set puts the hero at an open exit; FIRE opens the unlock
            // prompt and SELECT buys.
            game.set("level", 5);
            game.set("Actor.powered", true);
            game.set("Actor.exited", true);
            game.frames(2);
            game.tap(FIRE);
            game.tap(SELECT);
            // The wait ends once the prompt no longer waits on an answer, meaning it has either
            // closed or shows its result.
            game.until("the unlock", () -> !((Boolean) game.inst("unlockDialog") && !(Boolean) game.inst("unlockResult")), 20);
            game.tap(BACK);
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
        // The paid unlock lets the exit of level 5 lead to level 6, the ending.
        game.until("level 6", () -> game.num("level") == 6 && game.num("gameState") == 4, 80);
        // In level 6, slot 0 holds the actor tested here as the carrier.
        Object carrier = actor(game, 0);
        game.press(RIGHT);
        // While RIGHT is held, the hero stays in state 0 as the ending ticks to 300; the carrier
        // is then in sequence 3 and later reaches sequence 14.
        game.until("credit line 5", () -> game.num("endingTicks") >= 300, 400);
        game.release(RIGHT);
        assertEquals(0, game.ai(null, "state"));
        assertEquals(3, game.ai(carrier, "state"));
        game.until("sequence 14", () -> game.ai(carrier, "state") == 14, 300);
        // The ending kills the hero before 660 ticks, and FIRE after the death returns to the menu
        // with the stats back to 3 lives, 0 progress and 6 bullets.
        game.until("the hero's death", () -> game.ai(null, "state") == 12 && (Boolean) game.actor(null, "finished"), 100);
        assertTrue(game.num("endingTicks") < 660);
        game.tap(FIRE);
        assertEquals(2, game.num("gameState"));
        assertArrayEquals(new int[]{3, 0, 6}, game.stats());
        game.stop();
    }
}
