/*
 * Checks a structure's port cells, and the cells that may hold a port instead, against the ports
 * standing in the world. The layout's positioned pieces are scanned once to collect port keys,
 * fillers and replaceWith targets, and each port key gets a PortLimit. When checking, missing
 * sorts every position into formed, missing, port holders or freed port cells. It then runs two
 * bipartite matchings over the holders: one caps each key at maxPorts to find surplus or misplaced
 * ports, and one requires minPorts slots per key to find keys short of ports.
 */
package io.sylalio.mods.mm.structure.layout;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.port.IPortBlockEntity;
import io.sylalio.mods.mm.structure.HelperSlotOverrides;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.util.WorldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Assigns the ports standing in a structure to the port keys of its layout.
 * {@code minPorts} / {@code maxPorts} bound how many ports each key takes; with
 * neither set, a key takes as many as it has layout positions (a key with
 * {@code replaceWith} may take none). Non-port keys marked {@code allowPort} may
 * hold a port in place of their own block, and {@code replaceWith} names the key
 * that a port key's empty cell may stand as.
 *
 * <p>Which port goes to which key slot is found as a bipartite matching between
 * standing ports and key slots.
 */
final class PortSlots {

    /** Stands in for a {@code maxPorts} below zero, which declares no limit. */
    static final int NO_LIMIT = Integer.MAX_VALUE;

    /**
     * Consulted for the helper rule's fit count and for the allowAnywhere checks that decide which
     * key a standing port belongs to.
     */
    private final StructureLayout layout;

    /** Port keys, in order of their first position in the layout. */
    private final List<StructureLayoutPiece> portKeys;

    /**
     * One PortLimit per port key, holding its layout positions and its resolved min and max; a key
     * outside portKeys has no entry.
     */
    private final Map<StructureLayoutPiece, PortLimit> limits;

    /** Non-port keys marked {@code allowPort}, which may hold a port instead. */
    private final List<StructureLayoutPiece> fillers;

    /** Port keys mapped to the key named by their {@code replaceWith}. */
    private final Map<StructureLayoutPiece, StructureLayoutPiece> replacements;

    private PortSlots(
            StructureLayout layout,
            List<StructureLayoutPiece> portKeys,
            Map<StructureLayoutPiece, PortLimit> limits,
            List<StructureLayoutPiece> fillers,
            Map<StructureLayoutPiece, StructureLayoutPiece> replacements) {
        this.layout = layout;
        this.portKeys = portKeys;
        this.limits = limits;
        this.fillers = fillers;
        this.replacements = replacements;
    }

    /**
     * @return the port slots of the layout, or null when it has no
     *         {@code allowPort} key and no {@code replaceWith}
     */
    @Nullable
    static PortSlots of(
            StructureLayout layout,
            List<PositionedLayoutPiece> positionedPieces,
            Map<StructureKeyChar, StructureLayoutPiece> keys) {
        // Counted by identity, so two equal but distinct pieces count as separate keys; each count
        // ends as the number of layout positions of that key.
        IdentityHashMap<StructureLayoutPiece, Integer> counts = new IdentityHashMap<>();
        List<StructureLayoutPiece> portKeys = new ArrayList<>();
        List<StructureLayoutPiece> fillers = new ArrayList<>();
        Set<StructureLayoutPiece> seenFillers = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean declared = false;

        for (PositionedLayoutPiece positioned : positionedPieces) {
            StructureLayoutPiece piece = positioned.piece();
            // A position with no piece takes no part in ports and is skipped.
            if (piece == null) {
                continue;
            }
            if (StructureLayout.isPortPiece(piece.piece())) {
                // merge returns 1 only on a key's first position, so each key is added once, in
                // layout order, and its min or max declaration is looked at once.
                if (counts.merge(piece, 1, Integer::sum) == 1) {
                    portKeys.add(piece);
                    declared |= piece.declaredPorts("minPorts").isPresent()
                            || piece.declaredPorts("maxPorts").isPresent();
                }
            } else if (piece.allowsPort() && seenFillers.add(piece)) {
                fillers.add(piece);
            }
        }
        IdentityHashMap<StructureLayoutPiece, StructureLayoutPiece> replacements = new IdentityHashMap<>();
        for (StructureLayoutPiece key : portKeys) {
            StructureLayoutPiece replacement = replacementOf(key, keys);

            if (replacement != null) {
                replacements.put(key, replacement);
            }
        }
        // Without fillers or replacements no cell can change what it holds, so the caller gets
        // null; declared only decides whether a warning is logged.
        if (fillers.isEmpty() && replacements.isEmpty()) {
            if (declared) {
                Ref.LOG.warn("MM: a structure sets minPorts / maxPorts but has no \"allowPort\" key and no \"replaceWith\", so its ports stay as the layout draws them");
            }
            return null;
        }

        IdentityHashMap<StructureLayoutPiece, PortLimit> limits = new IdentityHashMap<>();
        for (StructureLayoutPiece key : portKeys) {
            limits.put(key, limitOf(key, counts.get(key), replacements.containsKey(key)));
        }

        // The key lists are copied into unmodifiable lists, so fillers() and replacementsFor()
        // cannot be changed through what they return.
        return new PortSlots(layout, List.copyOf(portKeys), limits, List.copyOf(fillers), replacements);
    }

