package io.sylalio.mods.mm.port;

import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;

/** A storage that wants to know the controller of the machine it is part of. */
public interface IControllerAwareStorage {
    void attachController(MachineControllerBlockEntity controller, long gameTime);
}
