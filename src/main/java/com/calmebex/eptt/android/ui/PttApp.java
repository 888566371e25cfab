package com.calmebex.eptt.android.ui;

/**
 * Main application
 */
public class PttApp extends com.milalia.eptt.android.PttApp {
}
