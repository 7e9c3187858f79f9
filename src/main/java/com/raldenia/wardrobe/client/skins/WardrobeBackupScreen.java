/*
 * Exports and imports a wardrobe backup as a zip archive holding a JSON manifest, one PNG per
 * outfit, and the files under three config directories. Export copies the client's library on the
 * calling thread, then a worker thread asks for a save path through a native dialog and writes the
 * archive. Import also runs on a worker thread: it picks a file, bounds its size, checks the
 * manifest and PNGs, and writes the local files back under the config directories. It then hands
 * the outfit data to the client thread, which streams it to the server between a begin and an end
 * packet. Results and failures reach the player as green or red chat messages posted to the client
 * thread.
 */
package com.raldenia.wardrobe.client.skins;

import com.raldenia.wardrobe.data.WardrobeData;
import com.raldenia.wardrobe.network.WardrobeNetwork;
import com.raldenia.wardrobe.network.WardrobePackets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class WardrobeBackupScreen extends WardrobeBaseScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Highest manifest formatVersion this code writes and accepts; readBackup rejects versions
     * below 1 or above this.
     */
    private static final int BACKUP_VERSION = 1;
    /**
     * 32 MiB (33,554,432 bytes), applied both to the archive's size on disk and to the running
     * total of bytes decompressed across all entries.
     */
    private static final long MAX_ARCHIVE_BYTES = 32 * 1024 * 1024;
    private final Screen parent;

    public WardrobeBackupScreen(Screen parent) {
        super(Component.literal("Wardrobe Backup"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Clearing first keeps repeated init calls from stacking duplicate buttons.
        clearWidgets();
        int buttonWidth = 220;
        int x = this.width / 2 - buttonWidth / 2;
        // Buttons form a 220-wide centred column, kept at y 62 or lower so they sit below the
        // header text; e.g. height 240 gives y = 62 and rows at 62, 88, 114 and 146.
        int y = Math.max(62, this.height / 2 - 58);
        this.addRenderableWidget(Button.builder(Component.literal("Export Full Backup"), b -> exportBackup()).bounds(x, y, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Import — Merge"), b -> importBackup(false)).bounds(x, y + 26, buttonWidth, 20).build());
        // Either answer returns to this screen, and only a yes starts a replace import.
        this.addRenderableWidget(Button.builder(Component.literal("Import — Replace"), b -> minecraft.gui.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                minecraft.gui.setScreen(this);
                importBackup(true);
            }
            else minecraft.gui.setScreen(this);
        }, Component.literal("Replace your wardrobe?"), Component.literal("This removes your current outfits/categories before importing the backup.")))).bounds(x, y + 52, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Back"), b -> minecraft.gui.setScreen(parent)).bounds(x, y + 84, buttonWidth, 20).build());
    }

    private void exportBackup() {
        // Copies are taken here, before the thread starts, so the worker writes a fixed snapshot
        // of the library, categories and selection.
        List<WardrobePackets.Entry> skins = new ArrayList<>(ClientSkinManager.ownLibrary());
        List<String> categories = new ArrayList<>(ClientSkinManager.categories());
        String selected = ClientSkinManager.selected();
        // The dialog blocks until the user chooses, so it runs off the calling thread; any
        // failure, including while writing, becomes one red chat message.
        new Thread(() -> { try {
            String path;
            // The filter pattern lives on an LWJGL stack frame that is popped when this block
            // ends, so the dialog call has to stay inside it.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.anikowardrobe"));
                filters.flip();
                path = TinyFileDialogs.tinyfd_saveFileDialog("Export Raldenia Wardrobe Backup", "Raldenia-Wardrobe-Backup.anikowardrobe", filters, "Raldenia Wardrobe backup");
            }
            // A null or blank path ends the export with no file and no message.
            if (path == null || path.isBlank()) return;
            // The extension check ignores case, so Backup.ANIKOWARDROBE is kept as is while
            // backup.zip becomes backup.zip.anikowardrobe.
            if (!path.toLowerCase(Locale.ROOT).endsWith(".anikowardrobe")) path += ".anikowardrobe";
            writeBackup(Path.of(path), skins, categories, selected);
            info("Wardrobe backup exported.");
        } catch (Throwable error) { error("Could not export wardrobe backup."); } }, "Raldenia-Wardrobe-Backup-Export").start();
    }

    /**
     * The png name stored in each manifest item must equal the zip entry name written for that
     * outfit, because readBackup finds each outfit's image by that name.
     */
    private void writeBackup(Path output, List<WardrobePackets.Entry> skins, List<String> categories, String selected) throws IOException {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("format", "anikowardrobe-backup");
        manifest.addProperty("formatVersion", BACKUP_VERSION);
        manifest.addProperty("createdAt", System.currentTimeMillis());
        manifest.addProperty("selectedId", selected == null ? "" : selected);
        JsonArray categoryArray = new JsonArray(); for (String category : categories) categoryArray.add(category); manifest.add("categories", categoryArray);
        JsonArray skinArray = new JsonArray();
        for (int i = 0; i < skins.size(); i++) {
            // The index prefix keeps names distinct when two ids sanitise to the same text, e.g.
            // ids a/b and a:b both become a_b, giving 0-a_b.png and 1-a_b.png.
            WardrobePackets.Entry skin = skins.get(i); String fileName = "wardrobe/" + i + "-" + safeFile(skin.id()) + ".png";
            JsonObject item = new JsonObject(); item.addProperty("id", skin.id()); item.addProperty("name", skin.name()); item.addProperty("slim", skin.slim()); item.addProperty("updatedAt", skin.updatedAt()); item.addProperty("favorite", skin.favorite());
            // Null condition and category are written as NONE and an empty string, the same
            // defaults readBackup falls back to.
            item.addProperty("condition", skin.condition() == null ? "NONE" : skin.condition()); item.addProperty("category", skin.category() == null ? "" : skin.category()); item.addProperty("png", fileName); skinArray.add(item);
        }
        manifest.add("outfits", skinArray);
        Files.createDirectories(output.toAbsolutePath().getParent());
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(output)))) {
            put(zip, "manifest.json", GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            // Each entry name is rebuilt with the same expression used for the manifest's png
            // field, so the two stay identical.
            for (int i = 0; i < skins.size(); i++) put(zip, "wardrobe/" + i + "-" + safeFile(skins.get(i).id()) + ".png", skins.get(i).png());
            Path config = FabricLoader.getInstance().getConfigDir();
            // Each config directory is stored under its own local/ prefix, the same three prefixes
            // restoreLocalFiles maps back to these directories.
            addDirectory(zip, config.resolve("raldenia-wardrobe-parts"), "local/parts/");
            addDirectory(zip, config.resolve("raldenia-wardrobe-mixer-projects"), "local/mixer-projects/");
            addDirectory(zip, config.resolve("raldenia-wardrobe-skin-projects"), "local/skin-projects/");
        }
    }

    /**
     * The replace flag goes to both restoreLocalFiles and the BeginRestore packet, so local files
     * and server data are cleared or merged together.
     */
    private void importBackup(boolean replace) {
        new Thread(() -> { try {
            String path;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.anikowardrobe"));
                filters.flip();
                path = TinyFileDialogs.tinyfd_openFileDialog("Import Raldenia Wardrobe Backup", "", filters, "Raldenia Wardrobe backup", false);
            }
            if (path == null || path.isBlank()) return;
            Path source = Path.of(path);
            // A non-file or a file over 32 MiB fails here; the player only sees the generic import
            // error from the catch below.
            if (!Files.isRegularFile(source) || Files.size(source) > MAX_ARCHIVE_BYTES) throw new IOException("Backup is too large.");
            Backup backup = readBackup(source);
            restoreLocalFiles(backup.localFiles, replace);
            // Needs a connection whose server has the wardrobe channel; local files restored above
            // stay written if this check fails.
            if (minecraft == null || minecraft.getConnection() == null || !WardrobeNetwork.CHANNEL.isRemotePresent(minecraft.getConnection().getConnection())) throw new IOException("Server is missing Raldenia's Wardrobe.");
            // Packets are sent from the client thread via execute rather than from this worker
            // thread.
            minecraft.execute(() -> sendRestore(backup, replace));
        } catch (Throwable error) { error("Could not import that wardrobe backup."); } }, "Raldenia-Wardrobe-Backup-Import").start();
    }

    /**
     * Reads every file entry into memory keyed by its normalised name, then checks the manifest
     * and resolves each outfit's PNG from that map; any failed check throws, so no partial Backup
     * is returned.
     */
    private Backup readBackup(Path source) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>(); long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(source)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = normalizeEntry(entry.getName());
                // The total decompressed size is capped to guard against zip bombs.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
                // total sums decompressed bytes over all entries, so ten 4 MiB entries (40 MiB)
                // fail even though each alone is under the 32 MiB bound.
                while ((count = zip.read(buffer)) >= 0) { total += count; if (total > MAX_ARCHIVE_BYTES) throw new IOException("Expanded backup too large."); bytes.write(buffer, 0, count); }
                entries.put(name, bytes.toByteArray());
            }
        }
        // Removing the manifest leaves only content entries for the PNG lookups and the local/
        // filter below.
        byte[] manifestBytes = entries.remove("manifest.json");
        if (manifestBytes == null) throw new IOException("Missing manifest.");
        JsonObject manifest = JsonParser.parseString(new String(manifestBytes, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!"anikowardrobe-backup".equals(str(manifest, "format", ""))) throw new IOException("Wrong backup format.");
        // An absent or non-numeric formatVersion becomes 0 and is rejected.
        int version = integer(manifest, "formatVersion", 0); if (version < 1 || version > BACKUP_VERSION) throw new IOException("Unsupported backup version.");
        // Blank category names are dropped.
        List<String> categories = new ArrayList<>(); if (manifest.has("categories")) for (JsonElement e : manifest.getAsJsonArray("categories")) if (!e.getAsString().isBlank()) categories.add(e.getAsString());
        // A missing outfits array, or more outfits than WardrobeData.MAX_SKINS_PER_PLAYER, rejects
        // the whole backup.
        String selected = str(manifest, "selectedId", ""); List<ImportedSkin> skins = new ArrayList<>(); JsonArray outfits = manifest.getAsJsonArray("outfits"); if (outfits == null || outfits.size() > WardrobeData.MAX_SKINS_PER_PLAYER) throw new IOException("Invalid outfit list.");
        for (JsonElement element : outfits) {
            // A missing png field looks up the empty name; whatever the map returns, possibly
            // null, goes to isValidSkinPng.
            JsonObject item = element.getAsJsonObject(); byte[] png = entries.get(normalizeEntry(str(item, "png", "")));
            if (!WardrobeScreen.isValidSkinPng(png)) throw new IOException("Invalid skin PNG in backup.");
            // An outfit without an id gets a random UUID; selected is true only for the outfit
            // whose id equals the manifest's selectedId.
            String id = str(item, "id", UUID.randomUUID().toString()); skins.add(new ImportedSkin(id, str(item, "name", "Skin"), bool(item, "slim", false), png, lng(item, "updatedAt", 0), bool(item, "favorite", false), str(item, "condition", "NONE"), str(item, "category", ""), id.equals(selected)));
        }
        // Only entries under local/ are passed on; other entries are dropped.
        Map<String, byte[]> local = new LinkedHashMap<>(); for (Map.Entry<String, byte[]> e : entries.entrySet()) if (e.getKey().startsWith("local/")) local.put(e.getKey(), e.getValue());
        return new Backup(categories, skins, local);
    }

    /**
     * Sends BeginRestore with the replace flag, then every category, then every outfit, then
     * EndRestore; the success message is posted once sending ends, not after any server reply.
     */
    private void sendRestore(Backup backup, boolean replace) {
        WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.BeginRestore(replace));
        for (String category : backup.categories) WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.AddCategory(category));
        for (ImportedSkin skin : backup.skins) WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.ImportSkin(skin.id, skin.name, skin.slim, skin.png, skin.updatedAt, skin.favorite, skin.condition, skin.category, skin.selected));
        WardrobeNetwork.CHANNEL.sendToServer(new WardrobePackets.EndRestore());
        info(replace ? "Wardrobe backup replaced current data." : "Wardrobe backup merged.");
    }

    /**
     * Each local/ entry goes to the config directory whose prefix it starts with; replace deletes
     * those directories first, while merge keeps existing files and writes clashes under numbered
     * names.
     */
    private void restoreLocalFiles(Map<String, byte[]> localFiles, boolean replace) throws IOException {
        Path config = FabricLoader.getInstance().getConfigDir();
        Map<String, Path> roots = Map.of("local/parts/", config.resolve("raldenia-wardrobe-parts"), "local/mixer-projects/", config.resolve("raldenia-wardrobe-mixer-projects"), "local/skin-projects/", config.resolve("raldenia-wardrobe-skin-projects"));
        if (replace) for (Path root : roots.values()) deleteTree(root);
        for (Map.Entry<String, byte[]> file : localFiles.entrySet()) for (Map.Entry<String, Path> root : roots.entrySet()) if (file.getKey().startsWith(root.getKey())) {
            // An entry that is only the prefix has no file name and is skipped.
            String relative = file.getKey().substring(root.getKey().length()); if (relative.isBlank()) break;
            // Entries must not resolve outside their target directory.
            Path base = root.getValue().toAbsolutePath().normalize(), target = base.resolve(relative).normalize(); if (!target.startsWith(base)) throw new IOException("Unsafe backup path.");
            // In merge mode a clash such as skin.png is written as skin (2).png, or skin (3).png
            // if that also exists.
            Files.createDirectories(target.getParent()); if (!replace && Files.exists(target)) target = dedupe(target); Files.write(target, file.getValue()); break;
        }
    }

    /**
     * A missing directory adds nothing; regular files at any depth are stored under prefix plus
     * their relative path, with backslashes turned into slashes so names match across platforms.
     */
    private static void addDirectory(ZipOutputStream zip, Path dir, String prefix) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> stream = Files.walk(dir)) { for (Path file : stream.filter(Files::isRegularFile).toList()) put(zip, prefix + dir.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file)); }
    }
    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException { zip.putNextEntry(new ZipEntry(name)); zip.write(bytes); zip.closeEntry(); }
    /**
     * Splits at the last dot only when it is not the first character, so .hidden becomes .hidden
     * (2); numbering starts at 2 and rises until a free name is found.
     */
    private static Path dedupe(Path path) { String fileName = path.getFileName().toString(), base = fileName, ext = ""; int dot = fileName.lastIndexOf('.'); if (dot > 0) { base = fileName.substring(0, dot); ext = fileName.substring(dot); } int number = 2; while (true) { Path candidate = path.resolveSibling(base + " (" + number + ")" + ext); if (!Files.exists(candidate)) return candidate; number++; } }
    /**
     * Reverse path order visits children before their parent, so each directory is already empty
     * when it is deleted.
     */
    private static void deleteTree(Path root) throws IOException { if (!Files.exists(root)) return; try (Stream<Path> walk = Files.walk(root)) { for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path); } }
    /**
     * Names are checked in slash form, so backslash-separated names are caught too; a leading
     * slash, a ../ segment or a bare .. is rejected.
     */
    private static String normalizeEntry(String name) throws IOException { if (name == null) throw new IOException(); String n = name.replace('\\', '/'); if (n.startsWith("/") || n.contains("../") || n.equals("..")) throw new IOException("Unsafe backup path."); return n; }
    /**
     * Every character other than ASCII letters, digits, dot, underscore and hyphen becomes an
     * underscore; a null id gives skin.
     */
    private static String safeFile(String id) { return (id == null ? "skin" : id).replaceAll("[^A-Za-z0-9._-]", "_"); }
    /**
     * An absent key or JSON null gives the fallback; unlike the helpers below, a wrongly typed
     * value is not caught here.
     */
    private static String str(JsonObject json, String key, String fallback) { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback; }
    /**
     * A conversion failure, such as a non-numeric string, yields the fallback instead of aborting
     * the import.
     */
    private static int integer(JsonObject json, String key, int fallback) { try { return json.has(key) ? json.get(key).getAsInt() : fallback; } catch (Exception e) { return fallback; } }
    private static long lng(JsonObject json, String key, long fallback) { try { return json.has(key) ? json.get(key).getAsLong() : fallback; } catch (Exception e) { return fallback; } }
    private static boolean bool(JsonObject json, String key, boolean fallback) { try { return json.has(key) ? json.get(key).getAsBoolean() : fallback; } catch (Exception e) { return fallback; } }
    /**
     * Posted to the client thread because worker threads call it; the message is dropped when no
     * player exists.
     */
    private void info(String msg) { if (minecraft != null) minecraft.execute(() -> { if (minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal(msg).withStyle(ChatFormatting.GREEN)); }); }
    private void error(String msg) { if (minecraft != null) minecraft.execute(() -> { if (minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal(msg).withStyle(ChatFormatting.RED)); }); }
    /**
     * The three header lines at y 28, 42 and 53 sit above the button column, which init keeps at y
     * 62 or lower.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) { graphics.centeredText(font, title, width / 2, 28, 0xFFFFFFFF); graphics.centeredText(font, "Portable between supported Raldenia's Wardrobe versions/loaders.", width / 2, 42, 0xFFAAAAAA); graphics.centeredText(font, "Merge keeps existing data. Replace clears your wardrobe first.", width / 2, 53, 0xFF888888); super.extractRenderState(graphics, mouseX, mouseY, delta); }
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Checked import result; localFiles holds the local/ entries keyed by their full archive name.
     */
    private record Backup(List<String> categories, List<ImportedSkin> skins, Map<String, byte[]> localFiles) {}
    private record ImportedSkin(String id, String name, boolean slim, byte[] png, long updatedAt, boolean favorite, String condition, String category, boolean selected) {}
}
