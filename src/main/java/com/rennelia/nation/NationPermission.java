/*
 * Per-member grants a nation can give beyond the base role, covering claiming, unclaiming and
 * force-loading chunks, each with a full and a one-letter display label.
 */
package com.rennelia.nation;

public enum NationPermission {
    CLAIM,
    UNCLAIM,
    FORCELOAD;

    /** Short display label. */
    public String label() {
        return switch (this) {
            case CLAIM      -> "Claim";
            case UNCLAIM    -> "Unclaim";
            case FORCELOAD  -> "Force";
        };
    }

    /** One-character display tag. */
    public String shortLabel() {
        return switch (this) {
            case CLAIM     -> "C";
            case UNCLAIM   -> "U";
            case FORCELOAD -> "F";
        };
    }
}
