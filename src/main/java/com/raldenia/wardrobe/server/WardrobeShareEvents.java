/*
 * Handles one player offering an outfit from their library to another, and the recipient accepting
 * or denying it. offer records a pending offer keyed by the recipient. respond consumes that offer
 * and copies the outfit through WardrobeService. A chat hook lets the recipient answer by typing
 * accept or deny. A denial puts the offering player on a cooldown, which offer checks before
 * anything else.
 */
package com.raldenia.wardrobe.server;

import com.raldenia.wardrobe.network.WardrobePackets;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class WardrobeShareEvents {
    private WardrobeShareEvents() {}

    /**
     * expiresAt is in wall-clock milliseconds. An offer is live while expiresAt is not earlier
     * than the current time.
     */
    private record Pending(UUID sender, String skinId, String skinName, long expiresAt) {}
    /**
     * Offers last 60 seconds. A denial blocks the sender for 180 seconds, matching the 3 minutes
     * in the denial message.
     */
    private static final long REQUEST_TTL = 60_000L;
    private static final long DENY_COOLDOWN = 180_000L;
    /**
     * Keyed by recipient, so a second offer to the same player replaces the first. DENIED_UNTIL is
     * keyed by sender instead.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> DENIED_UNTIL = new ConcurrentHashMap<>();
    private static boolean registered;

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // Only chat from a player with a live offer is examined. An expired offer is removed and
        // the message passes through. A trimmed, case-insensitive accept or deny is withheld from
        // chat and answered on the server thread via execute.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, player, params) -> {
            Pending pending = PENDING.get(player.getUUID());
            if (pending == null) return true;
            if (pending.expiresAt < System.currentTimeMillis()) { PENDING.remove(player.getUUID()); return true; }
            String text = message.signedContent().trim();
            if (text.equalsIgnoreCase("accept") || text.equalsIgnoreCase("deny")) {
                player.level().getServer().execute(() -> respond(player, text.equalsIgnoreCase("accept")));
                return false;
            }
            return true;
        });
    }

    public static boolean offer(ServerPlayer sender, ServerPlayer target, String wanted) {
        long now = System.currentTimeMillis();
        long cooldown = DENIED_UNTIL.getOrDefault(sender.getUUID(), 0L);
        if (cooldown > now) {
            // Remaining time is rounded up to whole seconds: 1500 ms left gives (1500 + 999) /
            // 1000 = 2.
            sender.sendSystemMessage(Component.literal("You must wait " + (Math.max(1, (cooldown - now + 999) / 1000)) + " seconds before offering another outfit.").withStyle(ChatFormatting.RED));
            return false;
        }
        WardrobeService.SkinInfo found = null;
        // The outfit may be named by id or by display name, case-insensitively, and the first
        // match in list order wins.
        for (WardrobeService.SkinInfo skin : WardrobeService.list(sender)) {
            if (skin.id().equalsIgnoreCase(wanted) || skin.name().equalsIgnoreCase(wanted)) { found = skin; break; }
        }
        if (found == null) { sender.sendSystemMessage(Component.literal("No wardrobe outfit found by that name.").withStyle(ChatFormatting.RED)); return false; }
        PENDING.put(target.getUUID(), new Pending(sender.getUUID(), found.id(), found.name(), now + REQUEST_TTL));
        target.sendSystemMessage(Component.literal(sender.getGameProfile().name() + " wants to give you the outfit " + found.name() + ".").withStyle(ChatFormatting.GRAY));
        target.sendSystemMessage(Component.literal("Type Accept to get the outfit, Deny to deny the outfit.").withStyle(ChatFormatting.YELLOW));
        sender.sendSystemMessage(Component.literal("Outfit offer sent to " + target.getGameProfile().name() + ".").withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * The offer is removed before acting, so it can be answered only once. A denial applies the
     * cooldown even when the sender is offline, and counts as success. Acceptance needs the sender
     * online and a successful copy, after which the recipient's library is sent again.
     */
    public static boolean respond(ServerPlayer target, boolean accept) {
        Pending pending = PENDING.get(target.getUUID());
        if (pending == null || pending.expiresAt < System.currentTimeMillis()) {
            PENDING.remove(target.getUUID());
            target.sendSystemMessage(Component.literal("No active outfit offer.").withStyle(ChatFormatting.RED));
            return false;
        }
        PENDING.remove(target.getUUID());
        ServerPlayer sender = target.level().getServer().getPlayerList().getPlayer(pending.sender);
        if (!accept) {
            DENIED_UNTIL.put(pending.sender, System.currentTimeMillis() + DENY_COOLDOWN);
            target.sendSystemMessage(Component.literal("Outfit denied.").withStyle(ChatFormatting.GRAY));
            if (sender != null) sender.sendSystemMessage(Component.literal(target.getGameProfile().name() + " denied the outfit. You cannot offer another outfit for 3 minutes.").withStyle(ChatFormatting.RED));
            return true;
        }
        if (sender == null) {
            target.sendSystemMessage(Component.literal("The sender is no longer online.").withStyle(ChatFormatting.RED));
            return false;
        }
        WardrobeService.SkinInfo copied = WardrobeService.copy(sender, target, pending.skinId);
        if (copied == null) {
            target.sendSystemMessage(Component.literal("That outfit could not be copied.").withStyle(ChatFormatting.RED));
            return false;
        }
        target.sendSystemMessage(Component.literal("Accepted outfit: " + pending.skinName).withStyle(ChatFormatting.GREEN));
        sender.sendSystemMessage(Component.literal(target.getGameProfile().name() + " accepted the outfit.").withStyle(ChatFormatting.GREEN));
        WardrobePackets.sendLibrary(target, false);
        return true;
    }
}
