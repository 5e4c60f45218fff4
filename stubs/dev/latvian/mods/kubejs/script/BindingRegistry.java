// Stand-in for KubeJS's BindingRegistry: globals plugins give scripts, such as classes they may construct.
package dev.latvian.mods.kubejs.script;

public interface BindingRegistry {
    void add(String name, Object value);
}
