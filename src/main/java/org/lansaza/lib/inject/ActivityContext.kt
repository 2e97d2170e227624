/*
 * Runtime retention lets reflection read this annotation.
 */
package org.lansaza.lib.inject

@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityContext
