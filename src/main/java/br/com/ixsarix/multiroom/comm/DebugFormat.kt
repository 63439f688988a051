/*
 * Selects how comm.showDebugPacket renders packet bytes; UdpCom passes ASCII.
 */
package br.com.ixsarix.multiroom.comm

enum class DebugFormat {
    BIN,
    ASCII,
    BINASCII
}
