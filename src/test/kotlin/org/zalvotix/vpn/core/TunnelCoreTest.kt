package org.zalvotix.vpn.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class TunnelCoreTest {
    private val key = "a".repeat(43) + "="

    private val host = object : TunnelHost {
        var n = 0
        override fun packagesOf(uid: Int) = if (uid == 7) listOf("com.example.work") else emptyList()
        override fun certsOf(pkg: String) = setOf("ab12")
        override fun labelOf(pkg: String) = "Work"
        override fun ownRanges() = emptyList<UsedRange>()
        override fun now() = 1000L
        override fun changed() {}
        override fun token() = "t${n++}"
    }

    private fun fields(ranges: List<String>) = TunnelFields(
        "office", "Office", null, "100.88.0.2/32", key, key, null, "vpn.example.com:51820",
        ranges, null, null, null, null,
    )

    @Test
    fun anAppAsksAndThePersonAllows() {
        val core = TunnelCore(host, ExternalTunnelStore(SecretStore()), ApprovedStore(SecretStore()))
        val asked = core.add(7, fields(listOf("100.88.0.0/24")))
        assertEquals("pending", asked.state)
        assertNotNull(core.pending(asked.token))
        assertTrue(core.approve(asked.token).ok)
        assertEquals(listOf("office"), core.mine(7)!!.map { it.id })
        assertEquals(TunnelError.NOT_ALLOWED, core.add(8, fields(listOf("100.89.0.0/24"))).error)
    }
}
