/*
 * Keeps, for one ship, a list of image sets that each offer up to four width variants of one
 * gallery picture, and decides which variant to show for a given view width. loadData replaces the
 * whole list from a JSON array, so a later galleryIdx indexes into that array's order. initImage
 * picks the variant by width and asks CacheUtils whether its file is cached, or loads it into the
 * set's main ImageView. If that fails, it tries a variant with the same file size and then smaller
 * width classes. The outcome is left in the set's loadStatus, availableImagePath and
 * targetImagePath, and when loading was requested the helper ImageView shows a loading drawable or
 * is cleared.
 */
package com.lannelor.goshipping

import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject

class ShipImageManager {
    /**
     * One variant of a picture, read by loadData from the keys path, size and mdate; initImage
     * compares fileSize to find a variant that holds the same file under another width.
     */
    class GMImageInfo(val path: String, val fileSize: Long, val mdate: Long)

    /**
     * Up to four width variants of one gallery picture, any of which may be null, plus the
     * per-picture display state that initImage writes.
     */
    class GMImageSet(val w480: GMImageInfo?, val w840: GMImageInfo?, val w1400: GMImageInfo?, val wLarge: GMImageInfo?) {
        /**
         * Path of the variant actually available; after a smaller-width fallback it differs from
         * targetImagePath.
         */
        var availableImagePath: String = ""
        /**
         * Path wanted for the current width; initImage keeps the requested path here even when it
         * settles for a smaller variant.
         */
        var targetImagePath: String = ""
        var loadStatus: Int = LOAD_STATUS_PENDING
        /**
         * Both views must be attached before initImage runs with loadImage true, because it
         * dereferences them with !!; the helper holds the loading drawable while the set is
         * pending.
         */
        var imageViewMain: ImageView? = null
        var imageViewHelper: ImageView? = null

        /**
         * Same thresholds as the width-class choice in initImage; keep both in step. Examples:
         * 0..480 gives w480, 481..840 gives w840, 841..1400 gives w1400, and above 1400 or
         * negative gives wLarge. A missing variant gives the next smaller one, else the next
         * larger one; only a set with no variant at all makes the !! throw.
         */
        fun getImagePath(width: Int): String {
            val imagePath: String
            if ((width < 0) || (480 < width)) {
                if ((481 <= width) && (840 >= width)) {
                    imagePath = (w840 ?: w480 ?: w1400 ?: wLarge)!!.path
                } else if ((841 <= width) && (1400 >= width)) {
                    imagePath = (w1400 ?: w840 ?: w480 ?: wLarge)!!.path
                } else {
                    imagePath = (wLarge ?: w1400 ?: w840 ?: w480)!!.path
                }
            } else {
                imagePath = (w480 ?: w840 ?: w1400 ?: wLarge)!!.path
            }

            return imagePath
        }


    }

    /**
     * Order follows the JSON array given to loadData; galleryIdx in initImage indexes into it and
     * must be in range.
     */
    val imageSets: ArrayList<GMImageSet> = arrayListOf()
    var shipUrl: String = ""
    var hcode: Int = 0

    companion object {
        // 尺寸级别
        const val WIDTH_CLASS_480 = 0
        const val WIDTH_CLASS_840 = 1
        const val WIDTH_CLASS_1400 = 2
        /**
         * Values ascend by one from WIDTH_CLASS_480, which the fallback loop in initImage relies
         * on when it decrements toward WIDTH_CLASS_480.
         */
        const val WIDTH_CLASS_LARGE = 3

        // 装入状态
        const val LOAD_STATUS_FAILED = -1
        const val LOAD_STATUS_PENDING = 0
        const val LOAD_STATUS_SUCCESSFUL_LOAD = 1
        /**
         * Set when a smaller-width variant stands in for the requested one, while targetImagePath
         * still names the requested file.
         */
        const val LOAD_STATUS_LOWER_VERSION_LOAD = 2
    }

