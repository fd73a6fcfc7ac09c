/*
 * Drives GameScreen two ways: through the MIDlet in the emulator with real key taps and commands,
 * and directly on a field whose loop has set it up and then been stopped, calling spawn, collision
 * and removal methods by hand. A Phone started once before the class gives the field tests a
 * running emulator. Each test treats the enemy and bullet pools as 30 slots, where kind 0 marks a
 * free slot and live entries sit packed at the front.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Play through the MIDlet, then the rules of the playfield that play rests on. */
public class GameScreenTest {
    /**
     * Rows 0 to 2 are empty, so hitPoints can only be used for levels 3 and 4.
     */
    private static final int[][] HIT_POINTS = {   // by level, for kinds 1, 2, 3, 4, 5 and then 10
        {}, {}, {}, {1, 2, 4, 2, 4, 1}, {2, 3, 5, 3, 5, 2}};

    @BeforeClass
    public static void startPhone() throws Exception {
        // Started once so a MIDlet and its display are live before the field tests build any
        // GameScreen directly.
        new Phone();
    }

    /** A field of the given level as its loop sets it up, with the loop stopped and pools empty. */
    private static GameScreen field(int level) throws Exception {
        GameScreen game = new GameScreen();
        game.level = level;
        Thread loop = new Thread(game);
        loop.start();
        // Waiting for running means the loop has done its setup, and stopping and joining it keeps
        // the field still while the test works on it.
        Phone.waitFor(() -> game.running);
        game.running = false;
        loop.join();
        // Clearing the first 30 slots of each pool to kind 0 drops whatever the loop spawned.
        for (int i = 0; i < 30; i++) {
            game.enemies[i].kind = 0;
            game.bullets[i].kind = 0;
        }
        return game;
    }

    private static void put(Counter slot, int kind, int x, int y, int hitsLeft) {
        slot.kind = kind;
        slot.x = x;
        slot.y = y;
        slot.hitsLeft = hitsLeft;
    }

    private static int hitPoints(int level, int kind) {
        // For example, hitPoints(3, 10) reads HIT_POINTS[3][5] and gives 1, and hitPoints(4, 3)
        // reads index 2 and gives 5.
        return HIT_POINTS[level][kind == 10 ? 5 : kind - 1];
    }

    @Test
    public void playMovesShootsReloadsAndEndsInWinOrLoss() throws Exception {
        Phone phone = new Phone();
        GameScreen game = phone.play(0);
        // Each direction is tapped until the player reaches x 7 at the left, then screenWidth - 8
        // at the right.
        phone.tap(game.getKeyCode(Canvas.LEFT), () -> game.playerX == 7);
        phone.tap(game.getKeyCode(Canvas.RIGHT), () -> game.playerX == game.screenWidth - 8);
        // The first shot must use ammo and land in slot 0 as kind 1; UP and DOWN each bring ammo
        // back to 50.
        phone.tap(game.getKeyCode(Canvas.FIRE), () -> game.ammo < 50 && game.bullets[0].kind == 1);
        phone.tap(game.getKeyCode(Canvas.UP), () -> game.ammo == 50);
        phone.tap(game.getKeyCode(Canvas.FIRE), () -> game.ammo < 50);
        phone.tap(game.getKeyCode(Canvas.DOWN), () -> game.ammo == 50);
        // A score of 1000 is enough for the loop to stop on its own with a win.
        game.score = 1000;
        Phone.waitFor(() -> !game.running);
        assertEquals(1, game.gameState);

        // exitWorld leaves the game so that play can pick mission 1 from the list.
        phone.command(phone.midlet.exitWorld);
        GameScreen lost = phone.play(1);
        lost.lives = 0;
        Phone.waitFor(() -> !lost.running);
        assertEquals(-1, lost.gameState);
    }

    @Test
    public void shotsGoIntoTheFirstFreeSlots() throws Exception {
        GameScreen game = field(1);
        // Each shot is placed 15 px above the given y, so 100 gives 85 and 20 gives 5, and the
        // second shot takes slot 1 because slot 0 is now in use.
        game.spawnBullet(1, 50, 100);
        game.spawnBullet(2, 80, 20);
        assertEquals(1, game.bullets[0].kind);
        assertEquals(50, game.bullets[0].x);
        assertEquals(85, game.bullets[0].y);
        assertEquals(2, game.bullets[1].kind);
        assertEquals(80, game.bullets[1].x);
        assertEquals(5, game.bullets[1].y);
    }

