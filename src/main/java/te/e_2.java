/*
 * One step applied to a parsed r_2; d_2 feeds each step's result into the next.
 */
package te;

import se.r_2;

public interface e_2 {

    r_2 a(r_2 document);
}
