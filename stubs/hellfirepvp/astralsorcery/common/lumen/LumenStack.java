// Stand-in for Astral Sorcery's LumenStack: an amount of one kind of lumen.
package hellfirepvp.astralsorcery.common.lumen;

/**
 * Null lumen or non-positive amount becomes the shared EMPTY.
 */
public final class LumenStack implements LumenLike {
    public static final LumenStack EMPTY = new LumenStack(null, 0);

    private final Lumen lumen;
    private final int amount;

    private LumenStack(Lumen lumen, int amount) {
        this.lumen = lumen;
        this.amount = amount;
    }

    public static LumenStack of(Lumen lumen, int amount) {
        return amount <= 0 || lumen == null ? EMPTY : new LumenStack(lumen, amount);
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public Lumen getLumen() {
        return lumen;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public Lumen asLumen() {
        return lumen;
    }
}
