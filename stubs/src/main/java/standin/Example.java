/* Part of the stand-in host: an example that plays the stand-in game (standin.LocalGame) from lines on standard input.
 * Lines: join NAME | NAME: text | tick [N] | time T | health NAME VALUE | save | restart | leave NAME | screen | click LABEL |
 * type LABEL TEXT | mouse X Y [BUTTON] | drag X Y | release X Y | scroll X Y AMOUNT | key CODE [MODS] | choose [PATH] | skins |
 * suggest NAME /line | quit
 * It prints every message a player receives as "[to NAME] text", and what the mod logs. */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.raldenia.wardrobe.client.skins.ClientSkinManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Reads commands from standard input one line at a time and hands each to run, which drives a
 * LocalGame; after each line it prints the messages that arrived since the last one. SEEN records,
 * for each player, how many of their messages have already been printed, so each message is
 * printed once.
 */
public final class Example {
    private static final Map<Object, Integer> SEEN = new HashMap<>();

    public static void main(String[] args) throws Exception {
        LocalGame game = new LocalGame(Files.createTempDirectory("wardrobe-game"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                run(game, line);
            } catch (Exception exception) {
                System.out.println("! " + exception);
            }
            printMessages(game);
        }
        System.exit(0);
    }

    private static void run(LocalGame game, String line) throws Exception {
        String[] words = line.split(" ", 3);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        int colon = line.indexOf(':');
        // A first word ending in a colon is chat, so "Alex: hi" makes Alex type "hi". A colon
        // after a space, as in "type box a:b", falls through to the commands.
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            game.type(line.substring(0, colon), line.substring(colon + 1).strip());
            return;
        }
        switch (words[0]) {
            case "join" -> game.join(rest);
            case "tick" -> {
                // At the game's pace of 20 ticks a second, so work on other threads (file dialogs) keeps up.
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) {
                    game.tick(1);
                    Thread.sleep(50);
                }
            }
            case "time" -> game.setTime(Long.parseLong(rest));
            case "health" -> game.setHealth(words[1], Float.parseFloat(words[2]));
            case "save" -> game.save();
            case "restart" -> game.restart();
            case "leave" -> game.leave(rest);
            case "screen" -> printScreen(game.screen());
            case "click" -> game.click(rest);
            case "type" -> game.typeInto(words[1], words.length > 2 ? words[2] : "");
            // The three-part split leaves "Y BUTTON" in words[2], so it is split again: "mouse 10
            // 20 1" gives button 1, and "mouse 10 20" gives button 0.
            case "mouse" -> game.mouse(Double.parseDouble(words[1]), Double.parseDouble(words[2].split(" ")[0]),
                    words[2].contains(" ") ? Integer.parseInt(words[2].split(" ")[1]) : 0);
            case "drag" -> game.drag(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "release" -> game.release(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "scroll" -> {
                String[] values = rest.split(" ");
                game.scroll(Double.parseDouble(values[0]), Double.parseDouble(values[1]), Double.parseDouble(values[2]));
            }
            case "key" -> game.key(Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 0);
            case "choose" -> LocalGame.answerNextDialog(rest.isEmpty() ? null : Path.of(rest));
            case "skins" -> printSkins();
            case "suggest" -> System.out.println("  suggestions: " + game.suggest(words[1], words.length > 2 ? words[2].replaceFirst("^/", "") : ""));
            default -> System.out.println("? unknown line");
        }
    }

    private static void printScreen(Screen screen) {
        if (screen == null) {
            System.out.println("no screen");
            return;
        }
        System.out.println("screen: " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")");
        for (AbstractWidget widget : screen.children()) {
            if (!widget.visible) continue;
            String kind = widget instanceof EditBox ? "box" : widget instanceof AbstractSliderButton ? "slider" : widget instanceof Button ? "button" : "widget";
            String text = widget instanceof EditBox box ? "\"" + box.getValue() + "\" (" + box.getMessage().getString() + ")" : widget.getMessage().getString();
            System.out.printf("  %s %s at %d,%d %dx%d%s%n", kind, text, widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight(), widget.active ? "" : " inactive");
        }
        InventoryScreen.Drawn drawn = InventoryScreen.lastDrawn;
        if (drawn == null) return;
        // The previews turn the model by rotateZ(180°) and then about Y: undo the first and read where the model's front points.
        Vector3f front = new Quaternionf().rotateZ((float) -Math.PI).mul(drawn.rotation()).transform(new Vector3f(0, 0, 1));
        String skin = drawn.skin() == null ? "own skin" : drawn.skin().texture() + " " + (drawn.skin().slim() ? "slim" : "wide");
        System.out.printf("  preview %s: %s, turned %d°%n", drawn.entity().getGameProfile().name(), skin, Math.round(Math.toDegrees(Math.atan2(front.x, front.z))));
    }

    private static void printSkins() {
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) {
            System.out.println("not connected");
            return;
        }
        for (PlayerInfo info : client.getConnection().getOnlinePlayers()) {
            var id = info.getProfile().id();
            System.out.println("  " + info.getProfile().name() + ": " + (ClientSkinManager.has(id) ? ClientSkinManager.texture(id) + " " + ClientSkinManager.model(id) : "default skin"));
        }
    }

    private static void printMessages(LocalGame game) {
        for (ServerPlayer player : game.players()) print(player, player.getGameProfile().name(), player.receivedMessages());
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) print(client.player, client.player.getGameProfile().name(), client.player.messages);
    }

    private static void print(Object who, String name, List<Component> messages) {
        int seen = SEEN.getOrDefault(who, 0);
        for (int i = seen; i < messages.size(); i++) System.out.println("[to " + name + "] " + messages.get(i).getString());
        SEEN.put(who, messages.size());
    }
}
