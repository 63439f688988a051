/*
 * Selects what comm.cmd does with the outgoing command queue.
 */
package br.com.ixsarix.multiroom.comm

enum class Action {
    TX,
    EXTRACT,
    DELETE,
    DELETE_ALL,
    DELETE_CMD
}
