/**
 * An enemy or other AI unit built from a map Sprite by GameCanvas.buildActors. It holds the
 * stats read from the sprite's attrs, the state the canvas AI routines read and write (kind,
 * state machines, timers, the patrol program from /ai.hy), and the small steps they call on it.
 * Directions are 0 up, 1 down, 2 left, 3 right throughout.
 */
public class GameObject extends Body {
  /** ms a respawn or boss-stun timer started by resetTimer runs before isTimeUp is true. */
  private static final int TIMER_MS = 8000;

  /** Number of enemies defeated in this game; saved and loaded with the game state. */
  public static int defeatedCount;

  /** The drawing this unit's sprite had when it was built; restored after a hit effect. */
  private SpriteData ownData;
  /** Action to resume when a hit effect that replaced the graphics ends (bosses). */
  private int resumeAction;
  /** Collision box size given at construction. */
  private int width;
  private int height;
  /** ms when resetTimer was last called, and of the last tick. */
  private long timerStart;
  private long lastTick;
  /** Frames left of the spawn animation of a respawn; -1 = not measured yet. */
  private int spawnTicks = -1;
  /** Next row of the AI program that pickAction reads. */
  private int aiRow;
  /** Pixels moved per step (also the sprite's step size for applyMove). */
  private int speed;
  /** Maximum health set by setHealth. */
  private int maxHp;

  /** Index of this unit's sprite in Sprite.sprites. */
  public int spriteIndex;
  /** Script run when this unit is defeated (also the quest id for type 6); -1 = none. */
  public int scriptId = -1;
  /** action of the attacking sprite that last hit this unit, so one swing hits once; -1 = none. */
  public int hitKey = -1;
  /** 0 = hit by a melee or force attack, 1 = hit by a skill; set before takeHitFrom. */
  public int phase;

  /** AI class: 1 chase, 2 patrol, 3 walk home, 4 boss, 5 helper, 8/14 bouncer, 9 waypoint boss. */
  public int kind = 2;
  /** Type code from attrs[0]; 1 or 2 for the guard codes 11 and 12. */
  public int variant;
  /** Distance from the attack point at which a patrolling unit notices the player. */
  public int range;
  public int speedLimit;
  public int maxSpeed;
  /** Vertical offset between the sprite anchor and the attached position; 0 for map units. */
  public int yOffset;
  public int group;
  public int maxRange;
  /** Action the sprite shows when (re)spawned. */
  public int spawnAction;
  /** Patrol program: rows of {direction, pixels}; null = no program. */
  public short[][] ai;
  /** A guard patrols and never starts chasing on its own. */
  public boolean guard;
  public int stage;
  public int health;
  /** Experience base and drop tier. */
  public int power;
  /** Gold given on defeat. */
  public int gold;
  /** Drop chance in percent. */
  public int dropPercent;
  /** Attack reach box half sizes. */
  public int reachX;
  public int reachY;
  /** A chase goes on while the player is within sightRange. */
  public int sightRange;
  /** The target is dropped once the unit strays this far from (lastX, lastY). */
  public int leashRange;
  /** Set by a hit: chase regardless of sight until the leash breaks. */
  public boolean hasTarget;
  public int lastX;
  public int lastY;
  /** Distance ahead of the unit, in its facing direction, of its attack point. */
  public int step;

  public int facing = 1;
  public int state;
  public int subState;
  public int stateTime;
  /** Hits taken since it last struck: 3 makes the unit back off, 4 or more makes it strike at once. */
  public int hitState;
  /** Patrol pattern: 1 random walk, 2 AI program, 3..6 respawn links. */
  public int mode;
  /** Pixels (or ticks) left of the current move. */
  public int actionPoints;
  /** 0 = moving, 1 = standing. */
  public int attackMode;
  /** Between moves: the next move is still to be picked. */
  public boolean waiting = true;
  /** Direction code of the current move (same as facing). */
  public int moveDirection = 1;
  public boolean selectable;
  public boolean locked;
  public boolean dead;
  /** Can strike and be targeted now. */
  public boolean alive = true;
  public boolean fresh;
  public boolean queued;
  public boolean awaiting;
  public boolean respawn;
  public boolean ready = true;
  public int timer;
  public int stunTurns;
  /** Home point. */
  public int homeX;
  public int homeY;
  /** Turns before the unit can strike again. */
  public int cooldown;
  public boolean moved;
  public boolean lockedOn;
  public boolean moving;
  public byte dx;
  public byte dy;
  public boolean inScene;
  public boolean pending;
  /** Frames of hit stun left. */
  public int stunFrames;
  /** A hit stun is running. */
  public boolean inHitStun;