    /**
     * The one other key that the key's empty cell can stand as, named by
     * {@code replaceWith}, or null for a key without one.
     */
    @Nullable
    private static StructureLayoutPiece replacementOf(
            StructureLayoutPiece key,
            Map<StructureKeyChar, StructureLayoutPiece> keys) {
        JsonObject json = key.json();
        if (json == null || !json.has("replaceWith")) {
            return null;
        }
        String name;
        // A replaceWith that is not a JSON string throws here; the empty name then falls through
        // to the error below.
        try {
            name = json.get("replaceWith").getAsString();
        } catch (RuntimeException e) {
            name = "";
        }
        // Only a one-character name can be looked up as a key; longer, empty or unknown names give
        // null.
        StructureLayoutPiece replacement = name.length() == 1
                ? keys.get(new StructureKeyChar(name.charAt(0)))
                : null;
        if (replacement == null || StructureLayout.isPortPiece(replacement.piece())) {
            Ref.LOG.error("MM ERROR: \"replaceWith\" of structure key {} must name one other non-port key of the structure, got {}",
                    key.valueId(), json.get("replaceWith"));
            return null;
        }
        return replacement;
    }

    /**
     * For example, a key at 3 positions with nothing declared gets min 3 and max 3; with a
     * replaceWith it gets min 0 and max 3; maxPorts -1 gives NO_LIMIT; minPorts 5 with maxPorts 2
     * is logged and both become 5. A negative minPorts is raised to 0.
     */
    private static PortLimit limitOf(StructureLayoutPiece key, int positions, boolean replaceable) {
        int min = Math.max(0, key.declaredPorts("minPorts").orElse(replaceable ? 0 : positions));
        OptionalInt declaredMax = key.declaredPorts("maxPorts");
        int max = declaredMax.isEmpty()
                ? Math.max(positions, min)
                : declaredMax.getAsInt() < 0 ? NO_LIMIT : declaredMax.getAsInt();
        if (max < min) {
            Ref.LOG.error("MM ERROR: structure key {} has maxPorts {} below minPorts {}; using {} for both",
                    key.valueId(), max, min, min);
            max = min;
        }
        return new PortLimit(positions, min, max);
    }

    /**
     * Null for any key that is not a port key of this layout.
     */
    @Nullable
    PortLimit limit(StructureLayoutPiece key) {
        return limits.get(key);
    }

    List<StructureLayoutPiece> fillers() {
        return fillers;
    }

    /** The key named by {@code replaceWith} for the given key, or null. */
    @Nullable
    StructureLayoutPiece replacement(StructureLayoutPiece key) {
        return replacements.get(key);
    }

