/*
 * Drives the game from start-up through the menus, pause and music. Each test builds its own Game,
 * feeds it key codes with tap or press, waits on conditions with until, and then stops it. The
 * checks read gameState, menuScreen and cursor. gameState is 3 while loading, 10 on the logo, 9 at
 * the music prompt, 2 in menus and 4 in play. menuScreen is 0 for the main menu, 1 for pause, 2
 * for exit, 4 for music and 5 for help. Tests that end the MIDlet wait for Thief.instance to
 * become null instead of calling stop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up, the music prompt, the main menu and its pages, pause and music (jobs 1-3, 5-7, 15-17). */
public class StartTest {
    /**
     * SELECT and BACK are the negative codes that mapKey turns into bits 4096 and 8192; UP, DOWN
     * and FIRE are the digit codes 50, 56 and 53.
     */
    static final int SELECT = -6, BACK = -7, UP = 50, DOWN = 56, FIRE = 53;

    static void choose(Game game, int item) throws Exception {
        // Assumes the cursor starts on item 0, so item taps of DOWN land on item, which is checked
        // before the SELECT.
        for (int i = 0; i < item; ++i) {
            game.tap(DOWN);
        }
        assertEquals(item, game.num("cursor"));
        game.tap(SELECT);
    }

    @Test
    public void startupLoadsShowsTheLogoThenAsksAboutMusic() throws Exception {
        Game game = Game.start(false);
        assertEquals(3, game.num("gameState"));
        long start = game.num("frameCounter");
        game.until("the logo", () -> game.num("gameState") == 10, 60);
        // At least 17 frames pass in state 3 before the logo appears, and at least 29 more pass on
        // the logo before the prompt, by which time the logo image has been released.
        assertTrue(game.num("frameCounter") - start >= 17);
        assertTrue(((Object[]) game.get("Sprite.sprites")).length >= 7);
        assertNotNull(game.get("menuBackground"));
        assertNotNull(game.get("logoImage"));
        long logo = game.num("frameCounter");
        game.until("the music prompt", () -> game.num("gameState") == 9, 60);
        assertTrue(game.num("frameCounter") - logo >= 29);
        assertNull(game.get("logoImage"));
        game.stop();
    }

    @Test
    public void musicPromptYesTurnsMusicOnAndNoTurnsItOff() throws Exception {
        // The second argument answers the music prompt: SELECT turns music on, BACK turns it off,
        // and either one lands on main screen 0.
        Game game = Game.toMenu(false, SELECT);
        assertEquals(Boolean.TRUE, game.get("musicEnabled"));
        assertEquals(0, game.num("menuScreen"));
        game.stop();
        Game off = Game.toMenu(false, BACK);
        assertEquals(Boolean.FALSE, off.get("musicEnabled"));
        assertEquals(0, off.num("menuScreen"));
        off.stop();
    }

    @Test
    public void menuCursorWrapsOverItsFourItemsWithoutSave() throws Exception {
        Game game = Game.toMenu(false, SELECT);
        assertEquals(Boolean.FALSE, game.get("hasSave"));
        // Without a save, the cursor wraps over four items: UP from 0 gives 3, and DOWN from 3
        // gives 0. Keys 54 and 52, bits 4 and 64 in the key map, also step it forward and back.
        game.tap(UP);
        assertEquals(3, game.num("cursor"));
        game.tap(DOWN);
        assertEquals(0, game.num("cursor"));
        game.tap(54);
        assertEquals(1, game.num("cursor"));
        game.tap(52);
        assertEquals(0, game.num("cursor"));
        game.stop();
    }

    @Test
    public void helpPageScrollsAndBackReturnsToTheMenu() throws Exception {
        Game game = Game.toMenu(false, SELECT);
        choose(game, 1);
        assertEquals(5, game.num("menuScreen"));
        // helpScroll is an instance field, read through inst, and must grow by at least 4 over
        // five frames.
        long scroll = ((Number) game.inst("helpScroll")).longValue();
        game.frames(5);
        assertTrue(((Number) game.inst("helpScroll")).longValue() >= scroll + 4);
        assertTrue(((String[]) game.get("helpLines")).length > 5);
        game.tap(BACK);
        assertEquals(0, game.num("menuScreen"));
        game.stop();
    }

    @Test
    public void musicSettingsToggleWithUpOrDownAndConfirm() throws Exception {
        Game game = Game.toMenu(false, SELECT);
        choose(game, 2);
        assertEquals(4, game.num("menuScreen"));
        // DOWN then FIRE turns music off, and UP then BACK turns it back on, so BACK confirms the
        // page's choice just as FIRE does.
        game.tap(DOWN);
        game.tap(FIRE);
        assertEquals(0, game.num("menuScreen"));
        assertEquals(Boolean.FALSE, game.get("musicEnabled"));
        choose(game, 2);
        game.tap(UP);
        game.tap(BACK);
        assertEquals(Boolean.TRUE, game.get("musicEnabled"));
        game.stop();
    }

