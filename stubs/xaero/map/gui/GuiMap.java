// Stand-in for Xaero's World Map's map screen, for tests and the example host: a screen holding the map's centre and zoom scale.
package xaero.map.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The world map screen. It shows the map centred on block (centerX, centerZ) at the middle of the
 * screen, with {@code scale} screen pixels per block. These three are its only fields, so that a
 * reader who finds them by their values cannot mistake another field for them.
 */
public class GuiMap extends Screen {
    private final int centerX;
    private final int centerZ;
    private final double scale;

    public GuiMap(int centerX, int centerZ, double scale) {
        super(Component.literal("World Map"));
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
    }
}
