package com.rennelia.api.event;

import com.rennelia.common.nation.WarConflict;

import net.minecraftforge.eventbus.api.Event;

/**
 * Événements de guerre entre nations.
 * Tu peux écouter ces events depuis un autre mod pour déclencher tes propres effets.
 *
 * Exemple :
 * <pre>
 * {@literal @}SubscribeEvent
 * public static void onWarDeclared(WarEvent.Declared event) {
 *     WarConflict war = event.getWar();
 *     // déclenche ton raid, ton effet, etc.
 * }
 * </pre>
 */
public abstract class WarEvent extends Event {

    /**
     * Every subtype shares this conflict reference. Only Ended adds a field of its own.
     */
    private final WarConflict war;

    protected WarEvent(WarConflict war) {
        this.war = war;
    }

    public WarConflict getWar() {
        return war;
    }

    /**
     * Déclenché quand une guerre est déclarée.
     */
    public static class Declared extends WarEvent {
        public Declared(WarConflict war) { super(war); }
    }

    /**
     * Déclenché quand la guerre commence.
     */
    public static class Started extends WarEvent {
        public Started(WarConflict war) { super(war); }
    }

    /**
     * Déclenché quand une guerre se termine (quelle que soit la raison).
     */
    public static class Ended extends WarEvent {
        /**
         * Tells listeners why the war stopped, so each cause can be handled on its own.
         */
        private final Reason reason;

        public enum Reason {
            SURRENDER,
            PEACE_TREATY,
            ALLIANCE,
            MAX_DURATION,
            INACTIVITY,
            NATION_DISBANDED
        }

        /**
         * There is one Ended event for every cause, so the reason is the only way to tell the
         * causes apart.
         */
        public Ended(WarConflict war, Reason reason) {
            super(war);
            this.reason = reason;
        }

        public Reason getReason() { return reason; }
    }
}
