// Stand-in for Minecraft's DataFixTypes: which data fixer upgrades saved data of an older game version.
// The stand-in game has no older versions, so there are none.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
