// Stand-in for the server's Bukkit API (not the real one): only what pixelArt calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Stores type and data itself, unlike Bukkit blocks, which read and write their world.
 */
public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private byte data;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        world.blockSet(this);
    }

    public byte getData() {
        return data;
    }

    public void setData(byte data) {
        this.data = data;
    }
}
