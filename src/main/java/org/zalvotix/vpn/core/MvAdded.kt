package org.zalvotix.vpn.core

/** What adding a Mullvad tunnel produced: the file, the link, and
 *  its name. */
class MvAdded(val conf: String, val link: MullvadLink, val name: String)
