/*
 * Passes client-side packet handling to ClientPacketHandlers by reflection, so no compile-time
 * reference to that class appears here. Each public method calls the static handler method of the
 * same name, using matching parameter types. A missing class or method surfaces as a
 * RuntimeException that names the method.
 */
package com.raldenia.wardrobe.network;

import java.util.List;
import java.util.UUID;

public final class ClientPacketDispatch {
    private static final String HANDLERS = "com.raldenia.wardrobe.client.network.ClientPacketHandlers";

    private ClientPacketDispatch() {}

    /**
     * The types array must match the handler's declared signature exactly, including primitive
     * boolean and long, because getMethod looks the method up by those types.
     */
    private static void invoke(String method, Class<?>[] types, Object... args) {
        try {
            Class.forName(HANDLERS).getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException exception) {
            throw new RuntimeException("Unable to dispatch wardrobe client packet: " + method, exception);
        }
    }

    public static void requestWardrobe() {
        invoke("requestWardrobe", new Class<?>[0]);
    }

    public static void receiveWardrobe(List<WardrobePackets.Entry> entries, List<String> categories, String selected, boolean openScreen) {
        invoke("receiveWardrobe", new Class<?>[]{List.class, List.class, String.class, boolean.class}, entries, categories, selected, openScreen);
    }

    public static void receivePlayerSkin(UUID uuid, String name, String skinId, boolean slim, byte[] png, String url, long updatedAt) {
        invoke("receivePlayerSkin", new Class<?>[]{UUID.class, String.class, String.class, boolean.class, byte[].class, String.class, long.class}, uuid, name, skinId, slim, png, url, updatedAt);
    }
}
