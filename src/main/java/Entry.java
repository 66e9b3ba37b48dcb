/**
 * A quest of the quest log. Saved in record 5 of the save stores: id, status, name, description,
 * progress, then the sub-goals (id, state, name, count, target).
 */
public class Entry {

  /** Quest id, searched by Player2.findQuest. */
  public int id;
  /** 0 = in progress, anything else = done. */
  public int status;
  /** Title in the list. */
  public String name;
  /**
   * Also becomes the quest hint while the status is 0.
   */
  public String description;
  public int progress;
  /** Sub-goal ids (for example the reward code of the enemies to defeat); null = none. */
  public int[] itemIds;
  /**
   * Per-goal state, kept in parallel with itemIds by index.
   */
  public int[] itemStates;
  /** Sub-goal labels, shown as "name:". */
  public String[] itemNames;
  /** Sub-goal counts, shown as "count/target". */
  public int[] itemCounts;
  /**
   * Parallel to itemCounts, by index.
   */
  public int[] itemTargets;
  /** New or updated since the player last opened it (not saved). */
  public boolean isNew;

  public Entry() {
  }
}
