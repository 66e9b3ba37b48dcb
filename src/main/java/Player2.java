import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The hero: facing and mode, combat and targeting, level and experience, the three properties
 * (constitution, agility, mentality) and the stats derived from them, HP/MP, gold, the 28-slot
 * inventory, the nine skills, the quest log and the values kept in the save records.
 */
public class Player2 extends Body {

  /** Highest level. */
  private static final int MAX_LEVEL = 99;
  /** Largest stack of one item. */
  private static final int MAX_STACK = 99;
  /** Invulnerability after a hit, in ms. */
  private static final int COOL_TIME = 800;
  /** Pixels the hero walks per frame. */
  private static final int STEP = 4;
  /** Hit stun after a hit, in ms. */
  private static final int STUN_TIME = 250;

  // ---------------------------------------------------------------------------------------------
  // Facing, mode and movement

  /** Direction faced: 0 up, 1 down, 2 left, 3 right. */
  public int facing = 1;
  /** 0..3 idle or walking that way, -4 attacking, -5 casting. */
  public int mode = 1;
  /** Direction the camera scrolls while the player is near the view edge. */
  public int scrollDirection = -1;
  /** In a forced move or push. */
  public boolean moving;
  /** Player state; 0 before a teleport. */
  public int state;
  /** state kept while the status or map screen is open. */
  public int savedState;
  /** Input locked (no free movement, no talking). */
  public boolean locked;
  /** A magic action is under way. */
  public boolean busy;
  /** The contact handling of handleCombat is active. */
  public boolean combatActive;
  /** Something is animating or blocked this frame. */
  public boolean needsRedraw;
  /** No movement or actions (short hit stun, death). */
  public boolean stunned;
  /** Alive; attacks, magic and item keys need it. */
  public boolean alive = true;
  /** Selects the alternative animation set; saved in the game state. */
  public boolean altStance;
  /** Riding; a menu shows the player dismounted. */
  public boolean mounted;
  /** The mount's sprite. */
  public Sprite mount;
  /** restoreMode() runs when a quest or choice message opens. */
  public boolean restoreOnLoad;
  /** SAVE is not allowed here (battle areas). */
  public boolean saveDisabled;
  /** A script asks for the player-animation scene (14); cleared when the scene opens. */
  public boolean mapRequested;

  // ---------------------------------------------------------------------------------------------
  // Combat and targeting

  /** Locked enemy. */
  public GameObject target;
  /** Squared distance within which LOCK picks an enemy. */
  public int lockRange = 120 * 120;
  /** NPC sprite talked to or bound to a pending action. */
  public Sprite talkTarget;
  /** An enemy blow is being resolved. */
  public boolean hitPending;
  /** An enemy started an attack this frame. */
  public boolean pendingMove;
  /** The boss of the map. */
  public GameObject boss;
  /** Enemy the player rides or is linked to. */
  public GameObject map;
  /** Special companion unit. */
  public GameObject companion;
  /** Action delay counter (negative after a cast, counts up to 0). */
  public int delay;
  /** ms of the last contact action. */
  public long lastActionTime;
  /** Number of tracked units (kinds 5, 8 and 14). */
  public int unitCount;
  /** Number of enemies the player has hit and that are still reeling. */
  public int attachedCount;
  /** Largest distance at which a targeted skill may be cast. */
  public int castRange = 176;
  /** Force gauge, 0..100. */
  public int energy;
  /** Skill jump: current, start and control point of the effect, its speed and start request. */
  public int drawX;
  public int drawY;
  public int startX;
  public int startY;
  public int controlX;
  public int controlY;
  public int jumpSpeed;
  public boolean jumpRequested;

  private Vector units = new Vector();
  private Vector attached = new Vector();
  private Vector attachedKeys = new Vector();
  private Vector queue = new Vector();
  /** ms of the last hit taken. */
  private long lastHitTime = -COOL_TIME;
  private long stunEnd;
  /** A force attack is under way: its hits count double. */
  private boolean forceStrike;
  /** Point of the last hit taken, its damage and the frames left to show it. */
  private int hitX;
  private int hitY;
  private int hitDamage;
  private int hitFrames;
  private long lastSecond;

