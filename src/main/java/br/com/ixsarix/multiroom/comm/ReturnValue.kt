/*
 * Command string and response timeout that comm.cmd returns, as for EXTRACT.
 */
package br.com.ixsarix.multiroom.comm

data class ReturnValue(
    val strCmd: String,
    val timeout: Long
)
