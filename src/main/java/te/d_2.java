/*
 * Parses an input string into an r_2 document, then runs that document through each registered e_2
 * transform in list order. The private constructor takes all of its state from the nested builder.
 * h_2.l combines the builder's ue.e_2 list with its type set. The c_2 factory is called once at
 * construction with an m_2 built from the ve.a_2 list and an empty map. Each call to b builds a
 * fresh h_2 from these shared fields.
 */
package te;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import pe.h_2;
import pe.m_2;
import pe.n_2;

import se.r_2;

public class d_2 {
    private final List<ue.e_2> a;
    private final c_2 c;
    private final List<e_2> d;
    private final List<ve.a_2> b;

    private d_2(b_2 builder) {
        this.a = h_2.l(builder.a, builder.d);
        this.c = builder.g();
        // This holds the builder's list object itself, not a copy, so later changes to that list
        // show up here.
        this.d = builder.c;
        this.b = builder.b;
        c.a(new m_2(b, Collections.emptyMap()));
    }

    private h_2 a() {
        return new h_2(a, c, b);
    }

    private r_2 c(r_2 document) {
        for (e_2 transform : this.d) {
            document = transform.a(document);
        }

        return document;
    }

    public r_2 b(String input) {
        if (input == null) {
            throw new NullPointerException("input must not be null");
        } else {
            // Parsing comes first and each transform then receives the previous one's output, so
            // the order of the transforms changes the result.
            return c(a().u(input));
        }
    }

    public static class b_2 {
        private final List<ue.e_2> a = new ArrayList();
        private final List<ve.a_2> b = new ArrayList();
        private final List<e_2> c = new ArrayList();
        private Set<Class<? extends se.a_2>> d = h_2.s();
        private c_2 e;


        /**
         * Returns e when it is set; otherwise returns a new factory whose a wraps the given
         * provider in an n_2.
         */
        private c_2 g() {
            if (this.e != null) {
                return this.e;
            } else {
                return new c_2() {
                    @Override
                    public a_2 a(te.b_2 sourceProvider) {
                        return new n_2(sourceProvider);
                    }
                };
            }
        }

        public d_2 f() {
            return new d_2(this);
        }


    }
}
