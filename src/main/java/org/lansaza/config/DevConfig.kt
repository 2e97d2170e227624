/*
 * Declares an empty singleton object with no members or state.
 */
package org.lansaza.config

object DevConfig
