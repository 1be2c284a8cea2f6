/*
 * Each test works in a fresh TemporaryFolder, with source images taken from the ships image
 * folder. CacheUtils is initialised on that folder and files are copied in under the names it
 * gives. ShipImageManager is loaded with one image set built from those files. The cache tests
 * check naming, saving, listing, size totals, reading by a second instance, eviction by age, and
 * re-creating a deleted folder. The initImage tests check the loadStatus, availableImagePath and
 * targetImagePath chosen for a wanted width.
 */
package com.lannelor.goshipping

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile

/** The rules the catalogue's images rest on: CacheUtils' naming and reuse, ShipImageManager's choice of file. */
@RunWith(RobolectricTestRunner::class)
class ImageCacheRulesTest {
    @get:Rule
    val dir = TemporaryFolder()

    /**
     * Source files are named like 1021-2-w480.jpg, and their byte lengths feed the size field in
     * manager().
     */
    private val images = File("stubs/data/images/ships")
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call makes a new CacheUtils on the same folder and fails the test if init returns
     * false, so a later call sees what an earlier one saved.
     */
    private fun newCache() = CacheUtils().also { assertTrue(it.init(dir.root)) }

    /**
     * Copies a source image to the relative name getRelativeFilename_ship gives its server path,
     * so initImage finds it already cached.
     */
    private fun put(cache: CacheUtils, name: String) =
        File(images, name).copyTo(File(cache.baseDir, cache.getRelativeFilename_ship("/images/ships/$name")))

    /** Ship 1021's second image set, whose wLarge file is the same as its w1400 one, without the [missing] variant. */
    private fun manager(missing: String = ""): ShipImageManager {
        val set = JSONObject()
        // Each tag's entry gets the real file length as size and mdate 0, and a tag passed as
        // missing is left out of the set.
        for (tag in listOf("w480", "w840", "w1400", "wLarge").minus(missing)) {
            val file = File(images, "1021-2-$tag.jpg")
            set.put(tag, JSONObject().put("path", "/images/ships/" + file.name).put("size", file.length()).put("mdate", 0))
        }
        return ShipImageManager().also {
            it.loadData("GS-1021", 1021, JSONArray().put(set))
            // initImage draws into these two views, so they are set before it is called.
            it.imageSets[0].imageViewMain = ImageView(context)
            it.imageSets[0].imageViewHelper = ImageView(context)
        }
    }

