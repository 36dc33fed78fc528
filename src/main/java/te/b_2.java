/*
 * Declares a lookup of an o_2 by path, plus a list of ve.a_2 values.
 */
package te;

import java.util.List;

import se.o_2;

public interface b_2 {

    o_2 a(String path);

    List<ve.a_2> b();
}
