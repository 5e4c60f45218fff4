package io.sylalio.mods.mm.port;

import io.sylalio.mods.mm.model.PortModel;

import net.minecraft.network.chat.Component;

/** The item form of a port. */
public interface IPortItem {
    /** The port type's name, as tooltips show it. */
    Component getTypeName();

    PortModel getModel();
}
