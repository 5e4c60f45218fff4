// Stand-in for Thaumaturge's IAspect: an aspect, a registry entry with its colour.
package com.leclowndu93150.thaumaturge.api.aspect;

@FunctionalInterface
public interface IAspect {
    int getColor();
}
