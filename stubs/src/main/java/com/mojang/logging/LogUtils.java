// Stand-in for Mojang logging, as Minecraft 1.20.1 ships it: com.mojang.logging.LogUtils, as the mod uses it. Not the real class.
package com.mojang.logging;

public class LogUtils {
}
