package stats;

import app.GameEngine;

/**
 * Remembers which list the track search showed last (setting "LSTI": 0 online, 1 files, 2 saved)
 * so that quit can store it again.
 */
public class UsageStats {
    private static UsageStats instance = null;

    public static synchronized UsageStats getInstance() {
        if (instance == null) {
            instance = new UsageStats();
        }
        return instance;
    }

    public int getSavedIndex() {
        return GameEngine.getIntSetting("LSTI", 0);
    }
}
