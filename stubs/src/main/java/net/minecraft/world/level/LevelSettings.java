// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level), not served by any registry: the settings a new world is made with.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty, boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {}
