package io.sylalio.mods.mm.util;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Rotates {@link BlockState}s with {@link BlockState#rotate(Rotation)} and then also rotates the
 * properties that vanilla left unchanged: horizontal {@link DirectionProperty} values, and enum
 * values whose names are made of direction letters ({@code ne}, {@code sw}, ...) or contain such
 * tokens separated by underscores.
 *
 * <p>The result of rotating a given {@code (state, rotation)} pair is cached.
 */
public final class BlockStateRotation {

    // Indexed by Rotation.ordinal(): NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90.
    @SuppressWarnings("unchecked")
    private static final ConcurrentHashMap<BlockState, BlockState>[] CACHE = new ConcurrentHashMap[] {
            new ConcurrentHashMap<>(), new ConcurrentHashMap<>(),
            new ConcurrentHashMap<>(), new ConcurrentHashMap<>()
    };

    private BlockStateRotation() {}

    public static BlockState rotate(BlockState state, Rotation rotation) {
        // NONE returns the input as is and is never cached.
        if (rotation == Rotation.NONE) return state;
        ConcurrentHashMap<BlockState, BlockState> cache = CACHE[rotation.ordinal()];
        BlockState cached = cache.get(state);
        if (cached != null) return cached;
        BlockState result = compute(state, rotation);
        // Two threads missing at once may both compute. The later put overwrites the earlier one.
        cache.put(state, result);
        return result;
    }

    private static BlockState compute(BlockState state, Rotation rotation) {
        // Vanilla rotation runs first; the loop then touches only properties whose value it left
        // unchanged, so nothing is rotated twice.
        BlockState rotated = state.rotate(rotation);
        for (Property<?> property : rotated.getProperties()) {
            // Anything vanilla rotated is already correct.
            if (!state.getValue(property).equals(rotated.getValue(property))) continue;

            // DirectionProperty is itself an EnumProperty, so it must be tested first or facings
            // would go through name rotation.
            if (property instanceof DirectionProperty directionProperty) {
                rotated = rotateFacing(rotated, directionProperty, rotation);
            } else if (property instanceof EnumProperty) {
                rotated = rotateNamed(rotated, property, rotation);
            }
        }
        return rotated;
    }

    /** Inverse rotation. */
    public static BlockState unrotate(BlockState state, Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> rotate(state, Rotation.COUNTERCLOCKWISE_90);
            case COUNTERCLOCKWISE_90 -> rotate(state, Rotation.CLOCKWISE_90);
            // Half a turn is its own inverse.
            case CLOCKWISE_180 -> rotate(state, Rotation.CLOCKWISE_180);
            case NONE -> state;
        };
    }

    private static BlockState rotateFacing(BlockState state, DirectionProperty property, Rotation rotation) {
        Direction direction = state.getValue(property);
        // UP and DOWN are unaffected by a horizontal rotation.
        if (direction.getAxis().isVertical()) return state;
        Direction rotatedDirection = rotation.rotate(direction);
        if (property.getPossibleValues().contains(rotatedDirection)) {
            return state.setValue(property, rotatedDirection);
        }
        // If the rotated facing is not allowed, the opposite is used. For a property limited to
        // north and west, north turned clockwise gives east, so west is set.
        if (property.getPossibleValues().contains(rotatedDirection.getOpposite())) {
            return state.setValue(property, rotatedDirection.getOpposite());
        }
        // Neither the facing nor its opposite is allowed, so the value is kept.
        return state;
    }

    private static <T extends Comparable<T>> BlockState rotateNamed(BlockState state, Property<T> property, Rotation rotation) {
        String name = property.getName(state.getValue(property));
        // Only underscore-separated parts are rotated. Parts such as "top" yield null and stay as
        // they are.
        String[] tokens = name.split("_");
        boolean changed = false;
        for (int i = 0; i < tokens.length; i++) {
            String rotated = rotateToken(tokens[i], rotation);
            if (rotated != null && !rotated.equals(tokens[i])) {
                tokens[i] = rotated;
                changed = true;
            }
        }
        // No part changed, so the property lookup is skipped.
        if (!changed) return state;
        Optional<T> newValue = property.getValue(String.join("_", tokens));
        // A rebuilt name that is not a valid value leaves the state unchanged.
        return newValue.isPresent() ? state.setValue(property, newValue.get()) : state;
    }

    /**
     * Rotates a token made out of combinable directions ({@code n}, {@code ne}, {@code sw}, ...).
     * Returns {@code null} if the token is not a pure combination of directions (e.g. {@code top}).
     *
     * <p>A token carrying two letters on the same axis collapses to {@code ns} or {@code ew}.
     */
    private static String rotateToken(String token, Rotation rotation) {
        // Only one- or two-letter tokens can be direction combinations.
        if (token.isEmpty() || token.length() > 2) return null;
        char northSouth = 0;
        char eastWest = 0;
        for (int i = 0; i < token.length(); i++) {
            char rotated = rotateLetter(token.charAt(i), rotation);
            if (rotated == 'n' || rotated == 's') {
                // A second letter on the same axis marks it 'x'. For example, "ns" turned 90
                // degrees becomes "ew".
                northSouth = northSouth != 0 ? 'x' : rotated;
            } else if (rotated == 'e' || rotated == 'w') {
                eastWest = eastWest != 0 ? 'x' : rotated;
            } else {
                return null;
            }
        }
        // Two letters on one axis: the token names the axis itself.
        if (northSouth == 'x') return "ns";
        if (eastWest == 'x') return "ew";
        StringBuilder result = new StringBuilder(2);
        // North/south is always written first. For example, "ne" turned clockwise becomes "se".
        if (northSouth != 0) result.append(northSouth);
        if (eastWest != 0) result.append(eastWest);
        return result.toString();
    }

    /**
     * Rotates one cardinal letter (n/e/s/w). Anything else is reported as {@code 0}, which is
     * treated as "not rotatable".
     */
    private static char rotateLetter(char letter, Rotation rotation) {
        Direction direction = switch (letter) {
            case 'n' -> Direction.NORTH;
            case 's' -> Direction.SOUTH;
            case 'e' -> Direction.EAST;
            case 'w' -> Direction.WEST;
            default -> null;
        };
        // 0 falls into rotateToken's non-direction branch, which makes the whole token null.
        if (direction == null) return 0;
        return switch (rotation.rotate(direction)) {
            case NORTH -> 'n';
            case SOUTH -> 's';
            case EAST -> 'e';
            // A horizontal direction rotates to a horizontal one, so the remaining case is WEST.
            default -> 'w';
        };
    }
}
