// Stand-in for FML's IExtensionPoint: what a mod gives its container for the game to ask for later.
package net.neoforged.fml;

public interface IExtensionPoint {
}
