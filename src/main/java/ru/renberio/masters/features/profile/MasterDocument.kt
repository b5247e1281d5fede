package ru.renberio.masters.features.profile

import kotlinx.serialization.Serializable

// Документ мастера: вид ([kind]), название, ссылка на файл, а также необязательные версия и примечание.
// Все поля имеют значения по умолчанию, поэтому отсутствующие в JSON поля не мешают разбору.
@Serializable
data class MasterDocument(
    val kind: String = "",
    val title: String = "",
    val url: String = "",
    val version: String? = null,
    val note: String? = null,
)
