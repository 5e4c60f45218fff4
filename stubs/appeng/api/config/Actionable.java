// Stand-in for AE2's Actionable: whether an insert or extract happens or is only worked out.
package appeng.api.config;

public enum Actionable {
    MODULATE, SIMULATE
}
