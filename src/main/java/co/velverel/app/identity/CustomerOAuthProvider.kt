/*
 * The fixed set of OAuth providers, each carrying its lowercase string value.
 */
package co.velverel.app.identity

enum class CustomerOAuthProvider(val value: String) {
    GOOGLE("google"),
}
