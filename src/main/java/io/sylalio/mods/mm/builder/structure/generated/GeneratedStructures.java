/*
 * Holds a fixed list of three machines, each pairing a generator with a palette of block ids from
 * the mekanism and mekanismgenerators namespaces. get() is the lookup BuilderStructures uses, and
 * available() is its list form. Both go through GeneratedMachine.available(), which queries the
 * block registry on every call, so availability is never cached.
 */
package io.sylalio.mods.mm.builder.structure.generated;

import io.sylalio.mods.mm.Ref;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The generated-machine set. */
public final class GeneratedStructures {

    public static final ResourceLocation TURBINE = Ref.id("generated/mekanism_turbine");
    public static final ResourceLocation BOILER = Ref.id("generated/mekanism_boiler");
    public static final ResourceLocation FISSION = Ref.id("generated/mekanism_fission");

    private GeneratedStructures() {
    }

    /**
     * Each palette lists exactly the roles its generator can place. available() checks every
     * entry, so the fission machine needs its logic adapter block registered even when the logic
     * toggle is off.
     */
    public static final List<GeneratedMachine> ALL = List.of(
            new GeneratedMachine(TURBINE, new TurbineGenerator(), Map.of(
                    Role.CASING, gen("turbine_casing"),
                    Role.GLASS, mek("structural_glass"),
                    Role.VALVE, gen("turbine_valve"),
                    Role.VENT, gen("turbine_vent"),
                    Role.ROTOR, gen("turbine_rotor"),
                    Role.COMPLEX, gen("rotational_complex"),
                    Role.DISPERSER, mek("pressure_disperser"),
                    Role.COIL, gen("electromagnetic_coil"),
                    Role.CONDENSER, gen("saturating_condenser"))),

            new GeneratedMachine(BOILER, new BoilerGenerator(), Map.of(
                    Role.CASING, mek("boiler_casing"),
                    Role.GLASS, mek("structural_glass"),
                    Role.VALVE, mek("boiler_valve"),
                    Role.DISPERSER, mek("pressure_disperser"),
                    Role.HEATER, mek("superheating_element"))),

            new GeneratedMachine(FISSION, new FissionGenerator(), Map.of(
                    Role.CASING, gen("fission_reactor_casing"),
                    Role.GLASS, mek("structural_glass"),
                    Role.PORT, gen("fission_reactor_port"),
                    Role.LOGIC, gen("fission_reactor_logic_adapter"),
                    Role.FUEL, gen("fission_fuel_assembly"),
                    Role.CONTROL_ROD, gen("control_rod_assembly")))
    );

    private static ResourceLocation mek(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }

    /**
     * Generator-side blocks; the glass and the pressure disperser come from the base namespace
     * through mek().
     */
    private static ResourceLocation gen(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanismgenerators", path);
    }

    @Nullable
    public static GeneratedMachine get(ResourceLocation id) {
        for (GeneratedMachine machine : ALL) {
            if (machine.id().equals(id)) {
                // The first id match decides. An unavailable machine yields null instead of
                // continuing the search, so callers cannot tell it apart from an unknown id.
                return machine.available() ? machine : null;
            }
        }
        return null;
    }

    /**
     * Builds a new filtered list on each call.
     */
    public static List<GeneratedMachine> available() {
        return ALL.stream().filter(GeneratedMachine::available).toList();
    }
}
