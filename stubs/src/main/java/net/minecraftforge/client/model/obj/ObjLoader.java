// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.model.obj.ObjLoader, as the mod uses it. Not the real class.
// Reads an OBJ file from the client's resources and keeps its object/group names.
package net.minecraftforge.client.model.obj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

public class ObjLoader {
    public static final ObjLoader INSTANCE = new ObjLoader();

    public ObjModel loadModel(ObjModel.ModelSettings settings) {
        List<String> groups = new ArrayList<>();
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(settings.modelLocation());
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words.length > 1 && (words[0].equals("o") || words[0].equals("g")) && !groups.contains(words[1])) groups.add(words[1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to load OBJ model " + settings.modelLocation(), e);
        }
        return new ObjModel(settings, groups);
    }
}