  // ---------------------------------------------------------------------------------------------
  // Level, experience, properties, derived stats, money

  public int level = 1;
  public int exp;
  /** Level-ups whose 3 stat points each are not yet given out. */
  public int pendingLevelUps;
  public int hp;
  public int mp;
  /** Money. */
  public int gold;
  /** Status-screen copies refreshed every frame: money, HP, experience, alternative outfit. */
  public int coins;
  public int shownHp;
  public int xp;
  public boolean hasCape;

  private int constitution = 5;
  private int agility = 5;
  private int mentality = 5;
  /** HP and MP refill at the next updateStats (after a load). */
  private boolean refill;
  /** Effect totals of the weapon and armour, by effect code. */
  private int[] bonus = new int[17];

  // ---------------------------------------------------------------------------------------------
  // Inventory, skills, quests

  /** 0..23 bag, 24 weapon, 25 armour, 26 and 27 hot items. */
  public Item[] inventory = new Item[28];
  /** The hot items ITEM 1 and ITEM 2 (the items in slots 26 and 27). */
  public Item[] hotItems = new Item[2];
  /** Hot item being used, -1 = none. */
  public int hotItemSlot = -1;
  /** Slot the item script's next item goes to. */
  public int currentItemIndex;
  /** Script that makes items (type in register 16, id in register 8). */
  public int itemScriptId = 1;
  /** Learned skills, null = not learned. */
  public Skill[] skills = new Skill[9];
  /** Skills on MAGIC 1 and MAGIC 2, -1 = none (the canvas's skillKeys array, saved in record 3). */
  public int[] skillKeys;
  /** Level per skill, -1 = not learned (the canvas's skillLevels array, saved in record 2). */
  public short[] skillLevels;
  /** Skill being cast, -1 = none. */
  public int activeSkill = -1;
  public Entry[] quests;
  public int questCount;
  public int questCapacity;
  /** Shown as "QUEST:" + hint on the quest key. */
  public String questHint;
  /** Id list of record 4. */
  public short[] shortList;
  public int shortCount;
  public int shortCapacity;

  // ---------------------------------------------------------------------------------------------
  // Saved progress

  /** Seconds played. */
  public int playTime;
  public boolean questFlag;
  /** The player's own script, run after a map change and on respawn. */
  public int scriptId;
  public int chapter;
  /** Name of the current place, null = none. */
  public String name;

  /** A new hero without a sprite. */
  public Player2() {
    // Shares the canvas's arrays, so learnSkill's changes land in the saved records. They must be
    // set before updateStats, which builds skills from skillLevels.
    skillLevels = GameCanvas.skillLevels;
    skillKeys = GameCanvas.skillKeys;
    // updateStats fills bonus first, because maxHp and maxMp read it.
    updateStats();
    hp = maxHp();
    mp = maxMp();
  }

  /** A new hero on sprite s. */
  public Player2(Sprite s) {
    this();
    setSprite(s);
  }

  /** Binds the map's player sprite; the caller positions it. */
  public void setSprite(Sprite s) {
    sprite = s;
    if (s != null) {
      // Puts back the walking step, in case a shove on the previous map changed the sprite's
      // speed.
      s.speed = STEP;
      x = s.x;
      y = s.y;
    }
  }

  /** Resets the per-map state: movement, actions, skill and hit state. */
  public void reset() {
    super.reset();
    mode = facing;
    moving = false;
    locked = false;
    busy = false;
    stunned = false;
    // A hero who died stays dead across the reset; only refreshState revives him.
    alive = hp > 0;
    target = null;
    talkTarget = null;
    hitPending = false;
    pendingMove = false;
    delay = 0;
    hotItemSlot = -1;
    activeSkill = -1;
    jumpRequested = false;
    forceStrike = false;
    hitFrames = 0;
    resetActions();
  }

