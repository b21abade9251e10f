// Stand-in for the maker's library upm.commons.touple: an immutable triple.
package upm.commons.touple;

public final class Touple3<A, B, C> {
    private final A first;
    private final B second;
    private final C third;

    Touple3(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }
}