    @Test
    fun cacheNamesSavesListsAndReusesFiles() {
        val cache = newCache()
        // Ship paths go into a ship-<n> folder taken from the file name's prefix, so 12-3-ab.jpg
        // lands in ship-12. News images go into go-shipping-news, keeping only the last path
        // segment.
        assertEquals("ship-12/12-3-ab.jpg", cache.getRelativeFilename_ship("/images/ships/12-3-ab.jpg"))
        assertEquals("go-shipping-news/pic.jpg", cache.getRelativeFilename_GoShippingNews("/a/b/pic.jpg"))

        val view = ImageView(context)
        // Loading a name that is not cached returns false and leaves the view empty.
        assertFalse(cache.loadImage("ship-1021/1021-1-w480.jpg", view))
        assertNull(view.drawable)
        val bytes = File(images, "1021-1-w480.jpg").readBytes()
        assertTrue(cache.saveImage("ship-1021/1021-1-w480.jpg", null, bytes))
        // A file written straight into the folder, not through saveImage, is left out of files and
        // totalUsage. So totalUsage is 2 × bytes.size for the two saved images.
        File(cache.baseDir, "ship-1021/notes.txt").writeText("not an image")
        assertTrue(cache.saveImage("go-shipping-news/n.jpg", null, bytes))
        assertEquals(listOf("go-shipping-news/n.jpg", "ship-1021/1021-1-w480.jpg"), cache.files.map { it.relativeFilename }.sorted())
        assertEquals(2L * bytes.size, cache.totalUsage)

        // A second CacheUtils on the same folder finds both saved files and decodes the w480 image
        // at width 480.
        val again = newCache()
        assertEquals(2, again.files.size)
        assertTrue(again.loadImage("ship-1021/1021-1-w480.jpg", view))
        assertEquals(480, (view.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun savingOverTheLimitDeletesTheOldestFiles() {
        val cache = newCache()
        val old = File(cache.baseDir, "ship-1/1-1-old.jpg")
        val newer = File(cache.baseDir, "ship-1/1-2-newer.jpg")
        old.parentFile!!.mkdirs()
        // Two 60,000,000-byte files are created, the older last modified 2,000 s ago and the newer
        // 1,000 s ago. Saving one more image must then delete the older and keep the newer, on
        // disk as well as in files.
        for ((file, ageMs) in listOf(old to 2_000_000L, newer to 1_000_000L)) {
            RandomAccessFile(file, "rw").use { it.setLength(60_000_000) }
            file.setLastModified(System.currentTimeMillis() - ageMs)
        }
        assertTrue(cache.saveImage("ship-1021/1021-1-w480.jpg", null, File(images, "1021-1-w480.jpg").readBytes()))
        assertFalse(old.exists())
        assertTrue(newer.exists())
        // files lists the new image first and the surviving file after it, and a fresh instance
        // finds only one ship-1 file.
        assertEquals(listOf("ship-1021/1021-1-w480.jpg", "ship-1/1-2-newer.jpg"), cache.files.map { it.relativeFilename })
        assertEquals(1, newCache().files.count { it.relativeFilename.startsWith("ship-1/") })
    }

    @Test
    fun savingAfterTheCacheFolderWasClearedMakesItAgain() {
        val cache = newCache()
        // The base folder is deleted under the cache; saveImage must still succeed, and afterwards
        // files holds only the new image.
        cache.baseDir!!.deleteRecursively()
        assertTrue(cache.saveImage("ship-1021/1021-1-w480.jpg", null, File(images, "1021-1-w480.jpg").readBytes()))
        assertEquals(listOf("ship-1021/1021-1-w480.jpg"), cache.files.map { it.relativeFilename })
    }

    @Test
    fun initImagePicksTheFileForTheWidthOrFallsBack() {
        val cache = newCache()
        put(cache, "1021-2-w480.jpg")
        // A wanted width of 470 is served by w480, which is cached, so the load is SUCCESSFUL with
        // availableImagePath w480.
        manager().also { m ->
            m.initImage(0, cache, 470, false)
            assertEquals(ShipImageManager.LOAD_STATUS_SUCCESSFUL_LOAD, m.imageSets[0].loadStatus)
            assertEquals("/images/ships/1021-2-w480.jpg", m.imageSets[0].availableImagePath)
        }
        // w1400 wanted: nothing of its size is cached, so the largest lower version shows and w1400 stays the target.
        manager().also { m ->
            m.initImage(0, cache, 1000, true)
            assertEquals(ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD, m.imageSets[0].loadStatus)
            assertEquals("/images/ships/1021-2-w480.jpg", m.imageSets[0].availableImagePath)
            assertEquals("/images/ships/1021-2-w1400.jpg", m.imageSets[0].targetImagePath)
            assertEquals(480, (m.imageSets[0].imageViewMain!!.drawable as BitmapDrawable).bitmap.width)
        }
        // No w1400 in the set: w840 is wanted instead, and the cached w480 shows meanwhile.
        manager(missing = "w1400").also { m ->
            m.initImage(0, cache, 1000, true)
            assertEquals(ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD, m.imageSets[0].loadStatus)
            assertEquals("/images/ships/1021-2-w480.jpg", m.imageSets[0].availableImagePath)
            assertEquals("/images/ships/1021-2-w840.jpg", m.imageSets[0].targetImagePath)
        }
        // A cached wLarge of the same size as w1400 is the same image.
        put(cache, "1021-2-wLarge.jpg")
        manager().also { m ->
            m.initImage(0, cache, 1000, false)
            assertEquals(ShipImageManager.LOAD_STATUS_SUCCESSFUL_LOAD, m.imageSets[0].loadStatus)
            assertEquals("/images/ships/1021-2-wLarge.jpg", m.imageSets[0].targetImagePath)
        }
    }

    @Test
    fun initImageLeavesMissingImagesPendingBehindThePlaceholder() {
        // imageMediaLoading is static on ShipCatalogueActivity. It is set here so the pending case
        // has a placeholder to put into imageViewHelper, which is checked by identity below.
        ShipCatalogueActivity.imageMediaLoading = context.getDrawable(R.drawable.ic_media_loading)
        val m = manager()
        // With an empty cache and a wanted width of 1000, w1400 stays the target and loadStatus is
        // PENDING.
        m.initImage(0, newCache(), 1000, true)
        assertEquals(ShipImageManager.LOAD_STATUS_PENDING, m.imageSets[0].loadStatus)
        assertEquals("/images/ships/1021-2-w1400.jpg", m.imageSets[0].targetImagePath)
        assertTrue(m.imageSets[0].imageViewHelper!!.drawable === ShipCatalogueActivity.imageMediaLoading)

        val failed = manager()
        // A CacheUtils that was never passed to init gives FAILED instead of PENDING.
        failed.initImage(0, CacheUtils(), 1000, true)
        assertEquals(ShipImageManager.LOAD_STATUS_FAILED, failed.imageSets[0].loadStatus)
    }
}
