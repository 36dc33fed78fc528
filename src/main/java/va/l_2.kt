package va

import kotlin.Function as c_2

/**
 * A function of one P1 argument that returns RESULT.
 */
interface l_2<P1, RESULT> : c_2<RESULT> {

    fun invoke(p1: P1): RESULT
}
