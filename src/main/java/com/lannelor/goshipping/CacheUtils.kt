/*
 * Keeps a disk cache of JPEG images in a base folder inside a given cache directory, and tracks
 * each file's relative path, size and modification time in a list sorted newest first. getInstance
 * creates one shared instance and runs init once a cache directory is passed. init creates or
 * checks the base folder and, if the folder already exists, scans it with loadFiles. Callers build
 * a relative filename with the getRelativeFilename helpers, then call loadImage to show a cached
 * file or saveImage to store new bytes. Recency comes from file modification times, so the files
 * at the tail of the list are the ones freeSpace deletes first.
 */
package com.lannelor.goshipping

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

class CacheUtils {
    /**
     * Becomes true only when init finishes with an empty errorType; while it stays false,
     * getInstance calls init again whenever it is given a directory.
     */
    var initialized = false
    /**
     * An empty string means no error; init and loadFiles set these, and only reset, at the start
     * of init, clears them.
     */
    var errorType = ""
    var errorMessage = ""

    /**
     * Matched exactly against top-level folder names in loadFiles; any ".jpg" file inside this
     * folder is counted.
     */
    val patternGoShippingNews = "go-shipping-news"
    /**
     * Accepts "ship-" followed by digits only, e.g. "ship-42" but not "ship-42a".
     */
    val patternShipDir = Pattern.compile("^ship-(\\d+)\$")
    /**
     * "42-7-ab3.jpg" matches, "42-ab3.jpg" does not; files in ship folders that fail this are
     * neither counted nor evicted.
     */
    val patternShipImage = Pattern.compile("^\\d+-\\d+-[a-zA-Z0-9]+\\.jpg\$")

    /**
     * Null until init runs; it is assigned before any checks, so it stays set even when init
     * fails.
     */
    var baseDir: File? = null
    /**
     * Rebuilt from disk by loadFiles and kept in descending mdate order by sortFiles.
     */
    var files = ArrayList<CacheFileEntry>()
    /**
     * Sum in bytes of the listed file sizes; freeSpace compares it with the limit.
     */
    var totalUsage = 0L

    /**
     * When true, both decode paths use RGB_565, which takes 2 bytes per pixel instead of 4 for the
     * default ARGB_8888, and set inDensity to 1.
     */
    var memoryEconomy = true

    companion object {
        private var instance: CacheUtils? = null

        /**
         * The instance is created on the first call whatever the argument; a call with a null
         * cacheDir can return an instance that is not yet initialized.
         */
        fun getInstance(cacheDir: File? = null): CacheUtils {
            if (instance == null) {
                instance = CacheUtils()
            }
            if (!instance!!.initialized && cacheDir != null) {
                instance!!.init(cacheDir)
            }
            return instance!!
        }
    }

    fun getRelativeFilename_GoShippingNews(imagePath: String): String {
        return patternGoShippingNews +"/"+ imagePath.substringAfterLast("/")
    }

    /**
     * ".../42-7-ab3.jpg" gives "ship-42/42-7-ab3.jpg", because the folder number is the text
     * before the first dash.
     */
    fun getRelativeFilename_ship(imagePath: String): String {
        val filename = imagePath.substringAfterLast("/")
        return "ship-"+ filename.substringBefore("-") +"/"+ filename
    }

    fun fileExists(relativeFilename: String): Boolean {
        return try {
            File(baseDir, relativeFilename).exists()
        } catch (e: Exception) {
            Log.e("GoShippingLogTag", "CacheUtils::fileExists() - Filename: $relativeFilename - Error: "+ e.message)
            false
        }
    }