    /**
     * A JSON entry that is not an object, or a present variant lacking path, size or mdate, throws
     * JSONException and leaves imageSets holding only the entries parsed before it, since the list
     * is cleared first.
     */
    fun loadData(shipUrl: String, hcode: Int, jsonImageSets: JSONArray) {
        // 初始化
        this.shipUrl = shipUrl
        this.hcode = hcode
        // Clearing also drops the ImageViews attached to the old sets, so they have to be attached
        // again before initImage loads images.
        imageSets.clear()

        // 构造后逐项填入
        for (idx: Int in 0 until jsonImageSets.length()) {
            val jsonImageSet = jsonImageSets.getJSONObject(idx)

            var w480: GMImageInfo? = null
            // An absent key leaves the variant null; the four blocks differ only in the key they
            // read.
            if (jsonImageSet.has("w480")) {
                val jsonImageInfo = jsonImageSet.getJSONObject("w480")
                val path = jsonImageInfo.getString("path")
                val size = jsonImageInfo.getLong("size")
                val mdate = jsonImageInfo.getLong("mdate")
                w480 = GMImageInfo(path, size, mdate)
            }

            var w840: GMImageInfo? = null
            if (jsonImageSet.has("w840")) {
                val jsonImageInfo = jsonImageSet.getJSONObject("w840")
                val path = jsonImageInfo.getString("path")
                val size = jsonImageInfo.getLong("size")
                val mdate = jsonImageInfo.getLong("mdate")
                w840 = GMImageInfo(path, size, mdate)
            }

            var w1400: GMImageInfo? = null
            if (jsonImageSet.has("w1400")) {
                val jsonImageInfo = jsonImageSet.getJSONObject("w1400")
                val path = jsonImageInfo.getString("path")
                val size = jsonImageInfo.getLong("size")
                val mdate = jsonImageInfo.getLong("mdate")
                w1400 = GMImageInfo(path, size, mdate)
            }

            var wLarge: GMImageInfo? = null
            if (jsonImageSet.has("wLarge")) {
                val jsonImageInfo = jsonImageSet.getJSONObject("wLarge")
                val path = jsonImageInfo.getString("path")
                val size = jsonImageInfo.getLong("size")
                val mdate = jsonImageInfo.getLong("mdate")
                wLarge = GMImageInfo(path, size, mdate)
            }

            // An entry with none of the four keys is still added, keeping list indexes aligned
            // with the JSON array.
            val imageSet = GMImageSet(w480, w840, w1400, wLarge)
            imageSets.add(imageSet)
        }
    }

