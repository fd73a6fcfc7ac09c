/*
 * Runs a vertical shooter on a GameCanvas: start2 starts a thread that executes run, which sets
 * the play-area bounds and counters and then loops while running is true. Each frame advances the
 * timers, moves enemies and shots through the two packed Counter pools, and compacts them with
 * removeDeadEnemies and removeDeadBullets. It then resolves hits in checkCollisions, polls keys in
 * handleInput, draws with render and sleeps frameDelay ms. spawnEnemies reads the spawnLimit and
 * hitPoints fields, so setLevel(level) must run before the first wave. The loop ends when render,
 * drawing an end screen, clears running; checkCollisions sets gameState on a win and run sets it
 * on a loss.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Playfield canvas with its own game loop. Enemies and bullets live in fixed pools of 30 Counter
 * slots. In each slot, kind is the enemy or shot type or a state, with 0 for an empty slot, and
 * ticks counts frames. Live entries are kept packed from slot 0, and most loops stop at the first
 * slot whose kind is 0.
 */
public final class GameScreen extends GameCanvas
  implements Runnable
{
  private Image poleImage1;
  private Image poleImage2;
  private Image poleImage3;
  private Image stalkImage;
  private Image bulletImage;
  private Image flameImage;
  private Image overlayImage;
  private Image digitsImage;
  private Image heartImage;
  private Image endImage;
  private Image ammoImage;
  /**
   * Loop condition of run. render sets it to false after drawing either end screen, so the frame
   * that shows the result is the last one.
   */
  public boolean running;
  /**
   * Milliseconds slept after each frame. run sets it to 200, so the game steps at most five times
   * per second.
   */
  private int frameDelay;
  /**
   * Frames since start, capped at 198. render only checks it for values below 5, to re-read the
   * screen height early on.
   */
  private int frameCount;
  /**
   * Cycles 1..4, one step per frame, and picks the player's walk frame in render.
   */
  private int animPhase;
  /**
   * Largest wave size per enemy kind, set by setLevel. For kinds 2 to 5, a value of 0 keeps
   * spawnEnemies from picking that kind; a value above 1 allows waves of 1..limit.
   */
  private int spawnLimit1;
  private int spawnLimit2;
  private int spawnLimit3;
  private int spawnLimit4;
  private int spawnLimit5;
  private int spawnLimit10;
  /**
   * Bounds of a 176x208 play area centred on larger screens. On a screen no larger than that in a
   * dimension, the bounds are the screen edges in that dimension.
   */
  private int playTop;
  private int playBottom;
  private int playLeft;
  private int playRight;
  /**
   * Y of the upper of two stacked background copies. It climbs by 1 per frame from playTop-208 to
   * playTop, then wraps back.
   */
  private int scrollOffset;
  /**
   * Frames since the last wave; run spawns a new wave every 15 frames.
   */
  private int spawnTimer;
  /**
   * Alternates 0 and 1, so a pending player shot is released at most every second frame.
   */
  private int tickCounter;
  /**
   * 1 after handleInput has taken a round and until run spawns the shot. While it is 1, FIRE is
   * ignored and no further ammo is spent.
   */
  private int fireRequested;
  /**
   * 0 when idle; set to 1 when the player loses a life, then counts up each frame and returns to 0
   * after passing 10. The overlay image shows while it is nonzero.
   */
  private int flashTimer;
  /**
   * Hits each enemy kind takes before dying, copied into hitsLeft at spawn and set per level by
   * setLevel.
   */
  private int hitPoints1;
  private int hitPoints2;
  private int hitPoints3;
  private int hitPoints4;
  private int hitPoints5;
  private int hitPoints10;
  /**
   * Player position. The sprite is drawn from playerX-10, and hit tests measure from nearby
   * offsets of this point.
   */
  public int playerX;
  public int playerY;
  public int screenWidth;
  public int screenHeight;
  public int level;
  public int lives;
  public int ammo;
  public int score;
  /**
   * 0 while playing, -1 after losing, and the level number after reaching 1000 points; render
   * picks its screen from this.
   */
  public int gameState;
  public Counter[] enemies;
  public Counter[] bullets;

  /**
   * super(true) suppresses key events on the GameCanvas, so input is read only by polling
   * getKeyStates in handleInput.
   */
  public GameScreen()
  {
    super(true);

    super.setFullScreenMode(true);
    // All images load in one try block. An IOException is only printed, so the image that failed
    // and any loaded after it stay null.
    try
    {
      this.poleImage1 = Image.createImage("/pole1.png");
      this.poleImage2 = Image.createImage("/pole2.png");
      this.poleImage3 = Image.createImage("/pole3.png");
      this.stalkImage = Image.createImage("/stalk.png");
      this.bulletImage = Image.createImage("/vist.png");
      this.flameImage = Image.createImage("/ogon.png");
      this.overlayImage = Image.createImage("/otv.png");
      this.digitsImage = Image.createImage("/cifr.png");
      this.heartImage = Image.createImage("/heart.png");
      this.endImage = Image.createImage("/end.png");
      this.ammoImage = Image.createImage("/patron.png");
    }
    catch (IOException e)
    {
      System.out.println(e.getMessage());
    }

    // Every pool slot gets its own Counter object, so the loops can read kind at any index without
    // a null check.
    this.enemies = new Counter[30];
    this.enemies[0] = new Counter();
    this.enemies[1] = new Counter();
    this.enemies[2] = new Counter();
    this.enemies[3] = new Counter();
    this.enemies[4] = new Counter();
    this.enemies[5] = new Counter();
    this.enemies[6] = new Counter();
    this.enemies[7] = new Counter();
    this.enemies[8] = new Counter();
    this.enemies[9] = new Counter();
    this.enemies[10] = new Counter();
    this.enemies[11] = new Counter();
    this.enemies[12] = new Counter();
    this.enemies[13] = new Counter();
    this.enemies[14] = new Counter();
    this.enemies[15] = new Counter();
    this.enemies[16] = new Counter();
    this.enemies[17] = new Counter();
    this.enemies[18] = new Counter();
    this.enemies[19] = new Counter();
    this.enemies[20] = new Counter();
    this.enemies[21] = new Counter();
    this.enemies[22] = new Counter();
    this.enemies[23] = new Counter();
    this.enemies[24] = new Counter();
    this.enemies[25] = new Counter();
    this.enemies[26] = new Counter();
    this.enemies[27] = new Counter();
    this.enemies[28] = new Counter();
    this.enemies[29] = new Counter();

    this.bullets = new Counter[30];
    this.bullets[0] = new Counter();
    this.bullets[1] = new Counter();
    this.bullets[2] = new Counter();
    this.bullets[3] = new Counter();
    this.bullets[4] = new Counter();
    this.bullets[5] = new Counter();
    this.bullets[6] = new Counter();
    this.bullets[7] = new Counter();
    this.bullets[8] = new Counter();
    this.bullets[9] = new Counter();
    this.bullets[10] = new Counter();
    this.bullets[11] = new Counter();
    this.bullets[12] = new Counter();
    this.bullets[13] = new Counter();
    this.bullets[14] = new Counter();
    this.bullets[15] = new Counter();
    this.bullets[16] = new Counter();
    this.bullets[17] = new Counter();
    this.bullets[18] = new Counter();
    this.bullets[19] = new Counter();
    this.bullets[20] = new Counter();
    this.bullets[21] = new Counter();
    this.bullets[22] = new Counter();
    this.bullets[23] = new Counter();
    this.bullets[24] = new Counter();
    this.bullets[25] = new Counter();
    this.bullets[26] = new Counter();
    this.bullets[27] = new Counter();
    this.bullets[28] = new Counter();
    this.bullets[29] = new Counter();
  }

  public final void start2()
  {
    new Thread(this).start();
  }

  public final void run()
  {
    // Screen size is read here, on the game thread, and not in the constructor.
    this.screenWidth = super.getWidth();
    this.screenHeight = super.getHeight();

    this.running = true;
    this.frameDelay = 200;
    this.frameCount = 1;

    this.playLeft = 0;
    this.playTop = 0;
    this.playRight = this.screenWidth;
    this.playBottom = this.screenHeight;
    // On a 240x320 screen: playLeft = 120-88 = 32, playRight = 208, playTop = 160-104 = 56,
    // playBottom = 264. The result is a 176x208 area in the middle.
    if (this.screenWidth > 176) {
      this.playLeft = (this.screenWidth / 2 - 88);
    }
    if (this.screenHeight > 208) {
      this.playTop = (this.screenHeight / 2 - 104);
    }
    if (this.screenWidth > 176) {
      this.playRight = (this.screenWidth / 2 + 88);
    }
    if (this.screenHeight > 208) {
      this.playBottom = (this.screenHeight / 2 + 104);
    }
    this.animPhase = 1;
    this.fireRequested = 0;
    this.flashTimer = 0;
    // The upper background copy starts one full tile (208 px) above the play area, so the lower
    // copy covers it exactly.
    this.scrollOffset = (this.playTop - 208);
    this.spawnTimer = 0;
    this.tickCounter = 0;
    this.playerX = (this.screenWidth / 2);
    this.playerY = (this.playBottom - 30);
    this.lives = 3;
    this.ammo = 50;
    this.score = 0;
    this.gameState = 0;

    // A level outside 1..9 matches no case in setLevel, and the spawn and hit tables keep their
    // previous values.
    setLevel(this.level);

    // This Random gives the sideways drift of kind-10 enemies. spawnEnemies creates its own Random
    // on each call.
    Random random = new Random();

    // This one Graphics draws into the canvas's off-screen buffer on every frame; render pushes it
    // to the display with flushGraphics.
    Graphics graphics = getGraphics();

    // A first wave is placed before the loop, so enemies are present from the first frame.
    spawnEnemies();
    while (this.running)
    {
      if (this.flashTimer != 0)
      {
        // With flashTimer set to 1 by a hit, it reads 2..10 over the next nine frames and is then
        // reset to 0 on the frame it would reach 11.
        this.flashTimer += 1;
        if (this.flashTimer > 10) {
          this.flashTimer = 0;
        }
      }
      this.tickCounter += 1;
      if (this.tickCounter >= 2)
      {
        this.tickCounter = 0;
        // A shot requested in handleInput is spawned on the next frame where tickCounter wraps. It
        // starts at playerY-15, and spawnBullet lowers y by another 15.
        if (this.fireRequested == 1)
        {
          this.fireRequested = 0;
          spawnBullet(1, this.playerX, this.playerY - 15);
        }
      }
      this.spawnTimer += 1;
      if (this.spawnTimer >= 15)
      {
        this.spawnTimer = 0;
        spawnEnemies();
      }
      this.scrollOffset += 1;
      // After 208 frames the background has moved one full tile, and the wrap back to playTop-208
      // looks seamless because both copies are identical.
      if (this.scrollOffset >= this.playTop) {
        this.scrollOffset = (this.playTop - 208);
      }
      this.animPhase += 1;
      if (this.animPhase > 4) {
        this.animPhase = 1;
      }
      // The loop stops at the first empty slot, which relies on removeDeadEnemies having kept live
      // entries packed from slot 0.
      for (int i = 0; this.enemies[i].kind != 0; i++)
      {
        this.enemies[i].ticks += 1;
        if (this.enemies[i].kind == 10)
        {
          if (this.enemies[i].ticks > 3) {
            this.enemies[i].ticks = 0;
          }
          this.enemies[i].y += 2;

          // (nextInt & 0x7FFFFFFF) % 7 gives 0..6, so the drift is -3..+3 px per frame. x is then
          // clamped to playLeft+3..playRight-20.
          this.enemies[i].x += (random.nextInt() & 0x7FFFFFFF) % 7 - 3;
          if (this.enemies[i].x <= this.playLeft + 3) {
            this.enemies[i].x = (this.playLeft + 3);
          }
          if (this.enemies[i].x >= this.playRight - 20) {
            this.enemies[i].x = (this.playRight - 20);
          }
          // A walker that gets within 40 px of the bottom turns into a flame. The player loses a
          // life if playerX-x is 1..30 or x-playerX is 1..8. For example, with x=100 and
          // playerX=120 the difference is 20, which is a hit.
          if (this.enemies[i].y > this.playBottom - 40)
          {
            this.enemies[i].kind = 11;
            this.enemies[i].ticks = 0;
            this.enemies[i].frameX = 0;
            this.enemies[i].frameY = 0;
            if (this.enemies[i].kind == 11 && ((this.playerX - this.enemies[i].x <= 30 && this.playerX - this.enemies[i].x > 0) || (this.enemies[i].x - this.playerX <= 8 && this.enemies[i].x - this.playerX > 0))) {
              this.lives -= 1;
              this.flashTimer = 1;
            }
          }
        }
        // Kind 1 falls 2 px per frame and leaves 20 px below the play area. It never harms the
        // player by contact.
        if (this.enemies[i].kind == 1)
        {
          if (this.enemies[i].ticks > 3) {
            this.enemies[i].ticks = 0;
          }
          this.enemies[i].y += 2;
          if (this.enemies[i].y > this.playBottom + 20) {
            this.enemies[i].kind = 0;
          }
        }
        // Kinds 2 to 5 never wrap ticks here, so ticks climb to 20, fire a shot and restart at 0.
        if (this.enemies[i].kind >= 2 && this.enemies[i].kind <= 5)
        {
          this.enemies[i].y += 1;
          if (this.enemies[i].y > this.playBottom + 20) {
            this.enemies[i].kind = 0;
          }
          // ticks rises once per frame, so a large enemy fires every 20 frames. The shot starts 15
          // px right of its x, and 40 px below its y (60 for kind 2). spawnBullet then subtracts
          // another 15 from y.
          if (this.enemies[i].ticks >= 20)
          {
            this.enemies[i].ticks = 0;
            int shotOffset = 40;
            if (this.enemies[i].kind == 2) {
              shotOffset = 60;
            }
            spawnBullet(2, this.enemies[i].x + 15, this.enemies[i].y + shotOffset);
          }
          // Contact test: the player must be 1..20 px right of and 1..25 px below the enemy's
          // corner. The enemy then becomes a flame at its current spot.
          if (this.playerX - this.enemies[i].x <= 20 && this.playerX - this.enemies[i].x >= 1 && this.playerY - this.enemies[i].y <= 25 && this.playerY - this.enemies[i].y >= 1)
          {
            this.lives -= 1;
            this.flashTimer = 1;
            this.enemies[i].kind = 11;
            this.enemies[i].ticks = 0;
            this.enemies[i].frameX = 0;
            this.enemies[i].frameY = 0;
          }
        }
        // Flames from any source advance here; their ticks were already raised at the top of this
        // loop.
        if (this.enemies[i].kind == 11)
        {
          this.enemies[i].y += 1;
          if (this.enemies[i].ticks > 6) {
            this.enemies[i].kind = 0;
          }
          removeDeadEnemies();
        }
      }
      // Compacting here keeps the enemy pool packed before the shot loop and the later passes read
      // it.
      removeDeadEnemies();
      for (int i = 0; this.bullets[i].kind != 0; i++)
      {
        this.bullets[i].ticks += 1;
        // Player shots climb 15 px per frame and cycle ticks 1..4. Enemy shots fall 15 px per
        // frame. Either kind is cleared once it is 10 px past its edge of the play area.
        if (this.bullets[i].kind == 1)
        {
          if (this.bullets[i].ticks > 4) {
            this.bullets[i].ticks = 1;
          }
          this.bullets[i].y -= 15;
          if (this.bullets[i].y < this.playTop - 10) {
            this.bullets[i].kind = 0;
          }
        }
        if (this.bullets[i].kind == 2)
        {
          this.bullets[i].y += 15;
          if (this.bullets[i].y > this.playBottom + 10) {
            this.bullets[i].kind = 0;
          }
        }
      }
      removeDeadBullets();
      // This pass scans all 30 slots. Kind 12 falls 1 px per frame and ends once ticks passes 8,
      // counted by the first loop alone. Kind 11 gets a second tick and a second pixel here, so
      // flames advance 2 per frame in total.
      for (int i = 0; i <= 29; i++)
      {
        if (this.enemies[i].kind == 12)
        {
          this.enemies[i].y += 1;
          if (this.enemies[i].ticks > 8) {
            this.enemies[i].kind = 0;
          }
          removeDeadEnemies();
        }
        if (this.enemies[i].kind == 11)
        {
          this.enemies[i].ticks += 1;
          this.enemies[i].y += 1;
          if (this.enemies[i].ticks > 6) {
            this.enemies[i].kind = 0;
          }
          removeDeadEnemies();
        }
      }
      // Collisions are resolved after all movement, so hits use this frame's positions, and before
      // input, so the player's move this frame affects only the next frame's tests.
      checkCollisions();

      handleInput();

      removeDeadEnemies();
      // This runs after checkCollisions. If the last life is lost on the same frame that score
      // reaches 1000, -1 overwrites the level number and the frame counts as a loss.
      if (this.lives <= 0) {
        this.gameState = -1;
      }
      render(graphics);
      try
      {
        Thread.sleep(this.frameDelay);
      }
      catch (InterruptedException e) {
      }
      // The cap keeps frameCount from growing without bound; render only needs to know whether it
      // is below 5.
      if (this.frameCount < 198) {
        this.frameCount += 1;
      }
    }
  }

  /**
   * Polls key state once per frame. UP and DOWN both refill ammo to 50.
   */
  private void handleInput()
  {
    int keys;
    // getKeyStates reports keys held now or pressed since the last call. Several directions can
    // apply in one frame, and the position is clamped to playLeft+7..playRight-8.
    if (((keys = getKeyStates()) & LEFT_PRESSED) != 0)
    {
      this.playerX -= 5;
      if (this.playerX < this.playLeft + 7) {
        this.playerX = (this.playLeft + 7);
      }
    }
    if ((keys & RIGHT_PRESSED) != 0)
    {
      this.playerX += 5;
      if (this.playerX > this.playRight - 8) {
        this.playerX = (this.playRight - 8);
      }
    }
    // Ammo is spent when the shot is requested, not when it is spawned. Holding FIRE therefore
    // costs one round per released shot, about one every two frames.
    if (((keys & FIRE_PRESSED) != 0) && 
      (this.ammo > 0) && (this.fireRequested == 0))
    {
      this.ammo -= 1;
      this.fireRequested = 1;
    }
    if ((keys & UP_PRESSED) != 0) {
      this.ammo = 50;
    }
    if ((keys & DOWN_PRESSED) != 0)
      this.ammo = 50;
  }

  private void render(Graphics g)
  {
    // Only gameState 0 draws the playfield. The other two branches draw one end screen and stop
    // the loop.
    if (this.gameState == 0)
    {
      // During the first four frames, if the canvas now reports a greater height than run read,
      // the vertical bounds, scroll start and player row are recomputed and the screen is cleared
      // black. The horizontal bounds are not recomputed.
      if (this.frameCount < 5)
      {
        if (this.screenHeight < super.getHeight())
        {
          this.screenHeight = super.getHeight();
          this.playBottom = this.screenHeight;

          if (this.screenHeight > 208) {
            this.playTop = (this.screenHeight / 2 - 104);
          }
          if (this.screenHeight > 208) {
            this.playBottom = (this.screenHeight / 2 + 104);
          }
          this.scrollOffset = (this.playTop - 208);
          this.playerY = (this.playBottom - 30);
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      }
      g.setClip(this.playLeft, this.playTop, this.playRight, this.playBottom);
      // Levels 1-3, 4-6 and 7 and above each use their own background, matching the three groups
      // of setLevel.
      if (this.level <= 3)
      {
        // Sprite sheets are drawn by clipping to one frame and shifting the image left or up by
        // that frame's offset.
        g.drawImage(this.poleImage1, this.playLeft, this.scrollOffset, Graphics.TOP | Graphics.LEFT);

        // The second copy sits 208 px below the first, so as scrollOffset runs from playTop-208 to
        // playTop the two copies together always cover the 208-px play area.
        g.drawImage(this.poleImage1, this.playLeft, this.scrollOffset + 208, Graphics.TOP | Graphics.LEFT);
      }
      else if (this.level > 3 && this.level <= 6)
      {
        g.drawImage(this.poleImage2, this.playLeft, this.scrollOffset, Graphics.TOP | Graphics.LEFT);

        g.drawImage(this.poleImage2, this.playLeft, this.scrollOffset + 208, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.drawImage(this.poleImage3, this.playLeft, this.scrollOffset, Graphics.TOP | Graphics.LEFT);

        g.drawImage(this.poleImage3, this.playLeft, this.scrollOffset + 208, Graphics.TOP | Graphics.LEFT);
      }
      // The enemies are counted first and then drawn from the last slot down to slot 0, so lower
      // slots are painted over higher ones.
      int i = 0;
      while (this.enemies[i].kind != 0)
      {
        i++;
      }
      i--;
      while (i >= 0)
      {
        // frameX and frameY place the frame inside stalkImage, set at spawn. Walkers override
        // frameX from ticks to step through their walk frames.
        int frameX = this.enemies[i].frameX;
        int frameY = this.enemies[i].frameY;
        int width = 18;
        int height = 25;
        // Walkers show frame 0, 18, 0, 36 for ticks 0..3, which returns to the standing frame
        // between steps. Kind 1 steps through four frames 18 px apart.
        if (this.enemies[i].kind == 10)
        {
          if (this.enemies[i].ticks == 0) {
            frameX = 0;
          }
          if (this.enemies[i].ticks == 1) {
            frameX = 18;
          }
          if (this.enemies[i].ticks == 2) {
            frameX = 0;
          }
          if (this.enemies[i].ticks == 3) {
            frameX = 36;
          }
        }
        if (this.enemies[i].kind == 1)
        {
          if (this.enemies[i].ticks == 0) {
            frameX = 0;
          }
          if (this.enemies[i].ticks == 1) {
            frameX = 18;
          }
          if (this.enemies[i].ticks == 2) {
            frameX = 36;
          }
          if (this.enemies[i].ticks == 3) {
            frameX = 54;
          }
        }
        // Kinds 2 to 5 use a 36x45 frame instead of 18x25.
        if (this.enemies[i].kind >= 2 && this.enemies[i].kind <= 5)
        {
          width = 36;
          height = 45;
        }
        // Every kind up to 10 draws from stalkImage; flames (11) and shot-down enemies (12) are
        // handled below.
        if (this.enemies[i].kind <= 10)
        {
          g.setClip(this.enemies[i].x, this.enemies[i].y, width, height);

          g.drawImage(this.stalkImage, this.enemies[i].x - frameX, this.enemies[i].y - frameY, Graphics.TOP | Graphics.LEFT);
        }
        // Flame frames are 28 px apart, with ticks 0..6 picking offsets 0..168. The flame ends
        // once ticks passes 6.
        if (this.enemies[i].kind == 11)
        {
          if (this.enemies[i].ticks == 0) {
            frameX = 0;
          }
          if (this.enemies[i].ticks == 1) {
            frameX = 28;
          }
          if (this.enemies[i].ticks == 2) {
            frameX = 56;
          }
          if (this.enemies[i].ticks == 3) {
            frameX = 84;
          }
          if (this.enemies[i].ticks == 4) {
            frameX = 112;
          }
          if (this.enemies[i].ticks == 5) {
            frameX = 140;
          }
          if (this.enemies[i].ticks == 6) {
            frameX = 168;
          }
          g.setClip(this.enemies[i].x, this.enemies[i].y, 28, 27);
          g.drawImage(this.flameImage, this.enemies[i].x - frameX, this.enemies[i].y - frameY, Graphics.TOP | Graphics.LEFT);
        }

        // A shot-down enemy always shows the same frame, at offset (54, 25) in stalkImage.
        if (this.enemies[i].kind == 12)
        {
          g.setClip(this.enemies[i].x, this.enemies[i].y, 18, 25);
          g.drawImage(this.stalkImage, this.enemies[i].x - 54, this.enemies[i].y - 25, Graphics.TOP | Graphics.LEFT);
        }

        i--;
      }

      // Each shot is a 3x5 frame of bulletImage; player shots use the frame at x offset 0 and
      // enemy shots the frame at offset 3.
      for (int i1 = 0; this.bullets[i1].kind != 0; i1++)
      {
        int frameX = 0;
        if (this.bullets[i1].kind == 2) {
          frameX = 3;
        }
        g.setClip(this.bullets[i1].x, this.bullets[i1].y, 3, 5);

        g.drawImage(this.bulletImage, this.bullets[i1].x - frameX, this.bullets[i1].y, Graphics.TOP | Graphics.LEFT);

        if (this.bullets[i1].kind == 2 && this.bullets[i1].ticks == 1)
        {
          g.setClip(this.bullets[i1].x, this.bullets[i1].y, 6, 15);

          g.drawImage(this.bulletImage, this.bullets[i1].x - 6, this.bullets[i1].y, Graphics.TOP | Graphics.LEFT);
        }
      }

      // animPhase 1 and 3 give frame 0, 2 gives 18 and 4 gives 36: the same walk cycle as kind 10,
      // taken from the top row of stalkImage.
      int playerFrame = 0;

      if (this.animPhase == 2) {
        playerFrame = 18;
      }
      if (this.animPhase == 3) {
        playerFrame = 0;
      }
      if (this.animPhase == 4) {
        playerFrame = 36;
      }
      g.setClip(this.playerX - 10, this.playerY, 18, 25);
      g.drawImage(this.stalkImage, this.playerX - 10 - playerFrame, this.playerY, Graphics.TOP | Graphics.LEFT);

      // After a life is lost, a 90x90 overlay is drawn over the centre of the screen for the
      // frames flashTimer is running.
      if (this.flashTimer != 0)
      {
        g.setClip(this.screenWidth / 2 - 45, this.screenHeight / 2 - 45, 90, 90);
        g.drawImage(this.overlayImage, this.screenWidth / 2 - 45, this.screenHeight / 2 - 45, Graphics.TOP | Graphics.LEFT);
      }
      // The margins repeat the centring formula from run. On a 240x320 screen they are 32 and 56,
      // and the HUD sits in the play area's corners.
      int marginX = 0;
      int marginY = 0;
      if (this.screenWidth > 176) {
        marginX = this.screenWidth / 2 - 88;
      }
      if (this.screenHeight > 208) {
        marginY = this.screenHeight / 2 - 104;
      }

      g.setClip(marginX + 5, marginY + 5, 11, 11);
      g.drawImage(this.heartImage, marginX + 5, marginY + 5, Graphics.TOP | Graphics.LEFT);
      // Lives are zero-padded to two digits, so 3 is drawn as "0", "3" at 8-px steps after an
      // 11x11 heart.
      String str = Integer.toString(this.lives);
      while (str.length() < 2) {
        str = '0' + str;
      }
      int digitX = marginX + 19;
      for (int i1 = 0; i1 <= str.length() - 1; i1++)
      {
        drawDigit(g, str.substring(i1, i1 + 1), digitX, marginY + 7);

        digitX += 8;
      }

      // The ammo count sits in the bottom-left corner, 13 px above the play area's lower edge,
      // after a 6x8 round icon.
      g.setClip(marginX + 5, this.screenHeight - marginY - 13, 6, 8);
      g.drawImage(this.ammoImage, marginX + 5, this.screenHeight - marginY - 13, Graphics.TOP | Graphics.LEFT);
      str = Integer.toString(this.ammo);
      while (str.length() < 2) {
        str = '0' + str;
      }
      digitX = marginX + 15;
      for (int i1 = 0; i1 <= str.length() - 1; i1++)
      {
        drawDigit(g, str.substring(i1, i1 + 1), digitX, this.screenHeight - marginY - 12);

        digitX += 8;
      }

      g.setClip(this.screenWidth - marginX - 65, marginY + 7, 46, 7);
      // The image is drawn 7 px higher than its clip, so this 46x7 label comes from the second row
      // of digitsImage.
      g.drawImage(this.digitsImage, this.screenWidth - marginX - 65, marginY + 7 - 7, Graphics.TOP | Graphics.LEFT);
      str = Integer.toString(this.level);
      while (str.length() < 2) {
        str = '0' + str;
      }
      digitX = this.screenWidth - marginX - 19;
      for (int i1 = 0; i1 <= str.length() - 1; i1++)
      {
        drawDigit(g, str.substring(i1, i1 + 1), digitX, marginY + 7);

        digitX += 8;
      }
      // Score is padded to four digits, so 50 is drawn as "0050", starting 35 px from the right
      // edge of the play area.
      str = Integer.toString(this.score);
      while (str.length() < 4) {
        str = '0' + str;
      }
      digitX = this.screenWidth - marginX - 35;
      for (int i1 = 0; i1 <= str.length() - 1; i1++)
      {
        drawDigit(g, str.substring(i1, i1 + 1), digitX, this.screenHeight - marginY - 13);

        digitX += 8;
      }

      // When the play area is letterboxed vertically, black bars above and below cover any sprite
      // drawn outside it.
      if (this.playTop > 0)
      {
        g.setColor(0, 0, 0);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        g.fillRect(0, 0, this.screenWidth, this.playTop);

        g.fillRect(0, this.playTop + 208, this.screenWidth, this.screenHeight);
      }
    }
    else if (this.gameState > 0)
    {
      g.setClip(this.screenWidth / 2 - 60, this.screenHeight / 2 - 60, 120, 120);

      g.drawImage(this.endImage, this.screenWidth / 2 - 60, this.screenHeight / 2 - 60, Graphics.TOP | Graphics.LEFT);

      this.running = false;
    }
    else if (this.gameState == -1)
    {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

      g.setClip(this.screenWidth / 2 - 45, this.screenHeight / 2 - 45, 90, 90);

      g.drawImage(this.overlayImage, this.screenWidth / 2 - 45, this.screenHeight / 2 - 45, Graphics.TOP | Graphics.LEFT);

      this.running = false;
    }
    // flushGraphics copies the off-screen buffer to the display. All branches share this call, so
    // the end screens are shown too.
    super.flushGraphics();
  }

  /**
   * Takes the first empty slot, which is the end of the packed live shots. The stored y is 15
   * above the given y, and ticks starts at 1.
   */
  public final void spawnBullet(int type, int x, int y)
  {
    int i = 0;
    while (this.bullets[i].kind != 0)
    {
      i++;
    }
    this.bullets[i].kind = type;
    this.bullets[i].x = x;
    this.bullets[i].y = (y - 15);
    this.bullets[i].ticks = 1;
  }

  /**
   * At each empty slot in 0..28, all later slots shift down one by copying slot j+1 into j. Only
   * the four fields that shots use are moved.
   */
  public final void removeDeadBullets()
  {
    for (int i = 0; i <= 28; i++)
    {
      if (this.bullets[i].kind == 0) {
        for (int j = i; j <= 28; j++)
        {
          this.bullets[j].ticks = this.bullets[(j + 1)].ticks;
          this.bullets[j].kind = this.bullets[(j + 1)].kind;
          this.bullets[j].x = this.bullets[(j + 1)].x;
          this.bullets[j].y = this.bullets[(j + 1)].y;
        }
      }
    }
  }

  public final void spawnEnemies()
  {
    // New enemies are appended after the last live one, so their slots start at this first empty
    // index.
    int i = 0;
    while (this.enemies[i].kind != 0)
    {
      i++;
    }
    Random random = new Random();
    int kind = 0;
    int bandStart = 0;
    int bandEnd = 5;

    // Each enabled kind moves the band window forward, and only an enabled kind's test can match,
    // so a disabled kind is never picked. On level 3, where all kinds are enabled, the bands are: 1
    // for 0..4, 2 for 5..9, 3 for 10..14, 4 for 15..24, 5 for 25..29 and 10 for 30..99.
    int roll = (random.nextInt() & 0x7FFFFFFF) % 100;
    if (roll < 5) kind = 1;
    if (this.spawnLimit2 > 0)
    {
      bandStart = 5;
      bandEnd = 10;
    }
    if (roll < bandEnd && roll >= bandStart && this.spawnLimit2 > 0) kind = 2;
    if (this.spawnLimit3 > 0)
    {
      bandStart = bandEnd;
      bandEnd += 5;
    }
    if (roll < bandEnd && roll >= bandStart && this.spawnLimit3 > 0) kind = 3;
    if (this.spawnLimit4 > 0)
    {
      bandStart = bandEnd;
      bandEnd += 10;
    }
    if (roll < bandEnd && roll >= bandStart && this.spawnLimit4 > 0) kind = 4;
    if (this.spawnLimit5 > 0)
    {
      bandStart = bandEnd;
      bandEnd += 5;
    }
    if (roll < bandEnd && roll >= bandStart && this.spawnLimit5 > 0) kind = 5;
    // On level 1, only kind 4 moves the window among kinds 2 to 5, so kind 4 takes 5..14 and kind
    // 10 takes 15..99.
    if (this.spawnLimit10 > 0)
    {
      bandStart = bandEnd;
      bandEnd += 100;
    }
    if (roll < bandEnd && roll >= bandStart) kind = 10;

    // A limit above 1 gives 1..limit enemies. For example, a limit of 3 gives nextInt % 3 in 0..2,
    // plus 1. If kind stays 0, count is 0 and no slot is filled.
    int count = 0;
    switch (kind)
    {
    case 1:
      if (this.spawnLimit1 > 1) count = (random.nextInt() & 0x7FFFFFFF) % this.spawnLimit1 + 1; else
        count = 1;
      break;
    case 2:
      if (this.spawnLimit2 > 1) count = (random.nextInt() & 0x7FFFFFFF) % this.spawnLimit2 + 1; else
        count = 1;
      break;
    case 3:
      if (this.spawnLimit3 > 1) count = (random.nextInt() & 0x7FFFFFFF) % this.spawnLimit3 + 1; else
        count = 1;
      break;
    case 4:
      if (this.spawnLimit4 > 1) count = (random.nextInt() & 0x7FFFFFFF) % this.spawnLimit4 + 1; else
        count = 1;
      break;
    case 5:
      if (this.spawnLimit5 > 1) count = (random.nextInt() & 0x7FFFFFFF) % this.spawnLimit5 + 1; else
        count = 1;
      break;
    case 10:
      if (this.spawnLimit10 > 1) count = (random.nextInt() & 0x7FFFFFFF) % this.spawnLimit10 + 1; else {
        count = 1;
      }
    }
    // -100 marks a column not yet used. The first two enemies of a wave record their columns, and
    // every later enemy must keep clear of both.
    int firstColumn = -100;
    int secondColumn = -100;
    for (int slot = i; slot <= i + count - 1; slot++)
    {
      this.enemies[slot].kind = kind;

      int columnRange = this.playRight - this.playLeft - 36;
      int column = -100;
      int placed = 0;
      // pick a column that keeps clear of the first two enemies of this wave
      while (placed == 0)
      {
        // With a 176-px area, columnRange is 140, so column runs from playLeft to playLeft+139. A
        // column exactly equal to a recorded one is accepted; one 1..30 px away from either is
        // drawn again. For example, with a first column of 50, 60 is redrawn while 81 or 50 is
        // kept.
        column = this.playLeft + (random.nextInt() & 0x7FFFFFFF) % columnRange;
        if (column > this.playRight - 32) column = this.playRight - 32;
        if ((column - firstColumn <= 30 && column - firstColumn > 0) || (firstColumn - column <= 30 && firstColumn - column > 0))
        {
          placed = 0;
        }
        else if ((column - secondColumn <= 30 && column - secondColumn > 0) || (secondColumn - column <= 30 && secondColumn - column > 0))
        {
          placed = 0;
        }
        else
          placed = 1;
      }
      if (firstColumn == -100) firstColumn = column; else
        if (secondColumn == -100) secondColumn = column;
      this.enemies[slot].x = column;
      // Enemies start 35 px above the play area and enter from off-screen.
      this.enemies[slot].y = (this.playTop - 35);
      if (this.enemies[slot].kind == 1)
      {
        // hitsLeft is taken from the level's hitPoints for this kind.
        this.enemies[slot].hitsLeft = this.hitPoints1;
        this.enemies[slot].frameX = 0;
        this.enemies[slot].frameY = 50;
      }
      if (this.enemies[slot].kind == 2)
      {
        this.enemies[slot].hitsLeft = this.hitPoints2;
        this.enemies[slot].frameX = 0;
        this.enemies[slot].frameY = 75;
      }
      if (this.enemies[slot].kind == 3)
      {
        this.enemies[slot].hitsLeft = this.hitPoints3;
        this.enemies[slot].frameX = 36;
        this.enemies[slot].frameY = 75;
      }
      if (this.enemies[slot].kind == 4)
      {
        this.enemies[slot].hitsLeft = this.hitPoints4;
        this.enemies[slot].frameX = 0;
        this.enemies[slot].frameY = 120;
      }
      if (this.enemies[slot].kind == 5)
      {
        this.enemies[slot].hitsLeft = this.hitPoints5;
        this.enemies[slot].frameX = 36;
        this.enemies[slot].frameY = 120;
      }
      if (this.enemies[slot].kind == 10)
      {
        this.enemies[slot].hitsLeft = this.hitPoints10;
        this.enemies[slot].frameX = 0;
        this.enemies[slot].frameY = 25;
      }
      this.enemies[slot].ticks = 0;
    }
  }

  /**
   * Works like removeDeadBullets but also moves hitsLeft, frameX and frameY, which every enemy
   * entry carries.
   */
  public final void removeDeadEnemies()
  {
    for (int i = 0; i <= 28; i++)
    {
      if (this.enemies[i].kind == 0) {
        for (int j = i; j <= 28; j++)
        {
          this.enemies[j].ticks = this.enemies[(j + 1)].ticks;
          this.enemies[j].hitsLeft = this.enemies[(j + 1)].hitsLeft;
          this.enemies[j].kind = this.enemies[(j + 1)].kind;
          this.enemies[j].x = this.enemies[(j + 1)].x;
          this.enemies[j].frameX = this.enemies[(j + 1)].frameX;
          this.enemies[j].y = this.enemies[(j + 1)].y;
          this.enemies[j].frameY = this.enemies[(j + 1)].frameY;
        }
      }
    }
  }

  public final void checkCollisions()
  {
    // Every slot is scanned, not only the packed prefix. Only player shots (kind 1) are tested
    // against enemies, and only enemy shots (kind 2) against the player.
    for (int i = 0; i <= 29; i++)
    {
      if (this.bullets[i].kind == 1)
      {
        for (int j = 0; this.enemies[j].kind != 0; j++)
        {
          if (this.enemies[j].kind == 10 || this.enemies[j].kind == 1) {
            // A small enemy is hit when the shot is 2..16 px right of and 2..25 px below its
            // corner. The shot is removed only when the hit kills; a hit that leaves hitsLeft
            // above 0 lets it fly on.
            if (this.bullets[i].x - this.enemies[j].x <= 16 && this.bullets[i].x - this.enemies[j].x > 1 && this.bullets[i].y - this.enemies[j].y <= 25 && this.bullets[i].y - this.enemies[j].y > 1)
            {
              this.enemies[j].hitsLeft -= 1;
              if (this.enemies[j].hitsLeft <= 0)
              {
                if (this.enemies[j].kind == 10) this.score += 10;
                // Killing a kind-1 enemy costs 50 points, and the score is floored at 0; for
                // example, 30 points become 0.
                if (this.enemies[j].kind == 1) this.score -= 50;
                if (this.score < 0) this.score = 0;

                this.enemies[j].kind = 12;
                this.enemies[j].ticks = 0;
                this.bullets[i].kind = 0;
              }
            }
          }
          // Large enemies use a wider box, with the shot 5..32 px right and 2..40 px below. A kill
          // turns the enemy into a flame offset by 5 px on both axes and scores 10.
          if (this.enemies[j].kind >= 2 && this.enemies[j].kind <= 5) if (this.bullets[i].x - this.enemies[j].x <= 32 && this.bullets[i].x - this.enemies[j].x > 4 && this.bullets[i].y - this.enemies[j].y <= 40 && this.bullets[i].y - this.enemies[j].y > 1)
            {
              this.enemies[j].hitsLeft -= 1;
              if (this.enemies[j].hitsLeft <= 0)
              {
                this.enemies[j].kind = 11;
                this.enemies[j].ticks = 0;
                this.bullets[i].kind = 0;
                this.enemies[j].frameX = 0;
                this.enemies[j].frameY = 0;
                this.enemies[j].x += 5;
                this.enemies[j].y += 5;
                this.score += 10;
              }
            }
        }
      }
      // An enemy shot hits when it is 1..16 px right of playerX-8 and 1..25 px below playerY. The
      // hit costs a life, starts the flash and removes the shot.
      if ((this.bullets[i].kind == 2) && (this.bullets[i].x - (this.playerX - 8) <= 16 && this.bullets[i].x - (this.playerX - 8) >= 1 && this.bullets[i].y - this.playerY <= 25 && this.bullets[i].y - this.playerY >= 1))
      {
        this.lives -= 1;
        this.flashTimer = 1;
        this.bullets[i].kind = 0;
      }
    }
    // Reaching 1000 points sets gameState to the level number, which render treats as a win.
    if (this.score >= 1000) this.gameState = this.level;
  }

  public final void drawDigit(Graphics g, String ch, int posx, int posy)
  {
    int offset = 0;
    g.setClip(posx, posy, 8, 7);
    // The digit sheet holds 1..9 and then 0, each 8 px wide; for example, "7" shifts the image 48
    // px left so that frame falls in the 8x7 clip.
    if (ch.equals("1")) offset = 0; else
      if (ch.equals("2")) offset = 8; else
        if (ch.equals("3")) offset = 16; else
          if (ch.equals("4")) offset = 24; else
            if (ch.equals("5")) offset = 32; else
              if (ch.equals("6")) offset = 40; else
                if (ch.equals("7")) offset = 48; else
                  if (ch.equals("8")) offset = 56; else
                    if (ch.equals("9")) offset = 64; else {
                      if (ch.equals("0")) offset = 72;
                    }
    g.drawImage(this.digitsImage, posx - offset, posy, Graphics.TOP | Graphics.LEFT);
  }

  public final void setLevel(int n)
  {
    // Levels come in three groups of three. In each group, the first level enables kinds 1, 4 and
    // 10; the second adds kinds 2 and 3 and allows walker waves of 3; the third adds kind 5.
    // hitPoints rise by group, from 1,2,4,2,4,1 to 2,4,6,4,6,3.
    switch (n)
    {
    case 1:
      this.spawnLimit1 = 1;
      this.spawnLimit2 = 0;
      this.spawnLimit3 = 0;
      this.spawnLimit4 = 2;
      this.spawnLimit5 = 0;
      this.spawnLimit10 = 2;
      this.hitPoints1 = 1;
      this.hitPoints2 = 2;
      this.hitPoints3 = 4;
      this.hitPoints4 = 2;
      this.hitPoints5 = 4;
      this.hitPoints10 = 1; break;
    case 2:
      this.spawnLimit1 = 1;
      this.spawnLimit2 = 2;
      this.spawnLimit3 = 2;
      this.spawnLimit4 = 2;
      this.spawnLimit5 = 0;
      this.spawnLimit10 = 2;
      this.hitPoints1 = 1;
      this.hitPoints2 = 2;
      this.hitPoints3 = 4;
      this.hitPoints4 = 2;
      this.hitPoints5 = 4;
      this.hitPoints10 = 1; break;
    case 3:
      this.spawnLimit1 = 1;
      this.spawnLimit2 = 2;
      this.spawnLimit3 = 2;
      this.spawnLimit4 = 2;
      this.spawnLimit5 = 2;
      this.spawnLimit10 = 3;
      this.hitPoints1 = 1;
      this.hitPoints2 = 2;
      this.hitPoints3 = 4;
      this.hitPoints4 = 2;
      this.hitPoints5 = 4;
      this.hitPoints10 = 1; break;
    case 4:
      this.spawnLimit1 = 1;
      this.spawnLimit2 = 0;
      this.spawnLimit3 = 0;
      this.spawnLimit4 = 2;
      this.spawnLimit5 = 0;
      this.spawnLimit10 = 2;
      this.hitPoints1 = 2;
      this.hitPoints2 = 3;
      this.hitPoints3 = 5;
      this.hitPoints4 = 3;
      this.hitPoints5 = 5;
      this.hitPoints10 = 2; break;
    case 5:
      this.spawnLimit1 = 1;
      this.spawnLimit2 = 2;
      this.spawnLimit3 = 2;
      this.spawnLimit4 = 2;
      this.spawnLimit5 = 0;
      this.spawnLimit10 = 3;
      this.hitPoints1 = 2;
      this.hitPoints2 = 3;
      this.hitPoints3 = 5;
      this.hitPoints4 = 3;
      this.hitPoints5 = 5;
      this.hitPoints10 = 2; break;
    case 6:
      this.spawnLimit1 = 1;
      this.spawnLimit2 = 2;
      this.spawnLimit3 = 2;
      this.spawnLimit4 = 2;
      this.spawnLimit5 = 2;
      this.spawnLimit10 = 3;
      this.hitPoints1 = 2;
      this.hitPoints2 = 3;
      this.hitPoints3 = 5;
      this.hitPoints4 = 3;
      this.hitPoints5 = 5;
      this.hitPoints10 = 2; break;
    case 7:
      this.spawnLimit1 = 1;
      this.spawnLimit2 = 0;
      this.spawnLimit3 = 0;
      this.spawnLimit4 = 2;
      this.spawnLimit5 = 0;
      this.spawnLimit10 = 2;
      this.hitPoints1 = 2;
      this.hitPoints2 = 4;
      this.hitPoints3 = 6;
      this.hitPoints4 = 4;
      this.hitPoints5 = 6;
      this.hitPoints10 = 3; break;
    case 8:
      this.spawnLimit1 = 1;
      this.spawnLimit2 = 2;
      this.spawnLimit3 = 2;
      this.spawnLimit4 = 2;
      this.spawnLimit5 = 0;
      this.spawnLimit10 = 3;
      this.hitPoints1 = 2;
      this.hitPoints2 = 4;
      this.hitPoints3 = 6;
      this.hitPoints4 = 4;
      this.hitPoints5 = 6;
      this.hitPoints10 = 3; break;
    case 9:
      this.spawnLimit1 = 1;
      this.spawnLimit2 = 2;
      this.spawnLimit3 = 2;
      this.spawnLimit4 = 2;
      this.spawnLimit5 = 2;
      this.spawnLimit10 = 3;
      this.hitPoints1 = 2;
      this.hitPoints2 = 4;
      this.hitPoints3 = 6;
      this.hitPoints4 = 4;
      this.hitPoints5 = 6;
      this.hitPoints10 = 3;
    }
  }
}
