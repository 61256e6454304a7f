package org.zalvotix.vpn.core

/** One selectable option inside a category.
 *
 * @param logo Which brand mark to draw for this option, or null for none.
 * @param enabled Whether the option can be used. ZalvoTix is disabled until
 * the app is installed, the only state in which this is false.
 */
class AddEntry(
    val way: AddWay,
    val title: String,
    val line: String,
    val logo: NetLogo?,
    val enabled: Boolean = true,
)
