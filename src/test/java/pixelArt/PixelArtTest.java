package pixelArt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

import pixelart.standin.StandInServer.OnlinePlayer;
import pixelart.standin.StandInServer.Sender;

public class PixelArtTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty World
     * and a player with no messages.
     */
    private final World world = new World();
    /**
     * The player's feet are the origin the art tests expect for the picture's top-left pixel.
     */
    private final OnlinePlayer player = new OnlinePlayer("builder", new Location(world, 10, 64, 20));
    private final PixelArt plugin = new PixelArt();

    @Before
    public void joinServer() {
        // A new server for each test drops the players and listeners registered by earlier tests.
        Server server = new Server();
        Bukkit.setServer(server);
        server.addPlayer(player);
    }

    /** A bitmap 2 high: red, white on top; blue, black below; black beyond the second column. */
    private String bitmap(String name, int width) throws IOException {
        // `TYPE_INT_RGB` starts all pixels at 0, so every pixel not set below is black; with width
        // 201, columns 2 to 200 are black.
        BufferedImage image = new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB);
        // The tests expect this pixel to become wool data 14, the white one 0, the one below 11,
        // and the unset pixel 15.
        image.setRGB(0, 0, 0x9E2B27);
        image.setRGB(1, 0, 0xFFFFFF);
        image.setRGB(0, 1, 0x253193);
        File file = tmp.newFile(name);
        ImageIO.write(image, "bmp", file);
        return file.getPath();
    }

    private boolean run(CommandSender sender, String line) {
        // `"".split(" ")` would give one empty argument, so an empty line is passed as no
        // arguments.
        return plugin.onCommand(sender, new Command("p"), "p", line.isEmpty() ? new String[0] : line.split(" "));
    }

    /** The wool data value at a block, or "air". */
    private String wool(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        // The data value is only reported for wool; any other type reads as "air".
        return block.getType() == Material.WOOL ? String.valueOf(block.getData()) : "air";
    }

    private int woolCount() {
        int count = 0;
        // This counts every block ever asked for, including those `wool()` read back, but only
        // wool adds to the count.
        for (Block block : world.getBlocks()) {
            count += block.getType() == Material.WOOL ? 1 : 0;
        }
        return count;
    }

    @Test
    public void pluginLoadsFromPluginYml() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        // Instantiates the class named under "main", as a server would, which proves that
        // plugin.yml names a loadable `JavaPlugin`.
        JavaPlugin loaded = (JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        loaded.onEnable();
        // `onEnable` must register the plug-in itself as its only listener.
        assertEquals(Collections.singletonList(loaded), Bukkit.getServer().getPluginManager().getListeners());
        assertTrue(((Map<?, ?>) description.get("commands")).containsKey("p"));
    }

    @Test
    public void listNamesOnlyBitmaps() throws IOException {
        tmp.newFile("a.bmp");
        tmp.newFile("b.txt");
        assertTrue(run(player, "list " + tmp.getRoot()));
        // A missing directory still answers, but with the heading alone.
        run(player, "list " + new File(tmp.getRoot(), "missing"));
        // Each listed name ends in a newline, and b.txt must not appear.
        assertEquals("Files in this directory:\na.bmp\n", player.messages.get(0));
        assertEquals("Files in this directory:\n", player.messages.get(1));
    }

    @Test
    public void artFlatLaysPixelsAtFeetLevel() throws IOException {
        // "h" lays the picture flat: image x goes to world x and image y to world z. So the blue
        // pixel at (0,1) lands at (10, 64, 21) as data 11.
        assertTrue(run(player, "art " + bitmap("a.bmp", 2) + " h"));
        assertEquals("14", wool(10, 64, 20));
        assertEquals("0", wool(11, 64, 20));
        assertEquals("11", wool(10, 64, 21));
        assertEquals("15", wool(11, 64, 21));
        assertEquals(4, woolCount());
    }

    @Test
    public void artUprightPutsTopRowHighest() throws IOException {
        // Upright at the player's z, with height 2: row 0 goes to y 64+2=66 and row 1 to 65.
        // Nothing is placed at feet level, and the uppercase "V" is accepted too.
        assertTrue(run(player, "art " + bitmap("a.bmp", 2) + " V"));
        assertEquals("14", wool(10, 66, 20));
        assertEquals("0", wool(11, 66, 20));
        assertEquals("11", wool(10, 65, 20));
        assertEquals("15", wool(11, 65, 20));
        assertEquals(4, woolCount());
    }

    @Test
    public void artLeavesOutTheNamedColour() throws IOException {
        // "White" is matched without regard to case. Only the white pixel at (11, 64, 20) stays
        // air, so 3 of the 4 pixels are placed.
        run(player, "art " + bitmap("a.bmp", 2) + " h White");
        assertEquals("air", wool(11, 64, 20));
        assertEquals("14", wool(10, 64, 20));
        assertEquals(3, woolCount());
    }

    @Test(timeout = 20000)
    public void artReadsBitmapFromUrlButNotFromLocalAddressesAndGivesUpOnSilentHosts() throws IOException {
        byte[] bytes = Files.readAllBytes(new File(bitmap("a.bmp", 2)).toPath());
        // A proxy on this machine answers for a public address, which the plug-in may fetch from.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/a.bmp", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // This handler never answers or closes the exchange. The plug-in must give up by itself,
        // and the 20 s timeout bounds how long it may wait.
        http.createContext("/silent.bmp", exchange -> { });
        http.start();
        // These standard JDK properties send plain http URL connections through the local server,
        // so the request for the public address is served here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        try {
            assertTrue(run(player, "art http://203.0.113.5/a.bmp h"));
            assertEquals("11", wool(10, 64, 21));
            assertEquals(4, woolCount());
            // The refusal still returns true. Its message is the player's first, which shows the
            // successful fetch above sent none.
            assertTrue(run(player, "art http://127.0.0.1:" + http.getAddress().getPort() + "/a.bmp v"));
            assertEquals("Pictures from local network addresses are not allowed.", player.messages.get(0));
            assertFalse(run(player, "art http://203.0.113.5/silent.bmp h"));
            assertEquals("There was a problem reading the file!", player.messages.get(1));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            http.stop(0);
        }
        // Neither the refused request nor the failed one placed a block.
        assertEquals(4, woolCount());
    }

    @Test
    public void artChecksGiveTheirMessageAndSetNoBlock() throws IOException {
        String bitmap = bitmap("a.bmp", 2);
        // Each case must produce exactly this message. `Files.write` returns the Path, so text.bmp
        // carries a .bmp name but holds no image, and big.bmp is one column past the 200 limit.
        String[][] cases = {
            {"art " + tmp.newFile("a.png") + " h", "Bitmap (.bmp) files are only supported."},
            {"art " + bitmap + " h red x", "Too many agruments."},
            {"art " + new File(tmp.getRoot(), "none.bmp") + " h", "File not found!"},
            {"art " + bitmap + " d", "Please specify h or v for direction."},
            {"art " + bitmap("big.bmp", 201) + " h", "Image is too big. Please reduce it to 200x200 maximum"},
            {"art " + Files.write(tmp.newFile("text.bmp").toPath(), "text".getBytes()) + " h", "There was a problem reading the file!"},
        };
        for (String[] c : cases) {
            run(player, c[0]);
            // The message is checked after each case, and the case's command is used as the
            // failure text.
            assertEquals(c[0], c[1], player.messages.get(player.messages.size() - 1));
        }
        // Exactly one message per case: no check falls through to another.
        assertEquals(cases.length, player.messages.size());
        assertEquals(0, woolCount());
    }

    @Test
    public void shortCommandGetsUsageAndUnknownOnesAreLeftToTheServer() {
        // Too few arguments gives the usage line, and the command still counts as handled.
        assertTrue(run(player, "art"));
        assertEquals("/p art <filename.bmp> <h - horizontal, v - vertical> <optional color> ", player.messages.get(0));
        // Unknown subcommands and `list` with extra arguments return false with no message of
        // their own.
        assertFalse(run(player, "nonsense x"));
        assertFalse(run(player, "list a b"));
        assertEquals(1, player.messages.size());
    }

    @Test
    public void consoleIsRefused() {
        Sender console = new Sender("CONSOLE");
        // The console is not a Player, so it is refused with false, and no one is sent a message.
        assertFalse(run(console, "list " + tmp.getRoot()));
        assertTrue(console.messages.isEmpty());
        assertTrue(player.messages.isEmpty());
    }

    @Test
    public void colorDistanceIsSquaredRgbDistance() {
        // (4-1)² + (6-2)² + (15-3)² = 9 + 16 + 144 = 169, which must match exactly because the
        // delta is 0.
        assertEquals(9 + 16 + 144, PixelArt.colorDistance(new Color(1, 2, 3), new Color(4, 6, 15)), 0);
    }
}
