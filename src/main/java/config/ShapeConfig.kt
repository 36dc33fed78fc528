/*
 * Holds the Shape enum, whose only value is OVAL.
 */
package config

class ShapeConfig {
    enum class Shape {
        OVAL
    }
}
