// Stand-in for Jade's IPluginConfig: the player's provider settings (a type only here).
package snownee.jade.api.config;

public interface IPluginConfig {
}