    /**
     * Marks a file as just used: it sets both the file's disk mtime and its list entry to now,
     * then re-sorts so the file moves to the head, farthest from eviction. The list is reloaded at
     * most twice, once if the entry is missing and once if its file is gone from disk.
     */
    private fun touch(relativeFilename: String) {
        var i = files.indexOfFirst { it.relativeFilename == relativeFilename }

        if (i == -1) {
            Log.e("GoShippingLogTag", "CacheUtils::touch() - File $relativeFilename not found in cache file list - Reloading list")
            loadFiles()
            i = files.indexOfFirst { it.relativeFilename == relativeFilename }
        }

        if (i > -1 && !File(baseDir, relativeFilename).exists()) {
            Log.e("GoShippingLogTag", "CacheUtils::touch() - File $relativeFilename not found in cache storage - Reloading list")
            loadFiles()
            i = files.indexOfFirst { it.relativeFilename == relativeFilename }
        }

        if (i == -1) {
            Log.e("GoShippingLogTag", "CacheUtils::touch() - File $relativeFilename not found in cache file list - Aborting search")
        } else {
            val file = File(baseDir, relativeFilename)
            if (!file.exists()) {
                Log.e("GoShippingLogTag", "CacheUtils::touch() - File $relativeFilename not found in cache storage - Aborting search")
            } else {
                val now = System.currentTimeMillis()
                // The disk mtime is updated as well, so the new order survives a later loadFiles
                // rescan.
                file.setLastModified(now)
                files[i].mdate = now
                // Re-sorting is required because freeSpace assumes the tail of the list holds the
                // oldest file.
                sortFiles()
            }
        }
    }

    /**
     * Returns true whenever the file exists, even if decodeFile yields null; a shown image is then
     * touched so it moves away from eviction.
     */
    fun loadImage(relativeFilename: String, imageView: ImageView): Boolean {
        val filename = "${baseDir}/${relativeFilename}"
        val found = File(filename).exists()

        if (found) {
            val opt = BitmapFactory.Options()
            if (memoryEconomy) {
                opt.inPreferredConfig = Bitmap.Config.RGB_565
                opt.inDensity = 1
            }
            val buffer = BitmapFactory.decodeFile(filename, opt)
            imageView.setImageBitmap(buffer)
            touch(relativeFilename)
        }

        return found
    }

    /**
     * The limit is decimal: 100 * 1,000,000 = 100,000,000 bytes. Files are deleted from the end
     * of the list (oldest mdate) until usage is at or below the limit, and their entries dropped.
     */
    private fun freeSpace() {
        val limit: Long = CommonUtils.CACHE_FILE_SIZE_LIMIT.toLong()

        // The loop also stops once the list is empty, even if totalUsage is still above the limit.
        while (totalUsage > limit && files.size > 0) {
            val i = files.size - 1
            File(baseDir, files[i].relativeFilename).delete()
            totalUsage -= files[i].size
            files.removeAt(i)
        }
    }

    /**
     * The steps are: ensure the subfolder exists, write the bytes, decode them into imageView if
     * one is given, then rescan and trim the cache. Once err_type is set, every later step is
     * skipped. Errors are only logged and are not stored in errorType.
     */
    fun saveImage(relativeFilename: String, imageView: ImageView?, content: ByteArray): Boolean {
        var err_type = ""
        var err_message = ""
        // "ship-42/42-7-ab3.jpg" gives "ship-42".
        val baseDirName = relativeFilename.substringBefore("/")

        if (baseDirName != "") {
            val dir = File(baseDir, baseDirName)

            if (!dir.exists()) {
                try {
                    dir.mkdirs()
                } catch (e: Exception) {
                    err_message = e.message ?: ""
                    err_type = "Create base directory"
                }
            }

            // The directory is checked again because mkdirs() can fail without throwing.
            if (err_type == "") {
                if (!dir.exists()) {
                    err_type = "Ensure base directory"
                    err_message = "Directory was not created"
                } else if (!dir.isDirectory) {
                    err_type = "Base directory invalid type"
                    err_message = "Base directory file type is not a directory"
                }
            }
        }

        if (err_type == "") {
            try {
                val file = File(baseDir, relativeFilename)
                val output = FileOutputStream(file)
                // use closes the stream even when write throws.
                output.use { output.write(content) }
            } catch (e: Exception) {
                err_message = e.message ?: ""
                err_type = "Save file"
            }
        }

        // With a null imageView, the bytes are only cached.
        if (err_type == "" && imageView !== null) {
            try {
                val opt = BitmapFactory.Options()
                if (memoryEconomy) {
                    opt.inPreferredConfig = Bitmap.Config.RGB_565
                    opt.inDensity = 1
                }
                val buffer = BitmapFactory.decodeByteArray(content, 0, content.size, opt)
                imageView.setImageBitmap(buffer)
            } catch (e: Exception) {
                err_message = e.message ?: ""
                err_type = "Load image control"
            }
        }

        return if (err_type == "") {
            // A full rescan adds the new file with its disk mtime, and freeSpace then trims the
            // cache to the limit.
            loadFiles()
            freeSpace()
            true
        } else {
            Log.e("GoShippingLogTag", "CacheUtils::saveImage() - Error on saving cache file - Filename: $relativeFilename - Section: $err_type - Error: $err_message")
            false
        }
    }