    /**
     * What a cell of the given key may stand as without its port: the key named
     * by its {@code replaceWith}, or else every key allowing a port.
     */
    List<StructureLayoutPiece> replacementsFor(StructureLayoutPiece key) {
        StructureLayoutPiece replacement = replacements.get(key);
        return replacement != null ? List.of(replacement) : fillers;
    }

    /**
     * The position named for the first key it may stand as without its port,
     * or unchanged when there is none.
     */
    private PositionedLayoutPiece emptied(PositionedLayoutPiece piece) {
        // Picks the replaceWith key or the first filler, so a reported empty port cell is named
        // for something that could stand there.
        List<StructureLayoutPiece> options = replacementsFor(piece.piece());
        return options.isEmpty() ? piece : new PositionedLayoutPiece(piece.pos(), options.get(0));
    }

    /**
     * The positions that keep the structure from forming; empty when it is
     * complete. With {@code firstOnly}, stops at the first one found.
     */
    List<PositionedLayoutPiece> missing(
            Level level,
            BlockPos controllerPos,
            StructureModel model,
            List<PositionedLayoutPiece> positioned,
            Rotation rot,
            boolean firstOnly) {
        // holders are cells with a port standing in them, freed are port cells without one, and
        // reported keeps any position from being listed twice.
        List<PositionedLayoutPiece> missing = new ArrayList<>();
        List<PositionedLayoutPiece> holders = new ArrayList<>();
        List<PositionedLayoutPiece> freed = new ArrayList<>();
        Set<PositionedLayoutPiece> reported = Collections.newSetFromMap(new IdentityHashMap<>());
        int helpers = 0;
        // Each helper found in place counts toward the rule's limit, so only the first helpers
        // that fit are accepted and later ones fall through.
        HelperSlotOverrides.Rule rule = StructureLayout.helperRule(level, model);

        for (PositionedLayoutPiece piece : positioned) {
            // A port cell skips the formed and helper checks, since its port is judged later by
            // the matchings.
            BlockPos pos = piece.findAbsolutePos(controllerPos);
            if (StructureLayout.isPortPiece(piece.piece().piece())) {
                // A port position without a port is checked against its replacements instead.
                (portAt(level, pos) ? holders : freed).add(piece);
                continue;
            }
            if (piece.formed(level, controllerPos, model, rot)) {
                continue;
            }
            if (StructureLayout.isHelperInPlace(level, controllerPos, piece, rule) && layout.helperFits(rule, ++helpers)) {
                continue;
            }
            // A filler cell that holds a port is neither formed nor missing yet; the matchings
            // decide whether a key accepts that port.
            if (piece.piece().allowsPort() && portAt(level, pos)) {
                holders.add(piece);
                continue;
            }
            missing.add(piece);
            reported.add(piece);
            if (firstOnly) {
                return missing;
            }
        }

        List<PositionedLayoutPiece> unfilled = new ArrayList<>();
        // A freed port cell must show one of its replacements; unfilled cells are reported last,
        // after the matchings.
        for (PositionedLayoutPiece piece : freed) {
            if (!anyAt(replacementsFor(piece.piece()), level, piece.findAbsolutePos(controllerPos), model, rot)) {
                if (firstOnly) {
                    return List.of(piece);
                }
                unfilled.add(piece);
            }
        }

        int ports = holders.size();
        int keys = portKeys.size();
        // fits[p][k] is true when the port at holder p may stand in that cell for key k and is the
        // kind of port key k asks for.
        boolean[][] fits = new boolean[ports][keys];
        for (int p = 0; p < ports; p++) {
            PositionedLayoutPiece holder = holders.get(p);
            BlockPos pos = holder.findAbsolutePos(controllerPos);
            for (int k = 0; k < keys; k++) {
                StructureLayoutPiece key = portKeys.get(k);
                fits[p][k] = mayStandAt(key, holder.piece()) && isPortOf(key, level, pos, rot, model);
            }
        }

        // Ports that no key slot up to maxPorts can take are surplus or misplaced.
        int[] keyOfColumn = columns(ports, false);
        int[] columnOfPort = matching(spread(fits, keyOfColumn, false), ports, keyOfColumn.length);
        for (int p = 0; p < ports; p++) {
            PositionedLayoutPiece holder = holders.get(p);
            if (columnOfPort[p] < 0 && reported.add(holder)) {
                int own = portKeys.indexOf(holder.piece());
                boolean surplus = own >= 0 && fits[p][own]; // its own key fits, so it is one port too many

                // A surplus port is reported under the name its cell would have without a port; a
                // misplaced one is reported as it stands.
                missing.add(surplus ? emptied(holder) : holder);
                if (firstOnly) {
                    return missing;
                }
            }
        }

        // Every required slot (minPorts) of a key needs a port.
        int[] keyOfRow = columns(ports, true);
        int[] portOfRow = matching(spread(fits, keyOfRow, true), keyOfRow.length, ports);
        int[] lacking = new int[keys];
        for (int row = 0; row < keyOfRow.length; row++) {
            if (portOfRow[row] < 0) {
                lacking[keyOfRow[row]]++;
            }
        }
        for (int k = 0; k < keys; k++) {
            if (lacking[k] == 0) {
                continue;
            }
            StructureLayoutPiece key = portKeys.get(k);
            if (firstOnly) {
                // With firstOnly the key's first layout position stands for every one of its
                // lacking ports.
                return List.of(firstPositionOf(key, positioned));
            }
            // Report the key's empty port positions first, then filler cells
            // that could take a port, and else its first position in the layout.
            int pointed = 0;
            for (PositionedLayoutPiece piece : freed) {
                if (pointed < lacking[k] && piece.piece() == key && reported.add(piece)) {
                    missing.add(piece);
                    pointed++;
                }
            }
            // Filler cells already holding a port are skipped, since their port was counted in the
            // matchings.
            for (PositionedLayoutPiece piece : positioned) {
                if (pointed < lacking[k] && piece.piece().allowsPort()
                        && !StructureLayout.isPortPiece(piece.piece().piece())
                        && !holders.contains(piece) && reported.add(piece)) {
                    // Named for the key, since a port of that key could stand there.
                    missing.add(new PositionedLayoutPiece(piece.pos(), key));
                    pointed++;
                }
            }
            // When no free cell can be pointed to, the key's first position reports the shortage
            // once, however many ports it lacks.
            if (pointed == 0) {
                missing.add(firstPositionOf(key, positioned));
            }
        }
        // Empty port positions whose replacement is missing as well.
        for (PositionedLayoutPiece piece : unfilled) {
            if (reported.add(piece)) {
                missing.add(emptied(piece));
            }
        }
        return missing;
    }

