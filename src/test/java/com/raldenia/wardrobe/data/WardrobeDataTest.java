/*
 * Exercises WardrobeData on its own, with one fresh instance and one random owner per test: quotas
 * and size caps, how ids and names are cleaned and de-duplicated, list order, case-insensitive
 * categories, condition matching and priority in effective, selection upkeep on delete, and
 * loading from an NBT tree. The imported helper routes every importSkin call through the same PNG
 * and reuses the id as the name, so a test only varies time, favourite flag, condition and
 * category.
 */
package com.raldenia.wardrobe.data;

import static org.junit.jupiter.api.Assertions.*;

import com.raldenia.wardrobe.data.WardrobeData.Condition;
import com.raldenia.wardrobe.data.WardrobeData.SkinRecord;

import java.util.Base64;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class WardrobeDataTest {
    private static final byte[] PNG = {1, 2, 3};
    private final UUID owner = UUID.randomUUID();
    private final WardrobeData data = new WardrobeData();

    /**
     * importSkin is the path that sets updatedAt, favourite, condition and category directly,
     * which the ordering and condition tests need to control; a null result means the record was
     * refused.
     */
    private SkinRecord imported(String id, long updatedAt, boolean favorite, Condition condition, String category) {
        return data.importSkin(owner, id, id, false, PNG, updatedAt, favorite, condition, category, false);
    }

    @Test
    void quotasCapSkinsAndCategories() {
        // Fills the owner to exactly the skin quota, and each put must succeed, so the cap counts
        // stored skins rather than attempts.
        for (int i = 0; i < WardrobeData.MAX_SKINS_PER_PLAYER; i++) assertNotNull(data.putSkin(owner, "s" + i, "S", false, PNG));
        assertNull(data.putSkin(owner, "one-more", "S", false, PNG));
        // The quota also applies to importSkin, not only to putSkin.
        assertNull(imported("imported", 1, false, Condition.NONE, ""));
        assertEquals(64, data.getSkins(owner).size());
        // An oversized PNG also yields null.
        assertNull(data.putSkin(owner, "big", "S", false, new byte[WardrobeData.MAX_SKIN_BYTES + 1]));
        // Categories have a separate cap of 32 per owner, so the 33rd name, c32, is refused.
        for (int i = 0; i < 32; i++) assertTrue(data.addCategory(owner, "c" + i));
        assertFalse(data.addCategory(owner, "c32"));
    }

    @Test
    void idsAndNamesAreSanitised() {
        // The id " my skin!" keeps only its letters, giving myskin, while the newline and tab in
        // the name become spaces, giving "a b c".
        assertEquals("myskin", data.putSkin(owner, " my skin!", "a\nb\tc", false, PNG).id());
        assertEquals("a b c", data.getSkin(owner, "myskin").name());
        // Reusing an existing id does not overwrite: a new, distinct id is made, both records
        // remain, and a blank name falls back to Skin.
        SkinRecord again = data.putSkin(owner, "myskin", "  ", false, PNG);
        assertNotEquals("myskin", again.id());
        assertEquals("Skin", again.name());
        assertEquals(2, data.getSkins(owner).size());
        // Over-long input is cut rather than refused: 80 x characters become a 64-character id,
        // and 60 n characters become a 48-character name.
        SkinRecord longOne = data.putSkin(owner, "x".repeat(80), "n".repeat(60), false, PNG);
        assertEquals(64, longOne.id().length());
        assertEquals(48, longOne.name().length());
        // An id with no usable characters still gets a non-blank generated id.
        assertFalse(data.putSkin(owner, "!!!", "S", false, PNG).id().isBlank());
        // Parts follow the same rule, so a second hat gets its own id instead of replacing the
        // first; a null third argument is accepted.
        assertEquals("hat", data.putPart(owner, "hat", "Hat", null, PNG).id());
        assertNotEquals("hat", data.putPart(owner, "hat", "Hat", null, PNG).id());
        assertEquals(2, data.getParts(owner).size());
    }

    @Test
    void favouritesFirstThenMostRecent() {
        // Order is favourites first, then newest updatedAt: fav (50, favourite) leads, then new
        // (300), then old (100).
        imported("old", 100, false, Condition.NONE, "");
        imported("new", 300, false, Condition.NONE, "");
        imported("fav", 50, true, Condition.NONE, "");
        assertEquals("fav new old", ids());
        // Once unfavourited, fav sorts by its time of 50 and drops to last; the rename leaves old
        // behind new, so renaming does not bump recency.
        data.toggleFavorite(owner, "fav");
        data.renameSkin(owner, "old", "Renamed");
        assertEquals("new old fav", ids());
        // updateSkin moves fav back to the front even though it is no longer a favourite, so an
        // image update refreshes its recency past 300.
        data.updateSkin(owner, "fav", "fav", false, PNG);
        assertEquals("fav new old", ids());
    }

    /**
     * Joins the ids in list order, so the assertions check the exact ordering that getSkins
     * returns.
     */
    private String ids() {
        return String.join(" ", data.getSkins(owner).stream().map(SkinRecord::id).toList());
    }

    @Test
    void categoriesMatchInAnyLetterCase() {
        // Category names are compared ignoring case: Casual blocks casual, and a skin imported
        // with CASUAL is stored under the existing spelling Casual without creating a second
        // category.
        assertTrue(data.addCategory(owner, "Casual"));
        assertFalse(data.addCategory(owner, "casual"));
        imported("a", 1, false, Condition.NONE, "CASUAL");
        assertEquals("Casual", data.getSkin(owner, "a").category());
        assertEquals(1, data.getCategories(owner).size());
        // setCategory accepts only existing categories, so Work is refused.
        assertFalse(data.setCategory(owner, "a", "Work"));
        // Deleting a category also empties the category of every skin that used it.
        assertTrue(data.deleteCategory(owner, "Casual"));
        assertEquals("", data.getSkin(owner, "a").category());
        assertTrue(data.getCategories(owner).isEmpty());
    }

    @Test
    void conditionsFollowTimeHealthAndPriority() {
        // Times are game ticks: 37000 matching NIGHT shows the time is taken within the day, here
        // 13000 ticks in, and 23500 matches neither DAY nor NIGHT.
        assertTrue(Condition.DAY.matches(1, 12_999));
        assertTrue(Condition.NIGHT.matches(1, 37_000));
        assertFalse(Condition.DAY.matches(1, 23_500) || Condition.NIGHT.matches(1, 23_500));
        // Health is a fraction of the maximum: exactly 0.5 still counts as below 50, while 0.3 is
        // not below 25.
        assertTrue(Condition.HEALTH_BELOW_50.matches(0.5f, 0));
        assertFalse(Condition.HEALTH_BELOW_25.matches(0.3f, 0));
        // next() steps through the conditions and wraps from HEALTH_BELOW_25 back to NONE.
        assertEquals(Condition.NONE, Condition.HEALTH_BELOW_25.next());

        // effective picks a skin for the current health and time. At full health and tick 15000 no
        // conditional skin matches, so the selected skin chosen wins. At tick 1000 the DAY skin
        // overrides it. At half health HEALTH_BELOW_50 beats DAY. At 0.2 both health conditions
        // hold, and HEALTH_BELOW_25 wins.
        data.putSkin(owner, "chosen", "S", false, PNG);
        data.select(owner, "chosen");
        imported("day", 3, true, Condition.DAY, "");
        imported("half", 2, false, Condition.HEALTH_BELOW_50, "");
        imported("quarter", 1, false, Condition.HEALTH_BELOW_25, "");
        assertEquals("chosen", data.effective(owner, 1, 15_000).id());
        assertEquals("day", data.effective(owner, 1, 1_000).id());
        assertEquals("half", data.effective(owner, 0.5f, 1_000).id());
        assertEquals("quarter", data.effective(owner, 0.2f, 1_000).id());
    }

    @Test
    void deletingTheSelectedSkinClearsTheSelection() {
        // Deleting the selected skin clears the selection, and re-adding a skin with the same id
        // does not restore it.
        data.putSkin(owner, "a", "A", false, PNG);
        assertTrue(data.select(owner, "a"));
        assertTrue(data.deleteSkin(owner, "a"));
        data.putSkin(owner, "a", "A again", false, PNG);
        assertEquals("", data.selected(owner));
        // Selecting an unknown id returns false.
        assertFalse(data.select(owner, "missing"));
    }

    @Test
    void loadReadsBase64PngsAndSkipsBadRecords() {
        // legacy stores its image as a Base64 string under Png instead of raw PngBytes, and load
        // must still decode it.
        CompoundTag legacy = record("legacy");
        legacy.putString("Png", Base64.getEncoder().encodeToString(PNG));
        // empty has no image and big exceeds MAX_SKIN_BYTES; both are dropped rather than failing
        // the whole load.
        CompoundTag noImage = record("empty");
        CompoundTag tooBig = record("big");
        tooBig.putByteArray("PngBytes", new byte[WardrobeData.MAX_SKIN_BYTES + 1]);
        CompoundTag good = record("good");
        good.putByteArray("PngBytes", PNG);
        // An unknown condition name loads as NONE instead of rejecting the record.
        good.putString("Condition", "RAINING");
        CompoundTag skins = new CompoundTag();
        // The map key differs from the record's Id, so the loaded id must come from the Id field.
        skins.put("key-differs", legacy);
        skins.put("2", noImage);
        skins.put("3", tooBig);
        skins.put("4", good);
        CompoundTag owners = new CompoundTag();
        // Owner keys that are not UUIDs are skipped; the same skins map is also stored under the
        // real owner.
        owners.put("not-a-uuid", skins);
        owners.put(owner.toString(), skins);
        CompoundTag selected = new CompoundTag();
        selected.putString(owner.toString(), "good");
        CompoundTag root = new CompoundTag();
        root.put("Owners", owners);
        root.put("Selected", selected);

        WardrobeData loaded = WardrobeData.load(root);
        // The ids are sorted because load order is not checked here; only legacy and good survive.
        assertEquals("good legacy", String.join(" ", loaded.getSkins(owner).stream().map(SkinRecord::id).sorted().toList()));
        assertArrayEquals(PNG, loaded.getSkin(owner, "legacy").pngBytes());
        assertEquals(Condition.NONE, loaded.getSkin(owner, "good").condition());
        assertEquals("good", loaded.selected(owner));
    }

    private static CompoundTag record(String id) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Name", id);
        return tag;
    }
}
