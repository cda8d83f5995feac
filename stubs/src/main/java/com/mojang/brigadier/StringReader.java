// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.StringReader. Not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class StringReader {
    private final String string;
    private int cursor;
    public StringReader(String string) { this.string = string; }
    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int c) { cursor = c; }
    public boolean canRead() { return cursor < string.length(); }
    public boolean canRead(int n) { return cursor + n <= string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }
    public String getRead() { return string.substring(0, cursor); }
    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }
    public static boolean isAllowedInUnquotedString(char c) { return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+'; }
    private CommandSyntaxException error(String msg) { return new SimpleCommandExceptionType(new LiteralMessage(msg)).createWithContext(this); }
    public String readUnquotedString() { int start = cursor; while (canRead() && isAllowedInUnquotedString(peek())) skip(); return string.substring(start, cursor); }
    public String readQuotedString() throws CommandSyntaxException {
        char q = read(); StringBuilder b = new StringBuilder(); boolean esc = false;
        while (canRead()) {
            char c = read();
            if (esc) { if (c != q && c != '\\') { cursor--; throw error("Invalid escape sequence '" + c + "' in quoted string"); } b.append(c); esc = false; }
            else if (c == '\\') esc = true;
            else if (c == q) return b.toString();
            else b.append(c);
        }
        throw error("Unclosed quoted string");
    }
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return peek() == '"' || peek() == '\'' ? readQuotedString() : readUnquotedString();
    }
    private String readNumber() { int start = cursor; while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) skip(); return string.substring(start, cursor); }
    public int readInt() throws CommandSyntaxException {
        int start = cursor; String n = readNumber();
        if (n.isEmpty()) throw error("Expected integer");
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { cursor = start; throw error("Invalid integer '" + n + "'"); }
    }
    public double readDouble() throws CommandSyntaxException {
        int start = cursor; String n = readNumber();
        if (n.isEmpty()) throw error("Expected double");
        try { return Double.parseDouble(n); } catch (NumberFormatException e) { cursor = start; throw error("Invalid double '" + n + "'"); }
    }
    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor; String v = readString();
        if (v.equals("true")) return true;
        if (v.equals("false")) return false;
        // An empty word also ends here with Invalid bool, where the real reader throws Expected
        // bool when nothing was read.
        cursor = start; throw error("Invalid bool, expected true or false but found '" + v + "'");
    }
    public void expect(char c) throws CommandSyntaxException { if (!canRead() || peek() != c) throw error("Expected '" + c + "'"); skip(); }
}
