import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int selectedSlot;
    public static Graphics screenGraphics;
    public static int tileSize = 18;

    private String[] menuItems = {"START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT"};
    private String infoText = "Not Setting";

    public int selectedIndex = -1;

    public static int activeCount = 0;
    public static int frameCounter;
    public static boolean paused = false;
    public static int mapMenuSelection = 0;
    public static int lives = 0;

    private static Image mapImage;
    public static Image backgroundImage;
    private static int viewWidth;
    private static int viewHeight;
    private static int cameraX;
    private static int cameraY;
    private static int cameraStep;

    public static Sprite[] itemSlots = new Sprite[5];

    public static int gridColumns = 4;
    public static int currentMode = -1;

    public static boolean autoSave = false;
    public static int hoverIndex2 = -1;

    public static Image digitSheet;

    public static final String[] controllNames = {
            "UP", "DOWN", "LEFT", "RIGHT", "ATTACK", "MAGIC 1", "MAGIC 2",
            "ITEM 1", "ITEM 2", "QUEST", "LOCK", "PICK UP"
    };

    private static long[] spawnTimers = new long[256];
    private Image ASSET36;
    private static int[] indexTable;
    public static Player2 player;
    public static int currentTurnUnit = -1;
    private int menuSelection = 0;

    public static Actor[] enemies;
    public static int[] inventoryCounts = new int[5];
    public static int maxSlots = 5;
    public static int mapIndex;
    public static short[][][] aiTable;
    public static int sceneState;
    public static Vector messageQueue = new Vector();
    public static boolean cameraFollows = true;
    public static boolean attackFlag = false;
    private static boolean animBusy = false;
    public static boolean blockActive = false;

    public Vector blockGroups = new Vector();
    private static int lineHeight = 52;
    private static int anchorY;
    public static int gameState = 0;
    public static int gameMode;
    public static int coinCount;
    public static boolean busy2;
    public int actionDelay = 10;

    public static int cameraX2;
    public static int cameraY2;

    public static Point gridLeft;
    public static Point gridRight;
    public static Point bottomLeftCell;
    public static Point bottomBounds;

    public int hpCurrent;
    public int hpMax;
    public int mpCurrent;
    public int fadeLevel;
    public int expCurrent;
    public int attackPower;

    private static void useMenuOption(int selection) {
        if (selection == -1)
            return;

        int actionId = 0;

        switch (player.mode) {

            case 0:
                if (selection == 6 || selection == 7)
                    actionId = 20;
                break;

            case 1:
            case 2:
            case 3:
                if (selection == 6 || selection == 7)
                    actionId = 21;
                break;
        }

        // Selection 8 overrides whatever id the mode switch chose.
        if (selection == 8)
            actionId = 0x16;

        // Selections 0-2 and 3-5 pick slot columns 0-2. Slots 6-8 use column 3. Any failed check
        // clears currentMode and returns before an action is set.
        switch (selection) {
            case 0:
            case 1:
            case 2:
                // The selection is dropped when the target is gone, already active, or has id
                // 0x10.
                if (player.target == null || player.target.sprite.active == true || player.target.sprite.id == 0x10) {
                    player.target = null;
                    currentMode = -1;
                    return;
                }
                // The check on budget comes before the check on gold, so an over-budget selection
                // never spends gold.
                if (player.getBudget() > player.limit) {
                    currentMode = -1;
                    return;
                }
                int cost = player.getCost();
                if (player.gold < cost) {
                    currentMode = -1;
                    return;
                }
                // Gold is only deducted after every check has passed.
                player.gold -= cost;
                autoSave = true;
                player.busy = true;
                player.updateState();
                if (selection == 0) {
                    gridColumns = 0;
                } else if (selection == 1) {
                    gridColumns = 1;
                } else if (selection == 2) {
                    gridColumns = 2;
                }
                itemSlots[gridColumns].setFrame(0, true);
                switch (player.mode) {

                    case 0:
                        actionId = 0x10;
                        break;

                    case 1:
                        actionId = 0x11;
                        break;

                    case 2:
                        actionId = 0x12;
                        break;

                    case 3:
                        actionId = 0x13;
                        break;
                }
                break;

            case 3:
            case 4:
            case 5:
                cost = player.getCost();
                if (player.gold < cost) {
                    currentMode = -1;
                    return;
                }
                player.gold -= cost;
                autoSave = true;
                if (selection == 3) {
                    gridColumns = 0;
                } else if (selection == 4) {
                    gridColumns = 1;
                } else if (selection == 5) {
                    gridColumns = 2;
                }
                itemSlots[gridColumns].setFrame(2, true);
                switch (player.mode) {

                    case 0:
                        actionId = 0x10;
                        break;

                    case 1:
                        actionId = 0x11;
                        break;

                    case 2:
                        actionId = 0x12;
                        break;

                    case 3:
                        actionId = 0x13;
                        break;
                }
                hoverIndex2 = 1;
                break;

            case 6:
                // Selections 6 and 7 need no gold when something is already selected, and they
                // never deduct gold here. Selection 8 always pays.
                if (player.selection != -1 || player.gold >= player.getCost()) {
                    gridColumns = 3;
                    itemSlots[gridColumns].setFrame(0, true);
                } else {
                    currentMode = -1;
                    return;
                }
                break;

            case 0x7:
                if (player.selection != -1 || player.gold >= player.getCost()) {
                    gridColumns = 3;
                    itemSlots[gridColumns].setFrame(1, true);
                } else {
                    currentMode = -1;
                    return;
                }
                break;

            case 0x8:
                if (player.gold >= player.getCost()) {
                    player.gold -= player.getCost();
                    gridColumns = 3;
                    itemSlots[gridColumns].setFrame(2, true);
                } else {
                    currentMode = -1;
                    return;
                }
                break;
        }
        player.setAction(Sprite.sprites[1], actionId, true);

        animBusy = true;
        attackFlag = false;
        // A negative delay is passed on purpose.
        player.setDelay(-5);
    }

    private static void drawEntities() {
        if (enemies == null)
            return;

        for (int i = 0; i < enemies.length; i++) {
            enemies[i].draw(screenGraphics, cameraX, cameraY);
        }
        player.draw(screenGraphics, cameraX, cameraY);
    }

    private static void updateScrollState() {
        // A redraw is needed while any blocking condition holds or while the player is moving.
        if (blockActive == true || player.moving || busy2 == true || player.mode == -4 || player.mode == -5
                || player.locked) {
            player.needsRedraw = true;
        } else {
            player.needsRedraw = false;
        }
    }

    private static boolean canMoveFreely() {
        // This has a side effect: it clears player.moving when free movement is allowed.
        if (blockActive == true || busy2 == true || player.mode == -4 || player.mode == -5 || player.locked) {
            return false;
        } else {
            player.moving = false;
            return true;
        }
    }

    private void handleCombat() {
        if (player.inputOn) {
            // Facing maps to action ids 2, 6, 10, 14 (2 + 4*direction).
            int direction = 0x2 + player.getDirection() * 0x4;
            boolean isActive = handleRangedOrMelee();
            // handleRangedOrMelee runs first and always runs. checkMeleeHits is skipped when the
            // first call already reported a hit, because of the short-circuit.
            if (isActive || checkMeleeHits()) {
                if (currentMode == 0x6 || currentMode == 0x7 || currentMode == 0x8) {
                    resetState2();
                }
                player.lastActionTime = System.currentTimeMillis();
                player.setAction(Sprite.sprites[selectedSlot], direction, true);
                player.moving = true;
            }
            if (player.focus.id == direction && player.focus.arrived) {
                player.moving = false;
            }
            if (player.count == 0) {
                player.resetActions();
            }
        }
    }

    private boolean checkMeleeHits() {
        boolean isActive = false;
        for (int i = 0; i < player.unitCount; i++) {
            Sprite unit = player.unitAt(i).sprite;
            if (player.isCooling(System.currentTimeMillis()) == false && unit.active == false) {
                byte[] byteArray1 = unit.sheet.getFrameTrailer(unit.frame);
                byte[] byteArray2 = player.focus.sheet.getFrameOffsetData(player.focus.frame);
                Point point1 = gridLeft.at(unit.x + byteArray1[0], unit.y + byteArray1[1]);
                Point point2 = gridRight.at(unit.x + byteArray1[0 + 2], unit.y + byteArray1[1 + 2]);

                // A box whose corners intersect is treated as having no area, and the unit is
                // skipped.
                if (point1.intersects(point2) == false) {
                    Point point3;
                    Point point4;
                    // Kind 5 units are tested against the focus frame's offset box. All other
                    // units use the focus's fixed collision box.
                    if (player.unitAt(i).kind == 5) {
                        point3 = bottomLeftCell.at(player.focus.x + byteArray2[0], player.focus.y + byteArray2[1]);
                        point4 = bottomBounds.at(player.focus.x + byteArray2[2], player.focus.y + byteArray2[3]);
                    } else {
                        point3 = bottomLeftCell.at(player.focus.x + player.focus.boxLeft, player.focus.y + player.focus.boxTop);
                        point4 = bottomBounds.at(player.focus.x + player.focus.boxRight, player.focus.y + player.focus.boxBottom);
                    }
                    if (rectsOverlap(point1, point2, point3, point4) && blockActive == false) {
                        player.clearQueue();
                        player.delay = 0;
                        // Clearing the queue and zeroing the delay first makes the pushed unit the
                        // only pending action.
                        player.push((Body) player.unitAt(i));
                        // Lift the focus 30 px while the push plays.
                        player.moveTo(player.focus.x + 0, player.focus.y + 0 - 30);
                        isActive = true;
                        int distance = moveOrSlide(player.focus, player.getFacingIndex());
                        applyMove(player, distance);
                        int temp;
                        if (player.unitAt(i).kind == 14) {
                            temp = unit.attrs[8];
                            if (temp != -1) {
                                player.unitAt(i).timer = 0;
                            }
                        }
                    }
                }
            }
        }
        return isActive;
    }

    private boolean handleRangedOrMelee() {
        boolean isActive = false;
        for (int i = 0; i < player.count; i++) {
            Actor actor = player.actorAt(i);
            Sprite Sprite = actor.sprite;

            if (Sprite.arrived) {
                Sprite.arrived = false;
                if (actor.kind != 4 && actor.kind != 9 && actor.dead == false) {
                    actor.setSpriteFrame(Sprite, 4 + actor.variant, false);
                    Sprite.moved = true;
                }
                actor.alive = true;
                actor.inScene = true;
                // Removing the entry shifts the later ones down, so step back one to avoid
                // skipping an entry. At index 0 the loop stops instead. This means a removal at
                // the head ends the scan for this frame.
                player.removeAt(i);
                if (i > 0) {
                    i--;
                } else {
                    break;
                }
            }
            // Only entries whose stored key differs from the sprite's current id are tested.
            // replaceAt below records the id, so each contact fires once.
            if (player.keyOf(i) != Sprite.id) {
                byte[] byteArray = Sprite.sheet.getFrameTrailer(Sprite.frame);

                Point point1 = gridLeft.at(Sprite.x + byteArray[0], Sprite.y + byteArray[1]);
                Point point2 = gridRight.at(Sprite.x + byteArray[2], Sprite.y + byteArray[3]);
                if (point1.intersects(point2) == false) {
                    Point point3 = bottomLeftCell.at(player.focus.x + player.focus.boxLeft, player.focus.y + player.focus.boxTop);
                    Point point4 = bottomBounds.at(player.focus.x + player.focus.boxRight, player.focus.y + player.focus.boxBottom);
                    // Variant 0 actors are only hit when they are at or below the focus's bottom
                    // edge.
                    if ((actor.variant != 0 || Sprite.y >= point4.y) && rectsOverlap(point1, point2, point3, point4)
                            && blockActive == false) {
                        player.clearQueue();
                        player.delay = 0;
                        player.push((Body) actor);
                        player.moveTo(player.focus.x + 0, player.focus.y + 0 - 30);
                        isActive = true;
                        player.replaceAt(i, Sprite.id);
                        int distance = moveOrSlide(player.focus, actor.variant);
                        applyMove(player, distance);
                        // low 12 bits: distance, next 4 bits: direction + 1
                        if ((distance & 0xfff) > 0) {
                            // Packed move value: low 12 bits hold the distance, bits 12-15 hold
                            // direction + 1. A packed 0x2010 means direction 1, distance 16. A
                            // zero distance leaves the camera step and facing unchanged.
                            cameraStep = distance & 0xfff;
                            // The stored direction is offset by one, so subtract 1 to recover the
                            // 0-3 facing index. Facing 0 is packed as 1, which lets a packed value
                            // of 0 mean "no move".
                            setDirection(((distance & 0xf000) >> 12) - 1);
                        }
                    }
                }
            }
        }
        return isActive;
    }

    private static void setDirection(int facing) {
        player.facing = facing;
        switch (facing) {
            case 0:
                // attackFlag is set when the focus is within 64 px of the view edge in the facing
                // direction. Direction 0 also subtracts 32 from the focus y.
                if (player.focus.y - 32 - cameraY <= 64) {
                    attackFlag = true;
                } else {
                    attackFlag = false;
                }
                break;
            case 1:
                if (cameraY + viewHeight - player.focus.y <= 64) {
                    attackFlag = true;
                } else {
                    attackFlag = false;
                }
                break;
            case 0x2:
                if (player.focus.x - cameraX <= 64) {
                    attackFlag = true;
                } else {
                    attackFlag = false;
                }
                break;
            case 0x3:
                if (cameraX + viewWidth - player.focus.x <= 64) {
                    attackFlag = true;
                } else {
                    attackFlag = false;
                }
                break;
        }
    }

    private void applyHitsFrom(Sprite source) {
        if (enemies == null)
            return;

        for (int i = 0; i < Sprite.count; i++) {
            Sprite Sprite2 = Sprite.sprites[i];
            if (Sprite2.solid == false || Sprite2.visible == false || Sprite2.active == true
                    || Sprite2.equals(source)
                    || enemies[Sprite2.actorIndex].ownerId == source.id || enemies[Sprite2.actorIndex].alive == false
                    || enemies[Sprite2.actorIndex].dead == true) {
                continue;
            }
            byte[] byteArray = source.sheet.getFrameTrailer(source.frame);
            Point sourceLeft;
            Point sourceRight;
            if (blockActive) {
                // widen the source box in the push direction
                int[] inc = new int[4];
                // The widening is proportional to lineHeight. At the default lineHeight of 52 it
                // is 52*16/200 = 4 px.
                int blockMutsu = lineHeight * 16 / 200;
                // Only one side of the source box grows, on the side facing the push direction.
                // inc holds offsets for left, top, right and bottom in that order. Directions
                // other than 0-3 leave all four at zero.
                switch (player.direction) {
                    default:
                        break;
                    case 0:
                        inc[0] = 0;
                        inc[1] = 0;
                        inc[2] = 0;
                        inc[3] = blockMutsu;
                        break;
                    case 1:
                        inc[0] = 0;
                        inc[1] = -blockMutsu;
                        inc[2] = 0;
                        inc[3] = 0;
                        break;
                    case 2:
                        inc[0] = 0;
                        inc[1] = 0;
                        inc[2] = blockMutsu;
                        inc[3] = 0;
                        break;
                    case 0x3:
                        inc[0] = -blockMutsu;
                        inc[1] = 0;
                        inc[2] = 0;
                        inc[3] = 0;
                        break;
                }
                sourceLeft = gridLeft.at(source.x + byteArray[0] + inc[0], source.y + byteArray[1] + inc[1]);
                sourceRight = gridRight.at(source.x + byteArray[0 + 2] + inc[0 + 2], source.y + byteArray[1 + 2] + inc[1 + 2]);
            } else {
                sourceLeft = gridLeft.at(source.x + byteArray[0], source.y + byteArray[1]);
                sourceRight = gridRight.at(source.x + byteArray[0 + 2], source.y + byteArray[1 + 2]);
            }
            // A degenerate source box ends the whole scan, not just this sprite, because the
            // source box does not depend on the target.
            if (sourceLeft.intersects(sourceRight)) {
                break;
            }
            Point targetLeft = bottomLeftCell.at(Sprite2.x + Sprite2.boxLeft, Sprite2.y + Sprite2.boxTop);
            Point targetRight = bottomBounds.at(Sprite2.x + Sprite2.boxRight, Sprite2.y + Sprite2.boxBottom);
            // When moving in direction 0, a target is only hit if the reference y (anchorY while
            // pushing, otherwise the source y) is at or below the target's bottom edge.
            if (player.direction == 0 && !(blockActive ? anchorY >= targetRight.y
                    : source.y >= targetRight.y)) {
                continue;
            }
            if (!rectsOverlap(sourceLeft, sourceRight, targetLeft, targetRight)) {
                continue;
            }
            Actor actor = enemies[Sprite2.actorIndex];
            if (actor.dead == true) {
                continue;
            }

            // A pending actor is only switched to frame 26 and claimed by the source. It is not
            // attached to the player in this pass.
            if (actor.pending) {
                actor.pending = false;
                actor.setSpriteFrame(actor.sprite, 26, false);
                actor.frame = actor.sprite.sheet.getTotalWidth(26);
                actor.needsRedraw = true;
                actor.ownerId = source.id;

                continue;
            }
            if (actor.kind == 5) {
                if (player.map.kind == 1 && player.map.variant == 7) {
                    continue;
                }
            } else {
                if (actor.kind == 8) {
                    continue;
                }

                int frames = 4;
                if (actor.kind != 4 && actor.kind != 9) {
                    if (actor.kind == 14) {
                        int temp = actor.sprite.attrs[8];
                        if (temp != -1) {
                            actor.timer = 0;
                            continue;
                        }
                    } else {
                        int frame = 12 + Sprite2.owner.variant;
                        Sprite2.setFrame(frame, true);
                        frames = actor.sprite.sheet.getTotalWidth(frame);
                        int distance = moveOrSlide(Sprite2, player.direction);
                        applyMove((Body) actor, distance);
                    }
                }

                actor.frame = frames;
                actor.refreshFrame();
                actor.needsRedraw = true;
            }

            actor.ownerId = source.id;
            actor.setSpriteFull(Sprite.sprites[2], Sprite.sprites[2].sheet, Actor.pickIcon(), true);
            actor.phase = 0;
            actor.attachTo(player);
            actor.setPosition(Sprite2.x + 0, Sprite2.y + 0 - actor.yOffset);
            player.clearQueue();
        }
    }

    private static void applyAction(Actor owner, int phase) {
        if (owner.dead) {
            return;
        }
        if (owner.pending) {
            // Pending owners only change their frame and return. They are not claimed or attached.
            owner.pending = false;
            int frames = 0;
            owner.setSpriteFrame(owner.sprite, 26, false);
            owner.frame = owner.sprite.sheet.getTotalWidth(26);
            owner.needsRedraw = true;
            return;
        }
        if (owner.kind == 5) {
            if (player.map.kind == 1 && player.map.variant == 7) {
                return;
            }
        } else {
            if (owner.kind == 8) {
                return;
            }
            int frames = 4;

            if (owner.kind != 4 && owner.kind != 9) {
                if (owner.kind == 14) {
                    int temp = owner.sprite.attrs[8];
                    if (temp != -1) {
                        owner.timer = 0;
                        return;
                    }
                } else {

                    int frame = 12 + owner.sprite.owner.variant;
                    owner.setSpriteFrame(owner.sprite, frame, false);
                    frames = owner.sprite.sheet.getTotalWidth(frame);
                }
            }

            owner.frame = frames;
            owner.needsRedraw = true;
        }
        // Unlike applyHitsFrom, ownership goes to the player's focus sprite.
        owner.ownerId = player.focus.id;
        owner.phase = phase;
        // Only phase 1 restarts the player's timer.
        if (phase == 1) {
            player.resetTimer();
        }
        owner.attachTo(player);
        owner.setPosition(owner.sprite.x + 0, owner.sprite.y + 0 - owner.yOffset);
    }

    public static void restoreMode() {
        player.mode = player.direction;
        animBusy = false;
        setAnimation();
    }

    public static void setAnimation() {
        if (player.moving) {
            return;
        }
        if (player.hard) {
            if (player.mode == 3) {
                player.setAction(Sprite.sprites[0], 5, true);
            } else if (player.mode == 2) {
                player.setAction(Sprite.sprites[0], 7, true);
            } else if (player.mode == 0) {
                player.setAction(Sprite.sprites[0], 1, true);
            } else if (player.mode == 1) {
                player.setAction(Sprite.sprites[0], 3, true);
            }
        } else {
            if (player.mode == 3) {
                player.setAction(Sprite.sprites[0], 13, true);
            } else if (player.mode == 2) {
                player.setAction(Sprite.sprites[0], 15, true);
            } else if (player.mode == 0) {
                player.setAction(Sprite.sprites[0], 9, true);
            } else if (player.mode == 1) {
                player.setAction(Sprite.sprites[0], 11, true);
            }
        }
    }

    private void endSelection() {
        // Cleanup waits until the focus has arrived. The push scroll keeps running every frame
        // until then.
        if (animBusy) {
            if (blockActive) {
                scrollView();
            }
            if (player.focus.arrived) {
                if (player.mode == -5
                        && (currentMode == 6 || currentMode == 7 || currentMode == 8)) {
                    autoSave = true;
                }
                // The order matters. The mode is restored and blocking hits are applied before
                // blockActive is cleared, because applyHitsFrom reads blockActive to widen the
                // box.
                player.mode = player.direction;
                animBusy = false;
                setAnimation();
                if (blockActive) {
                    applyHitsFrom(player);
                }
                blockActive = false;
                // These values match the defaults set in resetState. Keep the two places in step.
                lineHeight = 52;
                cameraFollows = true;
                cameraStep = 4;
                setTarget(player.focus, true, false);
            }
        }
    }

    private void scrollView() {
        int temp = player.focus.sheet.getPartWidth(player.focus.id, player.focus.slot);
        // Clamp the part width so the divisions below never divide by zero or by a negative value.
        if (temp < 1) {
            temp = 1;
        }
        // packed as (direction + 1) << 12 | distance
        switch (player.focus.slot) {
            default:
                break;
            case 1:
                // Shift binds tighter than OR, so this is ((direction + 1) << 12) | distance. With
                // lineHeight 52 and temp 1 the distance is 52*64/100 = 33. The divisor is clamped
                // to at least 1 above, so it is never zero.
                applyMove(player, player.direction + 1 << 12 | lineHeight * 64 / (100 * temp));
                break;
            case 2:
            case 3:
                // Slots 2 and 3 use a quarter of the slot-1 factor. With lineHeight 52 and temp 1
                // the distance is 52*16/100 = 8.
                applyMove(player, player.direction + 1 << 12 | lineHeight * 16 / (100 * temp));
                break;
            case 4:
                // Slot 4 uses the smallest factor. With lineHeight 52 and temp 1 the distance is
                // 52*4/100 = 2. Integer division drops to 0 once lineHeight*4 < 100*temp.
                applyMove(player, player.direction + 1 << 12 | lineHeight * 4 / (100 * temp));
                break;
        }
        // When the focus comes within 64 px of the view edge it is moving toward, stop camera
        // following and move the camera itself. The 205 and 176 offsets are the view height and
        // width used here as fixed values, unlike viewHeight/viewWidth in setDirection.
        switch (player.direction) {
            case 0:
                if (player.focus.y - 32 - cameraY <= 64) {
                    cameraFollows = false;
                    setTargetPosition(cameraX, player.focus.y - 32 - 64, 4, false);
                }
                break;
            case 1:
                if (cameraY + 205 - player.focus.y <= 64) {
                    cameraFollows = false;
                    setTargetPosition(cameraX, player.focus.y + 205 - 64, 4, false);
                }
                break;
            case 0x2:
                if (player.focus.x - cameraX <= 64) {
                    cameraFollows = false;
                    setTargetPosition(player.focus.x - 64, cameraY, 4, false);
                }
                break;
            case 0x3:
                if (cameraX + 176 - player.focus.x <= 64) {
                    cameraFollows = false;
                    setTargetPosition(player.focus.x + 176 - 64, cameraY, 4, false);
                }
                break;
        }
    }

    public static void loadLevel(int level, int x, int y) {
        // Teardown happens in order: actions, messages, enemies, sheets, and player references are
        // released before System.gc(), so old assets can be reclaimed before new ones load.
        close();
        Actions.reset();
        messageQueue.removeAllElements();

        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].dispose();
            }
        }
        enemies = null;
        SpriteSheet.unloadAll();
        player.target = null;
        player.map = null;

        player.clearAll();
        player.reset();
        mapImage = null;
        backgroundImage = null;
        System.gc();
        player.inputOn = false;

        gameMode = level;
        // Hard mode starts with one coin and loads four extra assets.
        coinCount = player.hard ? 1 : 0;

        indexTable = new int[2];
        loadAsset(23);
        if (player.hard) {
            loadAsset(24);
            loadAsset(25);
            loadAsset(26);
            loadAsset(29);
        }

        loadAsset(28);
        Sprite.loadSet(level);
        // The sheets are loaded only after Sprite.loadSet, because loadSet provides sheetCount.
        SpriteSheet.loadSheets(Sprite.sheetCount, indexTable);
        Sprite.reset();
        loadMap(level);

        createBuffer();
        initViewport();

        player.setSprite(Sprite.sprites[0]);
        player.setPosition(x, y);

        selectedSlot = 1;
        // currentTurnUnit counts upward from 0 and goes back to -1 after passing 1. Once it is -1,
        // the camera targets the player's focus.
        if (currentTurnUnit > -1) {
            setTarget(Sprite.sprites[1], false, true);
            currentTurnUnit++;
            if (currentTurnUnit > 1) {
                currentTurnUnit = -1;
            }
        }
        if (currentTurnUnit == -1) {
            setTarget(player.focus, false, true);
        }
        for (int i = 0; i < Sprite.count; i++) {
            Sprite.sprites[i].setFrame(Sprite.sprites[i].id, true);
            if (Sprite.sprites[i].visible && Sprite.sprites[i].solid
                    && Sprite.sprites[i].kind != 0
                    && Sprite.sprites[i].kind != 1) {
                addSpawn(i);
            }
            if (Sprite.sprites[i].visible && Sprite.sprites[i].active
                    && Sprite.sprites[i].attrs != null) {
                // Sprites whose type (attrs[0]) is 0x10, 0x0f or 0x0b are disabled when the item
                // they reference is not held. An item id of -1 means no requirement. Type 0x0b is
                // also reset to type 1.
                if (Sprite.sprites[i].attrs[0] == 0x10) {
                    int index;
                    if ((index = player.findItem(
                            Sprite.sprites[i].attrs[12])) < 0
                            && Sprite.sprites[i].attrs[12] != -1) {
                        Sprite.sprites[i].active = false;
                    }
                } else if (Sprite.sprites[i].attrs[0] == 0x0f) {
                    int index;
                    if ((index = player.findItem(
                            Sprite.sprites[i].attrs[3])) < 0
                            && Sprite.sprites[i].attrs[3] != -1) {
                        Sprite.sprites[i].active = false;
                    }
                } else if (Sprite.sprites[i].attrs[0] == 0x0b) {
                    int index;
                    if ((index = player.findItem(
                            Sprite.sprites[i].attrs[3])) < 0
                            && Sprite.sprites[i].attrs[3] != -1) {
                        Sprite.sprites[i].attrs[0] = 1;
                        Sprite.sprites[i].active = false;
                    }
                }
            }
        }
        setAnimation();
        resetState();
        buildActors(mapIndex, inventoryCounts);
        resetSpawns();
        updateTargets(true);
        close();
    }

    public static void refreshDisplay() {
        Actions.open();
        Actions.start(player.playerIndex, true);
        Actions.finish(player.playerIndex);
        Actions.close();
    }

    private static void resetState() {
        player.inputOn = false;
        player.moving = false;
        player.resetActions();
        resetState2();
        animBusy = false;
        blockActive = false;
        lineHeight = 52;
        cameraFollows = true;
        cameraStep = 4;
    }

    /**
     * The rectangles are inclusive, so edges that touch count as an overlap. point1/point2 are the
     * top-left and bottom-right corners of the first box, and point3/point4 those of the second.
     */
    private static boolean rectsOverlap(Point point1, Point point2, Point point3, Point point4) {
        if (point4.y >= point1.y && point3.y <= point2.y && point4.x >= point1.x
                && point3.x <= point2.x) {
            return true;
        }
        return false;
    }

    public static void setIconFrame(Sprite sprite, int facing) {
        if (sprite.attrs[1] == 11) {
            switch (facing) {
                case 0:
                    sprite.setFrame(20, true);
                    break;
                case 1:
                    sprite.setFrame(19, true);
                    break;
                case 0x2:
                    sprite.setFrame(21, true);
                    break;
                case 0x3:
                    sprite.setFrame(22, true);
                    break;
                default:
                    sprite.setFrame(16, true);
                    break;
            }
        } else if (sprite.attrs[1] == 42) {
            switch (facing) {
                case 0:
                    sprite.setFrame(8, true);
                    break;
                case 1:
                    sprite.setFrame(10, true);
                    break;
                case 0x2:
                    sprite.setFrame(14, true);
                    break;
                case 0x3:
                    sprite.setFrame(12, true);
                    break;
                default:
                    sprite.setFrame(3, true);
                    break;
            }
        }
    }

    private void addGroup(Body group) {
        blockGroups.addElement(group);
    }

    private void removeGroup(int index) {
        blockGroups.removeElementAt(index);
    }

    private void releaseGroups() {
        // Removing member i while i still increases skips every other member. Removing a group the
        // same way also skips the next group.
        for (int blockIndex = 0; blockIndex < blockGroups.size(); blockIndex++) {
            Body group = (Body) blockGroups.elementAt(blockIndex);
            for (int i = 0; i < group.members.size(); i++) {
                Sprite Sprite = (Sprite) group.members.elementAt(i);
                group.removeMember(i);
                if (Sprite.equals(player.focus)) {
                    player.setOwner(group.getOwnerId());
                } else if (Sprite.actorIndex > 0) {
                    enemies[Sprite.actorIndex]
                            .setOwner(group.getOwnerId());
                }
            }
            removeGroup(blockIndex);

        }
    }

}
