package com.coloros.translate.repository.local

/**
 * One translated utterance: the recognised text in fromLanguage and its translation in toLanguage
 * (language codes such as "zh" and "en"); left tells which side of the dialogue spoke it.
 */
class Conversation {
    var id: Long = -1L
    var fromLanguage: String = ""
    var fromText: String = ""
    var toLanguage: String = ""
    var toText: String = ""
    var left: Boolean = true
}
