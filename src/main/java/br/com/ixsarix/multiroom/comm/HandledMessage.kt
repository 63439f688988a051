/*
 * Result of comm.handleMsg; UdpCom reads flagHandled to end its response wait.
 */
package br.com.ixsarix.multiroom.comm

class HandledMessage (
    val flagHandled: Boolean,
    val cmd: String
)
