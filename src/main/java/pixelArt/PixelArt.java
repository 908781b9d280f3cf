/*
 * Turns a small bitmap, read from a server path or fetched over HTTP, into a floor or wall of dyed
 * wool blocks placed at the issuing player's position. The command handler checks the arguments
 * and loads the image. For each pixel it unpacks the red, green and blue values, picks the nearest
 * of sixteen wool dye colors using colorDistance, and sets the block. An optional color name makes
 * pixels that map to that dye be skipped, leaving the existing blocks in place. A second
 * subcommand lists the .bmp names in a given directory.
 */
package pixelArt;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PixelArt extends JavaPlugin implements Listener {

    /**
     * Registers this plugin instance with Bukkit's plugin manager as an event listener when the
     * server enables the plugin.
     */
    public void onEnable () {
        getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * Server log used for console-side messages: the non-player refusal, the record of who built
     * which image, and color conversion errors.
     */
    Logger logger = Logger.getLogger("Minecraft");

    public boolean onCommand(final CommandSender sender, Command cmd,
                             String label, final String[] args) {

        // Block placement is relative to a player's location, so senders without one, such as the
        // console, are refused here.
        if (!(sender instanceof Player)) {
            logger.severe("[pixelArt] Only in-game players can do this.");
            return false;
        }

        String player = sender.getName();
        Player ply = Bukkit.getPlayer(player);

        // Defaults are horizontal placement and an omit color that matches none of the sixteen
        // names compared below, so every pixel is placed.
        boolean vertical = false;
        String omitColor = "none";

        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("list")) {
                // A relative path resolves against the server process's working directory.
                File path = new File(args[1]);
                File[] files = path.listFiles();
                StringBuilder sb = new StringBuilder();
                sb.append("Files in this directory:\n");
                // listFiles() returns null when the path is not a readable directory
                if (files != null) {
                    for (File file : files) {
                        // Only the name suffix is checked, and the check is case-sensitive, so a
                        // name ending in ".BMP" is not listed.
                        if (file.getName().endsWith(".bmp")) {
                            sb.append(file.getName() + "\n");
                        }
                    }
                }
                ply.sendMessage(sb.toString());
                return true;
            }
        } else if (args.length > 2) {
            if (args[0].equalsIgnoreCase("art")) {
                // The suffix test applies to URLs too, so a web address must also end in .bmp.
                if (!args[1].endsWith(".bmp"))  {
                    ply.sendMessage("Bitmap (.bmp) files are only supported.");
                    return true;
                }
                // A fourth argument names a dye to leave out. It is lowercased to match the
                // lowercase names compared below, where light blue is spelled "lightblue".
                if (args.length == 4) {
                    omitColor = args[3].toLowerCase();
                } else if (args.length > 4) {
                    ply.sendMessage("Too many agruments.");
                    return true;
                }
                File file = new File(args[1]);
                // Local paths must exist at this point. Anything starting with "http" skips this
                // check, but it is read as a URL below only if it contains "://"; otherwise
                // ImageIO.read(File) throws IOException and the catch reports a read failure.
                if (!file.exists() && !args[1].startsWith("http")) {
                    ply.sendMessage("File not found!");
                    return true;
                }
                if (args[2].equalsIgnoreCase("v")) {
                    vertical = true;
                } else if (!args[2].equalsIgnoreCase("h")) {
                    ply.sendMessage("Please specify h or v for direction.");
                    return true;
                }
                // Captured once, so the whole image is anchored to where the player stood when the
                // command ran.
                Location location = Bukkit.getPlayer(player).getLocation();
                try {
                    BufferedImage bi;

                    if (args[1].contains("://")) {
                        URL url = new URL(args[1]);
                        // The host name is resolved first, so the address checks below see the
                        // actual IP rather than only the text of the URL.
                        InetAddress host = InetAddress.getByName(url.getHost());
                        // Refused addresses are the wildcard, loopback, link-local and private
                        // IPv4 ranges. IPv6 unique-local addresses are refused too: these are the
                        // ones whose first byte, masked with 0xfe, equals 0xfc, which is the
                        // fc00::/7 block.
                        if (host.isAnyLocalAddress() || host.isLoopbackAddress() || host.isLinkLocalAddress()
                                || host.isSiteLocalAddress() || (host instanceof Inet6Address && (host.getAddress()[0] & 0xfe) == 0xfc)) {
                            ply.sendMessage("Pictures from local network addresses are not allowed.");
                            return true;
                        }
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        // Redirects are not followed, so the connection does not move on to a host
                        // other than the one that passed the check above. Both timeouts are five
                        // seconds, given in milliseconds.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        // try-with-resources closes the stream even when decoding throws.
                        try (InputStream in = connection.getInputStream()) {
                            bi = ImageIO.read(in);
                        }
                    } else {
                        bi = ImageIO.read(file);
                    }
                    // ImageIO.read returns null rather than throwing when no installed reader
                    // recognizes the data.
                    if (bi == null) {
                        ply.sendMessage("There was a problem reading the file!");
                        return false;
                    }

                    int x = bi.getWidth();
                    int y = bi.getHeight();
                    // The 200 by 200 cap limits one command to at most 40,000 block changes, all
                    // made synchronously within this call.
                    if (x <= 200 && y <= 200) {

                        // Logged at warning level so each build records the player and the source
                        // path or URL.
                        logger.warning("[pixelArt] " + player + " created " + args[1]);

                        // Rows form the outer loop, so placement goes row by row from the top of
                        // the image.
                        for (int iY = 0; iY < y; iY++) {
                            for (int iX = 0; iX < x; iX++) {
                                boolean omit = false;
                                byte theColor = 0;
                                int rgb = bi.getRGB(iX, iY);
                                int r, g, b;

                                // getRGB packs the pixel as 0xAARRGGBB in a signed int. For an
                                // opaque pixel, the alpha byte 0xFF makes the int negative, and
                                // adding 256^3 cancels that byte. Example: opaque pure red
                                // 0xFFFF0000 is -65536; adding 16777216 gives 16711680, which
                                // divided by 65536 is 255 for red, while the green and blue lines
                                // both yield 0.
                                r = (int) ((Math.pow(256,3) + rgb) / 65536);
                                g = (int) (((Math.pow(256,3) + rgb) / 256) % 256);
                                b = (int) (((Math.pow(256,3) + rgb)) % 256);

                                // Pixels whose alpha is not 0xFF leave those bits in the sum,
                                // which pushes components below 0 or above 255. These clamps bring
                                // each component back into the 0 to 255 range that the Color
                                // constructor accepts.
                                if (r < 0) {
                                    r = 0;
                                }
                                if (g < 0) {
                                    g = 0;
                                }
                                if (b < 0) {
                                    b = 0;
                                }
                                if (r > 255) {
                                    r = 255;  // Wonder what is with these extra bits.
                                }
                                if (g > 255) {
                                    g = 255;
                                }
                                if (b > 255) {
                                    b = 255;
                                }
                                Color color = null;
                                try {
                                    color = new Color(r, g, b);
                                } catch (Exception e) {
                                    logger.severe("Color A: " + rgb + " R: " + r + " G: " + g + " B: " + b);
                                }
                                // The largest possible squared distance is 3 × 255² = 195075, so
                                // the first palette entry, black, always replaces this starting
                                // value.
                                double d = 1000000;  // Set a really large distance as our starting point
                                double dist;
                                Color testColor;

                                // Each block below tests one dye. The strict less-than means a tie
                                // keeps the earlier color. The omit flag is reset on every win, so
                                // only the final winner's name decides whether the pixel is
                                // skipped. Example: pure red (255,0,0) scores 54161 against black
                                // but 12779 against this red (158,43,39), so red replaces black as
                                // the best match.
                                testColor = new Color(24, 20, 20); // BLACK
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("black")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.BLACK.getData();
                                }

                                testColor = new Color(228, 228, 228); // WHITE
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("white")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.WHITE.getData();
                                }

                                testColor = new Color(160, 167, 167); // SILVER
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("silver")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.SILVER.getData();
                                }

                                testColor = new Color(65, 65, 65); // GRAY
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("gray")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.GRAY.getData();
                                }

                                testColor = new Color(158, 43, 39); // RED
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("red")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.RED.getData();
                                }

                                testColor = new Color(234, 126, 53); // ORANGE
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("orange")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.ORANGE.getData();
                                }

                                testColor = new Color(194, 181, 28); // YELLOW
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("yellow")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.YELLOW.getData();
                                }

                                testColor = new Color(57, 186, 46); // LIME
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("lime")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.LIME.getData();
                                }

                                testColor = new Color(54, 75, 24); // GREEN
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("green")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.GREEN.getData();
                                }

                                // The name tested here is "lightblue" with no separator, so that
                                // is what the fourth argument must be to skip this color.
                                testColor = new Color(99, 135, 210); // LIGHTBLUE
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("lightblue")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.LIGHT_BLUE.getData();
                                }

                                testColor = new Color(38, 113, 145); // CYAN
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("cyan")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.CYAN.getData();
                                }

                                testColor = new Color(37, 49, 147); // BLUE
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("blue")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.BLUE.getData();
                                }

                                testColor = new Color(126, 52, 191); // PURPLE
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("purple")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.PURPLE.getData();
                                }

                                testColor = new Color(190, 73, 201); // MAGENTA
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("magenta")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.MAGENTA.getData();
                                }

                                testColor = new Color(217, 129, 153); // PINK
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("pink")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.PINK.getData();
                                }

                                testColor = new Color(86, 51, 28); // BROWN
                                dist = colorDistance(color, testColor);
                                if (dist < d) {
                                    if (omitColor.equals("brown")) {
                                        omit = true;
                                    } else {
                                        omit = false;
                                    }
                                    d = dist;
                                    theColor = DyeColor.BROWN.getData();
                                }
                                // Horizontal images lie flat in the layer at the player's height,
                                // with columns running along +X and rows along +Z. Vertical images
                                // stand in the X-Y plane, with row iY placed at height Y + y - iY.
                                // Example: a 10-pixel-tall image with the player at Y 64 puts row
                                // 0 at 74 and the last row at 65, one above the player's layer.
                                Block block;
                                if (!vertical) {
                                    block = location.getWorld().getBlockAt((int) location.getX() + iX, (int) location.getY(), (int) location.getZ() + iY);
                                } else {
                                    block = location.getWorld().getBlockAt((int) location.getX() + iX, (int) location.getY() - iY + y, (int) location.getZ());
                                }
                                // Skipped pixels leave whatever block was already at that position
                                // untouched.
                                if (!omit) {
                                    block.setType(Material.WOOL);
                                    // theColor holds the wool data value of the winning DyeColor;
                                    // it is applied after the material is set to wool.
                                    block.setData(theColor);
                                }
                            }
                        }
                    } else {
                        // Oversized images are rejected before any block is changed.
                        ply.sendMessage("Image is too big. Please reduce it to 200x200 maximum");
                    }
                } catch (IOException ioe) {
                    // This catch covers failures in opening or reading either the local file or
                    // the URL connection. It also catches bad URL syntax and unknown hosts,
                    // because MalformedURLException and UnknownHostException are both
                    // IOExceptions.
                    ply.sendMessage("There was a problem reading the file!");
                    return false;
                }
                return true;
            }
        } else {
            // Reached with zero or one argument, including a bare "list" given without a
            // directory.
            ply.sendMessage("/p art <filename.bmp> <h - horizontal, v - vertical> <optional color> " );
            return true;
        }
        // Reached with two arguments other than "list", or three or more arguments whose first is
        // not "art".
        return false;
    }

    /**
     * Returns the squared Euclidean distance between two RGB colors. The square root is left out
     * because only the order of the distances matters when picking the nearest palette entry.
     * Example: (24,20,20) against (255,0,0) gives 231² + 20² + 20² = 54161.
     */
    public static double colorDistance (Color c1, Color c2){
        return Math.pow(c2.getRed() - c1.getRed(), 2) +
               Math.pow(c2.getGreen() - c1.getGreen(), 2) +
               Math.pow(c2.getBlue() - c1.getBlue(), 2);
    }
}
