// Stand-in server's start: loads the plug-in jars of a server folder, then runs 20 ticks a second
// and the console lines read from standard input, until `stop` or the end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Console lines are queued by a daemon reader thread and taken only by the main loop, which ticks
 * the server once per pass of at least 50 ms. A `stop` line or the end of input disables the
 * plug-ins and ends the loop. Words that match no verb go to the server as a console command.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        File folder = new File(args.length > 0 ? args[0] : ".");
        List<ClassLoader> loaders = new ArrayList<>();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            loaders.add(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader()));
        }
        Server server = new Server(folder);
        server.start(loaders);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input, as below.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        // The count of ticks left before queued lines run again. After `wait 3` it is 3; the next
        // three passes take it to 2, 1 and 0, and the lines held back run in the third pass.
        long waiting = 0;
        while (true) {
            long next = System.currentTimeMillis() + 50;
            server.tick(1);
            if (waiting > 0) {
                waiting--;
            }
            // Only this thread takes lines, so one that is there stays there until polled.
            while (waiting == 0 && !lines.isEmpty()) {
                String line = lines.poll();
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                try {
                    waiting = run(server, line);
                } catch (RuntimeException exception) {
                    System.out.println("Error: " + exception);
                }
            }
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Runs one console line; returns the ticks to wait before the next line. */
    private static long run(Server server, String line) {
        String[] words = line.trim().split(" +", 3);
        Player player = words.length > 1 ? server.getPlayerExact(words[1]) : null;
        String[] rest = words.length > 2 ? words[2].split(" +") : new String[0];
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(player);
            case "op" -> player.setOp(true);
            case "give" -> player.getInventory().setItem(Integer.parseInt(rest[0]), item(rest, 1));
            case "fill" -> {
                // Puts a stack into the first empty slot of the shulker box in the slot.
                ItemStack box = player.getInventory().getItem(Integer.parseInt(rest[0]));
                BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
                ShulkerBox state = (ShulkerBox) meta.getBlockState();
                state.getInventory().setItem(state.getInventory().firstEmpty(), item(rest, 1));
                meta.setBlockState(state);
                box.setItemMeta(meta);
            }
            case "hold" -> server.hold(player, Integer.parseInt(rest[0]));
            case "pickup" -> server.pickup(player, item(rest, 0));
            case "as" -> server.dispatchCommand(player, words[2]);
            case "tab" -> System.out.println(server.tabComplete(player, line.split(" ", 3)[2]));
            case "inv" -> {
                for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
                    ItemStack item = player.getInventory().getItem(slot);
                    if (item != null) {
                        ItemMeta meta = item.getItemMeta();
                        System.out.println(slot + ": " + item.getType() + " x" + item.getAmount()
                                + (meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "")
                                + (meta.hasLore() ? " " + ChatColor.stripColor(String.join(" | ", meta.getLore())) : ""));
                    }
                }
            }
            case "wait" -> {
                return Long.parseLong(words[1]);
            }
            default -> {
                if (!server.dispatchCommand(server.getConsoleSender(), line)) {
                    System.out.println("Unknown command. Verbs: join, quit, op, give, fill, hold, pickup, as, tab, inv, wait, stop");
                }
            }
        }
        return 0;
    }

    /** The stack that the words name from the index on: a material and an optional amount. */
    private static ItemStack item(String[] words, int index) {
        int amount = words.length > index + 1 ? Integer.parseInt(words[index + 1]) : 1;
        return new ItemStack(Material.valueOf(words[index].toUpperCase(Locale.ROOT)), amount);
    }
}
