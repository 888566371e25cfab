/*
 * Subclasses the shared PttApp with an empty body, adding no behavior of its own.
 */
package com.galdelia.eptt.android.ui;

public class PttApp extends com.milalia.eptt.android.PttApp {}
