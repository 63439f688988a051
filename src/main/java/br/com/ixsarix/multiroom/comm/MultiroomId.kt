/*
 * Identity and network endpoints of one multiroom device, plus a success flag.
 */
package br.com.ixsarix.multiroom.comm

class MultiroomId (
    val success: Boolean,
    val ver: Int,
    val model: Int,
    val name: String,
    val mac: String,
    val url: String,
    val port: Int,
    val secondTcpPort: Int
)
