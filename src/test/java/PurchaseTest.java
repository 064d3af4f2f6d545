/*
 * Checks the four SMS purchase prompts in play: extra lives when lives run out, bullets when they
 * run out, revival from the restore menu after a death, and the level unlock at an exit. The tests
 * switch Connection.paid on for paid outcomes and off for failed ones, and they follow each
 * purchase until paymentPending clears.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Purchases by SMS and the saved unlock (jobs 13 and 14). */
public class PurchaseTest {
    static final int SELECT = -6, BACK = -7, DOWN = 56, FIRE = 53;

    static boolean flag(Game game, String name) throws Exception {
        return (Boolean) game.inst(name);
    }

    /** Buys with the left soft key and waits until the send has answered. */
    static void buy(Game game) throws Exception {
        // SELECT sends the purchase; paymentPending clears once the send has answered, and one
        // more frame lets the game act on the answer.
        game.tap(SELECT);
        game.until("the answer", () -> !(Boolean) game.get("paymentPending"), 20);
        game.frames(1);
    }

    static void dieWithoutLives(Game game) throws Exception {
        // Zero lives opens the assist prompt.
        game.stats()[0] = 0;
        game.until("the assist prompt", () -> flag(game, "assistDialog"), 5);
        // BACK declines the prompt, x 230 is the deadly tile, and the wait ends when the death has
        // played out.
        game.tap(BACK);
        game.setActor(null, "x", 230);
        game.until("the restore menu", () -> game.ai(null, "state") == 12 && (Boolean) game.actor(null, "finished"), 30);
    }

    static void reachTheExit(Game game, int level) throws Exception {
        // Sets level, power and exit as if the hero stood at an open exit; FIRE then opens the
        // unlock prompt.
        game.set("level", level);
        game.set("Actor.powered", true);
        game.set("Actor.exited", true);
        game.frames(2);
        game.tap(FIRE);
        assertTrue(flag(game, "unlockDialog"));
    }

    @Test
    public void everyPromptAnswersUnpaidWithItsFailureScreenRetryAndBack() throws Exception {
        Game game = Game.toPlay();
        game.stats()[0] = 0;
        game.until("the assist prompt", () -> flag(game, "assistDialog"), 5);
        // When unpaid, a purchase closes the prompt and shows its result screen, and SELECT there
        // tries again with the same outcome.
        buy(game);
        assertTrue(flag(game, "assistResult"));
        assertFalse(flag(game, "assistDialog"));
        buy(game);
        assertTrue(flag(game, "assistResult"));
        assertFalse(flag(game, "assistDialog"));
        // BACK leaves with no dialog open and no lives given.
        game.tap(BACK);
        assertTrue(game.call("noDialogOpen").equals(true));
        assertEquals(0, game.stats()[0]);

        // Zero bullets opens the bullets prompt.
        game.stats()[2] = 0;
        game.until("the bullets prompt", () -> flag(game, "buyDialog"), 5);
        buy(game);
        assertTrue(flag(game, "buyResult"));
        assertFalse(flag(game, "buyDialog"));
        game.tap(BACK);
        assertEquals(0, game.stats()[2]);

        game.setActor(null, "x", 230);
        game.until("the restore menu", () -> game.ai(null, "state") == 12 && (Boolean) game.actor(null, "finished"), 30);
        // FIRE in the restore menu opens revival; after a failed buy and BACK, DOWN and FIRE
        // choose the menu's second entry, which returns to the main menu with the stats reset.
        game.tap(FIRE);
        assertTrue(flag(game, "reviveDialog"));
        buy(game);
        assertTrue(flag(game, "reviveResult"));
        assertFalse(flag(game, "reviveDialog"));
        game.tap(BACK);
        assertFalse(flag(game, "reviveResult"));
        game.tap(DOWN);
        game.tap(FIRE);
        assertEquals(2, game.num("gameState"));
        assertArrayEquals(new int[]{3, 0, 6}, game.stats());
        game.stop();

        Game next = Game.toPlay();
        // A failed unlock leaves the game on level 1.
        reachTheExit(next, 1);
        buy(next);
        assertTrue(flag(next, "unlockResult"));
        assertFalse(flag(next, "unlockDialog"));
        next.tap(BACK);
        assertFalse(flag(next, "unlockResult"));
        assertEquals(1, next.num("level"));
        next.stop();
    }

    @Test
    public void paidPurchasesGiveLivesARevivalBulletsAndTheSavedUnlock() throws Exception {
        Game game = Game.toPlay();
        // When paid, the assist adds 3 lives, bullets go from 0 to 9, revival gives 1 life and
        // restarts the level at x 40, and the unlock sets levelsUnlocked and advances to level 2.
        Connection.paid = true;
        try {
            game.stats()[0] = 0;
            game.until("the assist prompt", () -> flag(game, "assistDialog"), 5);
            buy(game);
            game.tap(BACK);
            assertEquals(3, game.stats()[0]);

            game.stats()[2] = 0;
            game.until("the bullets prompt", () -> flag(game, "buyDialog"), 5);
            buy(game);
            game.tap(BACK);
            assertEquals(9, game.stats()[2]);

            dieWithoutLives(game);
            game.tap(FIRE);
            buy(game);
            game.tap(BACK);
            assertEquals(1, game.stats()[0]);
            game.until("the level again", () -> game.num("gameState") == 4 && game.ai(null, "state") == 0, 80);
            assertEquals(40, game.ai(null, "x"));

            reachTheExit(game, 1);
            buy(game);
            assertTrue(flag(game, "levelsUnlocked"));
            game.tap(BACK);
            game.until("level 2", () -> game.num("level") == 2 && game.num("gameState") == 4, 80);
        } finally {
            Connection.paid = false;
        }
        game.stop();

        // A restart that keeps the record stores still reports the unlock, so the unlock is saved.
        Game again = Game.start(true);
        assertTrue(flag(again, "levelsUnlocked"));
        again.stop();
    }
}