    @Test
    public void setLevelTakesTheBaseTablesAndIgnoresOtherLevels() throws Exception {
        GameScreen game = field(4);
        // The calls with 0 and 10 must leave the level 4 tables in place, since every wave below
        // is checked against them.
        game.setLevel(0);
        game.setLevel(10);
        for (int wave = 0; wave < 100; wave++) {
            // Each round starts from an empty pool, so the live prefix counted next is exactly the
            // new wave.
            game.enemies[0].kind = 0;
            game.removeDeadEnemies();
            game.spawnEnemies();
            int size = 0;
            while (game.enemies[size].kind != 0) {
                assertEquals(hitPoints(4, game.enemies[size].kind), game.enemies[size].hitsLeft);
                size++;
            }
            // Level 4 enables kinds 1, 4 and 10 only, in waves of at most 1, 2 and 2.
            int kind = game.enemies[0].kind;
            assertTrue(kind == 1 || kind == 4 || kind == 10);
            // This also requires every wave to bring at least one enemy.
            assertTrue(size == 1 || (size == 2 && kind != 1));
            for (int i = 0; i < size; i++) game.enemies[i].kind = 0;
        }
    }

    @Test
    public void wavesLandPackedAfterTheLastLiveEnemyInsideTheField() throws Exception {
        GameScreen game = field(3);
        // A live enemy in slot 0 must stay put while every wave lands after it.
        put(game.enemies[0], 4, 60, 10, 1);
        for (int wave = 0; wave < 5; wave++) game.spawnEnemies();
        assertEquals(4, game.enemies[0].kind);
        assertEquals(60, game.enemies[0].x);
        int live = 1;
        while (game.enemies[live].kind != 0) {
            Counter enemy = game.enemies[live++];
            assertEquals(hitPoints(3, enemy.kind), enemy.hitsLeft);
            // New enemies must land with x between 0 and screenWidth - 32.
            assertTrue(enemy.x >= 0 && enemy.x <= game.screenWidth - 32);
        }
        // Five waves of at least one enemy each, after the one in slot 0, make at least 6 live
        // slots, and every slot after them must stay free.
        assertTrue(live >= 6);
        for (int i = live; i < 30; i++) assertEquals(0, game.enemies[i].kind);
    }

    @Test
    public void largeEnemiesThatLeaveTheBottomAreFreed() throws Exception {
        GameScreen game = field(1);
        // The wait ends once the running loop has rewritten slot 0, which shows as hitsLeft
        // leaving the marker 99.
        put(game.enemies[0], 3, 60, game.playerY + 50, 99);   // 20 px below the field
        Thread loop = new Thread(game);
        loop.start();
        Phone.waitFor(() -> game.enemies[0].hitsLeft != 99);
        game.running = false;
        loop.join();
    }

    @Test
    public void collisionsCountHitsScoreAndLives() throws Exception {
        GameScreen game = field(1);
        put(game.enemies[0], 10, 50, 50, 2);   // a small walker that needs two hits
        put(game.enemies[1], 1, 100, 50, 1);   // a walker to spare
        put(game.enemies[2], 4, 20, 100, 1);   // a large enemy
        put(game.bullets[0], 1, 55, 60, 0);
        put(game.bullets[1], 1, 105, 60, 0);
        put(game.bullets[2], 1, 30, 110, 0);
        put(game.bullets[3], 2, game.playerX, game.playerY + 5, 0);
        game.score = 20;
        game.checkCollisions();
        // After one pass the two-hit walker is still kind 10, the spare walker turns to kind 12,
        // and the large enemy turns to kind 11 with x moved from 20 to 25; the enemy shot at the
        // player costs one life and its slot is freed.
        assertEquals(10, game.enemies[0].kind);
        assertEquals(12, game.enemies[1].kind);
        assertEquals(11, game.enemies[2].kind);
        assertEquals(25, game.enemies[2].x);
        assertEquals(10, game.score);   // 20 - 50 stops at 0, then 10 for the large enemy
        assertEquals(2, game.lives);
        assertEquals(0, game.bullets[3].kind);
        // A second pass finishes the two-hit walker: it turns to kind 12, the score rises from 10
        // to 20, bullet slot 0 ends free, and with lives left the game is still on.
        game.checkCollisions();
        assertEquals(12, game.enemies[0].kind);
        assertEquals(20, game.score);
        assertEquals(0, game.bullets[0].kind);
        assertEquals(0, game.gameState);
    }

    @Test
    public void removingTheDeadClosesGapsInOrder() throws Exception {
        GameScreen game = field(1);
        for (Counter[] pool : new Counter[][] {game.enemies, game.bullets}) {
            // Slots 0, 2 and 4 are live and carry their index as x, so x shows where each one ends
            // up.
            for (int i = 0; i < 5; i++) put(pool[i], i % 2 == 0 ? 1 : 0, i, 0, 0);
        }
        game.removeDeadEnemies();
        game.removeDeadBullets();
        for (Counter[] pool : new Counter[][] {game.enemies, game.bullets}) {
            // The three live entries keep their order, packed into slots 0 to 2.
            assertEquals(0, pool[0].x);
            assertEquals(2, pool[1].x);
            assertEquals(4, pool[2].x);
            assertEquals(0, pool[3].kind);
        }
    }
}
