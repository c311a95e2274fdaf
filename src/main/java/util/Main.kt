/*
 * Prints the lookup of key 3 in an empty map, which gives null.
 */
package util

fun main() {
    val map = mutableMapOf<Int, Int>()
    val integer = map.get(3)
    print(integer)
}
