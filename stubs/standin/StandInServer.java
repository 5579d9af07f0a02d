// Stand-in server: loads the plug-in as a Bukkit server does and acts out typed console lines as players and the world.
package standin;

import java.io.*;
import java.util.*;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.potion.PotionEffect;
import org.yaml.snakeyaml.Yaml;

/**
 * Time stands still between lines: scheduler ticks and item pickup happen only on a tick line,
 * unlike a server's steady twenty ticks a second.
 */
public class StandInServer {
    /** The plug-ins a `depend` list may name, and their stand-in main classes. */
    private static final Map<String, String> KNOWN = Map.of("CuriosPaper", "org.bg52.curiospaper.CuriosPaper");
    private static final String USAGE = "Lines: join|quit NAME; give NAME ITEM [AMOUNT]; hold NAME 1-9; sneak|unsneak|use|close|place|inv NAME;"
            + " equip NAME SLOT; cmd NAME LINE; click NAME RAWSLOT [left|right|shift]; craft NAME S1..S9 (- for none);"
            + " smith NAME T B A; drop NAME ITEM AMOUNT DISTANCE; hunger NAME LEVEL; dig NAME MATERIAL; spawn TYPE;"
            + " kill ID; burn ID FIRE|LAVA|FIRE_TICK; tick [N]; stop; or a plug-in command run by the console (bp)";

