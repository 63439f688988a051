/*
 * Shared nullable communication handles that stay null until assigned, so callers must null-check
 * them.
 */
package br.com.ixsarix.multiroom.main

import br.com.ixsarix.multiroom.comm.TcpCom
import br.com.ixsarix.multiroom.comm.TcpScan
import br.com.ixsarix.multiroom.comm.UdpCom

var tcpScan : TcpScan? = null
var udpCom : UdpCom? = null
var tcpCom : TcpCom? = null
