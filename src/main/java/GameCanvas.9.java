import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  public static int selectedSlot;
  public static Graphics screenGraphics;
  public static int tileSize = 18;
  private String[] menuItems = {"START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT"};
  public static String pendingText = null;
  public static int animFrame;
  public static boolean introDone = false;
  public static boolean actionLocked = false;
  public static boolean paused = false;
  public static int areaIndex = 0;
  public static int lives = 0;
  private static int viewWidth;
  private static int viewHeight;
  private static int cameraX;
  private static int cameraY;
  public static Sprite[] itemSlots = new Sprite[5];
  public static int gridColumns = 4;
  public static int currentMode = -1;
  public static int hoverIndex2 = -1;
  public static int[] distPair = new int[2];
  public static final int[] keyMasks = {4, 256, 16, 64, 32, 2, 8, 128, 512, 2048, 1, 1024};
  public static int[] keyStates = new int[12];
  public static int cityIndex = 0;
  public static boolean dirty = false;
  private static long[] hashTable = new long[256];
  public static Player2 player;
  public static int currentTurnUnit = -1;
  private int scrollOffset1 = 0;
  public static Actor[] enemies;
  private int[][] hotSpots = {{88,175},{142,92},{26,92}};
  public int[][] levelGroups = {{101,102,103,201,301,304},{104,105,106,108,202,302,305},{107,109,110,111,203,303,306},{112,113,114,204,205}};
  public static Vector messageQueue = new Vector();
  private boolean awaitingInput = false;
  private int dropX2;
  private int dropY2;
  private int[] knockStep = new int[2];
  private int[] knockLimit = new int[2];
  public static Vector eventQueue = new Vector();
  private static int hoverIndex;
  public static boolean attackFlag = false;
  private static boolean animBusy = false;
  public static boolean blockActive = false;
  public static int frameCount = 0;
  public short[] itemIds = new short[50];
  public short[] itemCounts = new short[50];
  public static boolean choiceActive;
  public static int hitCount;
  public static int hitCount2;
  public static int mapX;
  public static int damageTimer;
  public static int cursorMode;
  public static int currentState;
  public static Point gridLeft;
  public static Point gridRight;
  public static Point bottomLeftCell;
  public static Point bottomBounds;
  public int hpCurrent;
  public int hpMax;
  public int cullLeft;
  public int cullTop;
  public int cullBottom;
  public int frameIndex;

  // moves an enemy towards the player or lets it attack when the player is in reach
  private void updateMovement2(Actor m) {
    int dx = player.actor.posX - m.sprite.posX;
    int dy = player.actor.posY - m.sprite.posY;
    int dir;
    int adx = Math.abs(dx);
    int ady = Math.abs(dy);

    // 1 = mostly horizontal, 2 = mostly vertical, 3 = equal distances
    if (adx > ady) {
      dir = 1;
    }
    else if (adx < ady) {
      dir = 2;
    }
    else dir = 3;

    // check for attacks
    int attacked = 0;

    if (m.dir == 0 || m.dir == 1) {
      if (m.reachY > ady && (m.reachX - 5) > adx) {
        if (!blockActive) // no attack while the player is blocking
          attacked = 1;
      }
    }
    else if (m.dir == 2 || m.dir == 3) {
      if (m.reachX > adx && (m.reachY - 5) > ady) {
        if (!blockActive) // no attack while the player is blocking
          attacked = 1;
      }
    }

    if (attacked == 1) {
      // An enemy in reach with a negative even state only plays its facing animation and stops,
      // without dealing a hit.
      if (m.state < 0 && m.state % 2 == 0 && m.alive) {
        int animIndex = 4 + m.dir;
        m.playAnim(m.sprite, animIndex, false);
        m.stop();
        return;
      }

      int animIndex = 8 + m.dir;
      m.playAnim(m.sprite, animIndex, false);
      // alive is cleared before resolveHit so that a second call in the same frame cannot land the
      // hit again.
      if (m.alive) {
        m.stop();
        m.alive = false;
        player.hitPending = true;
        player.resolveHit(m, m.dir);
      }
      return;
    }

    // A dead enemy still gets the attack check above but never moves.
    if (!m.alive) return;

    if (m.state == 3) {
      int animIndex = 4 + m.dir;
      m.playAnim(m.sprite, animIndex, false);
      m.retreat();
      return;
    }

    if (m.state >= 4) {
      m.reset();
      m.moving = false;
      int animIndex = 8 + m.dir;
      m.playAnim(m.sprite, animIndex, false);
      m.alive = false;
      player.hitPending = true;
      player.resolveHit(m, m.dir);
      return;
    }

    if (m.state > 3) {
      m.retreat();
      return;
    }

    switch (dir) {
    case 1:
      {
        if (dx > 0) {
          int moveCode = moveOrSlide(m.sprite, 3);
          // A zero distance in the low 12 bits means the horizontal step is blocked, so the enemy
          // tries the vertical axis instead.
          if ((moveCode & 0xfff) == 0) {
            stepVertical(m, dy);
            return;
          }
          m.setDirectionTo(3);
          m.playAnim(m.sprite, 3, false);
          applyMove(m, moveCode);
          return;
        }
        int moveCode = moveOrSlide(m.sprite, 2);
        if ((moveCode & 0xfff) == 0) {
          stepVertical(m, dy);
          return;
        }
        m.setDirectionTo(2);
        m.playAnim(m.sprite, 2, false);
        applyMove(m, moveCode);
        return;
      }
    case 2:
      {
        if (dy > 0) {
          int moveCode = moveOrSlide(m.sprite, 1);
          if ((moveCode & 0xfff) == 0) {
            stepHorizontal(m, dx);
            return;
          }
          m.setDirectionTo(1);
          m.playAnim(m.sprite, 1, false);
          applyMove(m, moveCode);
          return;
        }
        int moveCode = moveOrSlide(m.sprite, 0);
        if ((moveCode & 0xfff) == 0) {
          stepHorizontal(m, dx);
          return;
        }
        m.setDirectionTo(0);
        m.playAnim(m.sprite, 0, false);
        applyMove(m, moveCode);
        return;
      }
    case 3:
      {
        // On an exact diagonal the enemy moves on both axes in one update, but only the vertical
        // direction is set as facing.
        int moveCode;
        if (dx > 0) {
          moveCode = moveOrSlide(m.sprite, 3);
        }
        else {
          moveCode = moveOrSlide(m.sprite, 2);
        }
        applyMove(m, moveCode);

        int moveCode2;
        int vertical;
        if (dy > 0) {
          moveCode2 = moveOrSlide(m.sprite, 1);
          vertical = 1;
        }
        else {
          moveCode2 = moveOrSlide(m.sprite, 0);
          vertical = 0;
        }
        m.setDirectionTo(vertical);
        m.playAnim(m.sprite, vertical, false);
        applyMove(m, moveCode2);
        break;
      }
    default:
      break;
    }
  }

  private void stepHorizontal(Actor m, int dx) {
    if (dx > 0) {
      int moveCode = moveOrSlide(m.sprite, 3);
      m.setDirectionTo(3);
      m.playAnim(m.sprite, 3, false);
      applyMove(m, moveCode);
      return;
    }
    int moveCode = moveOrSlide(m.sprite, 2);
    m.setDirectionTo(2);
    m.playAnim(m.sprite, 2, false);
    applyMove(m, moveCode);
  }

  private void stepVertical(Actor m, int dy) {
    if (dy > 0) {
      int moveCode = moveOrSlide(m.sprite, 1);
      m.setDirectionTo(1);
      m.playAnim(m.sprite, 1, false);
      applyMove(m, moveCode);
      return;
    }
    int moveCode = moveOrSlide(m.sprite, 0);
    m.setDirectionTo(0);
    m.playAnim(m.sprite, 0, false);
    applyMove(m, moveCode);
  }

  private static boolean isPathClear(Actor m, int dir) {
    if (dir == 2) {
      // get position of monster's attack point
      int tx = m.sprite.posX;
      int ty = m.sprite.posY;
      switch (m.dir) {
      case 0:
        ty -= m.step;
        break;
      case 1:
        ty += m.step;
        break;
      case 2:
        tx -= m.step;
        break;
      case 3:
        tx += m.step;
        break;
      default:
        break;
      }

      int distTarget = pairDistance(tx - player.actor.posX, ty - player.actor.posY);

      // For dir 2 the distance is measured from the point one step ahead of the enemy in its
      // facing direction, not from its centre.
      if (distTarget > m.range && !m.hasTarget)
        return false;
      return true;
    }

    int dist = pairDistance(m.sprite.posX - player.actor.posX, m.sprite.posY - player.actor.posY);

    int distOld = pairDistance(m.sprite.posX - m.lastX, m.sprite.posY - m.lastY);

    // An enemy that has strayed more than nearRange from its last anchor point drops its target
    // and falls back to the sight-range check.
    if (distOld > m.nearRange) {
      m.hasTarget = false;
    }

    if (dist > m.sightRange && !m.hasTarget)
      return false;
    return true;
  }

  private void performAttack(Actor m) {
    int itemIndex = m.sprite.attrs[9];
    player.rewardItem(itemIndex);

    if (m.gold > 0) {
      player.addGold(m.gold);
    }

    int exp;
    // Experience is the enemy's power scaled by a random 80 to 120 percent, with a minimum of 1;
    // power 10 gives 8 to 12.
    if ((exp = m.power * randomInRange(80, 120) / 100) < 1) {
      exp = 1;
    }

    addMessage(4, exp);
    player.addExp(exp);

    int animIndex = randomInRange(0, 1000);
    // Aggression is a drop chance in tenths of a percent out of 1000, so aggression 15 gives a 150
    // in 1000 chance.
    if (animIndex < m.aggression * 10)
      addEffect(m, m.sprite.posX, m.sprite.posY);
  }

  private void addEffect(Actor m, int x, int y) {
    // Stronger enemies may draw from later groups; power 25 allows groups 0 to 2, and anything 30
    // or above is capped at the last group.
    int maxIndex = m.power / 10;
    if (maxIndex > levelGroups.length - 1)
      maxIndex = levelGroups.length - 1;
    int effectIndex = randomInRange(0, maxIndex);
    int maxIndex2 = levelGroups[effectIndex].length;
    if (maxIndex2 > 0)
      maxIndex2--;
    int effectIndex2 = randomInRange(0, maxIndex2);
    // Group entries encode image and slot as image*100+slot, so 304 gives image 3, slot 4.
    int imageNo = levelGroups[effectIndex][effectIndex2] / 100;
    int slotNo = levelGroups[effectIndex][effectIndex2] % 100;

    long time = System.currentTimeMillis();
    // The time is split into high and low 32-bit halves to fit the int array; drawEffects rebuilds
    // the long from slots 6 and 7.
    int tHi = (int) ((time >> 32) & 0xFFFFFFFF);
    int tLow = (int) (time & 0xFFFFFFFF);

    // Entry layout: x, y, image number, slot number, count, seconds left, time high, time low,
    // blink period, blink counter.
    messageQueue.addElement(new int[]{x, y,
        imageNo, slotNo, 1,
        20, tHi, tLow, 10, 10});
  }

  private static void drawEffects(Graphics g, int xOff, int yOff) {
    if (dirty)
      return;
    for (int i = 0; i < messageQueue.size(); i++) {
      int[] item = (int[]) messageQueue.elementAt(i);

      // While more than 7 seconds remain the icon is drawn every frame; after that it blinks.
      if (item[5] > 7) {
        drawIcon(g, 28, item[0] - 8 - xOff, item[1] - 16 - yOff);
      }
      else {
        // blink faster as the effect runs out
        if (item[9] > 0) {
          item[9]--;
        }
        else {
          // The blink period item[8] shrinks by one each cycle down to a floor of 2, and item[9]
          // counts down within a cycle; the icon shows only in the upper half of the countdown, so
          // blinking speeds up as the effect ages.
          item[8]--;
          if (item[8] < 2)
            item[8] = 2;
          item[9] = item[8];
        }

        if (item[9] > item[8] / 2)
          drawIcon(g, 28, item[0] - 8 - xOff, item[1] - 16 - yOff);
      }

      long now = System.currentTimeMillis();
      // The spawn time is stored as two ints because the entry is an int array; the halves are
      // rejoined with unsigned masks so a negative low word does not sign-extend into the high
      // word.
      long etime = ((item[6] & 0xFFFFFFFFL) << 32) | (item[7] & 0xFFFFFFFFL);

      // Each entry loses one unit of item[5] per elapsed second; the timestamp is reset on each
      // decrement, so a start value of 20 keeps an effect for roughly 20 seconds.
      if (now - etime > 1000L) {
        item[6] = (int) ((now >> 32) & 0xFFFFFFFF);
        item[7] = (int) (now & 0xFFFFFFFF);

        item[5]--;

        if (item[5] <= 0)
          messageQueue.removeElementAt(i);
        else
          messageQueue.setElementAt(item, i);
      }
    }
  }

  private void tryKnockback() {
    for (int i = 0; i < messageQueue.size(); i++) {
      int[] item = (int[]) messageQueue.elementAt(i);
      byte[] offsets = player.actor.sheet.getFrameOffsetData(player.actor.frame);
      boolean hit = rectsOverlap(gridLeft.lookup(player.actor.posX + offsets[0], player.actor.posY + offsets[1]),
          gridRight.lookup(player.actor.posX + offsets[2], player.actor.posY + offsets[3]),
          bottomLeftCell.lookup(item[0] - 8, item[1] - 16),
          bottomBounds.lookup(item[0] + 8, item[1]));

      if (hit) {
        boolean pay = player.canPay(item[2], item[3], item[4]);
        if (pay) {
          // start animation of item being moved to inventory
          dropX2 = item[0] - cameraX;
          dropY2 = item[1] - cameraY;
          // The collected icon flies toward screen point (10,10); each frame moves it a tenth of
          // the starting offset.
          int landX = 10 - dropX2;
          int landY = 10 - dropY2;

          knockLimit[0] = Math.abs(landX);
          knockLimit[1] = Math.abs(landY);

          knockStep[0] = landX / 10;
          knockStep[1] = landY / 10;

          // With both steps zero the icon is already within 10 pixels of the target and no flight
          // is started.
          if (knockStep[0] != 0 || knockStep[1] != 0)
            awaitingInput = true;

          // The entry is removed and the method returns at once, so the removal cannot disturb the
          // loop index.
          messageQueue.removeElementAt(i);
          addMessage(item[2], 0);
          return;
        }
        // The player touched an item but canPay refused it; a dialog is shown and the item stays
        // on the map.
        setDialogText(messages[11]);
        return;
      }
    }
  }

  private void drawKnockback(Graphics g) {
    if (awaitingInput) {
      dropX2 += knockStep[0];
      dropY2 += knockStep[1];

      int diffX = 10 - dropX2;
      int diffY = 10 - dropY2;

      // The flight stops once the distance to the target grows rather than shrinks, meaning the
      // icon has overshot the target.
      if (Math.abs(diffX) > knockLimit[0] || Math.abs(diffY) > knockLimit[1])
        awaitingInput = false;

      drawIcon(g, 28, dropX2, dropY2);

      knockLimit[0] = Math.abs(diffX);
      knockLimit[1] = Math.abs(diffY);
    }
  }

  private static void drawMessages(Graphics g) {
    if (eventQueue.size() > 0) {
      int[] event = (int[]) eventQueue.firstElement();

      int id = event[0];
      int value = event[1];

      g.setClip(3, 173, 173, 32);
      drawFrameRow(g, 42, 3, hoverIndex + 3, 0);

      if (id == 1 || id == 2)
        drawFrameRow(g, 43, 31, hoverIndex + 3, 0);
      else if (id == 3)
        drawFrameRow(g, 44, 31, hoverIndex + 3, 0);
      else if (id == 4) {
        drawFrameRow(g, 45, 31, hoverIndex + 3, 0);
        // The value is drawn only during the first few frames, while the row is still near the
        // bottom of the clip area.
        if (hoverIndex + 9 > 168) {
          drawNumber(g, value, 62, hoverIndex + 3, 1, 0);
        }
      }
      else if (id == 5) {
        drawFrameRow(g, 46, 31, hoverIndex + 3, 0);
        if (hoverIndex + 9 > 168) {
          drawNumber(g, value, 62, hoverIndex + 3, 1, 0);
        }
      }

      // scroll the message up, then drop it and start the next one
      if (hoverIndex > 160) {
        // The message scrolls up faster when more are queued; it is dropped once hoverIndex
        // reaches 160 or less.
        hoverIndex -= eventQueue.size();
        return;
      }
      eventQueue.removeElementAt(0);
    }

    // The scroll start position is reset each frame the current message is not still scrolling, so
    // the next message begins at 192.
    hoverIndex = 192;
  }

  public static void addMessage(int id, int value) {
    eventQueue.addElement(new int[] {id, value});
  }

  // the upper 4 bits of moveCode hold the direction, the lower 12 bits the distance
  private static void applyMove(Body m, int moveCode) {
    int dir = (moveCode & 0xF000) >> 12;
    int dist = moveCode & 0xFFF;
    // Direction codes are 1 up, 2 down, 3 left, 4 right; a code of 0 or a zero distance does
    // nothing.
    switch (dir - 1) {
    case 0:
      m.moveY(-dist);
      return;
    case 1:
      m.moveY(dist);
      break;
    case 2:
      m.moveX(-dist);
      return;
    case 3:
      m.moveX(dist);
      return;
    default:
      break;
    }
  }

  private void updateGame() {
    if (!choiceActive) {
      updateActors();
    }

    updateCamera();

    // Input handling runs only while tileSize is 4; otherwise only actors and the camera update
    // this frame.
    if (tileSize != 4) {
      return;
    }

    // Codes 65536 and up are tested next to the keyStates entries, so each action also responds to
    // a second key code.
    if ((isLongPress(keyStates[4]) || isLongPress(65536)) && canMoveFreely() && player.alive && player.hasSkill()) {
      if (!animBusy) {
        int animIndex = 0;
        switch (player.dir) {
        case 0:
          animIndex = 3;
          break;
        case 1:
          animIndex = 7;
          break;
        case 2:
          animIndex = 11;
          break;
        case 3:
          animIndex = 15;
          break;
        default:
          break;
        }

        player.playAnim(Sprite.spriteTable[selectedSlot], animIndex, true);
        animBusy = true;
        blockActive = true;
        player.setDirectionTo(-4);
        endSelection();
        player.endTurn();

        // All enemy targets are cleared when the player attacks, so each enemy picks a target
        // again.
        if (enemies != null) {
          for (int i = 0; i < enemies.length; i++) {
            enemies[i].targetIndex = -1;
          }
        }
      }
    }
    else if ((isHeldOrPressed(keyStates[4]) || isHeldOrPressed(65536)) && !player.stunned && player.alive) {
      if (!animBusy) {
        int animIndex = 0;

        switch (player.dir) {
        case 0:
          animIndex = 0;
          // A 25 percent chance selects the alternate attack animation for the current facing.
          if (randomInRange(0, 100) < 25) {
            animIndex = 1;
          }
          break;
        case 1:
          animIndex = 4;
          if (randomInRange(0, 100) < 25) {
            animIndex = 5;
          }
          break;
        case 2:
          animIndex = 8;
          if (randomInRange(0, 100) < 25) {
            animIndex = 9;
          }
          break;
        case 3:
          animIndex = 12;
          if (randomInRange(0, 100) < 25) {
            animIndex = 13;
          }
          break;
        default:
          break;
        }

        player.playAnim(Sprite.spriteTable[selectedSlot], animIndex, true);
        animBusy = true;
        attackFlag = false;
        player.setDirectionTo(-4);

        if (enemies != null) {
          for (int i = 0; i < enemies.length; i++) {
            enemies[i].targetIndex = -1;
          }
        }
      }
    }
    else if (isPressed(keyStates[7]) && !player.stunned && player.alive && currentMode == -1 && player.skills[0] != null) {
      if (!animBusy) {
        player.actionSlot = 0;
        currentMode = 6;
        gridColumns = 3;
        itemSlots[gridColumns].playAnim(0, true);
        useMenuOption(currentMode);
      }
    }
    else if (isPressed(keyStates[8]) && !player.stunned && player.alive && currentMode == -1 && player.skills[1] != null) {
      if (!animBusy) {
        player.actionSlot = 1;
        currentMode = 6;
        gridColumns = 3;
        itemSlots[gridColumns].playAnim(0, true);
        useMenuOption(currentMode);
      }
    }
    else if (isPressed(keyStates[5]) && !player.stunned && player.alive && currentMode == -1 && player.actionIds[0] != -1) {
      if (!animBusy) {
        currentMode = player.actionIds[0];
        player.pendingAction = player.actionIds[0];
        useMenuOption(currentMode);
      }
    }
    else if (isPressed(keyStates[6]) && !player.stunned && player.alive && currentMode == -1 && player.actionIds[1] != -1) {
      if (!animBusy) {
        currentMode = player.actionIds[1];
        player.pendingAction = player.actionIds[1];
        useMenuOption(currentMode);
      }
    }
    else if (isPressed(keyStates[10]) && player.alive) {
      selectTarget();
    }
    else if ((isHeld(keyStates[3]) || isHeld(8192)) && !player.stunned) {
      // The player only moves once the walk animation for that facing, 12 standing or 4 crouching,
      // is already playing; the first press just turns and starts it.
      if (player.dir == 3 && player.actor.state == (!player.crouching ? 12 : 4)) {
        // Within 64 pixels of the screen edge attackFlag is set and nextDir records the direction
        // for the edge handling.
        if (cameraX + viewWidth - player.actor.posX <= 64) {
          attackFlag = true;
          player.nextDir = 3;
        }
        else {
          attackFlag = false;
        }

        int moveCode = moveOrSlide(player.actor, 3);
        applyMove(player, moveCode);
      }
      else {
        player.setDirectionTo(3);

        animBusy = false;
        attackFlag = false;

        if (player.crouching) {
          player.playAnim(Sprite.spriteTable[0], 4, true);
        }
        else {
          player.playAnim(Sprite.spriteTable[0], 12, true);
        }
      }
    }
    else if ((isHeld(keyStates[2]) || isHeld(4096)) && !player.stunned) {
      if (player.dir == 2 && player.actor.state == (!player.crouching ? 14 : 6)) {
        if (player.actor.posX - cameraX <= 64) {
          attackFlag = true;
          player.nextDir = 2;
        }
        else {
          attackFlag = false;
        }

        int moveCode = moveOrSlide(player.actor, 2);
        applyMove(player, moveCode);
      }
      else {
        player.setDirectionTo(2);

        animBusy = false;
        attackFlag = false;

        if (player.crouching) {
          player.playAnim(Sprite.spriteTable[0], 6, true);
        }
        else {
          player.playAnim(Sprite.spriteTable[0], 14, true);
        }
      }
    }
    else if ((isHeld(keyStates[0]) || isHeld(16384)) && !player.stunned) {
      if (player.dir == 0 && player.actor.state == (!player.crouching ? 8 : 0)) {
        if (player.actor.posY - 32 - cameraY <= 64) {
          attackFlag = true;
          player.nextDir = 0;
        }
        else {
          attackFlag = false;
        }

        int moveCode = moveOrSlide(player.actor, 0);
        applyMove(player, moveCode);
      }
      else {
        player.setDirectionTo(0);

        animBusy = false;
        attackFlag = false;

        if (player.crouching) {
          player.playAnim(Sprite.spriteTable[0], 0, true);
        }
        else {
          player.playAnim(Sprite.spriteTable[0], 8, true);
        }
      }
    }
    else if ((isHeld(keyStates[1]) || isHeld(32768)) && !player.stunned) {
      if (player.dir == 1 && player.actor.state == (!player.crouching ? 10 : 2)) {
        if (cameraY + viewHeight - player.actor.posY <= 64) {
          attackFlag = true;
          player.nextDir = 1;
        }
        else {
          attackFlag = false;
        }

        int moveCode = moveOrSlide(player.actor, 1);
        applyMove(player, moveCode);
      }
      else {
        player.setDirectionTo(1);

        animBusy = false;
        attackFlag = false;

        if (player.crouching) {
          player.playAnim(Sprite.spriteTable[0], 2, true);
        }
        else {
          player.playAnim(Sprite.spriteTable[0], 10, true);
        }
      }
    }
    else if (isHeld(keyStates[9]) && !player.stunned) {
      if (player.quest != null)
        setChoiceText("QUEST:" + player.quest);
    }
    else if (isPressed(keyStates[11]) && !player.stunned && !awaitingInput) {
      tryKnockback();
    }
    else {
      setAnimation(); // reset player movement animation
      attackFlag = false;
    }

    drawViewport(cameraX, cameraY);
    player.advanceFrame();
    player.updateClock(System.currentTimeMillis());
    Sprite.drawAll(screenGraphics, cameraX, cameraY);

    if (!choiceActive && hoverIndex2 < 0)
      handleCombat();

    updateUnits();
    drawEntities();
    updateMovement(player.actor);
    updateScrollState();
    checkTileEvents();
    updatePaths();
    computeSnapOffset();
  }
}
