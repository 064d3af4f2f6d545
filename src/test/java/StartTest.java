import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsIntoMenu() throws Exception {
        Game game = Game.start(false);
        game.until("logo", () -> game.num("gameState") == 10, 40);
        assertNotNull(game.get("Sprite.sprites"));
        game.until("music prompt", () -> game.num("gameState") == 9, 60);
        game.tap(-6);
        game.until("menu", () -> game.num("gameState") == 2, 10);
        assertEquals(Boolean.TRUE, game.get("musicEnabled"));
        game.stop();
    }
}
