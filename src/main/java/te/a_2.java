/*
 * Declares one callback that receives a path string together with an r_2 document.
 */
package te;

import se.r_2;

public interface a_2 {

    void a(String path, r_2 document);
}
