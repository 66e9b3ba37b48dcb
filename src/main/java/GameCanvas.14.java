import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{

    public static int selectedSlot;
    public static int tileSize = 18;
    private String menuItems[] = {
        "START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT"
    };
    private static int menuCursor = 0;
    private static int selectedSlot2 = -1;
    public int selectedIndex = -1;
    public static int frameCounter;
    public static boolean introDone = false;
    public static String areaNames[] = {
        "New Craft City", "Vatna Hollow", "Strange City", "Gaer Forest", "Broken Bonetower"
    };
    private static boolean soundOn = true;
    public static Sprite currentItem;
    public static Image heroSprites[] = new Image[5];
    public static final String keyNames[] = {
        "UP", "DOWN", "LEFT", "RIGHT", "ATTACK", "MAGIC 1", "MAGIC 2", "ITEM 1", 
        "ITEM 2", "QUEST", "LOCK", "PICK UP"
    };
    public static int keyStates[] = new int[12];
    public static final int bitMasks[] = {
        2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024
    };
    public static Image titleImages[] = new Image[4];
    public static int lastAction = -1;
    private Image backBuffer;
    private int visibleRows;
    private int scrollOffset2 = 0;
    public static int mapIndex;
    public static int cursorX;
    public static int cursorY;
    public static int gameMode = 0;
    public static int deathCount = 0;
    public static int frameCount = 0;
    public static int bannerTick = 0;
    public RecordStore recordStore;
    public static int coinCount;
    public int cursorPos[] = {
        -1, -1
    };
    public static final Font defaultFont = Font.getDefaultFont();
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final int fontHeight;
    public static final int charWidth;
    public boolean canContinue = false;
    private static int animState[];
    private static String cityDescs[];
    private static int dialogFlags[];
    public int bannerOffset = 0;
    public boolean bannerRising = true;
    public static short fontGlyphs[][];
    public int absMidDeltaY;
    public int hitRate;

    private void drawIntro(Graphics g)
    {
        SpriteSheet.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        SpriteSheet.drawImageRegion(g, titleImages[0], 0, 88 - titleImages[0].getWidth(), -2, 20);
        SpriteSheet.drawImageRegion(g, titleImages[0], 2, 88, -2, 20);
        if(animState[2] == 1)
        {
            // Phase 1 toggles animState[3] on every even tick of animState[4], so the highlighted
            // title image blinks; after 7 ticks the phase moves to 2.
            if(animState[4] % 2 == 0)
                animState[3] = 1 - animState[3];
            animState[4]++;
            if(animState[3] == 1)
            {
                SpriteSheet.drawImageRegion(g, titleImages[1], 0, 88 - titleImages[0].getWidth(), -2, 20);
                SpriteSheet.drawImageRegion(g, titleImages[1], 2, 88, -2, 20);
            }
            if(animState[4] > 6)
                animState[2] = 2;
        }
        if(animState[2] > 1)
        {
            SpriteSheet.drawImageRegion(g, titleImages[1], 0, 88 - titleImages[0].getWidth(), -2, 20);
            SpriteSheet.drawImageRegion(g, titleImages[1], 2, 88, -2, 20);
        }
        if(animState[2] == 0)
        {
            // Phase 0 slides the two title strips in, 7 px per frame: animState[0] runs to 176
            // first, then animState[1] runs to 236, then the phase moves to 1.
            if(animState[0] < 176)
                animState[0] += 7;
            if(animState[0] >= 176)
                if(animState[1] < 236)
                    animState[1] += 7;
                else
                    animState[2] = 1;
        } else
        if(animState[2] == 2)
        {
            // Phase 2 slides the strips further at 5 px per frame; reaching 362 on animState[1]
            // ends the slide (phase 3), whatever animState[0] has reached.
            if(animState[0] < 291)
                animState[0] += 5;
            if(animState[1] < 362)
                animState[1] += 5;
            else
                animState[2] = 3;
        }
        // The strips are drawn only until phase 3, so once the slide ends they are gone and only
        // the sprite stays.
        if(animState[2] < 3)
        {
            SpriteSheet.drawImageRegion(g, titleImages[2], 0, (176 - animState[1]) + 0, 207, 36);
            SpriteSheet.drawImageRegion(g, titleImages[3], 0, (0 + animState[0]) - 0, 207, 40);
        }
        if(animState[2] > 1)
        {
            // When the intro sprite's animation ends it switches to action 1 and the intro can be
            // left; canContinue is never cleared here.
            if(currentItem.animationEnded)
            {
                currentItem.setAction(1, true);
                canContinue = true;
            }
            currentItem.paint(g, 88, 102, false, false, currentItem.action, 0);
            currentItem.nextFrame();
        }
    }

    private void drawTitleMenu(Graphics g)
    {
        SpriteSheet.resetClip(g);
        // Centres a column of 22 px rows on the 205 px screen, shifted up 2 px; with 6 items y =
        // -2 + (205 - 132) / 2 = 34.
        int y = -2 + (205 - 22 * menuItems.length >> 1);
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        SpriteSheet.drawImageRegion(g, titleImages[0], 0, 88 - titleImages[0].getWidth(), -2, 20);
        SpriteSheet.drawImageRegion(g, titleImages[0], 2, 88, -2, 20);
        SpriteSheet.drawFrame(g, backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, (176 - backBuffer.getWidth()) >> 1, y - -2);
        SpriteSheet.resetClip(g);
        g.setColor(0xffffff);
        g.setFont(smallFont);
        // Only the selected menu entry is written as text, on its 22 px row; the rest of the menu
        // comes from backBuffer.
        g.drawString(menuItems[menuCursor], 88, (y - -2 + 22 * menuCursor) - 0, 17);
        currentItem.paint(g, 88, ((y - -2 + 22 * menuCursor) + 3) - 0, false, false, currentItem.action, 0);
        currentItem.nextFrame();
    }

    private void drawLoadList(Graphics g)
    {
        SpriteSheet.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        SpriteSheet.drawImageRegion(g, titleImages[0], 0, 88 - titleImages[0].getWidth(), -2, 20);
        SpriteSheet.drawImageRegion(g, titleImages[0], 2, 88, -2, 20);
        g.setColor(0xffffff);
        g.setFont(smallFont);
        int row = 0;
        // Up to 8 description lines are drawn from the scroll start dialogFlags[2]; the break
        // fires once 7 lines past the start have been drawn.
        for(int i = dialogFlags[2]; i < cityDescs.length; i++)
        {
            g.drawString(cityDescs[i], 88, (18 + row * 20) - 0, 17);
            row++;
            if(i - dialogFlags[2] > 6)
                break;
        }

        // The reveal cursor: everything right of dialogFlags[0] on the current row and all rows
        // below it are painted over with the background, so text appears as a typewriter sweep.
        int x = 0 + dialogFlags[0];
        int y = (18 + dialogFlags[1] * 20) - 0;
        clearPanel(g, x, y, 176 - x, 20);
        clearPanel(g, 0, y + 20, 176, 205 - (y + 20));
        if(dialogFlags[3] == 0)
        {
            // The sweep advances 10 px per frame; past 168 it wraps to x = 8 on the next row, and
            // after row 7 the list scrolls one line instead.
            dialogFlags[0] += 10;
            if(dialogFlags[0] > 168)
            {
                dialogFlags[0] = 8;
                dialogFlags[1]++;
                if(dialogFlags[1] > 7)
                {
                    dialogFlags[1] = 7;
                    dialogFlags[2]++;
                    // When no further line fits, the scroll is undone by one, the sweep stops
                    // (dialogFlags[3] = 1) and start data is loaded once.
                    if(dialogFlags[2] + 7 > cityDescs.length)
                    {
                        dialogFlags[2]--;
                        dialogFlags[3] = 1;
                        loadStartData();
                    }
                }
            }
        }
    }

    /**
     * Clips to the given rectangle and repaints the full-screen background inside it; the clip is
     * left set for the caller.
     */
    private static void clearPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        SpriteSheet.drawImageRegion(g, titleImages[0], 0, 88 - titleImages[0].getWidth(), -2, 20);
        SpriteSheet.drawImageRegion(g, titleImages[0], 2, 88, -2, 20);
    }

    private void drawScrollingMenu(Graphics g)
    {
        // space is a negative offset of two character widths, so the text's anchor is measured
        // relative to the line start.
        int space = -(charWidth * 2);
        String lines[] = creditLines();
        // Lines slide in 10 px per frame until centred at x = 88, then rest (animState[3] = 1)
        // before sliding on past 176.
        if(animState[2] + space < 88)
        {
            animState[2] += 10;
            if(animState[2] + space >= 88)
            {
                animState[2] = 88 - space;
                animState[3] = 1;
            }
        } else
        if(animState[2] + space > 88)
        {
            animState[2] += 10;
            if(animState[2] + space > 176)
            {
                animState[2] = 0;
                // Each page shows 4 lines; after the last page the flags are cleared, the scene
                // changes to 3 and the cursor is reset.
                menuCursor += 4;
                if(menuCursor >= lines.length)
                {
                    clearFlags();
                    setScene(3);
                    menuCursor = 0;
                    return;
                }
            }
        }
        int row = 0;
        for(int i = menuCursor; i < 4 + menuCursor; i++)
        {
            if(i < lines.length)
            {
                drawClippedText(g, lines[i], space + animState[2], 73 + row * 20, 0);
                drawClippedText(g, lines[i], (176 - space) - animState[2], 73 + row * 20, 1);
            }
            row++;
        }

        // The centred page is held for 51 frames, then nudged one pixel past centre so the
        // outgoing branch takes over.
        if(animState[3] == 1)
        {
            animState[4]++;
            if(animState[4] > 50)
            {
                animState[4] = 0;
                animState[3] = 0;
                animState[2] = 88 - space + 1;
            }
        }
    }

    /**
     * Draws only the top or bottom half of the text's height; the two halves travel in opposite
     * directions and meet at the centre. halfH rounds up, e.g. an 11 px font gives 6.
     */
    private static void drawClippedText(Graphics g, String text, int x, int y, int half)
    {
        int halfH = (fontHeight % 2 != 0) ? (fontHeight >> 1) + 1 : fontHeight >> 1;
        g.setFont(smallFont);
        g.setColor(0);
        if(half == 0)
            g.setClip(0, y, 176, halfH);
        else
            g.setClip(0, y + halfH, 176, halfH);
        g.drawString(text, x, y, 17);
    }

    private void drawKeyHelp(Graphics g)
    {
        char hint_l[] = new char["Navigation key: direction".length()];
        System.arraycopy("Navigation key: direction".toCharArray(), 0, hint_l, 0, hint_l.length);
        // Centres the guide text block horizontally using the width of the navigation hint line.
        int navX = 88 - (smallFont.charsWidth(hint_l, 0, hint_l.length) >> 1);
        String guide[][] = guideLines();
        g.setFont(smallFont);
        g.drawString("/", 88, 58, 17);
        // Page indicator "< n / m >": the current page is menuCursor + 1 and the total is
        // selectedSlot2.
        g.drawString((new StringBuffer()).append("< ").append(menuCursor + 1).toString(), 88 - (charWidth >> 1), 58, 24);
        g.drawString((new StringBuffer()).append("").append(selectedSlot2).append(" >").toString(), 88 + (charWidth >> 1), 58, 20);
        g.setColor(0);
        for(int i = 0; i < guide[menuCursor].length; i++)
            g.drawString(guide[menuCursor][i], navX, 78 + 20 * i, 20);
    }

    private void drawMessageBox(Graphics g, String message)
    {
        SpriteSheet.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        SpriteSheet.drawImageRegion(g, titleImages[0], 0, 88 - titleImages[0].getWidth(), -2, 20);
        SpriteSheet.drawImageRegion(g, titleImages[0], 2, 88, -2, 20);
        // The message band opens 2 px per frame, growing about the band's centre until it reaches
        // 20, then is fixed at 26.
        if(animState[0] < 20)
        {
            animState[0] += 2;
            g.setColor(0xffffff);
            g.fillRect(0, 23 + (26 - animState[0] >> 1), 176, animState[0]);
            animState[1] = 0;
        } else
        {
            animState[0] = 26;
            drawAnimatedBanner(g, 0, 23, 176, 26);
            drawShadowText(g, message, smallFont, 88, (45 - 0) - (20 - fontHeight >> 1), 0, 0xffffff, 33);
            currentItem.paint(g, 88, 33 - 0, false, false, currentItem.action, 0);
            currentItem.nextFrame();
            // tileSize selects which sub-screen is shown under the banner; panels with a growing
            // box open 5 px per frame to 145 before their contents are drawn.
            if(tileSize == 11)
            {
                if(animState[1] < 145)
                {
                    animState[1] += 5;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                } else
                {
                    animState[1] = 145;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                    drawSoundOptions(g);
                }
            } else
            if(tileSize == 13)
            {
                drawFramedBox(g, 0, 53, 176, 145, 0xe5dcbd);
                drawHotKeyScreen(g);
            } else
            if(tileSize == 15)
            {
                if(animState[1] < 145)
                {
                    animState[1] += 5;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                } else
                {
                    animState[1] = 145;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                    drawKeyHelp(g);
                }
            } else
            if(tileSize == 16)
            {
                if(animState[1] < 145)
                {
                    animState[1] += 5;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                } else
                {
                    animState[1] = 145;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                    drawScrollingMenu(g);
                }
            } else
            if(tileSize == 12)
            {
                // Both level entries slide in 20 px per frame, the second starting only after the
                // first has reached 151.
                if(animState[1] < 151)
                    animState[1] += 20;
                else
                {
                    animState[1] = 151;
                    if(animState[2] < 151)
                        animState[2] += 20;
                    else
                        animState[2] = 151;
                }
                int xOff = 0;
                int yOff = 0;
                // While animState[3] is 1..5 the two entries move past each other; at the end
                // animState[4] flips, swapping which cursorPos slot is in front.
                if(animState[3] > 0)
                {
                    xOff = 5 * animState[3];
                    yOff = 8 * animState[3];
                    animState[3]++;
                    if(animState[3] > 5)
                    {
                        animState[3] = 0;
                        animState[4] = 1 - animState[4];
                        xOff = 0;
                        yOff = 0;
                    }
                }
                int x1 = (176 - animState[1]) + xOff;
                int y1 = 78 + yOff;
                int slot1 = cursorPos[animState[4]];
                int num1 = animState[4] + 1;
                int x2 = (201 - animState[2]) - xOff;
                int y2 = 118 - yOff;
                int slot2 = cursorPos[1 - animState[4]];
                int num2 = 1 - animState[4] + 1;
                if(animState[3] == 0)
                    drawLevelEntry(g, x1, y1, slot1, num1, 255, 255, 255);
                else
                    drawLevelEntry(g, x1, y1, slot1, num1, 249 - animState[3] * 20, 240 - animState[3] * 20, 209 - animState[3] * 20);
                drawLevelEntry(g, x2, y2, slot2, num2, 149 + animState[3] * 20, 140 + animState[3] * 20, 109 + animState[3] * 20);
            }
        }
    }

    private void drawLevelEntry(Graphics g, int x, int y, int level, int num, int r, int gr, int b)
    {
        drawFramedBoxRgb(g, x, y - 0, 176, 26, r, gr, b);
        int textX = x + 75;
        // -1 in a cursorPos slot marks an empty save and is shown as "No data".
        if(level == -1)
        {
            drawShadowText(g, (new StringBuffer()).append("<").append(num).append(">").append("< No data >").toString(), smallFont, textX, y + 26 - 4, 0, 0xffffff, 33);
        } else
        {
            drawShadowText(g, (new StringBuffer()).append("<").append(num).append(">").append("Level ").toString(), smallFont, textX, y + 26 - 4, 0, 0xffffff, 40);
            drawNumber(g, level, textX, y + 8, 4, 0);
        }
    }

    private void drawSoundOptions(Graphics g)
    {
        SpriteSheet.resetClip(g);
        String items[] = {
            "SOUND", "SET HOT KEY", "DEFAULT HOT KEY"
        };
        for(int i = 0; i < items.length; i++)
        {
            int color = 0;
            if(selectedSlot2 == i)
                color = 0xcf0000;
            if(i == 0)
                drawShadowText(g, items[i], smallFont, 76, 78 + i * 30, color, 0xc6c6c6, 24);
            else
                drawShadowText(g, items[i], smallFont, 88, 78 + i * 30, color, 0xc6c6c6, 17);
        }

        drawShadowText(g, "ON", smallFont, 76 + charWidth, 78, soundOn ? 0 : 0xa79e7f, 0xffffff, 20);
        drawShadowText(g, "OFF", smallFont, 76 + charWidth * 3, 78, !soundOn ? 0 : 0xa79e7f, 0xffffff, 20);
        // menuCursor 2 here means the reset-to-default confirmation box is open over the options.
        if(menuCursor == 2)
        {
            int boxW = charWidth * 8 + 10;
            int boxX = (176 - boxW) >> 1;
            drawBox(g, boxX, 77, boxW, 50, 0xf9f7c1);
            g.setColor(0);
            g.setFont(smallFont);
            g.drawString("Default hot key?", 88, 82, 17);
            g.drawString(messages[4], boxX + 5, 102, 20);
            g.drawString(messages[5], (boxX + boxW) - 5, 102, 24);
        }
    }

    private void drawHotKeyScreen(Graphics g)
    {
        SpriteSheet.resetClip(g);
        g.setFont(smallFont);
        g.setColor(0x776e4f);
        g.fillRect(6, 68, 72, 74);
        g.fillRect(6, 150, 72, 20);
        g.setColor(0);
        g.drawRect(5, 149, 73, 21);
        if(selectedSlot2 > -1)
        {
            int i;
            for(i = 0; i < 12; i++)
            {
                // Finds the key name whose current bit mask matches the selected slot; if none
                // matches, no name is drawn.
                if(bitMasks[selectedSlot2] != keyStates[i])
                    continue;
                g.setColor(0);
                g.drawString(keyNames[i], 42, 169, 33);
                break;
            }

        }
        int row = 0;
        for(int i = 1; i < 10; i++)
        {
            // Nine icons in a 3 by 3 grid, each 10x13 from heroSprites[4]; shifting the image by
            // -10*i under the clip picks frame i.
            int gfx_x = 15 + (i - 1) % 3 * 22;
            int gfx_y = 73 + (i - 1) / 3 * 17;
            int draw_x = gfx_x - 10 * i;
            g.setClip(gfx_x, gfx_y, 10, 13);
            g.drawImage(heroSprites[4], draw_x, gfx_y, 20);
        }

        g.setClip(15, 124, 10, 13);
        g.drawImage(heroSprites[4], -85, 124, 20);
        g.setClip(37, 124, 10, 13);
        g.drawImage(heroSprites[4], 37, 124, 20);
        g.setClip(59, 124, 10, 13);
        g.drawImage(heroSprites[4], -51, 124, 20);
        SpriteSheet.resetClip(g);
        g.setColor(0xf9fc00);
        int sel_x = 15 + selectedSlot2 % 3 * 22;
        int sel_y = 88 + selectedSlot2 / 3 * 17;
        g.drawLine(sel_x, sel_y, sel_x + 10, sel_y);
        paintBar(g);
        SpriteSheet.resetClip(g);
        g.setFont(smallFont);
        int text_w = charWidth * 5 - 4;
        if(menuCursor > -1)
        {
            int hl_y = (69 + (20 - fontHeight)) - 0 + (menuCursor - scrollOffset2) * 20;
            g.setColor(0x717070);
            g.fillRect((162 - 0) - text_w, (hl_y - 1) - 0, text_w, fontHeight + 2);
        }
        g.setColor(0);
        // visibleRows rows are listed starting at scrollOffset2; the range must stay within the 12
        // keyNames.
        for(int i = scrollOffset2; i < scrollOffset2 + visibleRows; i++)
            g.drawString(keyNames[i], (162 - 0) - (text_w >> 1), 89 + (i - scrollOffset2) * 20 - 0, 33);

    }

    private static void drawFramedBox(Graphics g, int x, int y, int w, int h, int color)
    {
        SpriteSheet.resetClip(g);
        g.setColor(0x7c7668);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        g.fillRect(x + 1, y + 4, w - 2, h - 8);
        g.setColor(0x241f0c);
        g.drawLine(x + 1, y + 1, (x + w) - 2, y + 1);
        g.drawLine(x + 1, y + h - 2, (x + w) - 2, y + h - 2);
        g.setColor(0xe5dcbd);
        g.drawLine(x + 1, y + 3, (x + w) - 2, y + 3);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    private static void drawFramedBoxRgb(Graphics g, int x, int y, int w, int h, int r, int gr, int b)
    {
        SpriteSheet.resetClip(g);
        g.setColor(0x7c7668);
        g.fillRect(x, y, w, h);
        g.setColor(r, gr, b);
        g.fillRect(x + 1, y + 4, w - 2, h - 8);
        g.setColor(0x241f0c);
        g.drawLine(x + 1, y + 1, (x + w) - 2, y + 1);
        g.drawLine(x + 1, y + h - 2, (x + w) - 2, y + h - 2);
        g.setColor(0xe5dcbd);
        g.drawLine(x + 1, y + 3, (x + w) - 2, y + 3);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    private void drawAnimatedBanner(Graphics g, int xx, int yy, int w, int h)
    {
        int step = 0;
        int i = 0;
        int col_delta = 0;
        int col_r = 0xb2 + bannerOffset;
        int col_g = 0xa9 + bannerOffset;
        int col_b = 0x8a + bannerOffset;
        // the banner colour pulses up and down between its base and full brightness
        if(bannerRising)
        {
            bannerOffset += 2;
            if(0xb2 + bannerOffset >= 255)
            {
                bannerOffset = 77;
                bannerRising = false;
            }
        } else
        {
            bannerOffset -= 2;
            if(bannerOffset <= 0)
            {
                bannerOffset = 0;
                bannerRising = true;
            }
        }
        SpriteSheet.resetClip(g);
        g.setColor(0x7c7668);
        g.fillRect(xx, yy, w, h);
        g.setColor(col_r, col_g, col_b);
        g.fillRect(xx, yy + 4, w, h - 8);
        g.setColor(0x241f0c);
        g.drawLine(xx, yy + 1, xx + w, yy + 1);
        g.drawLine(xx, (yy + h) - 2, xx + w, (yy + h) - 2);
        g.setColor(0xe5dcbd);
        g.drawLine(xx, yy + 3, xx + w, yy + 3);
        fillGradientBar(g, col_r, col_g, col_b, (xx + 88) - 0 + 20, yy + 4, 88, h - 8, 0);
        fillGradientBar(g, col_r, col_g, col_b, xx + 0, yy + 4, 68, h - 8, 1);
    }

    private static void fillGradientBar(Graphics g, int r, int gr, int b, int x, int y, int w, int h, int direction)
    {
        int xx = 0;
        int step;
        // stripes widen and darken as they move away from the start edge
        for(step = 0; (xx += 3 + step) < w; step++)
        {
            g.setColor(r - step * 10, gr - step * 10, b - step * 10);
            if(direction == 0)
                g.fillRect(x + (xx - 3 - step), y, 3 + step, h);
            else
                g.fillRect((x + w) - xx, y, 3 + step, h);
        }

        // The last stripe fills the remaining width so the bar always covers exactly w pixels.
        g.setColor(r - step * 10, gr - step * 10, b - step * 10);
        if(direction == 0)
            g.fillRect(x + (xx - 3 - step), y, w - (xx - 3 - step), h);
        else
            g.fillRect(x, y, w - (xx - 3 - step), h);
    }

    private static void drawCreditsScroll(Graphics g)
    {
        String lines[] = endingLines();
        fillScreen(g, 0);
        // The text scrolls up one pixel per frame; lines fade from black to white as they rise
        // toward y = 122 and are full white above it.
        int yy = 200 - 48 - menuCursor;
        g.setClip(0, 22, 176, 120);
        g.setFont(smallFont);
        int row = 0;
        for(int i = 0; i < lines.length; i++)
        {
            int y = yy + i * 20;
            int delta = 172 - 50 - y;
            if(delta > 0)
                if(delta * 3 < 255)
                    g.setColor(255 - delta * 3, 255 - delta * 3, 255 - delta * 3);
                else
                    g.setColor(0, 0, 0);
            else
                g.setColor(255, 255, 255);
            g.drawString(lines[i], 88, y, 17);
        }

        if(menuCursor < lines.length * 20 + 50)
        {
            menuCursor++;
            // The scroll ends after all lines plus 50 px have passed, then the intro is marked
            // done and a new scene starts once.
            if(menuCursor == lines.length * 20 + 50)
            {
                selectedSlot2 = -1;
                introDone = true;
                startScene(false);
            }
        }
    }

    private static void loadFontData()
    {
        try
        {
            // Font file layout: a glyph count, a 2-byte-per-entry offset table that is skipped,
            // then for each glyph a variable-length count followed by that many variable-length
            // values.
            DataInputStream din = new DataInputStream("/font.hy".getClass().getResourceAsStream("/font.hy"));
            short fontCount = din.readShort();
            fontGlyphs = new short[fontCount][];
            // skip the offset table
            din.skip(fontCount * 2);
            for(int i = 0; i < fontCount; i++)
            {
                short colorCount = readVarUnsigned(din);
                fontGlyphs[i] = new short[colorCount];
                for(int j = 0; j < colorCount; j++)
                    fontGlyphs[i][j] = readVarUnsigned(din);

            }

            din.close();
        }
        catch(Exception e) { }
    }

    private static short[] getFontGlyphs(int color)
    {
        return fontGlyphs[color];
    }

    /**
     * Builds each image path as "/m/<id>.p"; the result array matches the id array in length and
     * order.
     */
    private static Image[] loadImages(int path_ids[])
    {
        Image img[] = new Image[path_ids.length];
        for(int i = 0; i < path_ids.length; i++)
            img[i] = loadImage((new StringBuffer()).append("/m/").append(path_ids[i]).append(".p").toString());

        return img;
    }
}
