/*
 * Tests how catalogue cards and the gallery load ship images: which w480 files are downloaded into
 * the CacheUtils directory, what the image views show while a file is pending, and how a failed
 * download is retried. Several tests write the ship list into the cache with a current timestamp,
 * so the screen opens without fetching it. They then point the base URL at a ContentServer over an
 * empty temporary folder, so image requests fail until files are copied there. Answers come from
 * real threads, so checks poll with waitUntil, and every server started here is stopped in a
 * finally block.
 */
package com.lannelor.goshipping

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ContentServer
import java.io.File
import java.net.URL

/** Catalogue images and the gallery, downloaded from the stand-in and kept by CacheUtils. */
@RunWith(RobolectricTestRunner::class)
class ShipImagesTest {
    /**
     * Root of the server that has no images; JUnit deletes it after each test.
     */
    @get:Rule
    val emptyData = TemporaryFolder()

    private lateinit var cache: CacheUtils

    @Before
    fun setUp() {
        Stub.use()
        cache = freshCache()
    }

    /**
     * The cache file for an image path, mapped through getRelativeFilename_ship.
     */
    private fun cached(name: String) = File(cache.baseDir, cache.getRelativeFilename_ship(name))

    /** The cache files of the w480 images the list shows for [categoryUrl]: a hero and up to 3 thumbnails a ship. */
    private fun listImages(categoryUrl: String): List<File> {
        // Each ship adds its first min(4, number of sets) image sets: a ship with 6 sets adds 4
        // files, one with 2 sets adds 2.
        val ships = JSONObject(File("stubs/data/ships.json").readText()).getJSONArray(categoryUrl)
        return (0 until ships.length()).flatMap { i ->
            val sets = ships.getJSONObject(i).getJSONArray("imageSets")
            (0 until minOf(4, sets.length())).map { cached(sets.getJSONObject(it).getJSONObject("w480").getString("path")) }
        }
    }

    /**
     * Fetched through whichever server the base URL names at the moment, so Stub.use() must have
     * run first.
     */
    private fun shipList(categoryUrl: String) =
        JSONObject(URL(CommonUtils.makeApiUrl("cmd", "ship-list", "category-url", categoryUrl)).readText()).getJSONArray("data")

    /** [ships] cached as the catalogue keeps the list of [categoryUrl], fresh, so it opens without the network. */
    private fun cacheList(categoryUrl: String, ships: JSONArray = shipList(categoryUrl)) {
        // Dividing currentTimeMillis by 1000 gives whole seconds for updateLastTime.
        val doc = JSONObject().put("data", ships).put("dataSha1", "cached").put("updateLastTime", System.currentTimeMillis() / 1000)
        File(cache.baseDir, "ship-list--$categoryUrl.json").writeText(doc.toString())
    }

    /** The list cached; then images come from a server that has none. */
    private fun cacheListThenLoseImages(categoryUrl: String): ContentServer {
        // Must come first: cacheList's default argument fetches the list from the current server,
        // before the base URL is switched to the empty one.
        cacheList(categoryUrl)
        return ContentServer(emptyData.root).start().also { System.setProperty("goshipping.baseUrl", it.baseUrl) }
    }

    private fun heroFile(ship: JSONObject) =
        cached(ship.getJSONArray("imageSets").getJSONObject(0).getJSONObject("w480").getString("path"))

    /** What an image view shows: its bitmap, or a drawable that is no bitmap; null when blank. */
    private fun shown(view: ImageView?): Any? = view!!.drawable.let { if (it is BitmapDrawable) it.bitmap else it }

    /**
     * The image shown by view [id] inside [card], through shown().
     */
    private fun hero(card: View, id: Int) = shown(card.findViewById(id))