    @Test
    public void exitAsksAndTheExitPageOpensTheLinkAndQuits() throws Exception {
        Game game = Game.toMenu(false, SELECT);
        choose(game, 3);
        assertEquals(2, game.num("menuScreen"));
        game.tap(BACK);
        assertEquals(0, game.num("menuScreen"));
        choose(game, 3);
        // SELECT confirms the exit question and opens the exit page; requestedUrl is cleared just
        // before the last key, so only that press can set it.
        game.tap(SELECT);
        Game.requestedUrl = null;
        game.press(SELECT);
        game.until("the MIDlet ends", () -> game.get("Thief.instance") == null, 20);
        assertEquals("http://download.example/Channel/game.jar", Game.requestedUrl);
    }

    @Test
    public void quittingSavesTheLevelAndContinueLoadsIt() throws Exception {
        Game game = Game.toPlay();
        // Level 2 is set during play. BACK then opens the pause menu, item 2 returns to the main
        // menu, and item 3 leads to the exit page.
        game.set("level", 2);
        game.tap(BACK);
        choose(game, 2);
        choose(game, 3);
        game.tap(SELECT);
        Game.requestedUrl = null;
        // On the exit page, BACK also ends the MIDlet but leaves requestedUrl null.
        game.press(BACK);
        game.until("the MIDlet ends", () -> game.get("Thief.instance") == null, 20);
        assertNull(Game.requestedUrl);

        // With a save present the menu has five items, so UP from 0 wraps to 4, and selecting that
        // item continues on the saved level 2.
        Game again = Game.toMenu(true, SELECT);
        assertEquals(2, again.num("level"));
        assertEquals(Boolean.TRUE, again.get("hasSave"));
        again.tap(UP);
        assertEquals(4, again.num("cursor"));
        again.tap(SELECT);
        again.until("level 2 in play", () -> again.num("gameState") == 4, 80);
        assertEquals(2, again.num("level"));
        again.stop();
    }

    @Test
    public void pauseMenuContinuesTogglesMusicAndReturnsToTheMenu() throws Exception {
        Game game = Game.toPlay();
        game.tap(BACK);
        // BACK in play gives gameState 2 with pause screen 1; SELECT on item 0 continues play.
        assertEquals(2, game.num("gameState"));
        assertEquals(1, game.num("menuScreen"));
        game.tap(SELECT);
        assertEquals(4, game.num("gameState"));
        // hideNotify during play brings up the pause screen.
        game.call("hideNotify");
        assertEquals(1, game.num("menuScreen"));
        game.call("showNotify");
        choose(game, 1);
        assertEquals(Boolean.FALSE, game.get("musicEnabled"));
        // Lives are set to 1 before item 2 returns to the main menu, and that return resets the
        // stats to {3, 0, 6}.
        game.stats()[0] = 1;
        game.tap(DOWN);
        game.tap(SELECT);
        assertEquals(0, game.num("menuScreen"));
        assertEquals(2, game.num("gameState"));
        assertArrayEquals(new int[]{3, 0, 6}, game.stats());
        game.stop();
    }

    static int playerState(Game game) throws Exception {
        Object player = ((Object[]) game.get("players"))[(int) game.num("currentTrack")];
        // A missing player counts as state 0; 400 is Player.STARTED in the MIDP media API, so each
        // check amounts to playing or not playing.
        return player == null ? 0 : ((javax.microedition.media.Player) player).getState();
    }

    @Test
    public void musicPlaysTheLevelsTrackAndStopsInMenus() throws Exception {
        Game game = Game.toPlay();
        assertEquals(0, game.num("currentTrack"));
        assertEquals(400, playerState(game));
        game.tap(BACK);
        assertNotEquals(400, playerState(game));
        game.tap(SELECT);
        assertEquals(400, playerState(game));
        // With level 3, levelsUnlocked, and the static Actor.powered and Actor.exited flags set,
        // FIRE after two frames moves on to level 4, whose track is 1.
        game.set("level", 3);
        game.setInst("levelsUnlocked", true);
        game.set("Actor.powered", true);
        game.set("Actor.exited", true);
        game.frames(2);
        game.tap(FIRE);
        game.until("level 4", () -> game.num("level") == 4 && game.num("gameState") == 4, 80);
        assertEquals(1, game.num("currentTrack"));
        assertEquals(400, playerState(game));
        // Music is turned off in the pause menu, then UP back to item 0 and SELECT continue play
        // with the player left unstarted.
        game.tap(BACK);
        choose(game, 1);
        game.tap(UP);
        game.tap(SELECT);
        assertEquals(4, game.num("gameState"));
        assertNotEquals(400, playerState(game));
        game.stop();
    }
}
