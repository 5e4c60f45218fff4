/*
 * Outcome reported when a pattern is started, one constant per case.
 */
package io.sylalio.mods.mm.pattern;

public enum PatternStartResult {
    STARTED,
    NOT_FORMED,
    PARALLEL_FULL,
    CONDITIONS,
    MISSING_INPUTS,
    OUTPUTS_BLOCKED;
}
