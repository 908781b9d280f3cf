// Stand-in for the server (not the real one): it does for a plug-in jar what a server does, and no more.
// Usage: StandInServer <plugin.jar>, then type commands: "/p ..." as the player, "p ..." as the console.
package pixelart.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    /** A command sender that keeps what it is told. */
    public static class Sender implements CommandSender {
        private final String name;
        public final List<String> messages = new ArrayList<>();

        public Sender(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void sendMessage(String message) {
            messages.add(message);
        }
    }

    public static class OnlinePlayer extends Sender implements Player {
        private final Location location;

        public OnlinePlayer(String name, Location location) {
            super(name);
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Map<String, Object> description;
        try (JarFile jar = new JarFile(args[0])) {
            description = new Yaml().load(jar.getInputStream(jar.getEntry("plugin.yml")));
        }
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                StandInServer.class.getClassLoader());

        Server server = new Server();
        Bukkit.setServer(server);
        World world = new World();
        OnlinePlayer player = new OnlinePlayer("builder", new Location(world, 0, 64, 0));
        server.addPlayer(player);
        Sender console = new Sender("CONSOLE");

        // The class is built directly by its no-argument constructor, whereas Bukkit's plug-in
        // class loader also gives the plug-in its description and data folder before `onEnable`.
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.onEnable();
        System.out.println("Enabled " + description.get("name") + " " + description.get("version") + "; "
                + player.getName() + " stands at 0 64 0. Type /p ... as the player, p ... as the console.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            Sender sender = line.startsWith("/") ? player : console;
            String[] words = line.replaceFirst("^/", "").split("\\s+");
            String label = words[0];
            // Only names declared under "commands" in plugin.yml match, lower-cased; Bukkit also
            // matches the aliases declared there.
            Map<String, Object> declared = commands == null ? null : commands.get(label.toLowerCase());
            if (declared == null) {
                System.out.println("Unknown command: " + label);
                continue;
            }
            try {
                if (!plugin.onCommand(sender, new Command(label), label,
                        Arrays.copyOfRange(words, 1, words.length))) {
                    sender.sendMessage(String.valueOf(declared.get("usage")).replace("<command>", label));
                }
            } catch (Throwable e) {
                System.out.println("An internal error occurred in " + label + ": " + e);
            }
            for (String message : sender.messages) {
                System.out.println(message);
            }
            sender.messages.clear();
            show(world.takeSetBlocks());
        }
    }

    /** Prints the wool set, one hex digit a block for its data value, in the plane of the picture. */
    static void show(List<Block> set) {
        if (set.isEmpty()) {
            return;
        }
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (Block b : set) {
            minX = Math.min(minX, b.getX());
            maxX = Math.max(maxX, b.getX());
            minY = Math.min(minY, b.getY());
            maxY = Math.max(maxY, b.getY());
            minZ = Math.min(minZ, b.getZ());
            maxZ = Math.max(maxZ, b.getZ());
        }
        boolean flat = minY == maxY;
        char[][] rows = new char[flat ? maxZ - minZ + 1 : maxY - minY + 1][maxX - minX + 1];
        for (char[] row : rows) {
            Arrays.fill(row, '.');
        }
        for (Block b : set) {
            rows[flat ? b.getZ() - minZ : maxY - b.getY()][b.getX() - minX] = Character.forDigit(b.getData(), 16);
        }
        System.out.println(flat ? "Flat at y " + minY + ", rows z " + minZ + ".." + maxZ + ", columns x " + minX + ".." + maxX + ":"
                : "Upright at z " + minZ + ", rows y " + maxY + ".." + minY + ", columns x " + minX + ".." + maxX + ":");
        for (char[] row : rows) {
            System.out.println(new String(row));
        }
        System.out.println(set.size() + " wool blocks set ('.' none; digit = dye data value)");
    }
}
