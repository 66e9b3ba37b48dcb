import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean startupFlag = true;
    private static boolean hidden = false;
    private static long currentTime = 0L;
    public static int screenState;
    public static Graphics bufferGraphics;
    public static int baseSize = 18;
    public static Image bufferImage;
    private String[] menuItems = {"START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT"};
    private String settingText = "Not Setting";
    public static String messageText = null;
    private static int cursor = 0;
    private static int slot = -1;
    private boolean gridFocused = false;
    public int subState = 0;
    public boolean itemSelected = false;
    public int selectedSlot = -1;
    public int sellIndex = -1;
    public int[] statPoints = new int[4];
    public static int waitMode = -1;
    public static int waitFrames = 0;
    public static boolean waitDone = false;
    public int waitCounter = 0;
    public static Actor[] movingActors = new Actor[3];
    public static int movingCount = 0;
    public static int waitActorIndex;
    public static boolean eventFlag = false;
    public static boolean resetPending = false;
    public static boolean redrawFlag = false;
    public static String[] townNames = {"Canmore City", "Dark Forest", "Basilica", "Saint Temple", "Moonlight Forest",
            "Fallen Hollow", "Calgary City", "Horror Hollow", "Dispel City", "Sorrow Forest"};
    public static String[] moreTownNames = {"New Craft City", "Vatna Hollow", "Strange City", "Gaer Forest", "Broken Bonetower"};
    public static int itemIndex = 0;
    public static int itemTarget = 0;
    private static long[] keyPressTimes = new long[19];
    private static long[] keyIntervals = new long[19];
    private static int keysHeld = 0;
    private static int keysPrevious = 0;
    private static int keysPressed = 0;
    private static boolean activeFlag = true;
    private static int musicId = -1;
    private static int cameraX;
    private static int cameraY;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static boolean lockInput;
    private static boolean skipFrame;
    private static int cameraTargetX;
    private static int cameraTargetY;
    public static Actor iconSprite;
    public static Actor[] extraActors = new Actor[5];
    public static int flashMode = -1;
    public static int[] flashState = new int[2];
    public static Image logoImage;
    public static int shopOptionCount = 2;
    public static int shopMode = -1;
    public static int shopMainMode = 0;
    public static Player player;
    public static int selectedTarget = -1;
    public static Item[] shopItems = new Item[8];
    public int quantity = 1;
    private boolean firstShow = true;
    public int textTick = 0;
    private int descLines;
    private int blinkTick;
    public static int menuSelection = -1;
    public static int maxCount = 5;
    public static int currentLevel;
    public static short[][][] mapLayers;
    public static Vector textLines = new Vector<>();
    public static boolean playerMoving = true;
    public static boolean scriptFlag = false;
    public static int frameCount = 0;
    public short[] eventValues = new short[50];
    private boolean transitionDone = false;
    // Triples of item index, script code and count
    public static short[] startItems = {24, 101, 1, 25, 201, 1};
    public static short[] eventSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int savedMapId;
    public static int savedX;
    public static int savedY;
    public static int savedToggle;
    public int savedQuestFlag;
    public int savedStepCount;
    public int savedPlayTime;
    public int[] savedStats = new int[4];
    public int savedExperience;
    public int savedScriptId;
    public String savedName;
    public static int[] pairSlots = {-1, -1};
    private static boolean skipTransition = false;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final int charWidth;
    private static int descScroll;
    public static boolean keepScreen;
    public static boolean inputActive;
    public static boolean inputDone;
    public static char[] inputChars;
    private static int inputCursor;
    private static int inputLength;
    private int[] tickers = new int[3];
    private static int[] loadStatus;
    public int pageIndex = 0;
    public static int effectValue;
    public int cursorRow;
    public int cursorCol;
    public int cursorTick;

    private void handleShopInput() {
        if (shopMode == shopMainMode) {
            if (isPressed(16388)) {
                cursor--;
                if (cursor < 0) {
                    cursor = shopOptionCount - 1;
                    return;
                }
            } else if (isPressed(33024)) {
                cursor++;
                if (cursor > shopOptionCount - 1) {
                    cursor = 0;
                    return;
                }
            } else if (!isPressed(131072) && !isPressed(65568)) {
                if (isPressed(262144)) {
                    gridFocused = false;
                    shopMode = -1;
                    cursor = 0;
                    slot = -1;
                    leaveShop();
                    return;
                }
            } else {
                // Buy
                if (cursor == 0) {
                    gridFocused = true;
                    slot = 0;
                    shopMode = 1;
                    textTick = 0;
                    return;
                }
                // Sell
                if (cursor == 1) {
                    gridFocused = false;
                    slot = -1;
                    cursor = 2;
                    shopMode = 2;
                    textTick = 0;
                    return;
                }
            }
        } else if (!gridFocused) {
            if (isPressed(4112)) {
                slot = -1;
                // Left or right outside the grid flips between the two sell pages, cursor 2 and
                // cursor 3, and clears the slot.
                cursor = cursor == 2 ? 3 : 2;
                return;
            }
            if (isPressed(8256)) {
                slot = -1;
                cursor = cursor == 2 ? 3 : 2;
                return;
            }
            if (isPressed(33024)) {
                gridFocused = true;
                slot = 0;
                blinkTick = 0;
                return;
            }
            if (isPressed(262144) || isPressed(1)) {
                shopMode = shopMainMode;
                cursor = 0;
                return;
            }
        } else {
            switch (shopMode) {
                case 1:
                    if (subState == 0) {
                        if (!isPressed(131072) && !isPressed(65568)) {
                            if (isPressed(2048)) {
                                if (shopItems[slot] != null) {
                                    subState = 2;
                                    textTick = 0;
                                    layoutText(shopItems[slot].description, 104);
                                    return;
                                }
                                break;
                            }
                            if (!isPressed(1) && !isPressed(262144)) {
                                if (isPressed(4112)) {
                                    // The buy grid is 4 columns by 2 rows, holding the 8
                                    // shopItems. Left and right wrap within a row, and up and down
                                    // toggle between the two rows.
                                    if (slot % 4 == 0) {
                                        slot += 3;
                                        return;
                                    }
                                    slot--;
                                    return;
                                }
                                if (isPressed(8256)) {
                                    if (slot % 4 == 3) {
                                        slot -= 3;
                                        return;
                                    }
                                    slot++;
                                    return;
                                }
                                if (isPressed(33024)) {
                                    if (slot / 4 == 1) {
                                        slot -= 4;
                                        return;
                                    }
                                    slot += 4;
                                    return;
                                }
                                if (isPressed(16388)) {
                                    if (slot / 4 == 0) {
                                        slot += 4;
                                        return;
                                    }
                                    slot -= 4;
                                    return;
                                }
                                break;
                            }
                            shopMode = shopMainMode;
                            cursor = 0;
                            descScroll = 0;
                            return;
                        }
                        if (shopItems[slot] != null) {
                            selectedSlot = slot;
                            itemSelected = true;
                            subState = 10;
                            return;
                        }
                        break;
                    }
                    if (isPressed(4112)) {
                        if (subState == 10) {
                            quantity--;
                            if (quantity < 1) {
                                quantity = 1;
                            }
                        }
                    } else if (isPressed(8256)) {
                        if (subState == 10) {
                            quantity++;
                            // Item types 1 and 2 can only be bought one at a time. All other types
                            // are capped at 9 per purchase.
                            if (shopItems[selectedSlot].type != 1 && shopItems[selectedSlot].type != 2) {
                                if (quantity > 9) {
                                    quantity = 9;
                                }
                            } else {
                                quantity = 1;
                            }
                        }
                    } else if (!isPressed(131072) && !isPressed(65568)) {
                        if (isPressed(262144) || isPressed(1)) {
                            quantity = 1;
                            itemSelected = false;
                            selectedSlot = -1;
                            subState = 0;
                        }
                    } else if (subState == 10) {
                        int cost;
                        // Cost is unit price times quantity. If it is more than the player's gold,
                        // a message is shown and nothing is bought. Gold is only spent after
                        // addItem succeeds, so a full inventory costs nothing.
                        if ((cost = shopItems[selectedSlot].price * quantity) > player.gold) {
                            showMessage(texts[12]);
                        } else if (player.addItem(shopItems[selectedSlot].type, shopItems[selectedSlot].id, quantity)) {
                            if (cost > 0) {
                                player.spendGold(cost);
                            }
                        } else {
                            showMessage(texts[11]);
                        }
                        quantity = 1;
                        itemSelected = false;
                        selectedSlot = -1;
                        subState = 0;
                    }
                    if (subState == 2) {
                        if (isPressed(33024)) {
                            // Descriptions scroll in 20-pixel steps, and only once the laid-out
                            // text is at least 109 pixels tall. Scrolling stops once descScroll
                            // reaches the text height minus 97. For example, 7 lines give 140
                            // pixels, so the text scrolls while descScroll is below 43, which
                            // allows three steps (0, 20, 40, 60).
                            if (descLines * 20 >= 109 && descScroll < descLines * 20 - 97) {
                                descScroll += 20;
                                return;
                            }
                            break;
                        }
                        if (isPressed(16388) && descScroll > 0) {
                            descScroll -= 20;
                            return;
                        }
                    }
                    break;
                case 2:
                    if (subState == 0) {
                        if (!isPressed(131072) && !isPressed(65568)) {
                            if (isPressed(2048)) {
                                // The sell grid has two pages of 12 inventory slots; cursor 2
                                // shows slots 0 to 11 and cursor 3 shows 12 to 23, so the page
                                // offset of 12 is added only for cursor 3.
                                if (cursor == 2 && player.inventory[slot] != null || cursor == 3 && player.inventory[slot + 12] != null) {
                                    subState = 2;
                                    textTick = 0;
                                    if (cursor == 2) {
                                        layoutText(player.inventory[slot].description, 104);
                                        return;
                                    }
                                    layoutText(player.inventory[slot + 12].description, 104);
                                    return;
                                }
                                break;
                            }
                            if (!isPressed(1) && !isPressed(262144)) {
                                if (isPressed(4112)) {
                                    blinkTick = 0;
                                    if (slot % 4 == 0) {
                                        slot += 3;
                                        return;
                                    }
                                    slot--;
                                    return;
                                }
                                if (isPressed(8256)) {
                                    blinkTick = 0;
                                    if (slot % 4 == 3) {
                                        slot -= 3;
                                        return;
                                    }
                                    slot++;
                                    return;
                                }
                                if (isPressed(33024)) {
                                    blinkTick = 0;
                                    // The sell grid is 4 columns by 3 rows, so moving down from
                                    // the bottom row wraps to the top row by subtracting 8.
                                    if (slot / 4 == 2) {
                                        slot -= 8;
                                        return;
                                    }
                                    slot += 4;
                                    return;
                                }
                                if (isPressed(16388)) {
                                    blinkTick = 0;
                                    if (slot / 4 == 0) {
                                        // Moving up from the top row wraps to the bottom row only
                                        // while an item is selected; otherwise focus leaves the
                                        // grid and goes back to the page tabs.
                                        if (itemSelected) {
                                            slot += 8;
                                            return;
                                        }
                                        slot = -1;
                                        gridFocused = false;
                                        return;
                                    }
                                    slot -= 4;
                                    return;
                                }
                                break;
                            }
                            slot = -1;
                            gridFocused = false;
                            return;
                        }
                        if (cursor == 2 && player.inventory[slot] != null) {
                            selectedSlot = slot;
                            itemSelected = true;
                            subState = 9;
                            // sellIndex keeps the absolute inventory index, including the page
                            // offset, while selectedSlot keeps the on-screen grid slot.
                            sellIndex = slot;
                            return;
                        }
                        if (cursor == 3 && player.inventory[slot + 12] != null) {
                            selectedSlot = slot;
                            itemSelected = true;
                            subState = 9;
                            sellIndex = slot + 12;
                            return;
                        }
                        break;
                    }
                    if (!isPressed(131072) && !isPressed(65568)) {
                        if (isPressed(262144) || isPressed(1)) {
                            blinkTick = 0;
                            itemSelected = false;
                            selectedSlot = -1;
                            subState = 0;
                        }
                    } else if (subState == 9) {
                        // Items sell for a fifth of their price, at least 1 each
                        int fifth;
                        int unitPrice;
                        // Example: a price of 23 gives 23 / 5 = 4 per unit, and a count of 3
                        // returns 12 gold. Any price below 5 gives 0, which is raised to 1 per
                        // unit.
                        int total = (unitPrice = (fifth = player.inventory[sellIndex].price / 5) <= 0 ? 1 : fifth) * player.inventory[sellIndex].count;
                        player.addGold(total);
                        // The whole stack is removed, whatever its count.
                        player.inventory[sellIndex] = null;
                        itemSelected = false;
                        selectedSlot = -1;
                        subState = 0;
                    }
                    if (subState == 2) {
                        if (isPressed(33024)) {
                            if (descLines * 20 >= 109 && descScroll < descLines * 20 - 97) {
                                descScroll += 20;
                                return;
                            }
                            break;
                        }
                        if (isPressed(16388) && descScroll > 0) {
                            descScroll -= 20;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void paintPlayerAnimation(Graphics graphics) {
        updateCamera();
        scrollTo(cameraX, cameraY);
        Actor.drawAll(bufferGraphics, cameraX, cameraY);
        drawHud(graphics);
        if (!player.actor.finished) {
            return;
        }
        // Once the player's animation finishes, the game returns to state 4 unless keepScreen
        // holds the current screen.
        if (!keepScreen) {
            setState(4);
        }
    }

    private void paintStatAllocation(Graphics graphics) {
        updateCamera();
        scrollTo(cameraX, cameraY);
        Actor.drawAll(bufferGraphics, cameraX, cameraY);
        drawHud(graphics);
        if (!player.actor.finished) {
            return;
        }
        drawPanel(graphics, 48, 57, 80, 90, 5328976);
        drawImagePart(graphics, 40, 88, 62, 0, 17);
        int pointsShift = 0;
        // A pool of 100 or more has three digits, so it is drawn 5 pixels further left to stay
        // aligned.
        if (statPoints[3] > 99) {
            pointsShift = -5;
        }
        drawIcon(graphics, 5, 53, 79, 0);
        drawIcon(graphics, 10, 53, 91, 0);
        drawIcon(graphics, 6, 53, 103, 0);
        drawImagePart(graphics, 41, 98, 120, 0, 24);
        drawNumber(graphics, player.getAttack() + statPoints[0], 75, 79, statPoints[0] > 0 ? 2 : 1, 0);
        drawNumber(graphics, player.getDefense() + statPoints[1], 75, 91, statPoints[1] > 0 ? 2 : 1, 0);
        drawNumber(graphics, player.getSpeed() + statPoints[2], 75, 103, statPoints[2] > 0 ? 2 : 1, 0);
        drawNumber(graphics, statPoints[3], 110 + pointsShift, 120, statPoints[3] > 0 ? 2 : 3, 0);
        int rowOffset = 0;
        for (int stat = 0; stat < 3; stat++) {
            int xShift;
            // Values are shifted left by 3 pixels for each extra digit, so they stay
            // right-aligned.
            if (statPoints[stat] > 99) {
                xShift = -6;
            } else if (statPoints[stat] > 9) {
                xShift = -3;
            } else {
                xShift = 0;
            }
            drawNumber(graphics, statPoints[stat], 105 + xShift, 67 + (stat + 1) * 12 + 2, statPoints[3] > 0 ? 2 : 3, 0);
            // The selected row's arrow blinks
            if (cursor == stat) {
                blinkTick++;
                // The arrow shows frame 11 for five frames and frame 13 for four, then the cycle
                // restarts.
                if (blinkTick > 4) {
                    iconSprite.drawFrame(graphics, 108, 67 + (stat + 1) * 12 + 2, false, false, iconSprite.getFrame(13), 0);
                    if (blinkTick > 8) {
                        blinkTick = 0;
                    }
                } else {
                    iconSprite.drawFrame(graphics, 108, 67 + (stat + 1) * 12 + 2, false, false, iconSprite.getFrame(11), 0);
                }
            } else {
                iconSprite.drawFrame(graphics, 108, 67 + (stat + 1) * 12 + 2, false, false, iconSprite.getFrame(11), 0);
            }
        }
        iconSprite.drawFrame(graphics, 53, 142, false, false, iconSprite.getFrame(14), 0);
        iconSprite.drawFrame(graphics, 123, 142, false, false, iconSprite.getFrame(15), 0);
        if (subState == 1) {
            int width = charWidth * 8 + 10;
            // The panel is centred horizontally on the 176-pixel-wide screen, with its width based
            // on eight characters.
            drawPanel(graphics, 176 - width >> 1, 87, width, 30, 16381889);
            graphics.setColor(0);
            graphics.setFont(smallFont);
            graphics.drawString(texts[13], 88, 92, 17);
        }
    }

    private void handleStatInput() {
        if (!isPressed(131072) && !isPressed(65568)) {
            if (!isPressed(262144) && !isPressed(1)) {
                if (isPressed(16388) && subState == 0) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 2;
                        return;
                    }
                } else if (isPressed(33024) && subState == 0) {
                    cursor++;
                    if (cursor > 2) {
                        cursor = 0;
                        return;
                    }
                } else if (isPressed(4112) && subState == 0) {
                    if (statPoints[cursor] > 0) {
                        statPoints[3]++;
                        statPoints[cursor]--;
                        return;
                    }
                } else if (isPressed(8256) && subState == 0 && statPoints[3] > 0) {
                    statPoints[3]--;
                    statPoints[cursor]++;
                }
                return;
            }
            if (subState == 0) {
                // Backing out while editing returns every allocated point to the pool instead of
                // leaving the screen.
                statPoints[3] += statPoints[0] + statPoints[1] + statPoints[2];
                statPoints[0] = 0;
                statPoints[1] = 0;
                statPoints[2] = 0;
                return;
            }
            subState = 0;
            return;
        }
        // Points can only be confirmed once all of them are spent
        if (statPoints[3] == 0) {
            player.addAttack(statPoints[0]);
            player.addDefense(statPoints[1]);
            player.addSpeed(statPoints[2]);
            // The allocation is cleared after it is applied, so the next visit starts from zero.
            for (int index = 0; index < statPoints.length; index++) {
                statPoints[index] = 0;
            }
            player.updateStats();
            player.refreshState();
            updateView();
            setState(4);
            resumeGame();
            return;
        }
        if (subState == 0) {
            subState = 1;
            return;
        }
        subState = 0;
    }

    public static void addMovingActor(Actor actor) {
        // The list holds at most three actors; further actors are silently dropped.
        if (movingCount > 2) {
            return;
        }
        movingActors[movingCount] = actor;
        movingCount++;
    }

    private static void removeMovingActor(int index) {
        // Removing from the middle shifts the later entries down, so the occupied entries stay
        // contiguous from index 0.
        if (index < movingCount - 1) {
            movingActors[index] = null;
            System.arraycopy(movingActors, index + 1, movingActors, index, movingCount - index - 1);
            movingActors[movingCount - 1] = null;
            movingCount--;
            return;
        }
        movingActors[index] = null;
        movingCount--;
    }

    private void paintScriptWait(Graphics graphics) {
        updateCamera();
        scrollTo(cameraX, cameraY);
        Actor.drawAll(bufferGraphics, cameraX, cameraY);
        drawHud(graphics);
        switch (waitMode) {
            case 1:
                {
                    int targetX = clamp(cameraTargetX, cameraMinX, cameraMaxX);
                    int targetY = clamp(cameraTargetY, cameraMinY, cameraMaxY);
                    if (cameraX == targetX && cameraY == targetY) {
                        waitDone = true;
                    }
                    break;
                }
            case 2:
                // removeMovingActor shifts the later entries down, so after a removal the loop
                // skips the actor that moved into this index until the next frame. The actor that
                // just arrived is still stepped once below, which is harmless because it is
                // already at its target.
                for (int index = 0; index < movingCount; index++) {
                    Actor actor;
                    if ((actor = movingActors[index]).moveTarget[0] == actor.x && actor.moveTarget[1] == actor.y) {
                        // Only a target whose fourth value is 1 ends the wait. Other actors just
                        // leave the list when they arrive.
                        if (actor.moveTarget[3] == 1) {
                            waitDone = true;
                        }
                        removeMovingActor(index);
                        if (actor.equals(player.actor)) {
                            player.setPosition(actor.x, actor.y);
                            playerMoving = false;
                            updateView();
                        } else if (actor.info != null) {
                            actor.setAnimation(4 + actor.info.facing, true);
                        }
                    }
                    // Step toward the target by at most the actor's speed
                    actor.x = clamp(actor.moveTarget[0], actor.x - actor.moveTarget[2], actor.x + actor.moveTarget[2]);
                    actor.y = clamp(actor.moveTarget[1], actor.y - actor.moveTarget[2], actor.y + actor.moveTarget[2]);
                }
                break;
            case 4:
                {
                    Actor actor;
                    if ((actor = Actor.all[waitActorIndex]).finished) {
                        waitDone = true;
                    }
                    break;
                }
            default:
                break;
        }
        waitCounter++;
        // The wait ends only when the condition is met and more than waitFrames frames have
        // passed. After that the script engine resumes, if it is active.
        if (waitCounter > waitFrames && waitDone) {
            waitCounter = 0;
            waitMode = -1;
            if (ScriptEngine.isActive()) {
                ScriptEngine.advance();
                ScriptEngine.run();
            }
        }
    }

    private void paintTransition(Graphics graphics) {
        if (!skipTransition) {
            if (flashMode < 0) {
                finishTransition();
            } else {
                fillScreen(graphics, 0);
                int shakeX = random(-2, 2);
                int shakeY = random(-2, 2);
                if (flashMode == 2) {
                    graphics.translate(shakeX, shakeY);
                }
                graphics.setColor(16777215);
                // The ellipse is twice as wide as it is tall and is centred on the 176 by 205
                // screen; the extra minus one shifts it left by a pixel. It grows by 2 each frame
                // until it is more than 20 tall. In mode 2 it then shrinks by 5 down to 0.
                graphics.fillArc((176 - flashState[0] * 2 >> 1) - 1, 205 - flashState[0] >> 1, flashState[0] * 2, flashState[0], 0, 360);
                if (flashState[1] == 0) {
                    flashState[0] += 2;
                    if (flashState[0] > 20) {
                        flashState[1] = 1;
                    }
                } else if (flashState[1] == 1 && flashMode == 2) {
                    flashState[0] -= 5;
                    if (flashState[0] < 0) {
                        flashState[0] = 0;
                    }
                }
                updateCamera();
                drawScene(graphics, cameraX, cameraY);
                // The shake offset is undone so that the overlays drawn afterwards are not
                // shifted.
                if (flashMode == 2) {
                    graphics.translate(-shakeX, -shakeY);
                }
            }
            drawEffects(graphics);
            drawHud(graphics);
            drawMessages(graphics);
            drawOverlay(graphics);
            return;
        }
        updateCamera();
        scrollTo(cameraX, cameraY);
        Actor.drawAll(bufferGraphics, cameraX, cameraY);
        completeTransition();
        transitionDone = true;
    }

    private static void fillScreen(Graphics graphics, int color) {
        GraphicsUtil.resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 205);
    }

    private static void fillArea(Graphics graphics, int x, int y, int width, int height, int color) {
        GraphicsUtil.resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private void resetScene() {
        clearEffects();
        tickers[0] = 0;
        tickers[1] = 0;
        inputChars = null;
        inputCursor = 0;
        inputLength = 0;
        inputActive = false;
        inputDone = false;
        scriptFlag = false;
        ScriptEngine.begin(player.scriptId, true);
        ScriptEngine.jumpTo(player.scriptId);
        ScriptEngine.start();
        setActive(false);
        restartScene();
        resetPending = false;
        player.refreshState();
    }

    private void paintReset(Graphics graphics) {
        updateCamera();
        scrollTo(cameraX, cameraY);
        Actor.drawAll(graphics, cameraX, cameraY);
        if (resetPending) {
            resetScene();
        }
    }

    private void paintPrompt(Graphics graphics) {
        int width = charWidth * 10 + 10;
        int height = 20 * getPromptLines().length + 10;
        int x = 176 - width >> 1;
        int y = 205 - height >> 1;
        drawPanel(graphics, x, y, width, height, 5328976);
        GraphicsUtil.resetClip(graphics);
        graphics.setFont(smallFont);
        graphics.setColor(16777215);
        for (int line = 0; line < getPromptLines().length; line++) {
            graphics.drawString(getPromptLines()[line], 88, y + 5 + line * 22, 17);
        }
    }

    private static void loadLogo() {
        logoImage = loadImage("/logo.png");
    }

    private void prepareNewGame() {
        // The start lists are rebuilt as new arrays, so changes made during a previous game do not
        // carry into a new one.
        startItems = new short[]{24, 101, 1, 25, 201, 1};
        eventSlots = new short[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        pairSlots = new int[]{-1, -1};
        resetState();
        player.reset();
        ScriptEngine.load("/sc.hy");
        setActive(false);
    }

    private void initNewGame() {
        loadResources();
        initData();
        resetProgress();
        playMusic(6);
    }

    public static void markReady() {
        loadStatus[3] = 2;
    }

    private void startNewGame() {
        // Both start paths do nothing until markReady sets the fourth load status to 2, so they
        // can be called every frame until loading is done.
        if (loadStatus[3] == 2) {
            initNewGame();
            loadItems(startItems, player.inventory, 0);
            player.updateStats();
            player.refreshState();
            player.applyEquipment();
            setState(4);
            setActive(true);
        }
    }

    private void startLoadedGame() {
        if (loadStatus[3] == 2) {
            loadResources();
            inputActive = false;
            inputDone = false;
            initData();
            loadItems(startItems, player.inventory, 0);
            // Inventory slots 26 and 27 hold the saved equipment, so they are put back into
            // equipment slots 0 and 1.
            if (player.inventory[26] != null) {
                player.equipment[0] = player.inventory[26];
            }
            if (player.inventory[27] != null) {
                player.equipment[1] = player.inventory[27];
            }
            player.stepCount = savedStepCount;
            player.playTime = savedPlayTime;
            player.questFlag = savedQuestFlag != 0;
            player.level = savedStats[0];
            player.setStats(savedStats[1], savedStats[2], savedStats[3]);
            player.experience = savedExperience;
            player.scriptId = savedScriptId;
            player.updateStats();
            player.applyEquipment();
            player.toggleOn = player.toggleSaved = savedToggle != 0;
            player.name = savedName;
            // The saved name is cleared after it is copied, so it is not reused by a later load.
            savedName = null;
            // The map id goes into script register 6 before loadMap runs, so map scripts read the
            // loaded map.
            ScriptEngine.registers[6] = (byte) savedMapId;
            setState(4);
            playMusic(musicId);
            loadMap(savedMapId, savedX, savedY);
            resumeLoadedGame();
        }
    }

    public static void giveItem(Item item) {
        // Target 0 adds the item to the player and target 1 fills the shop slot. Any other target
        // drops the item.
        if (itemTarget == 0) {
            player.addItem(item);
            return;
        }
        if (itemTarget == 1) {
            shopItems[itemIndex] = item;
        }
    }

    private static void loadItems(short[] data, Item[] items, int target) {
        itemTarget = target;
        int length = data.length;
        ScriptEngine.begin(player.itemScriptId, true);
        // The data is read in groups of three: item index, code and count. The code's hundreds
        // digit goes into register 16 as the group, and its remaining two digits go into register
        // 8. For example, 201 gives group 2 and value 1. Group 0 skips the item.
        for (int offset = 0; offset < length; offset += 3) {
            player.currentItemIndex = itemIndex = data[offset];
            byte group = ScriptEngine.registers[16] = (byte) (data[offset + 1] / 100);
            ScriptEngine.registers[8] = (byte) (data[offset + 1] % 100);
            if (group != 0) {
                ScriptEngine.jumpTo(player.itemScriptId);
                ScriptEngine.run();
                // The count is set after the script runs, which assumes the script put an item at
                // this index through giveItem.
                items[itemIndex].count = (byte) data[offset + 2];
            }
        }
        ScriptEngine.end(player.itemScriptId);
    }

    public final void hideNotify() {
        // The hidden flag is set after pausing, and cleared in showNotify only after the music has
        // restarted.
        pauseGame();
        hidden = true;
    }

    public final void showNotify() {
        playMusic(musicId);
        hidden = false;
        resumeGame();
    }

    // Keys that went down since the previous update
    private static void updateKeys() {
        // keysPressed keeps only bits that are held now but were not held at the previous update,
        // so a key held across frames reports a press once. Handlers that test isPressed see each
        // press for exactly one update.
        keysPressed = ~keysPrevious & keysHeld;
        keysPrevious = keysHeld;
    }

    public final void keyPressed(int keyCode) {
        int mask = toKeyMask(keyCode);
        keysHeld |= mask;
        int index = toKeyIndex(mask);
        // The interval is measured against the last press of the same key, before the stored time
        // is overwritten; isDoublePress compares it against 15. The first press of a key measures
        // from time zero, so it counts as a quick repeat only while currentTime is below 15.
        keyIntervals[index] = currentTime - keyPressTimes[index];
        keyPressTimes[index] = currentTime;
        handleKey();
    }

    public final void keyReleased(int keyCode) {
        int mask = toKeyMask(keyCode);
        keysHeld &= ~mask;
    }

    private static boolean isHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isDown(int mask) {
        if (((keysHeld | keysPressed) & mask) != 0) {
            return true;
        }
        return false;
    }

    // True when the first pressed key of the mask was pressed again quickly
    private static boolean isDoublePress(int mask) {
        // Only the lowest set bit of the mask that was also pressed this update decides the
        // result. Later bits are not checked even if one of them was double-pressed.
        for (int bit = 0; bit < 19; bit++) {
            int bitMask;
            if (((bitMask = 1 << bit) & mask) != 0 && isPressed(bitMask)) {
                if (keyIntervals[bit] < 15L) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static boolean anyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }
}
