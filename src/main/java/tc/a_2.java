/*
 * Casts each node to j1_2 and returns the iterable that c_2.d produces.
 */
package tc;

import mb.j1_2;

class a_2 implements nd.b_2.c_2 {
    public static final a_2 a = new a_2();

    public a_2() {
    }

    @Override
    public Iterable a(Object node) {
        return c_2.d((j1_2) node);
    }
}
