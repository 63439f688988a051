package br.com.ixsarix.multiroom.data

/*
*
* Esta classe armazenará a lista de nome tanto das entradas
* quanto das zonas.
*
* */

data class NameList(
    var mac:String = "",
    var url:String = "",
    var input:Array<String> = arrayOf("Entrada 1", "Entrada 2", "Entrada 3", "Entrada 4", "Entrada 5", "Entrada 6"),
    var zone:Array<String> = arrayOf("Zona 1", "Zona 2", "Zona 3", "Zona 4", "Zona 5", "Zona 6")
)