    @Test
    fun visibleShipsImagesAreDownloadedSavedShownAndReused() {
        val screen = openCatalogue("Tanker-Vsls")
        val files = listImages("Tanker-Vsls")
        // Waits until the hero and thumbnails of every listed ship are on disk.
        waitUntil { files.all { it.exists() } }
        val card = cards(screen)[0]
        assertNotNull(hero(card, R.id.large_image_main))
        // Once the hero shows, the helper view must be blank.
        assertNull(hero(card, R.id.large_image_helper))
        val thumbs = card.findViewById<LinearLayout>(R.id.gallery_inner)
        // The first card gets three thumbnails, matching the three sets after the hero that
        // listImages counts.
        assertEquals(3, thumbs.childCount)
        for (i in 0 until 3) assertNotNull(shown(thumbs.getChildAt(i).findViewById(R.id.image_main)))
        // An image set beyond the first four is not downloaded by the list.
        assertFalse(cached("/images/ships/1021-5-w480.jpg").exists())

        // With the server now empty, a new screen can only show every hero from the files saved
        // above.
        val noImages = cacheListThenLoseImages("Tanker-Vsls")
        try {
            val again = Robolectric.buildActivity(ShipCatalogueActivity::class.java, screen.intent).setup().get()
            waitUntil { cards(again).all { hero(it, R.id.large_image_main) != null } }
        } finally {
            noImages.stop()
        }
    }

