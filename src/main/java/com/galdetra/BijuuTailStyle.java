/*
 * Maps a chakra mode to the tail count, shape codes, texture and three colours used to draw beast
 * tails. forMode first reduces the mode through ChakraModeEvents.baseMode, so modes sharing a base
 * share a style.
 */
package com.galdetra;

/** Defines the visible tail look for each chakra mode. */
public record BijuuTailStyle(int count, int type, int subtype, int texture, int base, int detail, int tip) {

    /**
     * All three tint slots get the base colour; detail and tip are not part of the result.
     */
    public int[] tints() {
        return new int[] { base, base, base };
    }

    public static BijuuTailStyle forMode(int mode) {
        // Base modes 0 and 1 share the nine-tail gold style, and modes 2 to 10 give tail counts 1,
        // 1, 2, 3, 4, 5, 6, 7, 8 in order.
        return switch (ChakraModeEvents.baseMode(mode)) {
            case 0, 1 ->
                new BijuuTailStyle(9, 0, 2, 0, 0xFFFD7A, 0xF6B400, 0xFFF7AA);
            case 2 ->
                new BijuuTailStyle(1, 1, 0, 0, 0x000000, 0x000000, 0x000000);
            case 3 ->
                new BijuuTailStyle(1, 2, 0, 0, 0xD8B16C, 0x233657, 0xB78A50);
            case 4 ->
                new BijuuTailStyle(2, 4, 0, 1, 0x268BFA, 0x10223D, 0x79D9FF);
            case 5 ->
                new BijuuTailStyle(3, 1, 0, 0, 0x929BA5, 0x665767, 0xD0D3D7);
            case 6 ->
                new BijuuTailStyle(4, 4, 0, 0, 0xC72D25, 0x98211D, 0xE74D32);
            case 7 ->
                new BijuuTailStyle(5, 4, 0, 0, 0xF0F1F4, 0xE5DFD1, 0xBDA263);
            case 8 ->
                new BijuuTailStyle(6, 4, 0, 0, 0xE4E9F4, 0xD3DCE5, 0xF2F5FA);
            case 9 ->
                new BijuuTailStyle(7, 4, 0, 0, 0x96AF43, 0x415C8C, 0xDBA03C);
            case 10 ->
                new BijuuTailStyle(8, 4, 0, 0, 0xA16AC4, 0xDAC7EC, 0x80529F);
            // Any other base mode yields null, so callers must check before reading fields.
            default -> null;
        };
    }
}