    private final File folder;
    private final PrintStream out;
    private final Server server;
    private final CommandSender console = new CommandSender("CONSOLE");
    /** Entities of the world after the last line, so new and vanished ones are printed. */
    private Map<Integer, Entity> known = new HashMap<>();
    private boolean stopped;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        server = new Server(folder);
        server.out = out;
    }

    /** Reads plugin.yml from the class path, then loads what it depends on and the plug-in itself. */
    public void start() {
        Bukkit.setServer(server);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> yml = new Yaml().load(in);
            for (Object dep : (List<?>) yml.getOrDefault("depend", List.of())) load(dep.toString(), KNOWN.get(dep.toString()), "stand-in", null);
            load((String) yml.get("name"), (String) yml.get("main"), String.valueOf(yml.get("version")), (Map<?, ?>) yml.get("commands"));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the plug-ins", e);
        }
        out.println("Ready. " + USAGE);
    }

    private void load(String name, String main, String version, Map<?, ?> commands) throws ReflectiveOperationException {
        Plugin plugin = (Plugin) Class.forName(main).getDeclaredConstructor().newInstance();
        plugin.init(new PluginDescriptionFile(name, version), new File(folder, "plugins/" + name));
        if (commands != null) commands.keySet().forEach(cmd -> server.registerCommand(cmd.toString(), plugin));
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Disables the plug-ins in reverse order, waits for their tasks, and saves who is online and the worlds. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        server.getPluginManager().disablePlugins();
        server.getScheduler().shutdown();
        for (Player p : server.getOnlinePlayers()) save(p);
        for (World w : server.getWorlds()) w.save();
        out.println("Server stopped.");
    }

    /** One console line; what goes wrong is printed. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (!w[0].isEmpty()) act(w, line.trim());
        } catch (RuntimeException e) {
            out.println("Could not run '" + line.trim() + "': " + (e instanceof IllegalArgumentException ? e.getMessage() : e));
        }
        if (!stopped) report();
    }

    private void act(String[] w, String line) {
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "quit" -> {
                Player p = player(w[1]);
                p.closeInventory();
                call(new PlayerQuitEvent(p));
                save(p);
                server.removePlayer(p);
                out.println(p.getName() + " left the game");
            }
            case "give" -> {
                Player p = player(w[1]);
                ItemStack item = item(w[2]);
                item.setAmount(w.length > 3 ? Integer.parseInt(w[3]) : 1);
                out.println("Gave " + desc(item) + " to " + p.getName());
                for (ItemStack left : p.getInventory().addItem(item).values()) out.println("No room for " + desc(left));
            }
            case "hold" -> {
                Player p = player(w[1]);
                int slot = Integer.parseInt(w[2]) - 1;
                if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slots are 1-9");
                PlayerItemHeldEvent event = new PlayerItemHeldEvent(p);
                call(event);
                if (!event.isCancelled()) p.getInventory().setHeldItemSlot(slot);
            }
            case "sneak", "unsneak" -> call(new PlayerToggleSneakEvent(player(w[1]), w[0].equals("sneak")));
            case "use" -> use(player(w[1]));
            case "equip" -> {
                Player p = player(w[1]);
                int slot = Integer.parseInt(w[2]);
                ItemStack old = api().equip(p, p.getInventory().getItem(slot));
                p.getInventory().setItem(slot, old);
                out.println(p.getName() + " wears " + desc(api().getEquippedItem(p, "back", 0)) + " on the back");
            }
            case "cmd" -> {
                Player p = player(w[1]);
                String cmd = line.split("\\s+", 3)[2].replaceFirst("^/", "");
                out.println(p.getName() + " issued server command: /" + cmd);
                command(p, cmd);
            }
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
            case "close" -> player(w[1]).closeInventory();
            case "craft" -> {
                Player p = player(w[1]);
                if (w.length != 11) throw new IllegalArgumentException("craft takes nine slots");
                InventoryView view = p.openWorkbench(p.getLocation(), true);
                if (view == null) return;
                CraftingInventory grid = (CraftingInventory) view.getTopInventory();
                // Items go into the grid directly, without the click events that a player placing
                // them would fire.
                for (int i = 0; i < 9; i++) if (!w[i + 2].equals("-")) grid.setItem(i + 1, takeOne(p, w[i + 2]));
                prepareCraft(p, grid);
                out.println("Result: " + desc(grid.getResult()));
            }
            case "smith" -> {
                Player p = player(w[1]);
                InventoryView view = p.openSmithingTable(p.getLocation(), true);
                if (view == null) return;
                SmithingInventory table = (SmithingInventory) view.getTopInventory();
                for (int i = 0; i < 3; i++) if (!w[i + 2].equals("-")) table.setItem(i, takeOne(p, w[i + 2]));
                // The result comes only from the plug-in's API; no PrepareSmithingEvent fires and
                // vanilla smithing recipes are not applied.
                api().prepareSmithing(table);
                out.println("Result: " + desc(table.getResult()));
            }
            case "drop" -> {
                Player p = player(w[1]);
                ItemStack item = item(w[2]);
                item.setAmount(Integer.parseInt(w[3]));
                p.getWorld().dropItem(p.getLocation().add(Double.parseDouble(w[4]), 0, 0), item);
            }
            case "hunger" -> player(w[1]).setFoodLevel(Integer.parseInt(w[2]));
            case "dig" -> {
                Player p = player(w[1]);
                Block block = front(p);
                block.setType(Material.valueOf(w[2].toUpperCase(Locale.ROOT)));
                call(new BlockDamageEvent(p, block));
            }
            case "place" -> {
                Player p = player(w[1]);
                ItemStack hand = p.getInventory().getItemInMainHand();
                if (hand.getType() == Material.AIR) throw new IllegalArgumentException(p.getName() + " holds nothing");
                Block block = front(p);
                BlockPlaceEvent event = new BlockPlaceEvent(block, hand, p, EquipmentSlot.HAND);
                call(event);
                if (event.isCancelled()) return;
                block.setType(hand.getType());
                hand.setAmount(hand.getAmount() - 1);
                out.println(p.getName() + " placed " + block.getType());
            }
            case "spawn" -> {
                LivingEntity mob = new LivingEntity(EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)));
                Iterator<? extends Player> online = server.getOnlinePlayers().iterator();
                mob.teleport(online.hasNext() ? online.next().getLocation().add(2, 0, 0) : new Location(world(), 0, 64, 0));
                // No CreatureSpawnEvent fires as on a real server; the mob reaches the plug-in
                // only through this API call.
                api().mobSpawned(mob);
            }
            case "kill" -> {
                Entity e = entity(w[1]);
                // No EntityDeathEvent fires and no loot drops; the plug-in is told through its API
                // and the entity is simply removed.
                if (e instanceof LivingEntity mob && !(e instanceof Player)) api().mobDied(mob);
                e.remove();
            }
            case "burn" -> burn(entity(w[1]), DamageCause.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "inv" -> inv(player(w[1]));
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) tick();
            }
            case "stop" -> stop();
            default -> {
                if (server.getPluginCommand(w[0]) != null) command(console, line);
                else out.println("Unknown line. " + USAGE);
            }
        }
    }

    /** Restores what the player had when last saved (inventory and back slot), then PlayerJoinEvent. */
    private void join(String name) {
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is online");
        Player p = new Player(name);
        server.addPlayer(p);
        ItemStack back = null;
        // Player data here is Java-serialised and keyed by name, whereas a real server keeps NBT
        // files named by UUID under the world folder.
        File file = playerFile(name);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                ItemStack[] saved = (ItemStack[]) in.readObject();
                for (int i = 0; i < saved.length - 1; i++) p.getInventory().setItem(i, saved[i]);
                back = saved[saved.length - 1];
            } catch (IOException | ClassNotFoundException e) {
                out.println("Could not read " + file + ": " + e);
            }
        }
        out.println(name + " joined the game");
        if (back != null && api().getEquippedItem(p, "back", 0) == null) api().equip(p, back);
        call(new PlayerJoinEvent(p));
    }

    /** As a server keeps player data: the inventory, then the back slot, in FOLDER/playerdata/NAME.dat. */
    private void save(Player p) {
        File file = playerFile(p.getName());
        file.getParentFile().mkdirs();
        ItemStack[] all = Arrays.copyOf(p.getInventory().getContents(), p.getInventory().getSize() + 1);
        all[all.length - 1] = api().getEquippedItem(p, "back", 0);
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(file))) {
            o.writeObject(all);
        } catch (IOException e) {
            out.println("Could not save " + file + ": " + e);
        }
    }

    private File playerFile(String name) {
        return new File(folder, "playerdata/" + name + ".dat");
    }

    private void command(CommandSender sender, String line) {
        if (server.getPluginCommand(line.split("\\s+")[0]) == null) sender.sendMessage("Unknown command. " + line);
        else server.dispatchCommand(sender, line);
    }

    /** Right-click into the air; an edible held item is eaten (one) when the player is hungry. */
    private void use(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, hand.getType() == Material.AIR ? null : hand);
        call(event);
        hand = p.getInventory().getItemInMainHand();
        // Eating completes on this one use, whereas in the game the item must be held in use for a
        // while before PlayerItemConsumeEvent fires.
        if (event.isCancelled() || !hand.getType().isEdible() || p.getFoodLevel() >= 20) return;
        PlayerItemConsumeEvent eat = new PlayerItemConsumeEvent(p, hand.clone(), EquipmentSlot.HAND);
        call(eat);
        if (eat.isCancelled()) return;
        out.println(p.getName() + " eats " + hand.getType());
        hand.setAmount(hand.getAmount() - 1);
    }

    /** A click in the open view; after the event (not cancelled) items move as in the game. */
    private void click(Player p, int raw, String how) {
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        if (view.getInventory(raw) == null) throw new IllegalArgumentException("no raw slot " + raw + " in this view");
        boolean shift = how.equals("shift"), right = how.equals("right");
        if (!shift && !right && !how.equals("left")) throw new IllegalArgumentException("left, right or shift");
        ClickType type = shift ? ClickType.SHIFT_LEFT : right ? ClickType.RIGHT : ClickType.LEFT;
        boolean result = view.getSlotType(raw) == InventoryType.SlotType.RESULT;
        InventoryClickEvent event = result && top instanceof CraftingInventory ? new CraftItemEvent(view, raw, type)
                : result && top instanceof SmithingInventory ? new SmithItemEvent(view, raw, type)
                : new InventoryClickEvent(view, raw, type);
        call(event);
        if (!event.isCancelled()) move(p, view, raw, result, shift, right);
        // The result is worked out again after any click, a cancelled one too.
        if (top instanceof CraftingInventory grid) prepareCraft(p, grid);
        else if (top instanceof SmithingInventory table) api().prepareSmithing(table);
    }

    /** Items move as in the game. */
    private void move(Player p, InventoryView view, int raw, boolean result, boolean shift, boolean right) {
        Inventory top = view.getTopInventory();
        ItemStack current = view.getItem(raw), cursor = p.getItemOnCursor();
        if (cursor.getType() == Material.AIR) cursor = null;
        if (result && (top instanceof CraftingInventory || top instanceof SmithingInventory)) {
            takeResult(p, top, current, cursor, shift);
            return;
        }
        if (shift) {
            if (current == null) return;
            Inventory to = raw < top.getSize() ? p.getInventory() : top;
            // With a workbench open, a shift-click from the player's own slots moves nothing here;
            // the game moves the item between hotbar and main inventory instead.
            if (to instanceof CraftingInventory) return;
            view.setItem(raw, to.addItem(current.clone()).get(0));
        } else if (cursor == null) {
            if (current == null) return;
            int take = right ? (current.getAmount() + 1) / 2 : current.getAmount();
            ItemStack picked = current.clone();
            picked.setAmount(take);
            current.setAmount(current.getAmount() - take);
            view.setItem(raw, current);
            p.setItemOnCursor(picked);
        } else if (current == null || current.isSimilar(cursor)) {
            int have = current == null ? 0 : current.getAmount();
            int n = Math.min(right ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
            if (n <= 0) return;
            ItemStack put = cursor.clone();
            put.setAmount(have + n);
            view.setItem(raw, put);
            cursor.setAmount(cursor.getAmount() - n);
            p.setItemOnCursor(cursor);
        } else {
            view.setItem(raw, cursor);
            p.setItemOnCursor(current);
        }
    }

    /** The result goes to the cursor (shift: the inventory); one of each input is used up. */
    private void takeResult(Player p, Inventory top, ItemStack result, ItemStack cursor, boolean shift) {
        if (result == null) return;
        // A shift-click takes a single result, whereas for a crafting grid the game repeats the
        // craft while inputs and room last.
        if (shift) {
            for (ItemStack left : p.getInventory().addItem(result.clone()).values()) p.getWorld().dropItem(p.getLocation(), left);
        } else if (cursor == null) {
            p.setItemOnCursor(result);
        } else if (cursor.isSimilar(result) && cursor.getAmount() + result.getAmount() <= cursor.getMaxStackSize()) {
            cursor.setAmount(cursor.getAmount() + result.getAmount());
        } else {
            return;
        }
        // One of each input is removed and no container is left behind; the game, for example,
        // returns an empty bucket for a milk bucket used in a recipe.
        if (top instanceof CraftingInventory) for (int i = 1; i < top.getSize(); i++) shrink(top, i);
        else for (int i = 0; i < 3; i++) shrink(top, i);
    }

    private static void shrink(Inventory inv, int slot) {
        ItemStack s = inv.getItem(slot);
        if (s != null) s.setAmount(s.getAmount() - 1);
    }

    private void prepareCraft(Player p, CraftingInventory grid) {
        api().prepareCraft(p, grid);
        call(new PrepareItemCraftEvent(p.getOpenInventory()));
    }

    /** One item out of an inventory slot. */
    private static ItemStack takeOne(Player p, String slot) {
        ItemStack s = p.getInventory().getItem(Integer.parseInt(slot));
        if (s == null) throw new IllegalArgumentException("slot " + slot + " is empty");
        ItemStack one = s.clone();
        one.setAmount(1);
        s.setAmount(s.getAmount() - 1);
        return one;
    }

    /** FIRE and LAVA set it alight (EntityCombustEvent); the damage, unless cancelled, burns it away. */
    private void burn(Entity e, DamageCause cause) {
        if (cause != DamageCause.FIRE_TICK) {
            EntityCombustEvent combust = new EntityCombustEvent(e);
            call(combust);
            out.println("#" + e.getEntityId() + (combust.isCancelled() ? " does not catch fire" : " catches fire"));
        }
        // The damage has no amount and no health is kept, so any fire damage that is not cancelled
        // removes the entity at once.
        EntityDamageEvent damage = new EntityDamageEvent(e, cause);
        call(damage);
        if (damage.isCancelled()) out.println("#" + e.getEntityId() + " is not hurt by " + cause);
        else e.remove();
    }

    /** A scheduler tick, then players pick up the items lying within 1 block. */
    private void tick() {
        server.getScheduler().tick();
        for (Entity e : world().getEntities()) {
            if (!(e instanceof Item item)) continue;
            for (Player p : server.getOnlinePlayers()) {
                // A player picks up any item within one block of their location, measured by
                // distance rather than the game's hitbox overlap.
                if (item.isDead() || p.getLocation().distance(item.getLocation()) > 1) continue;
                EntityPickupItemEvent event = new EntityPickupItemEvent(p, item);
                call(event);
                if (event.isCancelled() || item.isDead()) continue;
                ItemStack stack = item.getItemStack().clone();
                ItemStack left = p.getInventory().addItem(stack).get(0);
                if (left == null || left.getAmount() < stack.getAmount())
                    out.println(p.getName() + " picked up " + stack.getType() + " x" + (stack.getAmount() - (left == null ? 0 : left.getAmount())));
                if (left == null) item.remove();
                else item.setItemStack(left);
            }
        }
    }

    private void inv(Player p) {
        InventoryView view = p.getOpenInventory();
        int top = view.getTopInventory().getSize();
        PlayerInventory inv = p.getInventory();
        out.println(p.getName() + "'s inventory (held slot " + inv.getHeldItemSlot() + "):");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) continue;
            String raw = i < 9 ? " raw " + (top + 27 + i) : i < 36 ? " raw " + (top + i - 9) : "";
            out.println("  slot " + i + raw + ": " + desc(inv.getItem(i)));
        }
        String worn = api().getWornModel(p);
        out.println("  back: " + desc(api().getEquippedItem(p, "back", 0)) + (worn == null ? "" : " worn " + worn));
        out.println("  cursor: " + desc(p.getItemOnCursor()));
        out.println("  food " + p.getFoodLevel() + " saturation " + p.getSaturation());
        for (PotionEffect pe : p.getActivePotionEffects()) out.println("  effect " + pe.getType().getName());
        out.println("View \"" + strip(view.getTitle()) + "\" " + view.getTopInventory().getType() + ":");
        for (int raw = 0; raw < top + 36; raw++) if (view.getItem(raw) != null) out.println("  raw " + raw + ": " + desc(view.getItem(raw)));
    }

    /** Prints the entities that appeared or vanished since the last line. */
    private void report() {
        Map<Integer, Entity> now = new LinkedHashMap<>();
        for (Entity e : world().getEntities()) if (!(e instanceof Player)) now.put(e.getEntityId(), e);
        now.forEach((id, e) -> {
            if (known.containsKey(id)) return;
            String worn = api().getWornModel(e);
            Location l = e.getLocation();
            out.println("#" + id + " " + (e instanceof Item item ? "item " + desc(item.getItemStack()) : e.getType().name())
                    + (worn == null ? "" : " wearing " + worn) + " at " + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ());
        });
        known.keySet().forEach(id -> {
            if (!now.containsKey(id)) out.println("#" + id + " is gone");
        });
        known = now;
    }

    static String desc(ItemStack s) {
        if (s == null || s.getType() == Material.AIR || s.getAmount() <= 0) return "empty";
        StringBuilder b = new StringBuilder(s.getType() + " x" + s.getAmount());
        ItemMeta m = s.getItemMeta();
        if (m.hasDisplayName()) b.append(" \"").append(strip(m.getDisplayName())).append('"');
        if (m.hasLore()) b.append(" lore ").append(strip(String.valueOf(m.getLore())));
        if (m.hasItemModel()) b.append(" model ").append(m.getItemModel());
        if (m.hasCustomModelData()) b.append(" cmd ").append(m.getCustomModelData());
        return b.toString();
    }

    private static String strip(String s) {
        return s == null ? null : s.replaceAll("\u00A7.", "");
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private Entity entity(String id) {
        int n = Integer.parseInt(id.replace("#", ""));
        for (Entity e : world().getEntities()) if (e.getEntityId() == n) return e;
        throw new IllegalArgumentException("no entity #" + n);
    }

    /** A Material (any case) or an accessory item id. */
    private ItemStack item(String name) {
        Material m = Material.getMaterial(name.toUpperCase(Locale.ROOT));
        ItemStack s = m != null && m != Material.AIR ? new ItemStack(m) : api().createItemStack(name.toLowerCase(Locale.ROOT));
        if (s == null) throw new IllegalArgumentException("no material or item " + name);
        return s;
    }

    /** The block beside the player, where dig and place act. */
    private static Block front(Player p) {
        Location l = p.getLocation();
        return p.getWorld().getBlockAt(l.getBlockX() + 1, l.getBlockY(), l.getBlockZ());
    }

    private World world() {
        return server.getWorld("world");
    }

    private static CuriosPaperAPI api() {
        return CuriosPaper.getInstance().getCuriosPaperAPI();
    }

    private static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(new File(args.length > 0 ? args[0] : "target/server"), System.out);
        s.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !s.stopped && (line = in.readLine()) != null; ) s.run(line);
        s.stop();
    }
}