  /** Binds sprite s and takes its position as the home point. */
  public GameObject(Sprite s, int width, int height) {
    super(s);
    // The sprite points back to its unit. dispose() clears that link only while it still points
    // here.
    s.owner = this;
    spriteIndex = s.index;
    // Kept so a hit effect that swaps in other graphics can be undone by endStun.
    ownData = s.spriteData;
    this.width = width;
    this.height = height;
    homeX = s.x;
    homeY = s.y;
    lastX = s.x;
    lastY = s.y;
  }

  /** Action played on a unit while it is stunned by a hit, with the graphics of Sprite.sprites[2]. */
  public static int stunAction() {
    return 0x10;
  }

  /** Centre of the collision box, x. */
  public int centerX() {
    return sprite.x + sprite.boxLeft + width / 2;
  }

  /** Centre of the collision box, y. */
  public int centerY() {
    return sprite.y + sprite.boxTop + height / 2;
  }

  /**
   * Stats from the map attributes (attrs[1], [2], [3], [4], [5], [9], [12], 4, [13]): health,
   * power, defeat script (also its quest id), gold, drop chance, reward code (read again from
   * attrs[9] on defeat), patrol mode, attack point distance and sight range.
   */
  public void initStats(int hp, int strength, int script, int money, int dropChance, int reward, int pattern, int ahead, int sight) {
    setHealth(hp);
    scriptId = script;
    power = strength;
    gold = money;
    dropPercent = dropChance;
    mode = pattern;
    step = ahead;
    sightRange = sight;
    // The leash is twice the sight range. A sight of 40 drops the target once the unit strays 80
    // pixels from its anchor.
    leashRange = sight * 2;
  }

  /** Pixels per step, for scripted moves and for applyMove. */
  public void setSpeed(int s) {
    speed = s;
    sprite.speed = s;
  }

  /** Pixels covered per tick (at least 1), used to run down the walk-home timer. */
  public int getSpeedStep() {
    // The minimum of 1 keeps rollStep's range from 1 to at least 1, even with speed 0.
    return speed < 1 ? 1 : speed;
  }

  /** Attack reach from the sprite's frame box. */
  public void setReach(int ox, int oy) {
    reachX = ox;
    reachY = oy;
  }

  /** Sets maximum and current health. */
  public void setHealth(int hp) {
    maxHp = hp;
    health = hp;
  }

  public int maxHealth() {
    return maxHp;
  }

  /** Turns the unit; the move direction follows. */
  public void setFacing(int d) {
    facing = d;
    moveDirection = d;
  }

  /**
   * Next row of the AI program: returns its direction and loads its distance into actionPoints.
   * A direction above 3 is a pause: the facing is kept and nothing is moved.
   */
  public int pickAction() {
    if (ai == null || ai.length == 0) {
      actionPoints = 0;
      return facing;
    }
    // The program loops: after the last row it starts again at row 0.
    if (aiRow >= ai.length) {
      aiRow = 0;
    }
    short[] row = ai[aiRow];
    aiRow++;
    // An empty row counts as a pause, the same as a direction above 3.
    int dir = row.length > 0 ? row[0] : 4;
    if (dir > 3) {
      actionPoints = 0;
      return facing;
    }
    actionPoints = row.length > 1 ? row[1] : 0;
    return dir;
  }

  /** Pixels to move this tick: 1 to speed. */
  public int rollStep() {
    return GameCanvas.randomInRange(1, getSpeedStep());
  }

  /**
   * Applies a hit from the player (skill if phase is 1) and hands this unit to the player's list
   * of hit units. The unit now pursues and counts the hit.
   */
  public void takeHitFrom(Player2 p) {
    // The hit power is scaled to 80–120 percent and floored at 1. Power 10 at 80 percent deals 8,
    // and power 1 at 80 percent deals 0, raised to 1.
    int hurt = p.hitPower(phase) * GameCanvas.randomInRange(80, 120) / 100;
    if (hurt < 1) {
      hurt = 1;
    }
    health -= hurt;
    if (health < 0) {
      health = 0;
    }
    hasTarget = true;
    // The count stops at 3. The value 4 set by retreat() is left untouched.
    if (hitState >= 0 && hitState < 3) {
      hitState++;
    }
    p.attach(this);
  }

  /** Starts the hit stun: the AI pauses for stunFrames turns. */
  public void startHitStun() {
    stunTurns = stunFrames;
    resumeAction = sprite.action;
  }

  /** One turn of hit stun instead of an AI turn. */
  public void stunTurn() {
    if (stunTurns > 0) {
      stunTurns--;
    }
    moving = false;
  }

