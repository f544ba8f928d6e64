package com.telsalor.proxy.lite

/**
 * Ключи prefs режима маршрутизации и разбор сохранённых значений.
 * Любое невалидное значение даёт COLD_START.
 */
object RoutingMode {
    /** Режим холодного старта: приёмник любой невалидности. */
    val COLD_START = RoutingModeKind.RULE

    /** Старый ключ prefs «rule_mode». */
    const val LEGACY_PREF_KEY = "rule_mode"

    /** Ключ приложения CUSTOM-режима. */
    const val PREF_CUSTOM_PACKAGE = "custom_package"

    /** Ключ направления CUSTOM-режима. */
    const val PREF_CUSTOM_DIRECTION = "custom_direction"

    /**
     * Same value as COLD_START. RoutingModeSession uses it as its default.
     */
    fun coldStart(): RoutingModeKind = COLD_START

    /**
     * Прочитать сохранённый kind. null (нет prefs) и мусорная строка (не имя
     * enum'а) — один путь: COLD_START, без исключений.
     */
    fun kindFromName(name: String?): RoutingModeKind =
        name?.let { stored -> RoutingModeKind.entries.find { stored == it.name } } ?: COLD_START

    /** Направление CUSTOM: при неизвестном имени — ONLY_PICKED. */
    fun directionFromName(name: String?): CustomDirection =
        name?.let { stored -> CustomDirection.entries.find { stored == it.name } }
            ?: CustomDirection.ONLY_PICKED
}
