// Stand-in for FML's IConfigSpec: a config's shape and values.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
