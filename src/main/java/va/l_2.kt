/*
 * One-argument function type with its own invoke, extending Kotlin's Function.
 */
package va

interface l_2<P1, RESULT> : Function<RESULT> {

    fun invoke(p1: P1): RESULT
}
