/*
 * Builds and drives the 54-slot backpack view. openBackpack refuses unreadable data, opens the
 * inventory, fills storage through BackpackManager, locks slots past the type's capacity with
 * barriers and draws the control row: arrows at 45 and 53, up to three upgrade slots from 46 and
 * up to four workstation buttons from 49. onClick leaves permitted storage clicks to the server,
 * takes oversized stacks apart itself and passes bottom-inventory clicks to
 * BottomInventoryGuiManager. Page turns, workstation openings, upgrade swaps and closing each call
 * savePageToData first, so the page on screen is in the data before anything else reads it.
 */
package org.bg52.probablybackpacks.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.WorkstationUpgradeManager.WorkstationType;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The backpack view: 45 storage slots per page above a control row of page arrows, the upgrade
 * area and workstation buttons. Storage clicks are moved by the server and written back on page
 * change and close; control row clicks are always cancelled and done here.
 */
public class BackpackGuiManager implements Listener {

    /**
     * With at most three upgrade slots the area ends at raw 48, just before the workstation
     * buttons at 49.
     */
    public static final int UPGRADE_START = 46;
    /**
     * Paired by index with WORKSTATION_TYPES, so both arrays must keep the same order and length.
     */
    private static final String[] WORKSTATION_UPGRADES = {
            "anvil_upgrade", "smithing_upgrade", "furnace_upgrade", "blast_furnace_upgrade", "smoker_upgrade"
    };
    private static final WorkstationType[] WORKSTATION_TYPES = {
            WorkstationType.ANVIL, WorkstationType.SMITHING, WorkstationType.FURNACE,
            WorkstationType.BLAST_FURNACE, WorkstationType.SMOKER
    };

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final BlacklistManager blacklistManager;
    private final WorkstationUpgradeManager workstationManager;

    /**
     * Marks an inventory as a backpack view and records which backpack and page it shows; the
     * listeners here and elsewhere recognise views by an instanceof check on the holder.
     */
    public static class BackpackHolder implements InventoryHolder {
        public final UUID uuid;
        public final int page;
        private Inventory inventory;

