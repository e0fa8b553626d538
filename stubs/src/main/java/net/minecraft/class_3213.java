package net.minecraft;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Stand-in for Minecraft's ServerBossBar (intermediary name kept): a bar shown to the players added to it. */
public class class_3213 extends class_1259 {
    private final Set<class_3222> players = new CopyOnWriteArraySet<>();
    private volatile boolean visible = true;

    public class_3213(class_2561 name, class_1259.class_1260 color, class_1259.class_1261 style) {
        super(name, color, style);
    }

    /** Shows the bar to a player. */
    public void method_14088(class_3222 player) {
        players.add(player);
        player.bossBars.add(this);
    }

    public void method_14091(boolean visible) { this.visible = visible; }

    /** Hides the bar from every player it was shown to. */
    public void method_14094() {
        for (class_3222 player : players) player.bossBars.remove(this);
        players.clear();
    }

    public boolean isVisible() { return visible; }

    public Set<class_3222> getPlayers() { return players; }
}
