package org.lansaza.lib.extensions