    /**
     * Whether a port of the given key may stand at a cell of the other key: the
     * cell of a different port key takes it only when both keys are
     * {@code "allowAnywhere"}.
     */
    private boolean mayStandAt(StructureLayoutPiece key, StructureLayoutPiece at) {
        // Any non-port cell, such as a filler, and the key's own cells may take a port of the key.
        return !StructureLayout.isPortPiece(at.piece()) || at == key
                || (layout.isAnywhere(key.piece()) && layout.isAnywhere(at.piece()));
    }

    /**
     * Whether the standing port is what the given key asks for: matched as a
     * candidate for an {@code "allowAnywhere"} key, else as the key formed there.
     */
    private boolean isPortOf(StructureLayoutPiece key, Level level, BlockPos pos, Rotation rot, StructureModel model) {
        // allowAnywhere keys test the block as a candidate; other keys require the key to be
        // formed at that position.
        return layout.isAnywhere(key.piece())
                ? layout.candidateMatches(key, key.piece(), level, pos, rot, model)
                : key.formed(level, pos, model, rot);
    }

    private static boolean anyAt(
            List<StructureLayoutPiece> options,
            Level level,
            BlockPos pos,
            StructureModel model,
            Rotation rot) {
        for (StructureLayoutPiece option : options) {
            if (option.formed(level, pos, model, rot)) {
                return true;
            }
        }
        return false;
    }