    private fun reset() {
        errorType = ""
        errorMessage = ""
    }

    private fun sortFiles() {
        files.sortByDescending { it.mdate }
    }

    /**
     * Rebuilds the list and totalUsage from disk, counting only images in the news folder and in
     * ship-<digits> folders. Other files are ignored, so they are never evicted. If an exception
     * occurs, the list is left partly built and the error is recorded.
     */
    private fun loadFiles(): Boolean {
        try {
            files.clear()
            totalUsage = 0
            var dir: File

            // If the listing is null, the loop throws inside the try, and the error is recorded as
            // INIT_BASEDIR_EXPLORE.
            for (name in baseDir!!.list()) {
                if (name == patternGoShippingNews) {
                    dir = File(baseDir!!, name)

                    if (dir.isDirectory) {
                        for (name2 in dir.list()) {
                            if (name2.endsWith(".jpg")) {
                                val file = File(dir, name2)
                                totalUsage += file.length()
                                // The entry path uses the same "folder/file" form that the
                                // getRelativeFilename helpers build, so touch can find it.
                                files.add(CacheFileEntry(      "$name/$name2",      file.length(),     file.lastModified()))
                            }
                        }
                    }
                } else {
                    if (patternShipDir.matcher(name).matches()) {
                        dir = File(baseDir!!, name)

                        if (dir.isDirectory) {
                            for (name2 in dir.list()) {
                                if (patternShipImage.matcher(name2).matches()) {
                                    val file = File(dir, name2)
                                    totalUsage += file.length()
                                    files.add(CacheFileEntry(      "$name/$name2",      file.length(),     file.lastModified()))
                                }
                            }
                        }
                    }
                }
            }

            sortFiles()
        } catch (e: Exception) {
            errorType = "INIT_BASEDIR_EXPLORE"
            errorMessage = e.message ?: "Unknown error"
        }

        return errorType == ""
    }

    /**
     * Does nothing once initialized and returns the current state. When it has just created the
     * folder, it leaves the list empty because there is nothing to scan.
     */
    fun init(cacheDir: File): Boolean {
        if (!initialized) {
            // Reset
            reset()

            // Base directory
            this.baseDir = File(cacheDir, "api-1.0-contents")
            if (!this.baseDir!!.exists()) {
                // Create directory
                try {
                    // mkdir creates only the last folder level, so cacheDir itself must already
                    // exist.
                    this.baseDir!!.mkdir()
                    // Verify
                    if (!this.baseDir!!.exists()) {
                        errorType = "INIT_BASEDIR_VERIFY"
                        errorMessage = "Base directory was not created"
                    }
                } catch (e: Exception) {
                    errorType = "INIT_BASEDIR_CREATE"
                    errorMessage = e.message ?: "Unknown error"
                }
            } else {
                if (!this.baseDir!!.isDirectory) {
                    errorType = "INIT_BASEDIR_NOT_DIR"
                    errorMessage = "Base directory expected to be a regular directory"
                } else {
                    // Any error from loadFiles lands in errorType, which keeps initialized false.
                    loadFiles()
                }
            }

            // Done
            initialized = errorType == ""
        }

        return initialized
    }
}
