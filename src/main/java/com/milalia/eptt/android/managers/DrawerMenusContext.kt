package com.milalia.eptt.android.managers

/**
 * What DrawerMenuLambda reads while it lays out one drawer entry: the pager manager whose tabs
 * decide the entry's visibility, and whether a call is on (the recents slot then opens the in-call
 * screen).
 */
class DrawerMenusContext(val viewPagerManager: ViewPagerManager, val drawerFlag: Boolean)
