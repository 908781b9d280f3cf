// Stand-in for the server's Bukkit API (not the real one): only what pixelArt calls.
package org.bukkit;

import java.util.Collection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;

/** Keeps each block that was asked for; a block never asked for is air. */
public class World {
    private final Map<String, Block> blocks = new HashMap<>();
    private final Set<Block> set = new LinkedHashSet<>();

    public Block getBlockAt(int x, int y, int z) {
        String key = x + "," + y + "," + z;
        Block block = blocks.get(key);
        if (block == null) {
            block = new Block(this, x, y, z);
            blocks.put(key, block);
        }
        return block;
    }

    public Collection<Block> getBlocks() {
        return blocks.values();
    }

    /** Called by a block whose type is set. */
    public void blockSet(Block block) {
        set.add(block);
    }

    /** The blocks whose type was set since the last call, each once. */
    public List<Block> takeSetBlocks() {
        List<Block> taken = new ArrayList<>(set);
        set.clear();
        return taken;
    }
}
