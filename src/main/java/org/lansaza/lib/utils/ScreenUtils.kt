/*
 * Empty singleton object with no members.
 */
package org.lansaza.lib.utils

object ScreenUtils
