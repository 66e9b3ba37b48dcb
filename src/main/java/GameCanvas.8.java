import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable {
  private static boolean running = true;
  public static int lineHeight = 18;
  private String[] menuItems = {"START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT"};
  private String statusText = "Not Setting";
  public int selectedIndex = -1;
  public int[] cellFlags = new int[4];
  public static int battleDelay = 0;
  public static boolean busy = false;
  public static int activeCount = 0;
  public static int frameCounter;
  public static boolean paused = false;
  public static int areaIndex = 0;
  public static Sprite currentStage;
  public static int currentMode = -1;
  public static int[] distPair = new int[2];
  public static Image[] topLetter = new Image[4];
  public static final int[] keyMasks = {4, 256, 16, 64, 32, 2, 8, 128, 512, 2048, 1, 1024};
  public static Player2 player;
  public static int activeTurnUnit = -1;
  public static Item[] inventory = new Item[8];
  public static Actor[] enemies;
  private static int[] linkedEnemies = new int[6];
  private int huntPhase = 0;
  private int comboCount = 0;
  private int[][] waypoints = {{88, 175}, {142, 92}, {26, 92}};
  private int[] targetPos = new int[2];
  private int[] step = new int[2];
  private long lastSaveTime;
  private long lastFrameTime;
  private boolean bounceWalls = true;
  public static int cursorX;
  public static int cursorY;
  public static boolean hostileEnabled = true;
  public static boolean attackSkipped = false;
  // row 0 holds the chances the AI uses now, copied from rows 1-3 by remaining health
  public static byte[][] terrainColors = {{0, 0, 0}, {70, 30, 40}, {80, 60, 60}, {100, 80, 70}};
  public static boolean blockActive = false;
  public static int resetCount;
  public static int coinCount;

  // advances to the next waypoint; returns 1 once all waypoints have been visited
  private int nextWaypoint() {
    this.comboCount += 1;
    if (this.comboCount > 2) {
      this.huntPhase = 0;
      this.comboCount = 0;
      return 1;
    }
    targetPos[0] = this.waypoints[this.comboCount][0];
    targetPos[1] = this.waypoints[this.comboCount][1];
    return 0;
  }

  /**
   * State machine for the waypoint mover: 1 waits, 2 walks, 7 lands, 10 rises off the top, 12
   * waits out of view, 11 drops back in at x 88, 13 waits again, and 3 shows the linked enemies
   * and starts walking.
   */
  private void updateMovement(Actor actor) {
    int temp_val = 0;
    int temp_val2 = 0;
    int result = 0;
    switch (actor.state) {
      case 1: {
        long now = System.currentTimeMillis();
        // Once interval B has passed, pick the next waypoint. Until then, fall through and push
        // the player away from this actor.
        if (checkIntervalB(now)) {
          // All waypoints have been used, so leave by rising off the screen.
          if (nextWaypoint() == 1) {
            actor.setBodyAnim(actor.body, 6, true);
            actor.state = 10;
            actor.stateTime = 0;
            return;
          }
          int dx = this.targetPos[0] - actor.x;
          int dy = this.targetPos[1] - actor.y;
          int dist = distance(dx, dy);
          // Integer division truncates toward zero, giving at most 4 px per axis. For example, if
          // distance returns 40 for dx 3, then 3*4/40 is 0, and the checks below force it to 1 so
          // that axis still closes.
          this.step[0] = (dx * 4 / dist);
          this.step[1] = (dy * 4 / dist);
          if ((Math.abs(dx) > 0) && (this.step[0] == 0)) {
            this.step[0] = (dx / Math.abs(dx));
          }
          if ((Math.abs(dy) > 0) && (this.step[1] == 0)) {
            this.step[1] = (dy / Math.abs(dy));
          }
          actor.setBodyAnim(actor.body, 0, true);
          actor.state = 2;
          actor.stateTime = 1;
          return;
        }
        // The player is shoved along each axis by up to 3 px. Direction codes follow the rest of
        // the file: 3 is +x, 2 is -x, 1 is +y, 0 is -y.
        int dx = player.actor.x - actor.x;
        int dy = player.actor.y - actor.y;
        int dist = distance(dx, dy);
        this.step[0] = (dx * 3 / dist);
        this.step[1] = (dy * 3 / dist);
        if (this.step[0] != 0) {
          if (this.step[0] > 0) {
            player.actor.speed = this.step[0];
            result = moveOrSlide(player.actor, 3);
            player.stopMoving();
          } else if (this.step[0] < 0) {
            player.actor.speed = (-1 * this.step[0]);
            result = moveOrSlide(player.actor, 2);
            player.stopMoving();
          }
          // Runs once per axis, so a diagonal shove is applied as two separate moves.
          applyMove(player, result);
        }
        if (this.step[1] != 0) {
          if (this.step[1] > 0) {
            player.actor.speed = this.step[1];
            result = moveOrSlide(player.actor, 1);
            player.stopMoving();
          } else if (this.step[1] < 0) {
            player.actor.speed = (-1 * this.step[1]);
            result = moveOrSlide(player.actor, 0);
            player.stopMoving();
          }
          applyMove(player, result);
        }
        return;
      }
      case 2: {
        actor.moveX(this.step[0]);
        actor.moveY(this.step[1]);
        int dx = this.targetPos[0] - actor.x;
        int dy = this.targetPos[1] - actor.y;
        int dist = distance(dx, dy);
        // Stop an axis once it is exactly aligned, so the forced 1 px step cannot overshoot and
        // oscillate.
        if (Math.abs(dx) == 0) {
          this.step[0] = 0;
        }
        if (Math.abs(dy) == 0) {
          this.step[1] = 0;
        }
        // Within 6 px, snap onto the waypoint, because the fixed-size steps may never land on it
        // exactly.
        if (dist < 6) {
          actor.setX(this.targetPos[0]);
          actor.setY(this.targetPos[1]);
          actor.setBodyAnim(actor.body, 2, true);
          actor.body.selectable = false;
          actor.state = 7;
          actor.stop();
          actor.setDirection(1);
          actor.ready = false;
          player.pendingMove = true;
          player.notifyActor(actor, 1);
          return;
        }
        break;
      }
      case 3: {
        // Every id in linkedEnemies must be a valid index into enemies. The array starts as six
        // zeros.
        for (int i = 0; i < linkedEnemies.length; i++) {
          enemies[linkedEnemies[i]].body.visible = true;
        }
        resetLaunch();
        // The return value is ignored here. The counters were reset when the last waypoint ended
        // the previous round, so this goes to waypoints[1].
        nextWaypoint();
        int dx = this.targetPos[0] - actor.x;
        int dy = this.targetPos[1] - actor.y;
        int dist = distance(dx, dy);
        this.step[0] = (dx * 4 / dist);
        this.step[1] = (dy * 4 / dist);
        if ((Math.abs(dx) > 0) && (this.step[0] == 0)) {
          this.step[0] = (dx / Math.abs(dx));
        }
        if ((Math.abs(dy) > 0) && (this.step[1] == 0)) {
          this.step[1] = (dy / Math.abs(dy));
        }
        actor.setBodyAnim(actor.body, 0, true);
        actor.state = 2;
        actor.stateTime = 1;
        break;
      }
      case 7:
        // Only the end of the landing animation (phase 2) re-arms the actor.
        if (actor.body.phase == 2) {
          if (actor.body.finished) {
            actor.setBodyAnim(actor.body, 1, true);
            actor.body.selectable = true;
            actor.state = 1;
            this.lastSaveTime = System.currentTimeMillis();
            actor.stateTime = 0;
            // The 17 px offset places the launch point below the actor's origin. advanceUnitTurn
            // uses the same offset.
            launchPair(actor.x, actor.y + 17);
            return;
          }
        }
        break;
      case 10:
        actor.moveY(-3);
        // Once above the top edge, the actor is out of view. State 12 waits for interval A.
        if (actor.y < 0) {
          actor.body.visible = true;
          actor.state = 12;
          actor.stateTime = 0;
          this.lastFrameTime = System.currentTimeMillis();
          return;
        }
        break;
      case 11:
        actor.moveY(3);
        // Descends until y passes 102, then waits in state 13.
        if (actor.y > 102) {
          actor.state = 13;
          actor.setBodyAnim(actor.body, 1, true);
          return;
        }
        break;
      case 12: {
        long now = System.currentTimeMillis();
        if (checkIntervalA(now)) {
          this.bounceWalls = false;
          actor.body.visible = false;
          actor.state = 11;
          actor.setX(88);
          return;
        }
        break;
      }
      case 13: {
        long now = System.currentTimeMillis();
        if (checkIntervalA(now)) {
          this.bounceWalls = true;
          actor.state = 3;
        }
        break;
      }
    }
  }

  /**
   * Does nothing once the menu actor is dead, or while hostileEnabled is set. The actor is made
   * unselectable in both the second case and later ones.
   */
  private void setCursorOf(Actor actor) {
    if (player.menuActor.dead) {
      return;
    }
    int index = Sprite.sprites[actor.index].groupIndex;
    actor.body.selectable = false;
    actor.stateTime = 0;
    if (hostileEnabled) {
      return;
    }
    if (!enemies[index].locked) {
      // Facing 0 locks the actor. Facing 4 records the player's position, which restoreCursor will
      // use for the group's actor.
      if (actor.body.facing == 0) {
        actor.locked = true;
      } else if (actor.body.facing == 4) {
        cursorX = player.actor.x;
        cursorY = player.actor.y;
      }
      if (actor.body.finished) {
        actor.locked = false;
        actor.setBodyAnim(actor.body, 9, false);
        restoreCursor(enemies[index]);
      }
    }
  }

  /**
   * Hides a living actor and moves it to the stored cursor position. Dead actors are left alone.
   */
  private static void restoreCursor(Actor actor) {
    if (!actor.dead) {
      actor.body.visible = false;
      actor.setX(cursorX);
      actor.setY(cursorY);
      actor.setBodyAnim(actor.body, 8, true);
    }
  }

  /**
   * Row 0 of terrainColors is refreshed every call. Column 0 is the attack chance in state 2,
   * column 1 is the chance to switch to subState 5 once out of action points, and column 2 is the
   * chance in subState 5. Each is compared with randomInRange(0, 100).
   */
  private void updateAi(Actor actor) {
    int percent;
    // Integer percent. For example, health 40 of 100 gives 40, which selects row 2. Exactly 50
    // also falls to row 2, and 30 or below selects row 3.
    if ((percent = actor.health * 100 / actor.maxHealth()) > 50) {
      terrainColors[0][0] = terrainColors[1][0];
      terrainColors[0][1] = terrainColors[1][1];
      terrainColors[0][2] = terrainColors[1][2];
    } else if (percent > 30) {
      terrainColors[0][0] = terrainColors[2][0];
      terrainColors[0][1] = terrainColors[2][1];
      terrainColors[0][2] = terrainColors[2][2];
    } else {
      terrainColors[0][0] = terrainColors[3][0];
      terrainColors[0][1] = terrainColors[3][1];
      terrainColors[0][2] = terrainColors[3][2];
    }
    switch (actor.state) {
      case 1:
        switch (actor.subState) {
          case 5:
            if (actor.body.finished) {
              // attackSkipped forces this branch regardless of the roll. It is set when the player
              // comes within 5 px vertically in state 2, and it is consumed here.
              if ((randomInRange(0, 100) < terrainColors[0][2]) || (attackSkipped)) {
                attackSkipped = false;
                actor.subState = 7;
                actor.setBodyAnim(actor.body, 5, false);
                actor.stateTime = 1;
                // groupIndex links this actor to its partner in enemies, and that partner's
                // groupIndex links to a second one. Both are revived, and player.target is cleared
                // if it was either of them.
                int index = Sprite.sprites[actor.index].groupIndex;
                if (enemies[index].equals(player.target)) {
                  player.target = null;
                }
                enemies[index].setBodyAnim(enemies[index].body, 9, true);
                enemies[index].locked = false;
                enemies[index].dead = false;
                int other = Sprite.sprites[enemies[index].index].groupIndex;
                if (enemies[other].equals(player.target)) {
                  player.target = null;
                }
                enemies[other].setBodyAnim(enemies[other].body, 9, true);
                enemies[other].locked = false;
                enemies[other].dead = false;
                player.pendingMove = true;
              } else {
                // If the roll fails, the actor builds a 220-point pool. It is drained by 4, 8 or
                // 16 per tick depending on facing, so it lasts between 14 and 55 ticks.
                actor.actionPoints = 220;
                actor.subState = 6;
                actor.setBodyAnim(actor.body, 4, false);
                actor.stateTime = 0;
                player.pendingMove = true;
                player.notifyActor(actor, 1);
              }
            }
            break;
          case 6: {
            int damage = 8;
            if (actor.body.facing == 2) {
              damage = 16;
            } else if (actor.body.facing == 0) {
              damage = 4;
            }
            // Damage is capped to the remaining points, so actionPoints ends at exactly 0 and
            // never goes below it.
            if (damage > actor.actionPoints) {
              damage = actor.actionPoints;
            }
            actor.actionPoints -= damage;
            // 0x2000 is the code 2 shifted into bits 12 and up. The low 12 bits carry the amount.
            applyMove((Body) actor, 0x2000 | damage);
            if (actor.actionPoints <= 0) {
              actor.state = 3;
              actor.setBodyAnim(actor.body, 10, false);
              actor.onReady();
              actor.stateTime = 2;
            }
            break;
          }
          case 7:
            // Runs once per swing: hostileEnabled is cleared as soon as facing passes 4, and it is
            // restored when the animation finishes.
            if ((hostileEnabled) && (actor.body.facing > 4)) {
              hostileEnabled = false;
              int index = Sprite.sprites[actor.index].groupIndex;
              cursorX = player.actor.x;
              cursorY = player.actor.y;
              restoreCursor(enemies[index]);
            }
            if (actor.body.finished) {
              actor.setBodyAnim(actor.body, 1, false);
              actor.state = 2;
              hostileEnabled = true;
              int index = Sprite.sprites[actor.index].groupIndex;
              cursorX = player.actor.x;
              cursorY = player.actor.y;
              if (!enemies[index].locked) {
                restoreCursor(enemies[index]);
              }
              int other = Sprite.sprites[enemies[index].index].groupIndex;
              if (!enemies[other].locked) {
                restoreCursor(enemies[other]);
              }
            }
            break;
          case 8:
            if (actor.ready) {
              actor.setBodyAnim(actor.body, 1, false);
              actor.state = 2;
            }
            break;
        }
        break;
      case 2: {
        if (actor.path == null) {
          return;
        }
        int dx = player.actor.x - actor.body.x;
        int dy = player.actor.y - actor.body.y;
        // Only attempts the attack when the player is inside the actor's range vertically and
        // within speed-5 horizontally, and no block is active.
        if ((actor.range > Math.abs(dy)) && (actor.speed - 5 > Math.abs(dx)) && (!blockActive)) {
          if (randomInRange(0, 100) < terrainColors[0][0]) {
            actor.setBodyAnim(actor.body, 3, false);
            actor.ready = false;
            player.pendingMove = true;
            player.notifyActor(actor, 1);
            actor.state = 1;
            actor.subState = 8;
            break;
          }
        }
        // Checked even after the attack roll failed. A negative dy (player above) also counts as
        // under 5.
        if (dy < 5) {
          attackSkipped = true;
          actor.state = 1;
          actor.subState = 5;
          actor.setBodyAnim(actor.body, 0, false);
        }
        if (actor.waiting) {
          switch (randomInRange(0, 1)) {
            case 0:
              int randomAction = actor.pickAction();
              actor.setDirection(randomAction);
              actor.setBodyAnim(actor.body, 2, false);
              actor.attackMode = 0;
              actor.waiting = false;
              break;
            case 1:
              actor.attackMode = 1;
              actor.setBodyAnim(actor.body, 1, false);
              break;
          }
          // Only one of waiting and acting happens per tick.
          break;
        }
        if (actor.actionPoints <= 0) {
          actor.waiting = true;
          if (randomInRange(0, 100) < terrainColors[0][1]) {
            actor.state = 1;
            actor.subState = 5;
            actor.setBodyAnim(actor.body, 0, false);
          }
          break;
        }
        switch (actor.attackMode) {
          case 0: {
            int damage;
            if ((damage = actor.rollDamage()) > actor.actionPoints) {
              damage = actor.actionPoints;
            }
            actor.actionPoints -= damage;
            // + binds tighter than <<, so this is (damage+1)<<12 | amount. For example,
            // actor.damage 1 and amount 5 give 0x2005. amount must stay below 4096 to keep out of
            // the code bits.
            applyMove((Body) actor, actor.damage + 1 << 12 | damage);
            break;
          }
          case 1:
            if (actor.body.finished) {
              actor.setBodyAnim(actor.body, 2, false);
              actor.waiting = true;
              actor.actionPoints = 0;
            }
            break;
        }
        break;
      }
      case 3:
        if (actor.body.finished) {
          actor.setBodyAnim(actor.body, 1, false);
          actor.state = 2;
        }
        break;
      case 6:
        // A timed-out substate 6 ends the drain pool at once, the same way running out of points
        // does.
        if (actor.isTimeUp(System.currentTimeMillis())) {
          if (actor.subState != 6) {
            actor.setBodyAnim(actor.body, 1, false);
            actor.state = 2;
          } else {
            actor.actionPoints = 0;
            actor.state = 3;
            actor.setBodyAnim(actor.body, 10, false);
            actor.onReady();
            actor.stateTime = 2;
          }
          hostileEnabled = true;
          return;
        }
        break;
    }
  }

  /**
   * Returns true while the actor is dying or dead and its turn is used up. Returns false for a
   * living actor and on the tick it is queued to respawn.
   */
  private boolean advanceUnitTurn(Actor actor) {
    if ((actor.health <= 0) || (actor.dead)) {
      if (actor.health <= 0) {
        // Health is refilled when the death starts, so this branch runs only once per death.
        actor.health = actor.maxHealth();
        actor.dead = true;
        actor.fresh = false;
        actor.reset();
        startUnitAction(actor);
      } else {
        if (actor.body.finished) {
          if (actor.kind != 4) {
            actor.body.visible = true;
          }
          actor.body.finished = false;
          if (actor.kind == 9) {
            // kind 9 launches the turrets from 17 px below its origin and skips the defeat
            // handling and the respawn timer.
            activateTurrets(actor.x, actor.y + 17);
            openMapNode(actor);
            return true;
          }
          if (actor.kind != 14) {
            applyDefeat(actor);
          }
          int dim1 = actor.body.frameIds[0];
          openMapNode(actor);
          // These frame ids stay down: no respawn timer is started for them.
          if ((dim1 == 3) || (dim1 == 4) || (dim1 == 5) || (dim1 == 6) || (dim1 == 200)) {
            return true;
          }
          long now = System.currentTimeMillis();
          actor.resetTimer(now);
        }
        long now = System.currentTimeMillis();
        // kinds 4 and 9 never respawn through this path.
        if ((actor.awaiting) && (actor.isTimeUp(now)) && (actor.kind != 4) && (actor.kind != 9)) {
          actor.body.visible = false;
          actor.clearPath();
          actor.dead = false;
          actor.queued = true;
          if (actor.kind == 14) {
            actor.setBodyAnim(actor.body, 7, false);
          } else {
            actor.setBodyAnim(actor.body, 17, false);
          }
          return false;
        }
      }
      return true;
    }
    return false;
  }

  private static void openMapNode(Actor actor) {
    // Frame 6 opens its node only while the player's slot for targetIndex exists and is busy.
    // Frames 100, 400 and 500 need only a targetIndex of 0 or more.
    if (actor.body.frameIds[0] == 6) {
      int slot;
      if ((slot = player.findSlot(actor.targetIndex)) >= 0) {
        if (player.isSlotBusy(slot)) {
          int actorIndex = actor.targetIndex;
          // Clearing slot 2 before the scene change keeps it from being carried into scene 9.
          Actions.slots[2] = -1;
          setScene(9);
          player.coins = player.readCoins();
          setAnimation();
          blockActive = false;
          Actions.queue(actorIndex, true);
          Actions.start(actorIndex);
          Actions.finish();
        }
      }
    } else {
      int actorIndex;
      if (((actor.body.frameIds[0] == 100) || (actor.body.frameIds[0] == 400) || (actor.body.frameIds[0] == 500)) &&
        ((actorIndex = actor.targetIndex) > -1)) {
        setScene(9);
        player.coins = player.readCoins();
        setAnimation();
        blockActive = false;
        Actions.queue(actorIndex, true);
        Actions.start(actorIndex);
        Actions.finish();
      }
    }
  }

  private static void startUnitAction(Actor actor) {
    if (actor.kind == 4) {
      player.menuActor.state = 7;
      actor.setBodyAnim(actor.body, 7, false);
      actor.body.selectable = false;
    } else {
      if (actor.kind == 9) {
        actor.setBodyAnim(actor.body, 4, false);
        actor.body.selectable = false;
        for (int i = 0; i < linkedEnemies.length; i++) {
          enemies[linkedEnemies[i]].body.visible = true;
        }
        return;
      }
      if (actor.kind == 14) {
        actor.setBodyAnim(actor.body, 13, false);
        actor.body.selectable = false;
      } else if (actor.kind == 5) {
        actor.setBodyAnim(actor.body, 9, false);
        int index = Sprite.sprites[actor.index].groupIndex;
        // The menu actor's state 7, set by a kind 4 death, takes priority and is not overridden by
        // state 6.
        if ((enemies[index].dead) && (player.menuActor.state != 7)) {
          player.menuActor.state = 6;
          player.menuActor.setBodyAnim(player.menuActor.body, 6, true);
          player.menuActor.resetTimer(System.currentTimeMillis());
        }
      } else {
        actor.body.selectable = false;
        actor.setBodyAnim(actor.body, 16, false);
      }
    }
  }

  /**
   * Visible actors are checked against their group's partner or their player slot and may be
   * queued for respawn. Hidden actors in mode 2 only copy fresh from the partner.
   */
  private static void checkAttackTarget(Actor actor) {
    int attackType = actor.mode;
    if (actor.body.visible) {
      switch (attackType) {
        case 1:
        case 2:
          return;
        case 3:
          if (!actor.dead) {
            int spriteIndex = actor.index;
            int index = Sprite.sprites[spriteIndex].groupIndex;
            if ((enemies[index].fresh) && (enemies[index].body.finished)) {
              actor.body.visible = false;
              actor.clearPath();
              actor.dead = false;
              actor.queued = true;
              actor.setBodyAnim(actor.body, 17, false);
              actor.kind = 1;
              return;
            }
          }
          break;
        case 4: {
          int spriteIndex = actor.index;
          int index = Sprite.sprites[spriteIndex].groupIndex;
          if ((enemies[index].fresh) && (enemies[index].body.finished)) {
            actor.body.visible = false;
            actor.clearPath();
            actor.dead = false;
            actor.queued = true;
            actor.setBodyAnim(actor.body, 17, true);
            actor.kind = 1;
            return;
          }
          break;
        }
        case 5:
        case 6:
          if (!actor.dead) {
            int slot;
            if ((slot = player.findSlot(actor.targetIndex)) >= 0) {
              if (!player.isSlotBusy(slot)) {
                actor.mode = 1;
                actor.body.visible = false;
                actor.clearPath();
                actor.dead = false;
                actor.queued = true;
                actor.setBodyAnim(actor.body, 17, false);
                actor.kind = 2;
              }
            }
          }
          break;
      }
    } else {
      switch (attackType) {
        case 2: {
          int spriteIndex;
          // Index 0 is skipped. Only sprite indices from 1 up are looked up.
          if ((spriteIndex = actor.index) < 1) {
            return;
          }
          int index = Sprite.sprites[spriteIndex].groupIndex;
          if (enemies[index].fresh) {
            actor.fresh = true;
            actor.kind = 1;
          }
          break;
        }
      }
    }
  }

  private void moveUnitTowardTarget(Actor actor) {
    int temp_val = actor.targetX - actor.body.x;
    int temp_val2 = actor.targetY - actor.body.y;
    int axis;
    // move along the longer axis; a tie is broken at random
    if (Math.abs(temp_val) > Math.abs(temp_val2)) {
      axis = 1;
    } else if ((Math.abs(temp_val) < Math.abs(temp_val2)) || (randomInRange(0, 1) >= 1)) {
      axis = 2;
    } else {
      axis = 1;
    }
    int result;
    switch (axis) {
      case 1:
        if (temp_val > 0) {
          // Low 12 bits of 0 mean this axis was blocked, so the move is tried on the other axis
          // instead of facing a wall.
          if (((result = moveOrSlide(actor.body, 3)) & 0xFFF) == 0) {
            stepVertical(actor, temp_val2);
            return;
          }
          actor.setDirection(3);
          actor.setBodyAnim(actor.body, 3, false);
          applyMove((Body) actor, result);
        } else {
          if (((result = moveOrSlide(actor.body, 2)) & 0xFFF) == 0) {
            stepVertical(actor, temp_val2);
            return;
          }
          actor.setDirection(2);
          actor.setBodyAnim(actor.body, 2, false);
          applyMove((Body) actor, result);
        }
        break;
      case 2:
        if (temp_val2 > 0) {
          if (((result = moveOrSlide(actor.body, 1)) & 0xFFF) == 0) {
            stepHorizontal(actor, temp_val);
            return;
          }
          actor.setDirection(1);
          actor.setBodyAnim(actor.body, 1, false);
          applyMove((Body) actor, result);
        } else {
          if (((result = moveOrSlide(actor.body, 0)) & 0xFFF) == 0) {
            stepHorizontal(actor, temp_val);
            return;
          }
          actor.setDirection(0);
          actor.setBodyAnim(actor.body, 0, false);
          applyMove((Body) actor, result);
        }
        break;
    }
  }

  private void updateUnitPath(Actor actor) {
    int damage = 0;
    int mode;
    switch (mode = actor.mode) {
      case 1:
        if (actor.waiting) {
          // The attack or defend amount becomes the number of ticks to act, decremented by 1 per
          // tick.
          actor.actionPoints = startUnitAttack(actor, randomInRange(0, 1));
          actor.waiting = false;
        } else if (actor.actionPoints <= 0) {
          actor.waiting = true;
        } else {
          switch (actor.attackMode) {
            case 0:
              // Here actor.damage is used as the direction code for moveOrSlide.
              applyMove((Body) actor, moveOrSlide(actor.body, actor.damage));
              break;
          }
          actor.actionPoints -= 1;
        }
        break;
      case 2:
        if (actor.path == null) {
          return;
        }
        if (actor.waiting) {
          switch (randomInRange(0, 1)) {
            case 0:
              int dir = actor.pickAction();
              performAttack(actor, dir);
              actor.attackMode = 0;
              actor.waiting = false;
              break;
            case 1:
              actor.attackMode = 1;
              break;
          }
        } else if (actor.actionPoints <= 0) {
          actor.waiting = true;
        } else {
          switch (actor.attackMode) {
            case 0:
              if ((damage = actor.rollDamage()) > actor.actionPoints) {
                damage = actor.actionPoints;
              }
              actor.actionPoints -= damage;
              applyMove((Body) actor, actor.damage + 1 << 12 | damage);
              break;
            case 1:
              actor.waiting = true;
              actor.actionPoints = 0;
              break;
          }
        }
        break;
    }
  }

  private int startUnitAttack(Actor actor, int action) {
    int value = 0;
    switch (action) {
      case 0: {
        int direction = randomInRange(0, 3);
        value = performAttack(actor, direction);
        actor.attackMode = 0;
        break;
      }
      case 1: {
        int direction = randomInRange(0, 3);
        value = performDefend(actor, direction);
        actor.attackMode = 1;
        break;
      }
    }
    return value;
  }

  /**
   * Animations 0 to 3 are used when the actor is not selectable, and 18 to 21 when it is. Returns
   * randomInRange(2, 6) as the action amount.
   */
  private static int performAttack(Actor actor, int dir) {
    int amount = randomInRange(2, 6);

    actor.setDirection(dir);
    switch (dir) {
      case 0:
        if (!actor.selectable) {
          actor.setBodyAnim(actor.body, 0, false);
        } else {
          actor.setBodyAnim(actor.body, 18, false);
        }
        break;
      case 1:
        if (!actor.selectable) {
          actor.setBodyAnim(actor.body, 1, false);
        } else {
          actor.setBodyAnim(actor.body, 19, false);
        }
        break;
      case 2:
        if (!actor.selectable) {
          actor.setBodyAnim(actor.body, 2, false);
        } else {
          actor.setBodyAnim(actor.body, 20, false);
        }
        break;
      case 3:
        if (!actor.selectable) {
          actor.setBodyAnim(actor.body, 3, false);
        } else {
          actor.setBodyAnim(actor.body, 21, false);
        }
        break;
    }
    return amount;
  }

  /**
   * Same pattern as performAttack, using animations 4 to 7 or 22 to 25, with an amount from
   * randomInRange(1, 5).
   */
  private static int performDefend(Actor actor, int dir) {
    int amount = randomInRange(1, 5);

    actor.setDirection(dir);
    switch (dir) {
      case 0:
        if (!actor.selectable) {
          actor.setBodyAnim(actor.body, 4, false);
        } else {
          actor.setBodyAnim(actor.body, 22, false);
        }
        break;
      case 1:
        if (!actor.selectable) {
          actor.setBodyAnim(actor.body, 5, false);
        } else {
          actor.setBodyAnim(actor.body, 23, false);
        }
        break;
      case 2:
        if (!actor.selectable) {
          actor.setBodyAnim(actor.body, 6, false);
        } else {
          actor.setBodyAnim(actor.body, 24, false);
        }
        break;
      case 3:
        if (!actor.selectable) {
          actor.setBodyAnim(actor.body, 7, false);
        } else {
          actor.setBodyAnim(actor.body, 25, false);
        }
        break;
    }
    return amount;
  }
}
