/*
 * Declares a game subclass that inherits everything from JewelTowersDeluxe unchanged.
 */
package com.mellato.jeweltowersdeluxeia;

import com.mellato.JewelTowersDeluxe;

public class JewelTowersDeluxeIA extends JewelTowersDeluxe{
}
