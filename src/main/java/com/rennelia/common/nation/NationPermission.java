/*
 * Lists the per-member nation permissions, each with a full label and a one-letter label.
 */
package com.rennelia.common.nation;

public enum NationPermission {
    CLAIM,
    UNCLAIM,
    FORCELOAD;

    public String label() {
        // Exhaustive switch: any new constant needs a case here.
        return switch (this) {
            case CLAIM     -> "Claim";
            case UNCLAIM   -> "Unclaim";
            case FORCELOAD -> "Force";
        };
    }

    public String shortLabel() {
        return switch (this) {
            case CLAIM     -> "C";
            case UNCLAIM   -> "U";
            case FORCELOAD -> "F";
        };
    }
}