        public BackpackHolder(UUID uuid, int page) {
            this.uuid = uuid;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public BackpackGuiManager(ProbablyBackpacks plugin, BackpackManager backpackManager, BlacklistManager blacklistManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.blacklistManager = blacklistManager;
        this.workstationManager = new WorkstationUpgradeManager(plugin);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * The active backpack always opens at page 0.
     */
    public void openActiveBackpack(Player player) {
        BackpackData data = backpackManager.getActiveBackpack(player);
        if (data == null) {
            player.sendMessage("§cYou don't have a backpack.");
            return;
        }
        openBackpack(player, data, 0);
    }

    public void openBackpack(Player player, BackpackData data, int page) {
        // Closing the view writes it back, which would replace contents that can't be read.
        if (BackpackData.fromBase64(data.getItemsBase64()) == BackpackData.UNREADABLE
                || data.getUpgradesAsItems() == BackpackData.UNREADABLE) {
            player.sendMessage("§cThis backpack's contents can't be read.");
            return;
        }
        int slots = backpackManager.getBackpackSlots(data.getType());
        // Pages round up: 100 slots with 45 per page give (100 + 44) / 45 = 3 pages.
        int pages = (slots + BackpackManager.PAGE_SIZE - 1) / BackpackManager.PAGE_SIZE;
        String title = plugin.getConfigManager().getBackpacksConfig().getString("backpacks." + data.getType() + ".name", "Backpack");
        // The title shows the page one-based, e.g. "(1/3)" for page 0.
        if (pages > 1) title += " (" + (page + 1) + "/" + pages + ")";

        BackpackHolder holder = new BackpackHolder(data.getUuid(), page);
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        // createInventory needs the holder first, so the holder learns its inventory only
        // afterwards.
        holder.inventory = inv;
        // Filled after opening: closing the old view saves its page and may compact the data.
        player.openInventory(inv);
        backpackManager.loadPageFromData(inv, page, data);
        // Barriers start at the first index past capacity: with 100 slots, page 2 starts at 100 -
        // 90 = 10, while on pages 0 and 1 the start is at least 45, so nothing is locked there.
        for (int i = Math.max(0, slots - page * BackpackManager.PAGE_SIZE); i < BackpackManager.PAGE_SIZE; i++) {
            inv.setItem(i, named(Material.BARRIER, "§cLocked"));
        }
        drawControls(inv, data, page);
        // Registered under the backpack's UUID; onClose unregisters the same inventory.
        backpackManager.registerOpenInventory(data.getUuid(), inv);
    }

    /**
     * Shows a slot of more than 64 as 64, with the real count in the amount tag and one Amount
     * lore line; savePageToData reads it back.
     */
    static ItemStack createVisualItem(ItemStack item, NamespacedKey amountKey) {
        int amount = item.getAmount();
        if (amount <= 64) return item;
        ItemStack visual = item.clone();
        ItemMeta meta = visual.getItemMeta();
        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, amount);
        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
        // An earlier Amount line is dropped so only one remains: an item of 200 shows as 64 with
        // the single line "Amount: 200".
        lore.removeIf(l -> l.startsWith("§eAmount:"));
        lore.add("§eAmount: " + amount);
        meta.setLore(lore);
        visual.setItemMeta(meta);
        visual.setAmount(64);
        return visual;
    }

    /**
     * Backpacks and blacklisted items may not go into a backpack.
     */
    boolean isAllowed(ItemStack item) {
        // An empty cursor or slot is always allowed, so plain clicks that take items out are never
        // blocked.
        return item == null || item.getType() == Material.AIR
                || (!backpackManager.isBackpack(item) && !blacklistManager.isBlacklisted(item));
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        if (!backpackManager.isBackpack(item)) return;
        // Cancelling stops the right click's normal use of the backpack item.
        event.setCancelled(true);
        String id = item.getItemMeta().getPersistentDataContainer().get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        BackpackData data = backpackManager.getBackpackData(id);
        // An item whose UUID has no stored data opens nothing, but the click stays cancelled.
        if (data != null) openBackpack(event.getPlayer(), data, 0);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getInventory();
        if (!(top.getHolder() instanceof BackpackHolder)) return;
        BackpackHolder holder = (BackpackHolder) top.getHolder();
        int raw = event.getRawSlot();
        // Negative raw slots are clicks outside the window and are left to the server.
        if (raw < 0) return;
        // Raw slots at or past the top inventory's size belong to the player's own inventory.
        if (raw >= top.getSize()) {
            plugin.getBottomInventoryGuiManager().handleClick(event, holder);
            return;
        }
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        if (data == null) return;
        Player player = (Player) event.getWhoClicked();
        int slots = backpackManager.getBackpackSlots(data.getType());
        if (raw < BackpackManager.PAGE_SIZE) {
            ItemStack current = event.getCurrentItem();
            // The stored index is page * 45 + raw: on page 1, raw 10 is index 55 and is refused if
            // the backpack has only 50 slots. An item that may not be stored is refused anywhere
            // on the page.
            if (holder.page * BackpackManager.PAGE_SIZE + raw >= slots || !isAllowed(player.getItemOnCursor())) {
                event.setCancelled(true);
            } else if (current != null && current.hasItemMeta() && current.getItemMeta().getPersistentDataContainer()
                    .has(backpackManager.getAmountKey(), PersistentDataType.INTEGER)) {
                // A slot of more than 64 hands out one plain stack and keeps the rest.
                event.setCancelled(true);
                ItemStack cursor = player.getItemOnCursor();
                if (cursor != null && cursor.getType() != Material.AIR) return;
                // The open page is written first, so the decoded array includes every move already
                // made in this view.
                backpackManager.savePageToData(top, holder.page, data);
                ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
                ItemStack stored = items[holder.page * BackpackManager.PAGE_SIZE + raw];
                ItemStack taken = stored.clone();
                // One stack of the material's maximum is taken: a stored 200 of a 64-stack item
                // gives 64 and leaves 136.
                taken.setAmount(stored.getType().getMaxStackSize());
                stored.setAmount(stored.getAmount() - taken.getAmount());
                data.setItemsBase64(BackpackData.toBase64(items));
                // Reloading redraws the slot with the remaining amount and its amount tag.
                backpackManager.loadPageFromData(top, holder.page, data);
                backpackManager.saveBackpacks();
                // A normal click puts the stack on the empty cursor; a shift click sends it to the
                // player's inventory and drops whatever does not fit at their feet.
                if (!event.isShiftClick()) player.setItemOnCursor(taken);
                else player.getInventory().addItem(taken).values()
                        .forEach(rest -> player.getWorld().dropItem(player.getLocation(), rest));
            }
            return;
        }

        // Every click on the control row is cancelled, so none of its items can be taken or
        // replaced by the server.
        event.setCancelled(true);
        int upgradeSlots = Math.min(3, backpackManager.getUpgradeSlots(data.getType()));
        // The previous arrow only acts from page 1 on, matching where drawControls places it.
        if (raw == BackpackManager.PAGE_SIZE && holder.page > 0) {
            backpackManager.savePageToData(top, holder.page, data);
            openBackpack(player, data, holder.page - 1);
        } else if (raw == 53 && (holder.page + 1) * BackpackManager.PAGE_SIZE < slots) {
            backpackManager.savePageToData(top, holder.page, data);
            openBackpack(player, data, holder.page + 1);
        } else if (raw >= UPGRADE_START && raw < UPGRADE_START + upgradeSlots) {
            clickUpgrade(player, top, holder, data, raw, upgradeSlots);
        } else if (raw >= 49 && raw <= 52) {
            List<WorkstationType> stations = workstations(data);
            // A pane with no workstation behind it does nothing.
            if (raw - 49 >= stations.size()) return;
            WorkstationType type = stations.get(raw - 49);
            // The page is saved because opening the workstation replaces this view.
            backpackManager.savePageToData(top, holder.page, data);
            if (type == WorkstationType.CRAFTING) workstationManager.openWorkbench(player, holder.uuid);
            else if (type == WorkstationType.ANVIL) workstationManager.openAnvil(player, holder.uuid);
            else if (type == WorkstationType.SMITHING) workstationManager.openSmithingTable(player, holder.uuid);
            else workstationManager.openSmelter(player, holder.uuid, type);
        }
    }

    /**
     * Swaps the cursor with the upgrade slot, then stores the whole area as the backpack's
     * upgrades.
     */
    private void clickUpgrade(Player player, Inventory top, BackpackHolder holder, BackpackData data, int raw, int upgradeSlots) {
        ItemStack cursor = player.getItemOnCursor();
        ItemStack current = top.getItem(raw);
        boolean hasCursor = cursor != null && cursor.getType() != Material.AIR;
        // With something on the cursor, only an upgrade item may be placed; with an empty cursor,
        // the slot must hold something to take. Otherwise nothing changes.
        if (hasCursor ? !backpackManager.isUpgradeItem(cursor) : current == null) return;
        top.setItem(raw, hasCursor ? cursor : null);
        player.setItemOnCursor(current);

        ItemStack[] upgrades = new ItemStack[upgradeSlots];
        for (int i = 0; i < upgradeSlots; i++) {
            // The area is read back from the inventory, keeping only upgrade items, so the stored
            // upgrades match what is shown.
            ItemStack item = top.getItem(UPGRADE_START + i);
            upgrades[i] = backpackManager.isUpgradeItem(item) ? item : null;
        }
        // Unsaved moves on the page are flushed first, since unstackItems reloads the open page.
        backpackManager.savePageToData(top, holder.page, data);
        data.setUpgradesFromItems(upgrades);
        backpackManager.saveBackpacks();
        // Player abilities are refreshed because the set of upgrades has just changed.
        backpackManager.updatePlayerAbilities(player);
        // current is the item that left the slot, also when it was swapped for the cursor's
        // upgrade, so removing a stack upgrade either way calls unstackItems.
        if (current != null) {
            String id = current.getItemMeta().getPersistentDataContainer()
                    .get(backpackManager.getCuriosAPI().getItemIdKey(), PersistentDataType.STRING);
            if (id != null && id.startsWith("stack_upgrade_")) backpackManager.unstackItems(data, player);
        }
        // Redrawn so the workstation buttons follow the new upgrades.
        drawControls(top, data, holder.page);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onClose(InventoryCloseEvent event) {
        Inventory inv = event.getInventory();
        if (inv.getHolder() instanceof BackpackHolder) {
            BackpackHolder holder = (BackpackHolder) inv.getHolder();
            BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
            // The closing page is saved before the holder is unregistered; the MONITOR compacting
            // listener reads the data after this.
            if (data != null) backpackManager.savePageToData(inv, holder.page, data);
            backpackManager.saveBackpacks();
            backpackManager.unregisterOpenInventory(holder.uuid, inv);
            return;
        }
        // A closed inventory linked to a backpack through its location is a workstation, and its
        // backpack's view is reopened.
        UUID uuid = workstationManager.getBackpackUuidFromLocation(inv.getLocation());
        if (uuid == null) return;
        Player player = (Player) event.getPlayer();
        // A view cannot be opened while the old one is still closing.
        Bukkit.getScheduler().runTask(plugin, () -> {
            BackpackData data = backpackManager.getBackpackData(uuid.toString());
            // Reopens only for an online player with no other view open; a top inventory of type
            // CRAFTING is the player's own inventory.
            if (data != null && player.isOnline()
                    && player.getOpenInventory().getTopInventory().getType() == InventoryType.CRAFTING) openBackpack(player, data, 0);
        });
    }

    /**
     * Crafting comes first, then the array order; drawControls and onClick both use this list, so
     * button positions and clicks stay matched.
     */
    private List<WorkstationType> workstations(BackpackData data) {
        CuriosPaperAPI api = backpackManager.getCuriosAPI();
        List<WorkstationType> list = new ArrayList<>();
        if (data.hasCraftingUpgrade(api)) list.add(WorkstationType.CRAFTING);
        for (int i = 0; i < WORKSTATION_UPGRADES.length; i++) {
            if (WorkstationUpgradeManager.hasUpgrade(data, WORKSTATION_UPGRADES[i], api)) list.add(WORKSTATION_TYPES[i]);
        }
        return list;
    }

    private void drawControls(Inventory inv, BackpackData data, int page) {
        // The whole row is filled with panes first, and arrows, upgrades and buttons then
        // overwrite their slots.
        for (int i = BackpackManager.PAGE_SIZE; i < 54; i++) inv.setItem(i, named(Material.GRAY_STAINED_GLASS_PANE, " "));
        if (page > 0) inv.setItem(BackpackManager.PAGE_SIZE, named(Material.ARROW, "§ePrevious page"));
        if ((page + 1) * BackpackManager.PAGE_SIZE < backpackManager.getBackpackSlots(data.getType())) {
            inv.setItem(53, named(Material.ARROW, "§eNext page"));
        }
        ItemStack[] upgrades = data.getUpgradesAsItems();
        int upgradeSlots = Math.min(3, backpackManager.getUpgradeSlots(data.getType()));
        for (int i = 0; i < upgradeSlots; i++) {
            // Slots past the stored array or empty in it are cleared; a clone is placed rather
            // than the array's own item.
            inv.setItem(UPGRADE_START + i, i < upgrades.length && upgrades[i] != null ? upgrades[i].clone() : null);
        }
        List<WorkstationType> stations = workstations(data);
        // Only four button slots exist, 49 to 52, so any workstation past the fourth gets no
        // button.
        for (int i = 0; i < stations.size() && i < 4; i++) {
            inv.setItem(49 + i, named(stations.get(i).getMaterial(), "§e" + stations.get(i).getDisplayName()));
        }
    }

    private static ItemStack named(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }
}
