/*
 * Holds the router's settings for a mini app.
 */
package com.obrerio.android.domain.spec

/** router 声明 `basePath` + `deepLinkPatterns`；patterns 按需懒构建。 */
data class RoutingConfig(
    val basePath: String = "/",
    val deepLinkPatterns: List<String> = emptyList(),
) {
    /**
     * Compiled on first read and cached per instance, in the same order as deepLinkPatterns.
     */
    val patterns: List<RoutePattern> by lazy { deepLinkPatterns.map { RoutePattern(it) } }
}