  /** Clears the per-map lists: hit enemies, tracked units, the action queue and the contacts. */
  public void clearAll() {
    attached.removeAllElements();
    attachedKeys.removeAllElements();
    attachedCount = 0;
    units.removeAllElements();
    unitCount = 0;
    queue.removeAllElements();
    contacts.removeAllElements();
    boss = null;
    companion = null;
  }

  /** Drops every reference before the player is discarded. */
  public void dispose() {
    clearAll();
    target = null;
    map = null;
    mount = null;
    super.dispose();
  }

  // ---------------------------------------------------------------------------------------------
  // Facing and mode

  public int getFacing() {
    return facing;
  }

  /** The mode to take when a scene starts: the facing when attacking or casting. */
  public int currentMode() {
    // Attacking (-4) and casting (-5) are not directions, so a scene starts facing the last
    // direction instead.
    return mode < 0 ? facing : mode;
  }

  /** Sets the mode; a direction also turns the player. */
  public void setMode(int m) {
    mode = m;
    if (m >= 0) {
      facing = m;
    }
  }

  /**
   * Cancels movement and puts the walking step back after a shove changed it. Also clears a
   * pending scene-14 request (the base calls it on opening).
   */
  public void stopMoving() {
    moving = false;
    if (sprite != null) {
      sprite.speed = STEP;
    }
    scrollDirection = -1;
    mapRequested = false;
  }

  public void setState(int s) {
    state = s;
  }

  /** The pause menu must not open. */
  public boolean isBusy() {
    // Any attack, cast, move, skill jump or death keeps the pause menu shut.
    return busy || moving || jumpRequested || mode < 0 || !alive;
  }

  // ---------------------------------------------------------------------------------------------
  // Per-frame update

  /** Per-frame update: runs down the cast delay and ends a finished cast. */
  public void advanceFrame() {
    if (delay < 0) {
      delay++;
    }
    // A cast ends only when no skill is active, no effect is flying and the mode is back to a
    // direction.
    if (busy && activeSkill == -1 && !jumpRequested && mode >= 0) {
      busy = false;
    }
    if (mode >= 0) {
      forceStrike = false;
    }
    pendingMove = false;
    if (hitFrames > 0) {
      hitFrames--;
    }
    // Catches HP that dropped without takeHit, so death is still handled once.
    if (alive && hp <= 0) {
      die();
    }
    syncStatus();
  }

  /** Timers: play time in seconds and the end of the hit stun. */
  public void updateClock(long now) {
    // The first call only starts the clock; no second is counted for it.
    if (lastSecond == 0) {
      lastSecond = now;
    }
    // Carries the remainder: lastSecond 1000, now 3500 adds two seconds and leaves lastSecond at
    // 3000. A long stall is caught up in one call.
    while (now - lastSecond >= 1000) {
      lastSecond += 1000;
      playTime++;
    }
    if (stunned && alive && now >= stunEnd) {
      stunned = false;
    }
  }

