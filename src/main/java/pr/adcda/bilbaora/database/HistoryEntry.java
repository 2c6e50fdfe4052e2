package pr.adcda.bilbaora.database;

import java.io.Serializable;

/**
 * One search history row; the searched text is both its name and its query.
 */
public final class HistoryEntry implements Serializable {
    public int index;
    public String query;
    public String name;
    public long timestamp;

    public HistoryEntry(int id, long timestamp, String name) {
        this.index = id;
        this.query = name;
        this.name = name;
        this.timestamp = timestamp;
    }
}