    /**
     * With loadImage false it only checks which candidate files are cached and records the result;
     * with loadImage true it calls cacheUtils.loadImage on the main view for each candidate, even
     * a cached one, and updates the helper view at the end.
     */
    fun initImage(galleryIdx: Int, cacheUtils: CacheUtils, width: Int, loadImage: Boolean) {
        // 如果Cache机制未完成初始化
        if (!cacheUtils.initialized) {
            // This is the only place that sets LOAD_STATUS_FAILED; the views are left untouched.
            imageSets[galleryIdx].loadStatus = LOAD_STATUS_FAILED
            return
        }

        // 确定尺寸级别
        val widthClass: Int
        // Mirrors getImagePath's thresholds, e.g. width 1000 gives WIDTH_CLASS_1400 and width -1
        // gives WIDTH_CLASS_LARGE; the class drives both fallbacks below.
        if ((width < 0) || (480 < width)) {
            if ((481 <= width) && (840 >= width)) {
                widthClass = WIDTH_CLASS_840
            } else if ((841 <= width) && (1400 >= width)) {
                widthClass = WIDTH_CLASS_1400
            } else {
                widthClass = WIDTH_CLASS_LARGE
            }
        } else {
            widthClass = WIDTH_CLASS_480
        }

        // 确定正确的图片文件名
        val imagePath = imageSets[galleryIdx].getImagePath(width)
        // This outer imagePath is what the last step records when every attempt fails; the inner
        // blocks declare their own imagePath, which hides it only inside them.
        val relativeFilename = cacheUtils.getRelativeFilename_ship(imagePath)
        var initSuccessfulLoad = false
        // With loadImage false a cached file counts as success without loading anything, and an
        // uncached one counts as not loaded.
        if (loadImage || (! cacheUtils.fileExists(relativeFilename))) {
            // 请求下载
            if (!loadImage) {
                // 不需要装入到ImageView，本地又没有缓存文件，视为未装入
            } else {
                // 同时处理装入到ImageView
                val imageView = imageSets[galleryIdx].imageViewMain!!

                // A false return leaves loadStatus unchanged and moves on to the fallbacks.
                if (! cacheUtils.loadImage(relativeFilename, imageView)) {
                    // 请求失败
                } else {
                    // 请求成功
                    imageSets[galleryIdx].loadStatus = LOAD_STATUS_SUCCESSFUL_LOAD
                    imageSets[galleryIdx].availableImagePath = imagePath
                    imageSets[galleryIdx].targetImagePath = imagePath
                    initSuccessfulLoad = true
                }
            }
        } else {
            // 跳过cacheUtils的处理，直接设置
            imageSets[galleryIdx].loadStatus = LOAD_STATUS_SUCCESSFUL_LOAD
            imageSets[galleryIdx].availableImagePath = imagePath
            imageSets[galleryIdx].targetImagePath = imagePath
            initSuccessfulLoad = true
        }

        // 根据尺寸特征，初始化对应的图像
        if (! initSuccessfulLoad) {
            // 目标图片路径（装入低版本时仍以此为目标）
            val requestedImagePath = imagePath

            // 尝试加载上一个缓存在本地的同一尺寸

            // 首先尝试加载具有同样filesize的低版本图片
            var fileSize = 0L
            // Uses the size of the widthClass variant itself; if that variant is missing, fileSize
            // stays 0 and the same-size step is skipped even when getImagePath chose a neighbour.
            if ((widthClass == WIDTH_CLASS_LARGE) && (imageSets[galleryIdx].wLarge != null)) {
                fileSize = imageSets[galleryIdx].wLarge!!.fileSize
            } else if ((widthClass == WIDTH_CLASS_1400) && (imageSets[galleryIdx].w1400 != null)) {
                fileSize = imageSets[galleryIdx].w1400!!.fileSize
            } else if ((widthClass == WIDTH_CLASS_840) && (imageSets[galleryIdx].w840 != null)) {
                fileSize = imageSets[galleryIdx].w840!!.fileSize
            } else if ((widthClass == WIDTH_CLASS_480) && (imageSets[galleryIdx].w480 != null)) {
                fileSize = imageSets[galleryIdx].w480!!.fileSize
            }
            var imagePath = ""
            if (fileSize > 0) {
                // Searches from the largest variant down, so a larger variant sharing the size
                // wins: with widthClass 840 and w840 and wLarge both 52000 bytes, wLarge's path is
                // tried; without a larger match the requested variant matches itself.
                if ((imageSets[galleryIdx].wLarge != null) && (imageSets[galleryIdx].wLarge!!.fileSize == fileSize)) {
                    imagePath = imageSets[galleryIdx].wLarge!!.path
                } else if ((imageSets[galleryIdx].w1400 != null) && (imageSets[galleryIdx].w1400!!.fileSize == fileSize)) {
                    imagePath = imageSets[galleryIdx].w1400!!.path
                } else if ((imageSets[galleryIdx].w840 != null) && (imageSets[galleryIdx].w840!!.fileSize == fileSize)) {
                    imagePath = imageSets[galleryIdx].w840!!.path
                } else if ((imageSets[galleryIdx].w480 != null) && (imageSets[galleryIdx].w480!!.fileSize == fileSize)) {
                    imagePath = imageSets[galleryIdx].w480!!.path
                }
            }
            // Success here records LOAD_STATUS_SUCCESSFUL_LOAD and makes the matched path the
            // target too, unlike the smaller-width fallback.
            if (imagePath != "") {
                // 其次尝试加载本地数据
                var rel_filename = cacheUtils.getRelativeFilename_ship(imagePath)
                if (loadImage || (! cacheUtils.fileExists(rel_filename))) {
                    // 无条件装载 或者 没有本地缓存文件
                    if (!loadImage) {
                        // 不需要装入到ImageView，本地又没有缓存文件，视为未装入
                    } else {
                        // 同时处理装入到ImageView
                        val imageView = imageSets[galleryIdx].imageViewMain!!

                        if (! cacheUtils.loadImage(rel_filename, imageView)) {
                            // 请求失败
                        } else {
                            // 请求成功
                            imageSets[galleryIdx].loadStatus = LOAD_STATUS_SUCCESSFUL_LOAD
                            imageSets[galleryIdx].availableImagePath = imagePath
                            imageSets[galleryIdx].targetImagePath = imagePath
                            initSuccessfulLoad = true
                        }
                    }
                } else {
                    // 跳过cacheUtils的处理，直接设置
                    imageSets[galleryIdx].loadStatus = LOAD_STATUS_SUCCESSFUL_LOAD
                    imageSets[galleryIdx].availableImagePath = imagePath
                    imageSets[galleryIdx].targetImagePath = imagePath
                    initSuccessfulLoad = true
                }
            }

            // Reached only when neither the requested nor a same-size file succeeded;
            // WIDTH_CLASS_480 has nothing smaller to try.
            if ((! initSuccessfulLoad) && (widthClass != WIDTH_CLASS_480)) {
                // 最后尝试加载更低质量的版本
                var widthClassThis = widthClass
                // Decrements before looking up, so from WIDTH_CLASS_1400 it tries w840 then w480,
                // skipping null or unavailable ones, and breaks at the first success.
                while (widthClassThis > WIDTH_CLASS_480) {
                    widthClassThis--

                    val imagePath = if ((widthClassThis == WIDTH_CLASS_LARGE) && (imageSets[galleryIdx].wLarge != null)) {
                        imageSets[galleryIdx].wLarge!!.path
                    } else if ((widthClassThis == WIDTH_CLASS_1400) && (imageSets[galleryIdx].w1400 != null)) {
                        imageSets[galleryIdx].w1400!!.path
                    } else if ((widthClassThis == WIDTH_CLASS_840) && (imageSets[galleryIdx].w840 != null)) {
                        imageSets[galleryIdx].w840!!.path
                    } else if ((widthClassThis == WIDTH_CLASS_480) && (imageSets[galleryIdx].w480 != null)) {
                        imageSets[galleryIdx].w480!!.path
                    } else {
                        ""
                    }
                    if (imagePath != "") {
                        // 存在能装配的文件
                        var rel_filename = cacheUtils.getRelativeFilename_ship(imagePath)
                        if (loadImage || (! cacheUtils.fileExists(rel_filename))) {
                            // 无条件装载 或者 没有本地缓存文件
                            if (!loadImage) {
                                // 不需要装入到ImageView，本地又没有缓存文件，视为未装入
                            } else {
                                // 同时处理装入到ImageView
                                val imageView = imageSets[galleryIdx].imageViewMain!!

                                if (!cacheUtils.loadImage(rel_filename, imageView)) {
                                    // 装入失败
                                } else {
                                    // 装入成功
                                    imageSets[galleryIdx].loadStatus = LOAD_STATUS_LOWER_VERSION_LOAD
                                    imageSets[galleryIdx].availableImagePath = imagePath
                                    // The requested path stays the target so callers can tell the
                                    // shown image is a lower version.
                                    imageSets[galleryIdx].targetImagePath = requestedImagePath
                                    initSuccessfulLoad = true
                                    break
                                }
                            }
                        } else {
                            // 跳过cacheUtils的处理，直接设置
                            imageSets[galleryIdx].loadStatus = LOAD_STATUS_LOWER_VERSION_LOAD
                            imageSets[galleryIdx].availableImagePath = imagePath
                            imageSets[galleryIdx].targetImagePath = requestedImagePath
                            initSuccessfulLoad = true
                            break
                        }
                    }
                }
            }
        }
        // When every attempt failed, the requested path becomes both available and target, and the
        // set's earlier status is overwritten with pending.
        if (! initSuccessfulLoad) {
            imageSets[galleryIdx].availableImagePath = imagePath
            imageSets[galleryIdx].targetImagePath = imagePath
            imageSets[galleryIdx].loadStatus = LOAD_STATUS_PENDING
        }

        // 根据当前加载的状态，刷新对应的图像
        if (loadImage) {
            // Pending clears the main image and puts ShipCatalogueActivity.imageMediaLoading in
            // the helper; any success, including a lower version, clears the helper instead.
            if (imageSets[galleryIdx].loadStatus == LOAD_STATUS_PENDING) {
                // 显示默认的loading动画gif图片
                imageSets[galleryIdx].imageViewMain!!.setImageBitmap(null)
                imageSets[galleryIdx].imageViewHelper!!.setImageDrawable(ShipCatalogueActivity.imageMediaLoading)
            } else {
                // 隐藏loading动画gif图片，因为取得了主图片（包括更低质量）
                imageSets[galleryIdx].imageViewHelper!!.setImageBitmap(null)
            }
        }
    }
}