  /** Shows the damage of the last hit taken above the player for a few frames. */
  public void draw(Graphics g, int camX, int camY) {
    if (hitFrames > 0) {
      // The number rises one pixel per frame: 0 above hitY when hitFrames is 12, 11 when it is 1.
      GameCanvas.drawNumber(g, hitDamage, hitX - camX, hitY - camY - (12 - hitFrames), 0, 1);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Combat and targeting

  public void clearTarget() {
    target = null;
  }

  /** Enemy e strikes from direction dir. */
  public void resolveHit(GameObject e, int dir) {
    takeHit(e.power, System.currentTimeMillis());
    hitX = x;
    hitY = y - 30;
    hitPending = false;
  }

  /** Enemy e started an action (code 1 = an attack); with no lock the player locks onto it. */
  public void notifyActor(GameObject e, int code) {
    // Only an attack by a living enemy takes the lock, and only when no target is locked yet.
    if (code == 1 && target == null && e.alive && !e.dead) {
      target = e;
    }
  }

  /** Adds a unit whose attack boxes can push the player; the contact handling starts. */
  public void trackActor(GameObject e) {
    // A unit is tracked once; adding it again only turns the contact handling on.
    if (!units.contains(e)) {
      units.addElement(e);
      unitCount = units.size();
    }
    combatActive = true;
  }

  public GameObject unitAt(int i) {
    return (GameObject) units.elementAt(i);
  }

  /**
   * Called by GameObject.takeHitFrom: e was hit by the player and now reels, and its blows are
   * checked by the contact handling. Fills the gauge.
   */
  public void attach(GameObject e) {
    combatActive = true;
    if (e.phase == 0) {
      // Hits of a force attack add nothing, so a force attack cannot refill the gauge it spent.
      energy += forceStrike ? 0 : 5;
      if (energy > 100) {
        energy = 100;
      }
    }
    int i = attached.indexOf(e);
    // -1 when the enemy has no sprite.
    int key = e.sprite != null ? e.sprite.action : -1;
    if (i < 0) {
      attached.addElement(e);
      // The key is held in a one-element array so replaceAt can change it in place. attached and
      // attachedKeys must stay index-aligned.
      attachedKeys.addElement(new int[] {key});
      attachedCount = attached.size();
    } else {
      replaceAt(i, key);
    }
  }

  public GameObject actorAt(int i) {
    return (GameObject) attached.elementAt(i);
  }

  public void removeAt(int i) {
    // Both lists lose the same index, keeping them aligned.
    attached.removeElementAt(i);
    attachedKeys.removeElementAt(i);
    attachedCount = attached.size();
  }

  /** The action of the enemy's sprite that last pushed the player (each action pushes once). */
  public int keyOf(int i) {
    return ((int[]) attachedKeys.elementAt(i))[0];
  }

  public void replaceAt(int i, int key) {
    ((int[]) attachedKeys.elementAt(i))[0] = key;
  }

  /** Body b's attack box touched the player: take the hit and queue the knock-back. */
  public void push(Body b) {
    long now = System.currentTimeMillis();
    // A touch during invulnerability neither hurts nor queues a knock-back.
    if (isCooling(now)) {
      return;
    }
    // A body that is not a GameObject hits with twice the hero's level.
    int power = b instanceof GameObject ? ((GameObject) b).power : level * 2;
    takeHit(power, now);
    queue.addElement(b);
  }

  public void clearQueue() {
    queue.removeAllElements();
  }

  public void setDelay(int d) {
    delay = d;
    // -5 is also the casting mode GameCanvas.finishPlayerAction waits for before a self skill
    // applies.
    mode = d;
  }

  /** Where the knock-back shows its damage. */
  public void setHitPoint(int x, int y) {
    hitX = x;
    hitY = y;
  }

  /** Still invulnerable after the last hit. */
  public boolean isCooling(long now) {
    return now - lastHitTime < COOL_TIME;
  }

  /** Restarts the hit timer: the player is briefly invulnerable. */
  public void resetTimer() {
    lastHitTime = System.currentTimeMillis();
  }

  /** Clears the action queue and the delay. */
  public void resetActions() {
    queue.removeAllElements();
    delay = 0;
  }

  /** A targeted skill (0-2) was paid for: the effect leaves the player toward the target. */
  public void launchSkillEffect() {
    if (target == null || sprite == null) {
      return;
    }
    drawX = startX = sprite.x;
    drawY = startY = sprite.y - 16;
    int tx = target.getX();
    int ty = target.getY();
    // The control point lies midway across and 40 pixels above the higher of the two points
    // (smaller y). Start (100, 84), target (200, 120) gives (150, 44).
    controlX = (startX + tx) / 2;
    controlY = (startY < ty ? startY : ty) - 40;
    // Level 1 gives 4, level 60 and above the cap of 10.
    jumpSpeed = 4 + level / 10;
    if (jumpSpeed > 10) {
      jumpSpeed = 10;
    }
    jumpRequested = true;
  }

  /** End of a self skill (6-8) or of a hot item's use. */
  public void finishSkill() {
    if (hotItemSlot >= 0) {
      // Hot slot 0 or 1 uses inventory slot 26 or 27.
      useItem(26 + hotItemSlot);
      hotItemSlot = -1;
    } else if (activeSkill >= 6 && activeSkill <= 8 && skills[activeSkill] != null) {
      Skill skill = skills[activeSkill];
      if (activeSkill == 8) {
        // Skill 8 was paid when it started.
        energy += skill.power;
        if (energy > 100) {
          energy = 100;
        }
      } else if (mp >= skill.cost) {
        mp -= skill.cost;
        hp += skill.power;
        if (hp > maxHp()) {
          hp = maxHp();
        }
      }
    }
    busy = false;
    syncStatus();
  }

  /** MP cost of the skill being cast (0 for none). */
  public int getCost() {
    if (activeSkill < 0 || activeSkill > 8 || skills[activeSkill] == null) {
      return 0;
    }
    return skills[activeSkill].cost;
  }

  /** Distance to the locked target; a targeted skill needs it within castRange. */
  public int targetDistance() {
    if (target == null || sprite == null) {
      return 0;
    }
    return GameCanvas.approxDistance(target.centerX() - sprite.x, target.centerY() - sprite.y);
  }

  /** A force attack is possible (the gauge is full). */
  public boolean canForceAttack() {
    return energy >= 100;
  }

  /** Spends the gauge on a force attack: its hits count double. */
  public void startForceAttack() {
    energy = 0;
    forceStrike = true;
  }

  /** Takes a blow of the given power, after dodge and defense. */
  private void takeHit(int power, long now) {
    if (!alive || isCooling(now)) {
      return;
    }
    // The cooldown starts before the dodge roll, so a dodged blow also grants invulnerability and
    // shows a 0.
    lastHitTime = now;
    hitFrames = 12;
    if (GameCanvas.randomInRange(0, 99) < dodgeRate()) {
      hitDamage = 0;
      return;
    }
    // The power is rolled at 80..120 percent, less half the defense, never below 1. Power 20, roll
    // 100, defense 10: 20 - 5 = 15.
    int damage = power * GameCanvas.randomInRange(80, 120) / 100 - getDefensePower() / 2;
    if (damage < 1) {
      damage = 1;
    }
    hitDamage = damage;
    hp -= damage;
    // Being hurt also charges the force gauge.
    energy += 3;
    if (energy > 100) {
      energy = 100;
    }
    stunned = true;
    // Movement and actions stop for STUN_TIME; updateClock lifts it.
    stunEnd = now + STUN_TIME;
    if (hp <= 0) {
      die();
    }
  }

  /** HP ran out: the death prompt opens (GameCanvas.deathPrompt). */
  private void die() {
    hp = 0;
    alive = false;
    stunned = true;
    target = null;
    GameCanvas.deathPrompt = true;
  }

  // ---------------------------------------------------------------------------------------------
  // Level and experience

  /** Experience the current level spans; a death costs a third of it. */
  public int expToNextLevel() {
    // expForLevel(2) is 50 and expForLevel(3) is 150, so level 2 spans 100.
    return expForLevel(level + 1) - expForLevel(level);
  }

  /** Least experience of level lv. */
  public int expForLevel(int lv) {
    return 25 * (lv - 1) * lv;
  }

  /** Gains experience; each level reached gives 3 stat points (through pendingLevelUps). */
  public void addExp(int n) {
    if (n <= 0) {
      return;
    }
    exp += n;
    boolean up = false;
    // One gain can pass several levels: 160 experience at level 1 reaches level 3 (150) and leaves
    // two level-ups pending. Past level 99 experience still grows.
    while (level < MAX_LEVEL && exp >= expForLevel(level + 1)) {
      level++;
      pendingLevelUps++;
      up = true;
    }
    if (up) {
      updateStats();
      // A level-up refills HP and MP to the new maximum.
      hp = maxHp();
      mp = maxMp();
      syncStatus();
    }
  }

  /** Open the stat-allocation scene (10). */
  public boolean shouldOpenStatus() {
    return pendingLevelUps > 0;
  }

  /** Open the player-animation scene (14), when a script asked for it. */
  public boolean shouldOpenMap() {
    return mapRequested;
  }

  // ---------------------------------------------------------------------------------------------
  // Properties and derived stats

  /** Constitution: HP and attack damage. */
  public int getConstitution() {
    return constitution;
  }

  /** Agility: defense, critical hit, hit rate and dodge. */
  public int getAgility() {
    return agility;
  }

  /** Mentality: MP and magic damage. */
  public int getMentality() {
    return mentality;
  }

  /**
   * Adds allocated constitution. The allocation screen spends the whole pool of
   * pendingLevelUps * 3 points and calls this first, so the pending level-ups are settled here.
   */
  public void addConstitution(int n) {
    constitution += n;
    pendingLevelUps = 0;
  }

  public void addAgility(int n) {
    agility += n;
  }

  public void addMentality(int n) {
    mentality += n;
  }

  /** Restores the three properties from a save; HP and MP are not saved, so they refill next. */
  public void setStats(int a, int b, int c) {
    constitution = a;
    agility = b;
    mentality = c;
    refill = true;
  }

  /** Recomputes the equipment bonuses and the skills, and keeps HP/MP within their maximum. */
  public void updateStats() {
    for (int i = 0; i < bonus.length; i++) {
      // Zeroed first, or each call would add the equipment again.
      bonus[i] = 0;
    }
    for (int slot = 24; slot <= 25; slot++) {
      Item item = inventory[slot];
      if (item != null) {
        for (int i = 0; i < item.effectCount(); i++) {
          int code = item.effectId(i);
          // Effect codes outside 0..16 are ignored.
          if (code >= 0 && code < bonus.length) {
            bonus[code] += item.effectValue(i);
          }
        }
      }
    }
    for (int i = 0; i < skills.length; i++) {
      // Fresh Skill objects reflect the current level in skillLevels; -1 leaves the skill
      // unlearned.
      skills[i] = skillLevels != null && i < skillLevels.length && skillLevels[i] >= 0
          ? new Skill(i, skillLevels[i]) : null;
    }
    // Refilled only after the bonuses are known, since the maximum depends on them.
    if (refill) {
      refill = false;
      hp = maxHp();
      mp = maxMp();
    }
    clampPools();
  }

  /** After a change or a respawn: revives a dead hero with full HP/MP and refreshes the HUD. */
  public void refreshState() {
    if (!alive || hp <= 0) {
      hp = maxHp();
      mp = maxMp();
      alive = true;
      stunned = false;
    }
    clampPools();
    syncStatus();
  }

  /** Applies the weapon (slot 24) and armour (slot 25) to the stats. */
  public void applyEquipment() {
    updateStats();
    syncStatus();
  }

  public int maxHp() {
    // A new hero (constitution 5, level 1, no equipment) has 30 + 50 + 5 = 85 HP and 10 + 25 + 2 =
    // 37 MP.
    return 30 + 10 * getTotalConstitution() + 5 * level + bonus[7];
  }

  public int maxMp() {
    return 10 + 5 * getMagic() + 2 * level + bonus[8];
  }

  /** Attack power: constitution, level and weapon. */
  public int getStrength() {
    return 2 * getTotalConstitution() + level + bonus[1];
  }

  /**
   * Damage of a hit the hero lands, before its roll: the skill being cast's power with mentality
   * (phase 1), else the attack power, doubled in a force attack.
   */
  public int hitPower(int phase) {
    if (phase == 1) {
      // Phase 1 needs activeSkill to name a learned skill, or this throws.
      return skills[activeSkill].power + getMagic();
    }
    return forceStrike ? 2 * getStrength() : getStrength();
  }

  /** Defense power: agility, level and armour. */
  public int getDefensePower() {
    return getTotalAgility() + level / 2 + bonus[2];
  }

  /** Constitution with equipment (the status row next to strength and defense). */
  public int getTotalConstitution() {
    return constitution + bonus[14];
  }

  /** Mentality with equipment. */
  public int getMagic() {
    return mentality + bonus[3];
  }

  /** Agility with equipment. */
  public int getTotalAgility() {
    return agility + bonus[4];
  }

  /** Dodge chance in percent. */
  public int dodgeRate() {
    int rate = getTotalAgility() / 3 + bonus[16];
    // Agility 30 gives 10 percent; the result is capped at 50.
    return rate > 50 ? 50 : rate;
  }

  public int getHealth() {
    return hp;
  }

  public int getMaxHealth() {
    return maxHp();
  }

  /** 0 = MP, 1 = maximum MP. */
  public int getStat(int i) {
    return i == 0 ? mp : maxMp();
  }

  /** Experience needed for the next level (shown after the experience). */
  public int getNextLevelExp() {
    return expForLevel(level + 1);
  }

  public void spendGold(int n) {
    gold -= n;
    // Gold never goes below 0.
    if (gold < 0) {
      gold = 0;
    }
    coins = gold;
  }

  public void addGold(int n) {
    gold += n;
    // Gold is capped at 999999.
    if (gold > 999999) {
      gold = 999999;
    }
    coins = gold;
  }

  private void clampPools() {
    if (hp > maxHp()) {
      hp = maxHp();
    }
    if (mp > maxMp()) {
      mp = maxMp();
    }
  }

  /** Copies the values the status pages read under their own names. */
  private void syncStatus() {
    coins = gold;
    shownHp = hp;
    xp = exp;
    hasCape = altStance;
  }

  // ---------------------------------------------------------------------------------------------
  // Inventory

  /**
   * Adds n items of a type and id: onto a stack of the same consumable, else into a free bag slot,
   * where the item script makes the Item. False when the bag is full.
   */
  public boolean addItem(int type, int id, int n) {
    // Types 1 and 2 never stack. Other types first join a stack of the same type and id, skipping
    // the equipment slots 24 and 25.
    if (type != 1 && type != 2) {
      for (int i = 0; i < 28; i++) {
        Item item = inventory[i];
        if ((i < 24 || i > 25) && item != null && item.type == type && item.id == id
            && item.count + n <= MAX_STACK) {
          item.count = (byte) (item.count + n);
          return true;
        }
      }
    }
    int slot = -1;
    for (int i = 0; i < 24 && slot < 0; i++) {
      if (inventory[i] == null) {
        slot = i;
      }
    }
    if (slot < 0) {
      return false;
    }
    GameCanvas.itemTarget = 0;
    GameCanvas.itemSlot = slot;
    currentItemIndex = slot;
    // Type and id go to the script as bytes.
    Actions.registers[16] = (byte) type;
    Actions.registers[8] = (byte) id;
    Actions.begin(itemScriptId, true);
    Actions.jumpTo(itemScriptId);
    Actions.run();
    Actions.end(itemScriptId);
    // The script left the slot empty: nothing was added.
    if (inventory[slot] == null) {
      return false;
    }
    // The count is set after the script, replacing any count the script gave.
    inventory[slot].count = (byte) n;
    return true;
  }

  /** Puts an item made by the item script at currentItemIndex. */
  public void addItem(Item item) {
    inventory[currentItemIndex] = item;
  }

  /** Free bag slots (0..23). */
  public int freeSlotCount() {
    int free = 0;
    for (int i = 0; i < 24; i++) {
      if (inventory[i] == null) {
        free++;
      }
    }
    return free;
  }

  /**
   * Uses one consumable of slot: 5 restores HP, 6 MP, 7 and 8 a percentage of the maximum HP or
   * MP. An empty stack leaves its slot and its hot key.
   */
  public void useItem(int slot) {
    Item item = inventory[slot];
    if (item == null || item.type != 3) {
      return;
    }
    // Flat and percentage effects add up: maxHp 200 with effect 7 at 25 restores 50 plus effect 5.
    // Integer division drops fractions.
    hp += item.effectTotal(5) + maxHp() * item.effectTotal(7) / 100;
    mp += item.effectTotal(6) + maxMp() * item.effectTotal(8) / 100;
    clampPools();
    item.count--;
    if (item.count <= 0) {
      removeItem(slot);
    }
    syncStatus();
  }

  /** Uses up one item with code type * 100 + id (a key); 1 if one was held, else 0. */
  public int consumeItem(int itemId) {
    for (int i = 0; i < 28; i++) {
      Item item = inventory[i];
      // Items match by type * 100 + id: type 3, id 7 is 307. Only the first matching slot, from
      // slot 0, is used.
      if (item != null && item.type * 100 + item.id == itemId) {
        item.count--;
        if (item.count <= 0) {
          removeItem(i);
        }
        return 1;
      }
    }
    return 0;
  }

  /** Swaps two slots; two stacks of the same consumable are regrouped into b. */
  public void swapItems(int a, int b) {
    Item first = inventory[a];
    Item second = inventory[b];
    // Only two different slots holding the same stackable item merge; anything else is a plain
    // swap.
    if (a != b && first != null && second != null && first.type == second.type && first.id == second.id
        && first.type != 1 && first.type != 2) {
      int total = first.count + second.count;
      if (total <= MAX_STACK) {
        second.count = (byte) total;
        inventory[a] = null;
      } else {
        second.count = (byte) MAX_STACK;
        first.count = (byte) (total - MAX_STACK);
      }
      return;
    }
    inventory[a] = second;
    inventory[b] = first;
  }

  /** A defeated enemy's reward code counts for every quest goal with that id. */
  public void rewardItem(int code) {
    for (int i = 0; i < questCount && quests != null && i < quests.length; i++) {
      Entry quest = quests[i];
      if (quest == null || quest.status != 0 || quest.itemIds == null) {
        continue;
      }
      for (int j = 0; j < quest.itemIds.length; j++) {
        // A goal counts up to its target and no further; only quests with status 0 count.
        if (quest.itemIds[j] == code && quest.itemCounts[j] < quest.itemTargets[j]) {
          quest.itemCounts[j]++;
          quest.isNew = true;
        }
      }
    }
  }

  private void removeItem(int slot) {
    // The hot key is cleared only when it holds this very item.
    if (slot >= 26 && hotItems[slot - 26] == inventory[slot]) {
      hotItems[slot - 26] = null;
    }
    inventory[slot] = null;
  }

  // ---------------------------------------------------------------------------------------------
  // Skills

  /** Learns skill i or raises its level; for the scripts. */
  public void learnSkill(int i) {
    // -1 becomes 0, so a first call learns the skill at level 1.
    skillLevels[i]++;
    updateStats();
  }

  /** Suffix after a skill's name: its level. */
  public String getLevelLabel(int i) {
    if (skills[i] == null) {
      return "";
    }
    // Levels are stored from 0, so level 0 shows as " Lv1".
    return new StringBuffer().append(" Lv").append(skillLevels[i] + 1).toString();
  }

  /** MP cost of skill i. */
  public int getSkillCost(int i) {
    return skills[i] == null ? 0 : skills[i].cost;
  }

  // ---------------------------------------------------------------------------------------------
  // Quests

  /** Index of the quest with this id, or -1. */
  public int findQuest(int id) {
    for (int i = 0; i < questCount && quests != null && i < quests.length; i++) {
      if (quests[i] != null && quests[i].id == id) {
        return i;
      }
    }
    return -1;
  }

  /** The quest at index is still in progress. */
  public boolean isQuestActive(int index) {
    return quests[index].status == 0;
  }

  /** Adds a quest to the log, marked new; for the scripts. */
  public void addQuest(Entry e) {
    if (quests == null || questCount == quests.length) {
      // The log grows by four entries whenever it is full.
      Entry[] grown = new Entry[questCount + 4];
      if (quests != null) {
        System.arraycopy(quests, 0, grown, 0, questCount);
      }
      quests = grown;
    }
    e.isNew = true;
    quests[questCount++] = e;
    questCapacity = questCount;
  }
}