    private static boolean portAt(Level level, BlockPos pos) {
        // A block entity already in the level is used first; only on the server is WorldUtil asked
        // for one, and on the client a missing entity means no port.
        BlockEntity be = level.getExistingBlockEntity(pos);
        if (be == null && level instanceof ServerLevel serverLevel) {
            be = WorldUtil.getBlockEntity(pos, serverLevel);
        }
        return be instanceof IPortBlockEntity;
    }

    private static PositionedLayoutPiece firstPositionOf(StructureLayoutPiece key, List<PositionedLayoutPiece> positioned) {
        for (PositionedLayoutPiece piece : positioned) {
            if (piece.piece() == key) {
                return piece;
            }
        }
        // Each port key comes from the positioned pieces, so a key without a position means the
        // pieces given differ from those PortSlots was built from.
        throw new IllegalStateException("structure key " + key.valueId() + " is not in its own layout");
    }

    /**
     * One entry per key slot, holding the key's index, in key order: the key's
     * minimum when required, else its maximum clamped to the number of ports.
     */
    private int[] columns(int ports, boolean required) {
        // For example, key 0 with min 1 and max 2 and key 1 with min 0 and max NO_LIMIT, with 3
        // ports, give [0, 0, 1, 1, 1] for maxima and [0] when required. Clamping to the port count
        // keeps NO_LIMIT from sizing the array.
        int[] result = new int[0];
        for (int k = 0; k < portKeys.size(); k++) {
            PortLimit limit = limits.get(portKeys.get(k));
            int count = required ? limit.min() : Math.min(limit.max(), ports);
            int from = result.length;
            result = Arrays.copyOf(result, from + count);
            Arrays.fill(result, from, from + count, k);
        }
        return result;
    }

    /** Expands the port-to-key fits to port-to-slot fits, slots as rows when transposed. */
    private static boolean[][] spread(boolean[][] fits, int[] keyOf, boolean transposed) {
        int ports = fits.length;
        // Every slot of a key inherits that key's fit for each port; transposed puts slots first
        // so the required matching runs from slot rows to ports.
        boolean[][] result = transposed ? new boolean[keyOf.length][ports] : new boolean[ports][keyOf.length];
        for (int p = 0; p < ports; p++) {
            for (int i = 0; i < keyOf.length; i++) {
                if (fits[p][keyOf[i]]) {
                    if (transposed) {
                        result[i][p] = true;
                    } else {
                        result[p][i] = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maximum bipartite matching by augmenting paths.
     *
     * @return for every row, the col matched to it, or -1
     */
    private static int[] matching(boolean[][] adj, int rows, int cols) {
        int[] rowOf = new int[cols];
        int[] colOf = new int[rows];
        Arrays.fill(rowOf, -1);
        Arrays.fill(colOf, -1);
        for (int row = 0; row < rows; row++) {
            // A fresh seen array per row lets each augmenting search visit each column at most
            // once.
            augment(row, adj, rowOf, colOf, new boolean[cols]);
        }
        return colOf;
    }

    /**
     * Takes a free fitting column, or evicts that column's row and tries to re-place it elsewhere;
     * on success both lookup arrays are updated along the path.
     */
    private static boolean augment(int row, boolean[][] adj, int[] rowOf, int[] colOf, boolean[] seen) {
        for (int col = 0; col < rowOf.length; col++) {
            if (!adj[row][col] || seen[col]) {
                continue;
            }
            seen[col] = true;
            if (rowOf[col] < 0 || augment(rowOf[col], adj, rowOf, colOf, seen)) {
                rowOf[col] = row;
                colOf[row] = col;
                return true;
            }
        }
        return false;
    }
}
