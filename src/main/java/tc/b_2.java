/*
 * Casts each node to mb.b_2 and passes it to c_2.g, together with the flag fixed at construction.
 */
package tc;

class b_2 implements nd.b_2.c_2 {
    private final boolean a;

    public b_2(boolean enabled) {
        this.a = enabled;
    }

    @Override
    public Iterable a(Object node) {
        return c_2.g(a, (mb.b_2) node);
    }
}
