/*
 * Compares dotted version strings numerically, returning negative, zero or positive.
 */
package com.obrerio.android.domain.spec

/** 取版本号前三段解析成整数；不足补 0，非数字视为 0。逐段比较。 */
fun compareVersions(a: String, b: String): Int {
    // E.g. "1.2" gives [1,2,0] and "1.x.3.9" gives [1,0,3].
    fun parts(s: String): List<Int> =
        s.split('.').take(3).map { it.toIntOrNull() ?: 0 }.let { it + listOf(0, 0, 0) }.take(3)

    val pa = parts(a)
    val pb = parts(b)
    for (i in 0 until 3) {
        // The first differing part decides, so "1.10" sorts after "1.9".
        if (pa[i] != pb[i]) return pa[i].compareTo(pb[i])
    }
    return 0
}
