package io.sylalio.mods.mm.compat.kjs;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;

import io.sylalio.mods.mm.compat.kjs.event.FlexOutputEventJS;
import io.sylalio.mods.mm.compat.kjs.event.PortsEventJS;

/**
 * The events scripts see as {@code MMEvents}: {@code MMEvents.ports(e => ...)} in startup scripts defines
 * ports, {@code MMEvents.flexOutput(e => ...)} in server scripts rewrites or rejects a flex recipe's output.
 */
public final class MMKubeJSEvents {
    public static final EventGroup GROUP = EventGroup.of("MMEvents");
    public static final EventHandler PORTS = GROUP.startup("ports", () -> PortsEventJS.class);
    public static final EventHandler FLEX_OUTPUT = GROUP.server("flexOutput", () -> FlexOutputEventJS.class);

    private MMKubeJSEvents() {
    }
}
