/*
 * Holds the observable state of a three-stage add flow and drives it through calls to a
 * MullvadFlow. The actions next, add and removeThenAdd go through work, which marks the holder
 * busy and passes the block to run. Each block writes its outcome back into the fields the screen
 * reads. A successful add goes to onAdded. A too-many-devices failure moves to the device list,
 * where removing one device retries the add.
 */
package org.zalvotix.vpn.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// The add flow, as a state holder: the screen calls in, and reads the state back out.
//
// `run` decides where the work is run.
class MullvadAddState(
    private val flow: MullvadFlow,
    private val run: (block: () -> Unit) -> Unit,
    private val onAdded: (MvAdded) -> Unit,
) {
    enum class Stage { ACCOUNT, PICK, DEVICES }

    var stage by mutableStateOf(Stage.ACCOUNT)
    var account by mutableStateOf("")
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var opened by mutableStateOf<MvOpened?>(null)
    var country by mutableStateOf<String?>(null)
    var hostname by mutableStateOf<String?>(null)
    var devices by mutableStateOf<List<MvDevice>>(emptyList())

    /** The countries of the opened relay list; empty until an account is opened. */
    val countries: List<MvCountry>
        get() = opened?.let { MullvadSetup.countries(it.list.relays) }.orEmpty()

    /** The servers in the chosen country. */
    val servers: List<MvRelay>
        get() {
            val code = country ?: return emptyList()
            val o = opened ?: return emptyList()
            return MullvadSetup.inCountry(o.list.relays, code)
        }

    /** True when the account number is well-formed, so the continue control may enable. */
    val canContinue: Boolean
        get() = !busy && MullvadAccountNumber.clean(account) != null

    /**
     * busy and error are set before run, so canContinue turns false at once. busy is reset in
     * finally, so an exception in block still re-enables the controls.
     */
    private fun work(block: () -> Unit) {
        busy = true
        error = null
        run {
            try {
                block()
            } finally {
                busy = false
            }
        }
    }

    /** The number as typed; only its digits are kept. */
    fun typed(t: String) {
        account = MullvadAccountNumber.digits(t)
    }

    /** Continue: open the account, then pick the first country and move on to the picker. */
    fun next() = work {
        when (val result = flow.open(account)) {
            is Mv.Err -> error = result.error.words
            is Mv.Ok -> {
                val o = result.value
                opened = o
                // The first country becomes the default, or null when the relay list has none;
                // with a null country, doAdd returns without doing anything.
                country = MullvadSetup.countries(o.list.relays).firstOrNull()?.code
                // A null hostname means no particular server is chosen, and doAdd then passes true
                // as the third argument to flow.add.
                hostname = null
                stage = Stage.PICK
            }
        }
    }

    /** Chooses a country and clears the chosen server. */
    fun pickCountry(code: String) {
        country = code
        hostname = null
    }

    /** Add the chosen relay; when there are too many devices, list them so one can be removed. */
    fun add() = work { doAdd() }

    private fun doAdd() {
        val o = opened ?: return
        val code = country
        // With no country chosen, this returns quietly and leaves error null.
        if (code == null) return
        val relay = flow.choose(o, code, hostname)
        if (relay == null) {
            error = "That server isn't there any more. Pick another."
            return
        }
        when (val result = flow.add(o, relay, hostname == null)) {
            is Mv.Ok -> onAdded(result.value)
            is Mv.Err ->
                if (result.error.kind == MvFail.TOO_MANY_DEVICES) {
                    // The device list is fetched only for the too-many-devices failure; any other
                    // failure just shows its words.
                    when (val d = flow.devices(o)) {
                        is Mv.Ok -> {
                            devices = d.value
                            stage = Stage.DEVICES
                        }
                        is Mv.Err -> error = d.error.words
                    }
                } else error = result.error.words
        }
    }

    /** Remove one device, then try the add again. */
    fun removeThenAdd(id: String) {
        // This is checked before work, so a call with no opened account never toggles busy.
        val o = opened ?: return
        work {
            when (val result = flow.remove(o, id)) {
                is Mv.Err -> error = result.error.words
                is Mv.Ok -> {
                    // The stage goes back to PICK first, so a later failure shows on the picker;
                    // another too-many-devices result sets DEVICES again.
                    stage = Stage.PICK
                    doAdd()
                }
            }
        }
    }

    /** Back press: true means it stepped back within this flow. False is a real exit. */
    fun back(): Boolean =
        when (stage) {
            // Returning false tells the caller to leave the flow.
            Stage.ACCOUNT -> false
            Stage.PICK -> {
                stage = Stage.ACCOUNT
                error = null
                true
            }
            Stage.DEVICES -> {
                stage = Stage.PICK
                error = null
                true
            }
        }
}