    @Test
    fun pendingImagesShowTheLoadingPlaceholder() {
        val noImages = cacheListThenLoseImages("Tanker-Vsls")
        try {
            val screen = Robolectric.buildActivity(ShipCatalogueActivity::class.java, catalogueIntent("Tanker-Vsls")).setup().get()
            val card = cards(screen)[0]
            val helper = card.findViewById<ImageView>(R.id.large_image_helper)
            // Polled because the placeholder appears only after the screen has asked for the
            // image.
            waitUntil { helper.drawable != null }
            // Identity check: the helper must hold the shared loading drawable object itself.
            assertTrue(helper.drawable === ShipCatalogueActivity.imageMediaLoading)
            assertNull(hero(card, R.id.large_image_main))
        } finally {
            noImages.stop()
        }
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    fun aSmallerCachedVariantShowsWhileTheWantedOneIsPending() {
        val noImages = cacheListThenLoseImages("Tanker-Vsls")
        try {
            // copyTo fails if the target exists; the new cache from setUp makes sure it does not.
            File("stubs/data/images/ships/1022-1-w480.jpg").copyTo(cached("/images/ships/1022-1-w480.jpg"))
            val screen = Robolectric.buildActivity(ShipCatalogueActivity::class.java, catalogueIntent("Tanker-Vsls")).setup().get()
            val card = cards(screen)[1]
            waitUntil { hero(card, R.id.large_image_main) != null }
            // A width of 480 shows that the bitmap on screen is the cached w480 file.
            assertEquals(480, (hero(card, R.id.large_image_main) as Bitmap).width)
            assertNull(hero(card, R.id.large_image_helper))
            // The w1400 file stays absent, because the server has no images to send.
            assertFalse(cached("/images/ships/1022-1-w1400.jpg").exists())
        } finally {
            noImages.stop()
        }
    }

    @Test
    fun scrolledDownTheShipAboveTheVisibleOnesIsFetchedAhead() {
        val ships = JSONArray()
        // Builds a list of ten ships, the first ship of each of ten sub-categories, skipping the
        // first entry. Element 1 of each entry is used as its category URL.
        CommonUtils.shipSubCategories.drop(1).take(10).forEach { ships.put(shipList(it[1]).getJSONObject(0)) }
        cacheList("Tanker-Vsls", ships)
        val screen = Robolectric.buildActivity(ShipCatalogueActivity::class.java, catalogueIntent("Tanker-Vsls")).setup().get()
        // Cards appear in url order, so order[k] is the ship of card k.
        val order = (0 until 10).map { ships.getJSONObject(it) }.sortedBy { it.getString("url") }
        // At first only the top cards' heroes are fetched; card 7 stays unloaded.
        waitUntil { heroFile(order[0]).exists() && heroFile(order[1]).exists() }
        assertFalse(heroFile(order[7]).exists())

        val scrollView = screen.findViewById<View>(R.id.dataContainerScrollView)
        // Scrolls until card 8 is at the top, then draws the whole window. After that pass, card 8
        // and card 7 above it must both be fetched.
        scrollView.scrollTo(0, cards(screen)[8].top)
        val root = screen.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        waitUntil { heroFile(order[8]).exists() && heroFile(order[7]).exists() }
    }

    @Test
    fun aShipWithoutImageSetsIsListedAndTheOthersGetTheirImages() {
        val ships = shipList("Tanker-Vsls")
        // One ship loses its image sets but must still be listed as a card.
        ships.getJSONObject(0).remove("imageSets")
        cacheList("Tanker-Vsls", ships)
        val screen = Robolectric.buildActivity(ShipCatalogueActivity::class.java, catalogueIntent("Tanker-Vsls")).setup().get()
        assertEquals(2, cards(screen).size)
        // The first card is expected to be the ship without image sets, so it has no gallery
        // strip.
        assertNull(cards(screen)[0].findViewById(R.id.gallery_inner))
        waitUntil { heroFile(ships.getJSONObject(1)).exists() }
    }

    /** Waits until [task]'s failed answer is handled, then puts the images on the server. */
    private fun afterFirstFailureImagesArrive(task: () -> AsyncTask<*, *, *>?) {
        // The images are copied only once the task has finished, so its first answer is always a
        // failure; a later success must come from a new request.
        waitUntil { task()?.status == AsyncTask.Status.FINISHED }
        File("stubs/data/images").copyRecursively(File(emptyData.root, "images"))
    }

    @Test
    fun afterAFailedImageAnswerTheCatalogueAsksAgainOnALaterTick() {
        val server = cacheListThenLoseImages("Tanker-Vsls")
        try {
            val screen = Robolectric.buildActivity(ShipCatalogueActivity::class.java, catalogueIntent("Tanker-Vsls")).setup().get()
            // The catalogue's own task is watched, so the images arrive only after its failure has
            // been handled.
            afterFirstFailureImagesArrive { screen.apiCallTask }
            waitUntil { hero(cards(screen)[0], R.id.large_image_main) != null }
        } finally {
            server.stop()
        }
    }

    @Test
    fun afterAFailedImageAnswerTheGalleryAsksAgainOnALaterTick() {
        val server = cacheListThenLoseImages("Tanker-Vsls")
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), ShipCatalogueGalleryActivity::class.java)
                .putExtra("shipCategoryCacheFilename", "ship-list--Tanker-Vsls.json").putExtra("hcode", 1021).putExtra("galleryIdx", 0)
            val gallery = Robolectric.buildActivity(ShipCatalogueGalleryActivity::class.java, intent).setup().get()
            afterFirstFailureImagesArrive { gallery.apiCallTask }
            // Image set 0 must show once a later request succeeds.
            waitUntil { shown(gallery.shipImageManager!!.imageSets[0].imageViewMain) != null }
        } finally {
            server.stop()
        }
    }

    @Test
    fun galleryOpensAtTheTappedImagePagesDownloadsTheRestAndCloses() {
        val screen = openCatalogue("Tanker-Vsls")
        waitUntil { listImages("Tanker-Vsls").all { it.exists() } }
        // Taps the second thumbnail of the first card.
        cards(screen)[0].findViewById<LinearLayout>(R.id.gallery_inner).getChildAt(1).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(ShipCatalogueGalleryActivity::class.java.name, intent.component!!.className)

        val gallery = Robolectric.buildActivity(ShipCatalogueGalleryActivity::class.java, intent).setup().get()
        val pager = gallery.findViewById<ViewPager>(R.id.pager)
        // One page for each of this ship's five image sets.
        assertEquals(5, pager.adapter!!.count)
        // Thumbnails start after the hero, image set 0, so thumbnail child 1 opens page 2.
        assertEquals(2, pager.currentItem)
        val sets = gallery.shipImageManager!!.imageSets
        assertNotNull(shown(sets[2].imageViewMain))

        // Opening the gallery must fetch the fifth image, which the list never downloaded.
        waitUntil { cached("/images/ships/1021-5-w480.jpg").exists() }
        pager.currentItem = 4
        // Idling the main looper lets the pager lay out page 4 before its image is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(shown(sets[4].imageViewMain))
        (sets[4].imageViewMain!!.parent as View).performClick()
        assertTrue(gallery.isFinishing)
    }
}
