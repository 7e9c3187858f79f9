/* Stand-in for Brigadier's com.mojang.brigadier.StringReader (Brigadier can't be fetched here): a cursor over the typed line, used by argument types. */
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    /** Reads up to the next space (or the end of the line); may be empty. */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** Reads everything left on the line. */
    public String readRest() {
        String rest = getRemaining();
        cursor = string.length();
        return rest;
    }
}
