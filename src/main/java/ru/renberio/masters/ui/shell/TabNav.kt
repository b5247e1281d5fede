package ru.renberio.masters.ui.shell

import ru.renberio.masters.core.state.Tab

/** The current tab together with the callback that switches tabs. */
class TabNav(
    val current: Tab,
    val select: (Tab) -> Unit,
)
