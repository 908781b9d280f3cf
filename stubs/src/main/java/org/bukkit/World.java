// Stand-in for the server's Bukkit API (not the real one): only what pixelArt calls.
package org.bukkit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

/** Keeps each block that was asked for; a block never asked for is air. */
public class World {
    private final Map<String, Block> blocks = new HashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        String key = x + "," + y + "," + z;
        Block block = blocks.get(key);
        if (block == null) {
            block = new Block(x, y, z);
            blocks.put(key, block);
        }
        return block;
    }

    public Collection<Block> getBlocks() {
        return blocks.values();
    }
}
