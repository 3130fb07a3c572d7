package valmeMex.valmeMex.data;

import java.util.EnumMap;
import java.util.Map;

/**
 * The rollouts the page reports the current app to be in.
 */
public class RollOuts {

    /**
     * Rollouts asked of the page; none yet.
     */
    public enum RollOutName {
    }

    private final Map<RollOutName, Boolean> rollOuts = new EnumMap<>(RollOutName.class);

    public void setRollOut(RollOutName name, boolean value) {
        rollOuts.put(name, value);
    }
}
