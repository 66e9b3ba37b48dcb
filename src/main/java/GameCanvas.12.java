import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int tileSize = 18;
    private String[] menuItems = {"START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT"};
    private String statusText = "Not Setting";
    public int selectedIndex = -1;
    public int[] cellFlags = new int[4];
    public static int battleDelay = 0;
    public static int activeCount = 0;
    public static int frameCounter;
    public static boolean autoSave = false;
    public static int levelCode = 100;
    private static boolean soundOn = true;
    private static int musicId = -1;
    private static int lastMusicId = -1;
    private static String lastKey;
    private static Sprite mainSprite;
    public static Sprite currentStage;
    public static boolean attackFlag = false;
    public static boolean active = true;
    public static int[] keyStates = new int[12];
    private Image backBuffer;
    private Graphics backGraphics;
    public static Player2 player;
    private int scrollOffset = 0;
    public static Actor[] enemies;
    private int[] spawnPoint = new int[2];
    private long lastSaveTime;
    public int[][] levelGroups = {{101, 102, 103, 201, 301, 304}, {104, 105, 106, 108, 202, 302, 305},
            {107, 109, 110, 111, 203, 303, 306}, {112, 113, 114, 204, 205}};
    public static Vector eventQueue = new Vector();
    public static boolean showControls = false;
    public static boolean gameRunning = false;
    public static int bannerTick = 0;
    private boolean autoPlay = false;
    public RecordStore recordStore;
    public static short[] defaultEquip = {24, 101, 1, 25, 201, 1};
    public static short[] emptySlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int coinCount;
    public static int goldCount;
    public static int ammoCount;
    public static int currentScore;
    public int lastSkill;
    public int cursorX2;
    public int cursorY2;
    public int[] counters = new int[4];
    public int attackBonus;
    public int defenseBonus;
    public String levelName;
    public static int[] equippedSlots = {-1, -1};
    public int[] cursorPos = {-1, -1};
    private static boolean paused = false;
    public static boolean busy2;
    public static Point gridLeft;
    public static Point gridRight;
    public static Point bottomLeftCell;
    public static Point bottomBounds;
    public int frameIndex;

    private void updateUnits() {
        if (paused) {
            return;
        }
        for (int index = 0; index < Sprite.count; index++) {
            Sprite sprite = Sprite.all[Sprite.order[index]];
            if (sprite.params[0] == 0) {
                byte[] box = player.sprite.animation.bodyBox(player.sprite.frame);
                Point point3 = gridLeft.set(player.sprite.x + box[0], player.sprite.y + box[1]);
                Point point4 = gridRight.set(player.sprite.x + box[2], player.sprite.y + box[3]);
                // A zero-size body box (both corners equal) ends the whole scan for this frame,
                // not just this sprite.
                if (point3.sameAs(point4)) {
                    return;
                }
                // The overlap test compares the player's body box with the sprite's own box edges;
                // sprite.params[0] selects how the sprite reacts: 0 fires on touch, 2 and 4/40
                // need the action key, 1 also needs the player free, 3 runs only while autoPlay is
                // set, 500 follows the player's actor kind.
                if (rectsOverlap(point3, point4, bottomLeftCell.set(sprite.x + sprite.boxLeft, sprite.y + sprite.boxTop), bottomBounds.set(sprite.x + sprite.boxRight, sprite.y + sprite.boxBottom))) {
                    // Set to -1 before any script check so this trigger never fires again, even
                    // when the item conditions below fail.
                    sprite.params[0] = -1;
                    // params[3] == -1 means no item is required; the script is skipped once the
                    // player already holds the params[2] item.
                    if ((sprite.params[3] == -1 || player.findItem(sprite.params[3]) >= 0) && player.findItem(sprite.params[2]) < 0) {
                        setScene(9);
                        int scriptId = sprite.params[2];
                        player.mode = player.currentMode();
                        setAnimation();
                        showControls = false;
                        gameRunning = false;
                        Script.prepare(scriptId, true);
                        Script.load(scriptId);
                        Script.start();
                        // Returning here stops the scan after the first started script when
                        // tileSize is 9.
                        if (tileSize == 9) {
                            return;
                        }
                    }
                }
            } else if (sprite.params[0] == 2) {
                if (isPressed(keyStates[4]) || isPressed(65536)) {
                    byte[] box = player.sprite.animation.bodyBox(player.sprite.frame);
                    Point point3 = gridLeft.set(player.sprite.x + box[0], player.sprite.y + box[1]);
                    Point point4 = gridRight.set(player.sprite.x + box[2], player.sprite.y + box[3]);
                    if (point3.sameAs(point4)) {
                        return;
                    }
                    if (rectsOverlap(point3, point4, bottomLeftCell.set(sprite.x + sprite.boxLeft, sprite.y + sprite.boxTop), bottomBounds.set(sprite.x + sprite.boxRight, sprite.y + sprite.boxBottom))) {
                        setScene(9);
                        int scriptId = sprite.params[2];
                        player.mode = player.currentMode();
                        setAnimation();
                        gameRunning = false;
                        Script.prepare(scriptId, true);
                        Script.load(scriptId);
                        Script.start();
                    }
                }
            } else if (sprite.params[0] == 1) {
                if ((isPressed(keyStates[4]) || isPressed(65536)) && !busy2 && !player.locked) {
                    byte[] box = player.sprite.animation.bodyBox(player.sprite.frame);
                    Point point3 = gridLeft.set(player.sprite.x + box[0], player.sprite.y + box[1]);
                    Point point4 = gridRight.set(player.sprite.x + box[2], player.sprite.y + box[3]);
                    // A params[2] of -1 marks a sprite with no script; like the empty-box case it
                    // ends the scan for every later sprite.
                    if (point3.sameAs(point4) || sprite.params[2] == -1) {
                        return;
                    }
                    // Uses the animation's hit box for the current frame instead of the sprite's
                    // fixed box edges.
                    byte[] hitBox = sprite.animation.hitBox(sprite.frame);
                    if (rectsOverlap(point3, point4, bottomLeftCell.set(sprite.x + hitBox[0], sprite.y + hitBox[1]), bottomBounds.set(sprite.x + hitBox[2], sprite.y + hitBox[3]))) {
                        if (Script.canStart()) {
                            int scriptId = sprite.params[2];
                            player.target = sprite;
                            player.mode = player.currentMode();
                            gameRunning = false;
                            Script.prepare(scriptId, true);
                            Script.load(scriptId);
                            Script.start();
                        }
                        // A pending action moves the link from the previous target to this sprite,
                        // so at most one sprite holds linkedAction at a time.
                        if (player.pendingAction > -1) {
                            if (player.target != null) {
                                player.target.linkedAction = -1;
                            }
                            sprite.linkedAction = player.pendingAction;
                            currentStage.setAction(player.pendingAction, true);
                            player.target = sprite;
                        }
                    }
                }
            } else if (sprite.params[0] == 3) {
                if (autoPlay) {
                    byte[] box = player.sprite.animation.bodyBox(player.sprite.frame);
                    Point point3 = gridLeft.set(player.sprite.x + box[0], player.sprite.y + box[1]);
                    Point point4 = gridRight.set(player.sprite.x + box[2], player.sprite.y + box[3]);
                    if (point3.sameAs(point4)) {
                        return;
                    }
                    if (rectsOverlap(point3, point4, bottomLeftCell.set(sprite.x + sprite.boxLeft, sprite.y + sprite.boxTop), bottomBounds.set(sprite.x + sprite.boxRight, sprite.y + sprite.boxBottom))) {
                        // Only mode 0 switches action 11, 12 or 13 to 14, 15 or 16, and freezes
                        // its animation.
                        if (player.mode == 0) {
                            if (sprite.action == 11) {
                                sprite.setAction(14, true);
                                sprite.animating = false;
                            } else if (sprite.action == 12) {
                                sprite.setAction(15, true);
                                sprite.animating = false;
                            } else if (sprite.action == 13) {
                                sprite.setAction(16, true);
                                sprite.animating = false;
                            }
                        }
                    } else if (sprite.action == 14 || sprite.action == 17) {
                        sprite.setAction(11, true);
                        autoPlay = false;
                    } else if (sprite.action == 15 || sprite.action == 18) {
                        sprite.setAction(12, true);
                        autoPlay = false;
                    } else if (sprite.action == 16 || sprite.action == 19) {
                        sprite.setAction(13, true);
                        autoPlay = false;
                    }
                }
            } else if (sprite.params[0] == 4 || sprite.params[0] == 40) {
                if (isPressed(keyStates[4]) || isPressed(65536)) {
                    byte[] box = player.sprite.animation.bodyBox(player.sprite.frame);
                    Point point3 = gridLeft.set(player.sprite.x + box[0], player.sprite.y + box[1]);
                    Point point4 = gridRight.set(player.sprite.x + box[2], player.sprite.y + box[3]);
                    if (point3.sameAs(point4)) {
                        return;
                    }
                    byte[] hitBox = sprite.animation.hitBox(sprite.frame);
                    if (rectsOverlap(point3, point4, bottomLeftCell.set(sprite.x + hitBox[0], sprite.y + hitBox[1]), bottomBounds.set(sprite.x + hitBox[2], sprite.y + hitBox[3]))) {
                        if (sprite.params[0] == 4) {
                            // The chest opens only when useItem returns 1; on any other result it
                            // stays closed and can be tried again.
                            if (player.useItem(sprite.params[1]) == 1) {
                                sprite.params[0] = -1;
                                sprite.setAction(1, true);
                                sprite.animating = false;
                            }
                        } else if (sprite.params[0] == 40) {
                            sprite.params[0] = -1;
                            sprite.setAction(1, true);
                            sprite.animating = false;
                            // Player level picks the highest group that can be rolled: level 25
                            // gives index 2, so groups 0 to 2; any level of 30 or more is capped
                            // at the last group.
                            int groupIndex = player.level / 10;
                            if (groupIndex > levelGroups.length - 1) {
                                groupIndex = levelGroups.length - 1;
                            }
                            int group = randomInRange(0, groupIndex);
                            // randomInRange appears to include both ends, so the top index is
                            // length - 1; the guard keeps it at 0 for an empty group.
                            int lastIndex = levelGroups[group].length;
                            if (lastIndex > 0) {
                                lastIndex--;
                            }
                            int pick = randomInRange(0, lastIndex);
                            // Group codes pack type and id: 203 gives type 2, id 3.
                            int itemType = levelGroups[group][pick] / 100;
                            int itemId = levelGroups[group][pick] % 100;
                            if (player.addItem(itemType, itemId, 1)) {
                                addMessage(itemType, 0);
                            } else {
                                // no room for the item: give gold instead
                                int gold = group * 100;
                                if (gold < 1) {
                                    gold = 10;
                                }
                                player.addGold(gold);
                                addMessage(4, gold);
                            }
                        }
                    }
                }
            } else if (sprite.params[0] == 500) {
                Actor actor = player.actor;
                if (actor.kind == 10) {
                    sprite.visible = false;
                    // Kind 10 hides the sprite at the stored spawn point, kind 11 at the fixed
                    // position (88, 102); any other kind shows it where it is.
                    sprite.x = spawnPoint[0];
                    sprite.y = spawnPoint[1];
                } else if (actor.kind == 11) {
                    sprite.visible = false;
                    sprite.x = 88;
                    sprite.y = 102;
                } else {
                    sprite.visible = true;
                }
            }
        }
    }

    /**
     * Reports whether the named store holds any record; opening with create=true makes an empty
     * store when none exists, so a missing save reads as false.
     */
    private boolean hasSaveRecord(String recordName) {
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() < 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // Runs on every path; if opening failed, recordStore still holds the previous
                // store or null, and that error is swallowed.
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads one named store into game state. The settings store fills defaults when empty, the
     * loader store reads cursorPos, and any other name is treated as a save slot where record ids
     * 1 to 6 each map to one section. Always returns true, even when reading fails.
     */
    private boolean loadRecordStore(String name) {
        int size;
        byte[] record;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() < 1) {
                // Only the settings store gets defaults when empty; an empty save slot leaves the
                // current state as it is.
                if (name.equals("keyValue_HYTX")) {
                    initDefaults();
                }
            } else if (name.equals("keyValue_HYTX")) {
                if ((size = recordStore.getRecordSize(1)) != 0) {
                    loadUnlocks(record = recordStore.getRecord(1));
                }
            } else if (name.equals("LOADER_HYTX")) {
                if ((size = recordStore.getRecordSize(1)) != 0) {
                    loadCursor(recordStore.getRecord(1));
                }
            } else {
                // Record ids start at 1; ids above 6 are read but ignored.
                for (int recordId = 1; recordId < recordStore.getNumRecords() + 1; recordId++) {
                    if ((size = recordStore.getRecordSize(recordId)) != 0) {
                        record = recordStore.getRecord(recordId);

                        switch (recordId) {
                            case 1:
                                loadSettings(record);
                                break;
                            case 2:
                                loadInventory(record);
                                break;
                            case 3:
                                loadPointer(record);
                                break;
                            case 4:
                                loadShortList(record);
                                break;
                            case 5:
                                loadEntries(record);
                                break;
                            case 6:
                                loadGameState(record);
                                break;
                        }

                    }
                }

            }
            recordStore.closeRecordStore();
            // Each section loader builds new arrays, so a collection is requested after the store
            // closes.
            System.gc();
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Layout: int count, then that many shorts. A count of 0 or less keeps the current
     * defaultEquip.
     */
    private static void loadSettings(byte[] data) {

        DataInputStream dataStream;

        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            int length = dataStream.readInt();
            if (length > 0) {
                GameCanvas.defaultEquip = new short[length];
                for (int i = 0; i < length; i++) {
                    GameCanvas.defaultEquip[i] = dataStream.readShort();
                }
            }

            dataStream.close();
            byteStream.close();
        } catch (IOException ignored) {
        }

    }

    private static byte[] buildItemData() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream bytesBuffer = new DataOutputStream(byteStream);

            // 28 slots minus free ones gives the used count; the four slots 24 to 27 are then
            // dropped when empty, so the count matches the entries written below only if
            // freeSlotCount does not already count those slots.
            int itemCount = 28 - player.freeSlotCount();
            for (int i = 0; i < 4; i++) {
                if (player.items[24 + i] == null) {
                    itemCount--;
                }
            }
            // Each used slot writes three shorts: index, type*100+id, count. Five items give 15.
            bytesBuffer.writeInt(itemCount * 3); // number of shorts that follow
            for (int i = 0; i < 28; i++) {
                if (player.items[i] != null) {
                    bytesBuffer.writeShort(i);
                    bytesBuffer.writeShort(player.items[i].type * 100 + player.items[i].id);
                    bytesBuffer.writeShort(player.items[i].count);
                }
            }

            return byteStream.toByteArray();

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads exactly nine shorts into emptySlots; a shorter record stops partway and leaves the
     * rest unchanged.
     */
    private static void loadInventory(byte[] record) {
        try {
            ByteArrayInputStream byteArr = new ByteArrayInputStream(record);
            DataInputStream readBytes = new DataInputStream(byteArr);
            for (int index = 0; index < 9; index++) {
                emptySlots[index] = readBytes.readShort();
            }
            readBytes.close();
            byteArr.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] buildFlagData() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            // DataOutputStream.write stores only the low 8 bits of each flag.
            dataStream.write(player.flags[0]);
            dataStream.write(player.flags[1]);
        } catch (IOException ignored) {
        }

        return byteStream.toByteArray();
    }

    /**
     * Each slot is read as one signed byte, so values above 127 come back negative.
     */
    private static void loadPointer(byte[] record) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            equippedSlots[0] = dataInputStream.readByte();
            equippedSlots[1] = dataInputStream.readByte();
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] buildQuickSlots() {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < player.quickSlots.length; i++) {
                dataStream.writeShort(player.quickSlots[i]);
            }
        } catch (IOException ignored) {
        }
        // byteStream is set before anything can throw, so this never returns null.
        return byteStream.toByteArray();
    }

    /**
     * shortCount takes the stored size even when it is 0 or negative, while shortCapacity and the
     * array change only for a positive size.
     */
    private static void loadShortList(byte[] record) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            int size = dataInputStream.readInt();
            player.shortCount = size;
            if (size > 0) {
                player.shortCapacity = size;

                player.shortList = new short[size];

                for (int i = 0; i < size; i++) {
                    player.shortList[i] = dataInputStream.readShort();
                }
            }

            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes shortCapacity and that many entries; shortList must hold at least shortCapacity
     * items.
     */
    private static byte[] buildShortList() {
        try {

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            dataStream.writeInt(player.shortCapacity);

            for (int i = 0; i < player.shortCapacity; i++) {
                dataStream.writeShort(player.shortList[i]);
            }
            return byteStream.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Every entry is id, status, name, description, progress, then a sub-list count followed by
     * five fields per sub-item; it must match buildEntries field for field.
     */
    private static void loadEntries(byte[] record) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            int size = dataInputStream.readInt();
            player.entryCount = size;
            if (size > 0) {
                player.entryCapacity = size;

                player.entries = new Entry[size];

                int length = 0;
                for (int i = 0; i < size; i++) {
                    player.entries[i] = new Entry();
                    player.entries[i].id = dataInputStream.readInt();
                    player.entries[i].status = dataInputStream.readInt();
                    player.entries[i].name = dataInputStream.readUTF();
                    player.entries[i].description = dataInputStream.readUTF();
                    player.entries[i].progress = dataInputStream.readInt();
                    length = dataInputStream.readInt();

                    // With a zero count the five sub-arrays stay null, which buildEntries writes
                    // back as length 0.
                    if (length > 0) {
                        player.entries[i].itemIds = new int[length];
                        player.entries[i].itemStates = new int[length];
                        player.entries[i].itemNames = new String[length];
                        player.entries[i].itemCounts = new int[length];
                        player.entries[i].itemTargets = new int[length];
                        for (int j = 0; j < length; j++) {
                            player.entries[i].itemIds[j] = dataInputStream.readInt();
                            player.entries[i].itemStates[j] = dataInputStream.readInt();
                            player.entries[i].itemNames[j] = dataInputStream.readUTF();
                            player.entries[i].itemCounts[j] = dataInputStream.readInt();
                            player.entries[i].itemTargets[j] = dataInputStream.readInt();
                        }
                    }
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] buildEntries() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            dataStream.writeInt(player.entryCapacity);
            int length = 0;
            for (int i = 0; i < player.entryCapacity; i++) {
                dataStream.writeInt(player.entries[i].id);
                dataStream.writeInt(player.entries[i].status);
                dataStream.writeUTF(player.entries[i].name);
                dataStream.writeUTF(player.entries[i].description);
                dataStream.writeInt(player.entries[i].progress);
                if (player.entries[i].itemIds != null) {
                    length = player.entries[i].itemIds.length;
                } else {
                    length = 0;
                }
                dataStream.writeInt(length);
                for (int j = 0; j < length; j++) {
                    dataStream.writeInt(player.entries[i].itemIds[j]);
                    dataStream.writeInt(player.entries[i].itemStates[j]);
                    dataStream.writeUTF(player.entries[i].itemNames[j]);
                    dataStream.writeInt(player.entries[i].itemCounts[j]);
                    dataStream.writeInt(player.entries[i].itemTargets[j]);
                }
            }
            return byteStream.toByteArray();
        } catch (Exception ignored) {
            return null;
        }

    }

    /**
     * Reads the fields in buildGameState's order. The fields written as player position, facing,
     * level, health, mana, experience, attack and defence come back into cursorX2, cursorY2,
     * lastSkill, counters[0..3], attackBonus and defenseBonus.
     */
    private void loadGameState(byte[] data) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            coinCount = dataInputStream.readInt();
            goldCount = dataInputStream.readInt();
            ammoCount = dataInputStream.readInt();
            currentScore = dataInputStream.readInt();
            cursorX2 = dataInputStream.readInt();
            cursorY2 = dataInputStream.readInt();
            lastSkill = dataInputStream.readInt();

            counters[0] = dataInputStream.readInt();
            counters[1] = dataInputStream.readInt();
            counters[2] = dataInputStream.readInt();
            counters[3] = dataInputStream.readInt();

            attackBonus = dataInputStream.readInt();
            defenseBonus = dataInputStream.readInt();

            Actor.counter = dataInputStream.readInt();
            levelCode = dataInputStream.readInt();
            player.chapter = dataInputStream.readInt();
            // The saved musicId is restored as lastMusicId, not musicId.
            lastMusicId = dataInputStream.readInt();
            // Level codes below 100 are raised to 100, the starting value.
            if (levelCode < 100) {
                levelCode = 100;
            }
            levelName = dataInputStream.readUTF();
            // An empty string is how buildGameState stores a null map name.
            if (levelName.equals("")) {
                levelName = null;
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] buildGameState() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(GameCanvas.coinCount);
            dataStream.writeInt(GameCanvas.goldCount);
            dataStream.writeInt(GameCanvas.ammoCount);
            dataStream.writeInt(GameCanvas.currentScore);
            dataStream.writeInt(player.posX);
            dataStream.writeInt(player.posY);
            dataStream.writeInt(player.facingLeft ? 1 : 0);
            dataStream.writeInt(player.level);
            dataStream.writeInt(player.health);
            dataStream.writeInt(player.mana);
            dataStream.writeInt(player.experience);
            dataStream.writeInt(player.attackPower);
            dataStream.writeInt(player.defensePower);
            dataStream.writeInt(Actor.counter);
            dataStream.writeInt(GameCanvas.levelCode);
            dataStream.writeInt(player.chapter);
            dataStream.writeInt(GameCanvas.musicId);
            if (player.mapName != null) {

                dataStream.writeUTF(player.mapName);
            } else {
                // writeUTF cannot take null, so a missing map name is stored as "" and read back
                // as null.
                dataStream.writeUTF("");
            }

            return byteStream.toByteArray();

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads twelve key codes and then the sound flag, stored as 1 for on.
     */
    private static void loadUnlocks(byte[] record) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < 12; i++) {
                keyStates[i] = dataInputStream.readInt();
            }
            soundOn = dataInputStream.readInt() == 1;
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] buildUnlocks() {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
            for (int i = 0; i < 12; i++) {
                dataOutputStream.writeInt(keyStates[i]);
            }
            dataOutputStream.writeInt(soundOn ? 1 : 0);
        } catch (IOException ignored) {
        }
        return byteStream.toByteArray();
    }

    /**
     * Reads one int per cursorPos element, two in all; a short record leaves later elements
     * unchanged.
     */
    private void loadCursor(byte[] record) {
        try {
            ByteArrayInputStream byArrIn = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byArrIn);

            for (int i = 0; i < this.cursorPos.length; i++) {
                this.cursorPos[i] = dataStream.readInt();
            }
            dataStream.close();
            byArrIn.close();
        } catch (IOException ignored) {
        }
    }
}
