// The quest: given by the NPC types it flags, done after target defeats
public class Quest {
    public int count; // enemies defeated
    /**
     * Defeats needed; count reaching it marks the quest done.
     */
    public int target;
    public boolean flags[] = new boolean[GameCanvas.labels.length]; // by sprite type
}
