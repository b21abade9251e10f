// Stand-in for the maker's library upm.commons.touple: factory of tuples.
package upm.commons.touple;

public final class Touple {

    private Touple() {
    }

    public static <A, B, C> Touple3<A, B, C> of(A first, B second, C third) {
        return new Touple3<>(first, second, third);
    }
}
