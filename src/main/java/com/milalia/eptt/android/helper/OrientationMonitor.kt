package com.milalia.eptt.android.helper

/**
 * The host activity keeps one injected instance; nothing is read from it.
 */
class OrientationMonitor
