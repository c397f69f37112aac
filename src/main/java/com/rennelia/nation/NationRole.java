package com.rennelia.nation;

/**
 * A member's rank in a nation, highest first. Roles travel as their ordinal, so this order is
 * also the wire format: new roles go at the end.
 */
public enum NationRole {
    LEADER,
    CO_LEADER,
    OFFICER,
    MEMBER;

    /** Display name shown in the nations screen. */
    public String getDisplayName() {
        return switch (this) {
            case LEADER    -> "Leader";
            case CO_LEADER -> "Co-Leader";
            case OFFICER   -> "Officer";
            case MEMBER    -> "Member";
        };
    }

    /** True when this role strictly outranks {@code other} (a lower ordinal). */
    public boolean canManage(NationRole other) {
        return this.ordinal() < other.ordinal();
    }

    /** Leaders, co-leaders and officers may invite players. */
    public boolean canInvite() {
        return this == LEADER || this == CO_LEADER || this == OFFICER;
    }
}
