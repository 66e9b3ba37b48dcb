import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int tileSize = 18;
    private String[] menuItems = { "START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT" };
    private String statusText = "Not Setting";
    public int selectedIndex = -1;
    public static int activeKey = -1;
    public static int activeCount = 0;
    public static int frameCounter;
    public static boolean actionLocked = false;
    public static String[] areaNames = { "New Craft City", "Vatna Hollow", "Strange City", "Gaer Forest", "Broken Bonetower" };
    public static int areaIndex = 0;
    private static long[] cooldownB = new long[19];
    private static boolean firstRun = true;

    // Map and camera
    private static int mapWidth;
    private static int mapHeight;
    private static Image offscreenImage;
    private static int cameraY;
    private static boolean menuVisible;

    public static Sprite currentStage;
    public static int gridColumns = 4;
    public static int hoverIndex2 = -1;
    public static boolean active = true;

    public static int[] distPair = new int[2];

    // Images
    public static Image heroImage;
    public static Image digitSheet;
    public static Image[] heroSprites = new Image[5];
    public static Image[] barImages = new Image[1];
    public static Image[] faceImages = new Image[4];

    public static int difficulty = 2;
    public static int lastAction = -1;

    // Player
    public static Player2 player;

    public static int currentTurnUnit = -1;

    private int[] animFrames = new int[2];

    private int pageStart;
    private int pageEnd;

    private int barX;
    private int barCurY;
    private int barWidth2;

    private int dragOffset;

    private int visibleRows;
    private int barHeight2;

    public static int lastDamage;

    public int barY;
    private int scrollOffset2 = 0;
    private int barTotal;

    // Enemies
    public static Actor[] enemies;
    public static int focusIndex = -1;

    public static int[] inventoryCounts = new int[5];
    public static int maxSlots = 5;
    public static int mapIndex;

    public static short[][][] aiTable;

    private static int[] equipSlots = new int[6];
    private int lastHit = 0;
    private static int[] counters2 = new int[5];
    private int comboCount = 0;
    private long lastSaveTime;
    private long lastFrameTime;
    private long intervalMs = 5000L;
    private boolean bounceWalls = true;

    public static boolean hostileEnabled = true;

    public RecordStore recordStore;
    public static int ammoCount;

    public static int hitCount;
    public int actionDelay = 10;
    public static int hitCount2;
    public static int minCol;
    public static int mapX;
    public static int frameStep;

    private void paintPanel(Graphics g) {
        if (currentTurnUnit != -1) {
            return;
        }

        // Slide the status panel between top and bottom depending on where the player stands
        if (player.sprite.y < cameraY + 65 && pageStart != 165) {
            pageStart -= 6;
            if (pageStart <= -36) {
                pageStart = 201;
                pageEnd = 76;
            }
        } else if (pageStart != 0 && player.sprite.y >= cameraY + 65) {
            pageStart += 6;
            if (pageStart >= 201) {
                pageStart = -36;
                pageEnd = 0;
            }
        }

        int hpx = 18 + 6 + pageEnd;
        int hpy = 4 + 6 + pageStart;
        int mpx = 14 + 6 + pageEnd;
        int mpy = 11 + 6 + pageStart;
        int expx = 8 + 6 + pageEnd;
        int expy = 17 + 6 + pageStart;

        SpriteSheet.resetClip(g);
        g.drawImage(barImages[0], 6 + pageEnd, 6 + pageStart, 20);

        // Bar widths are proportional to the pool. Example: hp 30 of maxHp 60 fills 46*30/60 = 23
        // of 46 pixels. maxHp() and maxMp() must not be zero.
        int hp = 46 * player.hp / player.maxHp();
        int mp = 46 * player.mp / player.maxMp();
        // Energy is taken on a 0..100 scale, so a full 100 gives the 31-pixel bar. Only then does
        // the colour toggle each frame to blink.
        int exp = 31 * player.energy / 100;

        g.setColor(15539236);
        g.fillRect(6 + hpx, 6 + hpy, hp, 2);
        g.setColor(10357518);
        g.fillRect(6 + hpx, 6 + hpy + 2, hp, 1);
        g.setColor(255);
        g.fillRect(6 + mpx, 6 + mpy, mp, 2);
        g.setColor(197564);
        g.fillRect(6 + mpx, 6 + mpy + 2, mp, 1);

        if (exp < 31) {
            g.setColor(652809);
        } else {
            if (animFrames[0] == 0) {
                g.setColor(652809);
            } else {
                g.setColor(169505);
            }
            animFrames[0] ^= 1;
        }
        g.fillRect(6 + expx, 6 + expy, exp, 1);

        int faceX = 12 + pageEnd;
        int faceY = 9 + pageStart;
        if (exp < 10) {
            SpriteSheet.drawImageRegion(g, faceImages[0], 0, faceX, faceY, 20);
        } else if (exp < 20) {
            // animFrames[1] cycles 0..6. Frames 4..6 show the left cell of the face strip and 0..3
            // the cell 16 pixels to the right, giving a two-cell blink.
            if (animFrames[1] < 6) {
                animFrames[1]++;
            } else {
                animFrames[1] = 0;
            }
            g.setClip(faceX, faceY, 16, 17);
            SpriteSheet.drawImageRegion(g, faceImages[1], 0, faceX - (animFrames[1] > 3 ? 0 : 16), faceY, 20);
        } else if (exp < 30) {
            if (animFrames[1] < 6) {
                animFrames[1]++;
            } else {
                animFrames[1] = 0;
            }
            g.setClip(faceX, faceY, 16, 17);
            SpriteSheet.drawImageRegion(g, faceImages[2], 0, faceX - (animFrames[1] > 3 ? 0 : 16), faceY, 20);
        } else {
            if (animFrames[1] < 6) {
                animFrames[1]++;
            } else {
                animFrames[1] = 0;
            }
            g.setClip(faceX, faceY, 16, 17);
            SpriteSheet.drawImageRegion(g, faceImages[3], 0, faceX - (animFrames[1] > 3 ? 0 : 16), faceY, 20);
        }
        SpriteSheet.resetClip(g);
        drawNumber(g, player.gold, 6 + barImages[0].getWidth() - 3 + pageEnd, 15 + pageStart, 4, 0);
    }

    private void setupBar(int x1, int y1, int w2, int h2, int rows, int total) {
        this.scrollOffset2 = 0;
        this.barX = x1;
        this.barCurY = this.barY = y1;
        this.barWidth2 = w2;
        this.barHeight2 = h2;
        this.visibleRows = rows;
        this.barTotal = total;
        // When everything fits, the thumb is zero length, and lastDamage is left unchanged from
        // the last bar set up.
        if (total <= rows) {
            this.dragOffset = 0;
        } else {
            // Thumb length is the track height scaled by the visible fraction, done in hundredths
            // and truncated. Example: h2=60, rows=4, total=10 gives 60*4*100/10 = 2400, then /100
            // = 24 pixels.
            this.dragOffset = h2 * rows * 100 / total;
            this.dragOffset /= 100;
            // Pixels the thumb moves per row of scroll. With a 24-pixel thumb and 4 rows: 24*100/4
            // = 600, then /100 = 6 pixels per row. This writes the shared static lastDamage field,
            // which updateBarY reads.
            lastDamage = this.dragOffset * 100 / rows;
            lastDamage /= 100;
        }
    }

    private void updateBarY() {
        this.barCurY = this.barY + this.scrollOffset2 * lastDamage;
    }

    private void keepVisible(int index) {
        if (index - this.scrollOffset2 > this.visibleRows - 1) {
            this.scrollOffset2 = index - (this.visibleRows - 1);
        }
    }

    private void setScrollOffset(int idx) {
        if (idx >= 0 && idx < this.scrollOffset2) {
            this.scrollOffset2 = idx;
            if (this.scrollOffset2 < 0) {
                // Unreachable here: the guard only assigns idx when idx is non-negative, so the
                // result can never drop below zero.
                this.scrollOffset2 = 0;
            }
        }
    }

    private void paintBar(Graphics g) {
        this.updateBarY();
        SpriteSheet.resetClip(g);
        g.setColor(2368548);
        g.fillRect(this.barX, this.barY, this.barWidth2 + 2, this.barHeight2 + 2);
        g.setColor(7434352);
        // At the last page the thumb is pinned to the bottom of the track, so rounding in the
        // per-row step cannot leave a gap under it.
        if (this.scrollOffset2 + this.visibleRows == this.barTotal) {
            g.fillRect(this.barX + 1, this.barY + 1 + (this.barHeight2 - this.dragOffset), this.barWidth2, this.dragOffset);
            return;
        }

        g.fillRect(this.barX + 1, this.barCurY + 1, this.barWidth2, this.dragOffset);
    }

    private static void drawFrameRow(Graphics g, int idx, int root, int y, int spacing) {
        short[] glyphs = getFontGlyphs(idx);
        int length = getFontGlyphs(idx).length;
        for (int i = 0; i < length; ++i) {
            drawGlyph(g, glyphs[i], root + (6 + spacing) * i, y);
        }
    }

    private static void drawFrameRowAligned(Graphics g, int idx, int root, int y, int spacing, int align) {
        short[] glyphs = getFontGlyphs(idx);
        int length = getFontGlyphs(idx).length;
        int offset = root;
        // The values 20, 17 and 24 are the usual Graphics anchor combinations for left, horizontal
        // centre and right, each taken with TOP.
        if (align == 20) {
            offset = root;
        } else if (align == 17) {
            // Centred alignment shifts left by half the run width. Example: 3 glyphs with spacing
            // 1 span 6*3+1*2 = 20 pixels, so the start is root-10.
            offset = root - (6 * length + spacing * (length - 1) >> 1);
        } else if (align == 24) {
            offset = root - (6 * length + spacing * (length - 1));
        }

        for (int i = 0; i < length; ++i) {
            drawGlyph(g, glyphs[i], offset + (6 + spacing) * i, y);
        }
    }

    private static void drawGlyph(Graphics g, int glyph, int x, int y) {
        // The digit sheet is a grid of 6x7 cells with 10 per row. Glyph 23 is taken from column 3,
        // row 2, at offset (18,14).
        int bx = glyph % 10 * 6;
        int by = glyph / 10 * 7;
        g.setClip(x, y, 6, 7);
        g.drawImage(digitSheet, x - bx, y - by, 20);
        // Restores a fixed full-screen clip instead of the previous one, so callers must set their
        // own clip again afterwards.
        g.setClip(0, 0, 176, 205);
    }

    public static void drawNumber(Graphics g, int value, int x, int y, int style, int alignMode) {
        Image image = null;
        int width = 0;
        int height = 0;
        int spacing = 0;
        switch (style) {
            case 0:
                image = heroSprites[style];
                width = 5;
                height = 7;
                spacing = 5;
                break;
            case 1:
                image = heroSprites[style];
                width = 6;
                height = 8;
                spacing = 6;
                break;
            case 2:
                if (heroSprites[style] == null) {
                    // Styles 2 and 3 are recoloured copies of the same sheet, built on first use
                    // and then cached in heroSprites. Styles 0, 1 and 4 must already be loaded;
                    // otherwise drawDigits draws nothing.
                    image = heroSprites[style] = loadSheet("/num_large.png", 0);
                } else {
                    image = heroSprites[style];
                }
                width = 6;
                height = 8;
                spacing = 6;
                break;
            case 3:
                if (heroSprites[style] == null) {
                    image = heroSprites[style] = loadSheet("/num_large.png", 1);
                } else {
                    image = heroSprites[style];
                }
                width = 6;
                height = 8;
                spacing = 6;
                break;
            case 4:
                image = heroSprites[style];
                width = 10;
                height = 13;
                spacing = 8;
        }
        drawDigits(g, image, value, x, y, width, height, alignMode, spacing);
    }

    private static Image loadSheet(String path, int palette) {
        int[] oldColors = new int[]{4671303, 15070447};
        int[] newColors;
        if (palette == 0) {
            newColors = new int[]{2368548, 16773632};
        } else {
            newColors = new int[]{2368548, 16711680};
        }

        int length = 0;
        Image image = null;

        try {
            InputStream stream = path.getClass().getResourceAsStream(path);
            // available() is taken as the full resource length. This assumes the whole resource is
            // readable in a single read call. Any failure leaves the result null.
            byte[] data = new byte[length = stream.available()];
            stream.read(data);
            stream.close();
            image = decodeImage(data, length, oldColors, newColors);
        } catch (Exception e) {
        }

        return image;
    }

    private static void drawDigits(Graphics g, Image image, int value, int x1, int y1, int digitWidth, int digitHeight, int mode, int spacing) {
        if (image == null) {
            return;
        }
        String text = "" + value;
        int lastDigit = text.length() - 1;
        // Modes 0, 2 and 5 draw left-aligned from x1. Mode 2 puts sheet cell 10 before the digits,
        // and mode 5 puts cell 11 after them. Modes 1, 3 and 4 are right-aligned ending at x1.
        // Mode 3 adds cell 10 at the right, and mode 4 adds cell 10 before the first digit. Mode 6
        // only draws cell 12 or 13 for the values 11 and 10.
        if (mode != 0 && mode != 2 && mode != 5) {
            if (mode == 6) {
                g.setClip(x1, y1, digitWidth, digitHeight);
                if (value == 11) {
                    g.drawImage(image, x1 - 12 * digitWidth, y1, 20);
                } else if (value == 10) {
                    g.drawImage(image, x1 - 13 * digitWidth, y1, 20);
                }
            } else {
                if (mode == 3) {
                    x1 -= spacing;
                    g.setClip(x1, y1, digitWidth, digitHeight);
                    g.drawImage(image, x1 - 10 * digitWidth, y1, 20);
                }

                int base = x1 - (lastDigit + 1) * spacing;

                for (int idx = 0; idx < lastDigit + 1; ++idx) {
                    g.setClip(base + spacing * (lastDigit - idx), y1, digitWidth, digitHeight);
                    // Picks digit idx counted from the right. Example: value 482, idx 1 gives
                    // 482%100/10 = 8, so the sheet shifts by 8 cells. A negative value yields
                    // negative offsets, which the sheet does not cover.
                    g.drawImage(image, base + spacing * (lastDigit - idx) - value % powInt(10, idx + 1) / powInt(10, idx) * digitWidth, y1, 20);
                }

                if (mode == 4) {
                    int sx = base - digitWidth;
                    g.setClip(sx, y1, digitWidth, digitHeight);
                    g.drawImage(image, sx - 10 * digitWidth, y1, 20);
                }
            }
        } else {
            if (mode == 2) {
                g.setClip(x1, y1, digitWidth, digitHeight);
                g.drawImage(image, x1 - 10 * digitWidth, y1, 20);
                x1 += spacing;
            } else if (mode == 5) {
                g.setClip(x1 - 1 + spacing * (lastDigit + 1), y1, digitWidth, digitHeight);
                g.drawImage(image, x1 - 1 + spacing * (lastDigit + 1) - 11 * digitWidth, y1, 20);
            }

            for (int idx = lastDigit; idx > -1; --idx) {
                g.setClip(x1 + spacing * (lastDigit - idx), y1, digitWidth, digitHeight);
                g.drawImage(image, x1 + spacing * (lastDigit - idx) - value % powInt(10, idx + 1) / powInt(10, idx) * digitWidth, y1, 20);
            }
        }
    }

    /**
     * Positive exponents only: a negative exp returns base itself. initActor relies on (-1)^1 = -1
     * and (-1)^2 = 1 for a random sign.
     */
    private static int powInt(int base, int exp) {
        int result = base;
        if (exp == 0) {
            return 1;
        } else if (exp == 1) {
            return base;
        }

        for (int i = 2; i <= exp; ++i) {
            result *= base;
        }

        return result;
    }

    private static void drawIcon(Graphics g, int idx, int x, int y) {
        g.setClip(x, y, 16, 16);
        g.drawImage(heroImage, x - idx % 6 * 16, y - idx / 6 * 16, 20);
    }

    private static void addSpawn(int value) {
        // Grows capacity by five beyond the current count once it is full. The second allocation
        // is overwritten straight away by the copied array.
        if (mapIndex >= maxSlots) {
            int[] grown = new int[mapIndex + 5];
            System.arraycopy(inventoryCounts, 0, grown, 0, mapIndex);
            inventoryCounts = new int[mapIndex + 5];
            inventoryCounts = grown;
            maxSlots = mapIndex + 5;
        }
        inventoryCounts[mapIndex] = value;
        ++mapIndex;
    }

    private static void resetSpawns() {
        inventoryCounts = new int[5];
        maxSlots = 5;
        mapIndex = 0;
    }

    public static void clearHitFlags() {
        if (enemies == null) {
            return;
        }

        for (int idx = 0; idx < enemies.length; ++idx) {
            enemies[idx].alive = false;
        }
    }

    private static void selectTarget() {
        if (enemies == null) {
            return;
        }
        int dx;
        int dist;
        // With no focus, picks the nearest alive, targetable enemy, measured against player.lives
        // as the starting bound. Kind 8 is always skipped, and kind 5 is skipped while
        // hostileEnabled is false.
        if (focusIndex == -1) {
            int best = player.lives;
            int idx = 0;

            for (idx = 0; idx < enemies.length; ++idx) {

                if (enemies[idx].alive) {

                    if (enemies[idx].kind == 5) {
                        if (!hostileEnabled) {
                            continue;
                        }
                    } else if (enemies[idx].kind == 8) {

                        continue;

                    }

                    dist = distanceSquared(player.sprite.x - enemies[idx].centerX(), player.sprite.y - enemies[idx].centerY());
                    if (dist < best) {
                        best = dist;

                        focusIndex = idx;
                    }
                }
            }
        } else {
            // With a focus, cycles to the next eligible enemy after the current one, wrapping to
            // 0. It stops unchanged if it comes back round to the current one.
            dx = focusIndex + 1;
            if (dx > enemies.length - 1) {
                dx = 0;
            }

            do {
                if (dx == focusIndex) {
                    break;
                }

                if (enemies[dx].alive && (enemies[dx].kind != 5 || hostileEnabled) && enemies[dx].kind != 8) {
                    focusIndex = dx;
                    break;
                }

                ++dx;
                if (dx > enemies.length - 1) {
                    dx = 0;
                }
            } while (true);
        }

        if (focusIndex != -1) {
            player.target = enemies[focusIndex];
        }
    }

    private static void buildActors(int count, int[] types) {
        Sprite[] sprites = new Sprite[count];
        enemies = new Actor[count];
        int slotCount = 0;
        int gc = 0;

        for (int idx = 0; idx < enemies.length; ++idx) {
            sprites[idx] = Sprite.sprites[types[idx]];
            int width = sprites[idx].right - sprites[idx].left;
            int height = sprites[idx].bottom - sprites[idx].top;
            enemies[idx] = new Actor(sprites[idx], width, height);
            sprites[idx].index = idx;
            enemies[idx].setPosition(sprites[idx].x, sprites[idx].y);

            // The indexes into attrs follow the fixed layout of the sprite's attribute record.
            // Setting kind and variant from attrs[0] must come after assignAi so the special codes
            // override the defaults.
            enemies[idx].setBounds(sprites[idx].attrs[1], sprites[idx].attrs[2], sprites[idx].attrs[3], sprites[idx].attrs[4], sprites[idx].attrs[5], sprites[idx].attrs[9], sprites[idx].attrs[12], 4, sprites[idx].attrs[13]);

            enemies[idx].variant = sprites[idx].attrs[0];

            enemies[idx].range = sprites[idx].attrs[8];
            enemies[idx].setSpeed(sprites[idx].attrs[6]);
            enemies[idx].speedLimit = sprites[idx].attrs[10];
            enemies[idx].maxSpeed = 64;
            byte[] frameOfffset = sprites[idx].sheet.getFrameOffsetData(sprites[idx].frame);

            enemies[idx].setOffset(8 - frameOfffset[0] + 5, 5 - frameOfffset[1]);
            enemies[idx].group = sprites[idx].attrs[7];

            enemies[idx].maxRange = 96;

            enemies[idx].frameRow = enemies[idx].sprite.row;

            assignAi(enemies[idx], sprites[idx].attrs[11]);

            if (sprites[idx].attrs[0] == 11) {

                enemies[idx].guard = true;
                enemies[idx].variant = 1;
                enemies[idx].kind = 2;
            } else if (sprites[idx].attrs[0] == 12) {

                enemies[idx].guard = true;
                enemies[idx].kind = 2;
                enemies[idx].variant = 2;

            } else {
                enemies[idx].guard = false;

            }

            // The codes 100 and 400 register the actor as the player's pendingActor, and the last
            // one built wins. Codes 300 and 500 record the actor's index for launchPair and
            // activateTurrets. The slot counters start from 0 on each build, but the arrays hold
            // only 6 and 5 entries.
            if (sprites[idx].attrs[0] == 100) {
                enemies[idx].setHealth(100);
                enemies[idx].power *= 16;
                enemies[idx].kind = 4;
                player.pendingActor = enemies[idx];

            } else if (sprites[idx].attrs[0] == 200) {
                enemies[idx].kind = 5;
                enemies[idx].power = 0;
                player.trackActor(enemies[idx]);

            } else if (sprites[idx].attrs[0] == 300) {
                enemies[idx].kind = 8;
                enemies[idx].power = 0;
                player.trackActor(enemies[idx]);
                equipSlots[slotCount] = idx;
                slotCount++;

            } else if (sprites[idx].attrs[0] == 400) {
                enemies[idx].setHealth(400);
                enemies[idx].power *= 50;
                enemies[idx].kind = 9;
                enemies[idx].stage = 3;
                player.pendingActor = enemies[idx];

            } else if (sprites[idx].attrs[0] == 500) {
                enemies[idx].setHealth(500);
                enemies[idx].power = 0;
                enemies[idx].kind = 14;
                player.trackActor(enemies[idx]);
                counters2[gc] = idx;
                gc++;

            }

        }

    }

    private static void assignAi(Actor actor, int id) {

        if (id < 0) {
            return;
        }
        actor.ai = aiTable[id];
    }

    private static void loadAiTable() {
        try {
            DataInputStream stream = new DataInputStream("/ai.hy".getClass().getResourceAsStream("/ai.hy"));
            short count = stream.readShort();
            aiTable = new short[count][][];
            // Skips a table of count two-byte entries that is not used, so reading starts at the
            // first record. Any read error leaves aiTable partly filled or null.
            stream.skip(count * 2);

            for (int i = 0; i < count; ++i) {
                short rowCount = readVarUnsigned(stream);
                aiTable[i] = new short[rowCount][];

                for (int j = 0; j < rowCount; ++j) {
                    short cellCount = readVarUnsigned(stream);
                    aiTable[i][j] = new short[cellCount];

                    for (int k = 0; k < cellCount; ++k) {
                        aiTable[i][j][k] = readVarUnsigned(stream);
                    }
                }
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    private void updateActors() {
        if (enemies == null) {
            return;
        }

        for (int idx = 0; idx < enemies.length; ++idx) {
            enemies[idx].setLastTick(System.currentTimeMillis());


            checkAttackTarget(enemies[idx]);

            // Only actors that are not active, or of kind 9, get a turn. advanceUnitTurn runs
            // first for every actor, and a true result also skips the actor.
            if (advanceUnitTurn(enemies[idx]) || enemies[idx].sprite.active && enemies[idx].kind != 9) {
                continue;
            }

            if (enemies[idx].respawn) {
                if (!enemies[idx].sprite.ready) {
                    continue;
                }

                enemies[idx].respawn = false;
                enemies[idx].sprite.touched = true;
                enemies[idx].setTargetUnit(enemies[idx].sprite, enemies[idx].frameRow, false);
                linkPath(enemies[idx]);

                if (enemies[idx].kind == 14) {
                    activateActor(enemies[idx], enemies[idx].sprite.x, enemies[idx].sprite.y + 10);
                }
            }

            if (enemies[idx].stunTurns > 0) {
                enemies[idx].moveStep();
            } else {
                // Kinds form a state machine. 1 chases while the path is clear. Otherwise it moves
                // to 3, which walks back for a timer set to the Manhattan distance to target. 3
                // then becomes 2, which patrols until a non-guard sees a clear path and returns to
                // 1.
                switch (enemies[idx].kind) {
                    case 1:
                        if (player.hp > 0 && isPathClear(enemies[idx], 1)) {
                            updateMovement2(enemies[idx]);
                        } else {
                            enemies[idx].timer = Math.abs(enemies[idx].sprite.x - enemies[idx].targetX) + Math.abs(enemies[idx].sprite.y - enemies[idx].targetY);
                            enemies[idx].kind = 3;
                            enemies[idx].cooldown = 2;
                            enemies[idx].moved = false;
                        }
                        break;
                    case 2:
                        if (!enemies[idx].guard && isPathClear(enemies[idx], 2)) {
                            enemies[idx].kind = 1;
                            enemies[idx].pickTarget();
                        } else {
                            updateUnitPath(enemies[idx]);
                        }
                        break;
                    case 3:
                        if (enemies[idx].timer <= 0) {
                            enemies[idx].kind = 2;
                            enemies[idx].lockedOn = true;
                            enemies[idx].resetPath();
                            enemies[idx].pickTarget();
                        } else {
                            moveUnitTowardTarget(enemies[idx]);
                            enemies[idx].timer -= enemies[idx].getSpeedStep();
                        }
                        break;
                    case 4:
                        updateAi(enemies[idx]);
                        break;
                    case 5:
                        handleUnitIdle(enemies[idx]);
                        break;

                    case 8:
                        bounceActor(enemies[idx]);

                        break;

                    case 9:
                        updateMovement(enemies[idx]);
                        break;

                    case 14:
                        bounceActor(enemies[idx]);

                        break;
                }

                enemies[idx].endTurn();
            }
        }
    }

    private void launchPair(int x, int y) {
        // Takes the next two entries recorded for code 300. lastHit only grows until resetLaunch,
        // so each call uses up a pair.
        Actor first = enemies[equipSlots[lastHit++]];
        first.sprite.active = false;
        first.setTargetUnit(first.sprite, 3, true);
        initActor(first, x, y);
        Actor second = enemies[equipSlots[lastHit++]];
        second.sprite.active = false;
        second.setTargetUnit(second.sprite, 3, true);
        initActor(second, x, y);
    }

    private void activateTurrets(int x, int y) {
        // Walks all five slots, so unused slots point at enemy 0.
        for (int idx = 0; idx < counters2.length; ++idx) {
            activateActor(enemies[counters2[idx]], x, y);
        }

        bounceWalls = true;
    }

    private void activateActor(Actor actor, int x, int y) {
        actor.sprite.active = false;
        initActor(actor, x, y);
    }

    private static void initActor(Actor actor, int x, int y) {
        actor.sprite.touched = true;
        actor.cooldown = 0;
        actor.setX(x);
        actor.setY(y);
        // Random step of 1..4 pixels in a random direction on each axis
        actor.dx = (byte) (randomInRange(1, 4) * powInt(-1, randomInRange(1, 2)));
        actor.dy = (byte) (randomInRange(1, 4) * powInt(-1, randomInRange(1, 2)));
    }

    private void bounceActor(Actor actor) {
        if (!actor.sprite.active) {
            // The play field is mapWidth*16 by mapHeight*16, with y offset by 17. Corners reverse
            // both axes, and edges reverse one. When bounceWalls is off, touching any edge
            // deactivates the actor instead.
            if (actor.x <= 0 && actor.y - 17 <= 0 || actor.x >= mapWidth * 16 && actor.y - 17 <= 0 || actor.x >= mapWidth * 16 && actor.y - 17 >= mapHeight * 16 || actor.x <= 0 && actor.y - 17 >= mapHeight * 16) {
                if (bounceWalls) {
                    actor.dx *= -1;
                    actor.dy *= -1;
                } else {
                    actor.sprite.active = true;
                }
            } else if (actor.x <= 0 && actor.y - 17 > 0) {
                if (bounceWalls) {
                    actor.dx *= -1;
                } else {
                    actor.sprite.active = true;
                }
            } else if (actor.x > 0 && actor.y - 17 <= 0) {
                if (bounceWalls) {
                    actor.dy *= -1;
                } else {
                    actor.sprite.active = true;
                }
            } else if (actor.x >= mapWidth * 16 && actor.y - 17 > 0) {
                if (bounceWalls) {
                    actor.dx *= -1;
                } else {
                    actor.sprite.active = true;
                }
            } else if (actor.x > 0 && actor.y - 17 >= mapHeight * 16) {
                if (bounceWalls) {
                    actor.dy *= -1;
                } else {
                    actor.sprite.active = true;
                }
            }

            actor.moveX(actor.dx);
            actor.moveY(actor.dy);
        }

    }

    private boolean checkIntervalA(long now) {
        // Strictly greater than the interval. The first call returns true once 5000 ms have passed
        // since time zero, because lastFrameTime starts at 0.
        if (now - this.lastFrameTime > this.intervalMs) {
            this.lastFrameTime = now;
            return true;
        } else {
            return false;
        }
    }

    private boolean checkIntervalB(long now) {
        if (now - this.lastSaveTime > this.intervalMs) {
            this.lastSaveTime = now;
            return true;
        } else {
            return false;
        }
    }

    private void resetLaunch() {
        this.comboCount = -1;
        this.lastHit = 0;
    }


}
