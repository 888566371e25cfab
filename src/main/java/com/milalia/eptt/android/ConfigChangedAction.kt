/*
 * Configuration listener that ignores the new configuration and only asks the action to re-resolve
 * the widget mode.
 */
package com.milalia.eptt.android

import com.milalia.eptt.core.common.Configuration

private class ConfigChangedAction(private val action: ShowOnActiveCallsAction) :
    (Configuration) -> Unit { override fun invoke(configuration: Configuration) { action.updateMode() } }
