/*
 * Declares an application subclass that adds nothing to JewelTowersDeluxeAndroidApp.
 */
package com.mellato.jeweltowersdeluxeia;

import com.mellato.JewelTowersDeluxeAndroidApp;

public class JewelTowersDeluxeAndroidAppIA extends JewelTowersDeluxeAndroidApp {
}