  /**
   * Halts the current move. If the unit is about to strike, the hit count restarts and it
   * recovers for the length of the strike animation.
   */
  public void stop() {
    moving = false;
    waiting = true;
    actionPoints = 0;
    if (alive) {
      hitState = 0;
      if (sprite.spriteData != null) {
        // The recovery length equals the frame count of the current action's animation, one turn
        // per frame.
        cooldown = sprite.spriteData.getAnimationLength(sprite.action);
      }
    }
  }

  /** Backs off one step away from the facing direction; the next turn it strikes. */
  public void retreat() {
    int d = getSpeedStep();
    switch (facing) {
      case 0:
        moveY(d);
        break;
      case 1:
        moveY(-d);
        break;
      case 2:
        moveX(d);
        break;
      case 3:
        moveX(-d);
        break;
    }
    // A hitState of 4 makes the unit strike on its next turn.
    hitState = 4;
  }

  /** End of an AI turn: counts down the strike recovery and re-arms the unit. */
  public void endTurn() {
    if (cooldown > 0) {
      cooldown--;
    } else if (!alive && !dead && !inHitStun) {
      // The unit is re-armed only once the cooldown has reached 0, and never while dead or
      // stunned.
      alive = true;
    }
    if (!ready && sprite.finished) {
      onReady();
    }
  }

  public void onReady() {
    ready = true;
  }

  /** Takes a new leash anchor at the current position. */
  public void setLeashAnchor() {
    lastX = sprite.x;
    lastY = sprite.y;
  }

  /** Restarts the AI program and drops the pursued target. */
  public void resetPath() {
    aiRow = 0;
    waiting = true;
    actionPoints = 0;
    attackMode = 0;
    hasTarget = false;
  }

  /** Prepares a respawn at home: the unit waits for its spawn animation (see setLastTick). */
  public void prepareRespawn() {
    resetPath();
    endStun();
    hitState = 0;
    stunTurns = 0;
    awaiting = false;
    respawn = true;
    sprite.ready = false;
    spawnTicks = -1;
    setPosition(homeX, homeY);
    setLeashAnchor();
  }

  /** Starts the timer read by isTimeUp (respawn delay, boss stun). */
  public void resetTimer(long now) {
    timerStart = now;
    awaiting = true;
  }

  public boolean isTimeUp(long now) {
    return now - timerStart >= TIMER_MS;
  }

  /**
   * Per-frame tick, called before the unit's turn: starts a boss program, runs down the hit stun
   * and completes a respawn once the spawn animation has ended.
   */
  public void setLastTick(long now) {
    lastTick = now;
    if (state == 0) {
      if (kind == 4) {
        state = 2;
      } else if (kind == 9) {
        state = 1;
      }
    }
    if (inHitStun) {
      if (stunFrames > 0) {
        stunFrames--;
      }
      if (stunFrames <= 0) {
        // Checked before endStun(), which restores ownData and would hide whether the graphics
        // were swapped.
        boolean swapped = ownData != null && sprite.spriteData != ownData;
        endStun();
        if (!dead) {
          if (swapped) {
            // Bosses (kinds 4 and 9) resume the action saved by startHitStun. Other units take the
            // walk pose 4 + facing.
            sprite.setAction(kind != 4 && kind != 9 ? 4 + facing : resumeAction, true);
          }
          sprite.finished = true;
        }
      }
    }
    if (respawn && !sprite.ready) {
      if (spawnTicks < 0) {
        // The length is measured once per respawn. -1 is the marker that it has not been measured
        // yet.
        spawnTicks = sprite.spriteData == null ? 0 : sprite.spriteData.getAnimationLength(sprite.action);
      }
      // The post-decrement means a 3-frame spawn animation makes the unit ready on the fourth
      // tick, unless the sprite reports finished sooner.
      if (sprite.finished || spawnTicks-- <= 0) {
        sprite.ready = true;
        queued = false;
        fresh = true;
        spawnTicks = -1;
      }
    }
  }

  /** Ends a hit stun and gives the sprite its own graphics back. */
  private void endStun() {
    inHitStun = false;
    stunFrames = 0;
    pending = false;
    if (ownData != null) {
      sprite.spriteData = ownData;
    }
  }

  /** Clears the transient fight state (on defeat, and before a charged strike). */
  public void reset() {
    super.reset();
    if (dead) {
      // Counted here, so each reset() on a dead unit adds one to the saved total.
      defeatedCount++;
      alive = false;
      hasTarget = false;
    }
    endStun();
    hitState = 0;
    stunTurns = 0;
    cooldown = 0;
    moving = false;
    waiting = true;
    actionPoints = 0;
    attackMode = 0;
  }

  /** Drops the references to the map before it is discarded. */
  public void dispose() {
    if (sprite != null && sprite.owner == this) {
      sprite.owner = null;
    }
    ai = null;
    ownData = null;
    super.dispose();
  }
}
