// Stand-in for Minecraft 1.20.1: com.mojang.blaze3d.vertex.DefaultVertexFormat, as the mod uses it. Not the real class.
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * Formats hold only element names, without the types, sizes and offsets the real formats carry.
 */
public class DefaultVertexFormat {
    public static final VertexFormat f_85811_ = new VertexFormat(List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    public static final VertexFormat f_85812_ = new VertexFormat(List.of("Position", "Color", "UV0", "UV2", "Normal"));
    public static final VertexFormat f_85813_ = new VertexFormat(List.of("Position", "UV0", "Color", "UV2"));
    public static final VertexFormat f_85814_ = new VertexFormat(List.of("Position"));
    public static final VertexFormat f_85815_ = new VertexFormat(List.of("Position", "Color"));
    public static final VertexFormat f_85817_ = new VertexFormat(List.of("Position", "UV0"));
    public static final VertexFormat f_85819_ = new VertexFormat(List.of("Position", "Color", "UV0"));
}
