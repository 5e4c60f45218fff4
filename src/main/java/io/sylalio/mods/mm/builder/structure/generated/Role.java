/*
 * Role values are the entries of a layout and the keys of a palette in GeneratedMachine.
 */
package io.sylalio.mods.mm.builder.structure.generated;

/**
 * What a generated layout places where. Each machine's palette binds a role to one block.
 */
public enum Role {
    CASING, GLASS, VALVE, VENT, PORT, LOGIC, ROTOR, COMPLEX, DISPERSER, COIL, CONDENSER, HEATER, FUEL, CONTROL_ROD
}
