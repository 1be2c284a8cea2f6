/*
 * Describes one cached file by relative filename, size and mdate, where only mdate can change.
 */
package com.lannelor.goshipping

class CacheFileEntry(val relativeFilename: String, val size: Long, var mdate: Long)
