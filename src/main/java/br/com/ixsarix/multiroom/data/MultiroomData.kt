package br.com.ixsarix.multiroom.data

/*
*
* Dados de um equipamento multiroom.
*
* */

data class MultiroomData(
    var flagUdp:Boolean = false,
    var ver:Int = 0,
    var model:Int = 0,
    var name:String = "",
    var url:String = "",
    var port:Int = 0,
    var secondTcpPort:Int = 0,
    var flagSecondPort:Boolean = false,
    var mac:String = ""
)
