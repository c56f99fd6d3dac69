package com.cydelor.mediabridgelib.detect;

/** How closely the tracker looks at a frame: a higher level looks at more of its pixels. */
public enum PrecisionType {
    MIDDLE(1);

    private final int level;

    PrecisionType(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
