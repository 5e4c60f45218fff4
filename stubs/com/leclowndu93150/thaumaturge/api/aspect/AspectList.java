// Stand-in for Thaumaturge's AspectList: amounts of several aspects.
package com.leclowndu93150.thaumaturge.api.aspect;

import java.util.List;

public record AspectList(List<AspectInstance> instances) {
    public static final AspectList EMPTY = new AspectList(List.of());

    public static AspectList of(AspectInstance... instances) {
        return new AspectList(List.of(instances));
    }
}
