/*
 * Plays one highlight as a timed story of image slides, and moves to the neighbouring highlight
 * when the viewer goes past either end. loadCarousel picks the highlight and records it as last
 * seen. For each type 1 slide it builds a progress bar, a blurred image view and a clear image
 * view, all hidden at first. runCarousel then sets up the screen for carouselIndex: earlier slides
 * are shown with full bars, the current one animates with its caption, and later ones are hidden
 * with empty bars. prepNext schedules the next step on handler, and the prev and next taps, the
 * timer and onResume all go through runCarousel, so loadCarousel must run first.
 */
package com.daldanix.story

import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.style.UnderlineSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.daldanix.base.ReturnBlock
import com.daldanix.beem.ArticleActivity
import com.daldanix.beem.ArticleRelatedLinkViewActivity
import com.daldanix.beem.R
import com.daldanix.beem.base.AbstractActivity
import com.daldanix.beem.commons.AppCache
import com.daldanix.beem.commons.AppLogger
import com.daldanix.beem.connection.BeemTemplate
import com.daldanix.beem.model.darkside.Highlight
import com.daldanix.beem.model.darkside.HighlightSlide
import com.daldanix.beem.settings.AppSettings
import com.daldanix.core.BeemFont

class StoryActivity : AbstractActivity() {
    /**
     * Set in loadCarousel only when a highlight is found; otherwise it stays uninitialized, which
     * onCreate and runCarousel check before using it.
     */
    private lateinit var highlight: Highlight
    /**
     * The slide whose caption and likes are on screen, set by runCarousel and read by onTapLike,
     * onTapAction and setLikes.
     */
    private lateinit var currentSlide: HighlightSlide
    /**
     * Counts type 1 slides only, not every entry of highlight.content; it may reach -1 or go past
     * the last slide, and runCarousel treats both as leaving this highlight.
     */
    private var carouselIndex = 0
    /**
     * Index into the stale highlights list; it stays -1 when the login data fallback is used,
     * which blocks opening another highlight in either direction.
     */
    private var pipIndex = -1
    private var pipCount = 0
    /**
     * Holds the pending auto-advance; it is null after onPause, which onResume reads as the timer
     * being stopped.
     */
    var handler: Handler? = null
    /**
     * Two views per type 1 slide in slide order, blurred at index*2 and clear at index*2+1,
     * matching the progress bar at index.
     */
    private val images: ArrayList<SimpleDraweeView> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_story)

        loadCarousel()
        runCarousel()

        // Logged only when loadCarousel found a highlight; without one, runCarousel has already
        // finished the activity.
        if (this::highlight.isInitialized) logHighlightsOpened()
    }

    private fun loadCarousel() {
        val close: TextView = findViewById(R.id.story_button_close)
        close.typeface = BeemFont.fontello()

        val like: TextView = findViewById(R.id.story_slide_button_like)
        like.typeface = BeemFont.fontello()

        findViewById<TextSwitcher>(R.id.story_slide_text).apply {
            // The factory supplies the TextViews the switcher alternates between, styled from
            // highlight_slide_text, so captions cross-fade.
            setFactory { TextView(ContextThemeWrapper(this@StoryActivity, R.style.highlight_slide_text), null, 0) }
        }
        val textIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
        val textOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
        textIn.duration = FADE_DURATION
        textOut.duration = FADE_DURATION
        findViewById<TextSwitcher>(R.id.story_slide_text).inAnimation = textIn
        findViewById<TextSwitcher>(R.id.story_slide_text).outAnimation = textOut

        carouselIndex = 0

        val highlights = HighlightsManager.getStaleHighlights()
        if (highlights != null) {
            // A missing extra selects the first highlight in the list.
            pipIndex = intent.getIntExtra("PIP_INDEX", 0)
            pipCount = highlights.size
            highlight = highlights[pipIndex]
            // A single highlight gets no pips, since there is nothing to page to.
            if (pipCount > 1) {
                setupPips()
                findViewById<LinearLayout>(R.id.page_pips).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.page_pips).visibility = View.GONE
            }
        } else {
            // Fall back to the highlight delivered with the login data
            val fallback: Highlight? = AppCache.getInstance().loginData?.highlight
            // Returning here leaves highlight uninitialized, and runCarousel then finishes the
            // activity at once.
            if (fallback == null) return
            highlight = fallback
            findViewById<LinearLayout>(R.id.page_pips).visibility = View.GONE
        }

        // Marks this highlight as seen as soon as it is built, before any slide has played.
        AppSettings.setLastSeenHighlightId(highlight.highlight_id.toLong())
        AppSettings.setLastSeenHighlightTime(highlight.updated_at)


        findViewById<TextView>(R.id.story_title).text = highlight.title
        findViewById<TextView>(R.id.story_subtitle).text = highlight.details

        // Bars are added in slide order, so child n belongs to the nth type 1 slide and
        // runCarousel finds it by that index.
        val progressContainer = findViewById<LinearLayout>(R.id.story_progress)
        progressContainer.removeAllViews()

        highlight.content?.forEach { slide ->
            when (slide.type) {
                // Only type 1 slides are built; other types get no bar or views and are skipped by
                // runCarousel too.
                1 -> {
                    val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
                    val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
                    // Zero width with weight 1 splits the strip evenly, so three slides get a
                    // third each.
                    params.weight = 1f
                    params.setMargins(4, 0, 4, 0)
                    progress.layoutParams = params
                    val colorState = ColorStateList.valueOf(getColor(R.color.white))
                    progress.progressTintList = colorState
                    progress.progress = 0
                    progressContainer.addView(progress)
                    // The blurred copy is cropped to fill the frame as a backdrop; the clear copy
                    // is fitted whole and added after it, so it draws on top.
                    val blurredRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(slide.content))
                            .setPostprocessor(IterativeBoxBlurPostProcessor(20))
                            .build()
                    val blurredImageView = SimpleDraweeView(this)
                    val blurredParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

                    val blurredController = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(blurredRequest)
                            .setOldController(blurredImageView.controller)
                            .build()
                    blurredImageView.hierarchy = GenericDraweeHierarchyBuilder.newInstance(resources)
                            .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                            .build()
                    blurredImageView.controller = blurredController
                    blurredImageView.layoutParams = blurredParams
                    // Starts hidden; runCarousel fades it in when its slide becomes current.
                    blurredImageView.alpha = 0f
                    images.add(blurredImageView)
                    findViewById<FrameLayout>(R.id.story_slide_images).addView(blurredImageView)

                    val clearImageView = SimpleDraweeView(this)
                    val clearParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

                    val clearController = Fresco.newDraweeControllerBuilder()
                            .setUri(Uri.parse(slide.content))
                            .setOldController(clearImageView.controller)
                            .build()
                    clearImageView.hierarchy = GenericDraweeHierarchyBuilder.newInstance(resources)
                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .build()
                    clearImageView.controller = clearController
                    clearImageView.layoutParams = clearParams
                    clearImageView.alpha = 0f
                    images.add(clearImageView)
                    findViewById<FrameLayout>(R.id.story_slide_images).addView(clearImageView)
                }
                else -> {}
            }
        }
    }

    private fun runCarousel() {
        // Drops any pending auto-advance so a tap or a resume never leaves two timers running.
        handler?.removeCallbacksAndMessages(null)
        // Stepping back from the first slide opens the previous highlight, if there is one, as a
        // new activity and closes this one.
        if (carouselIndex < 0) {
            if (pipIndex > 0) {
                val intent = Intent(this, StoryActivity::class.java)
                intent.putExtra("PIP_INDEX", pipIndex - 1)
                startActivity(intent)
            }
            finish()
            return
        }

        // Going past the last image slide, or having no highlight, ends the story and opens the
        // next highlight if the list has one. With 4 highlights and pipIndex 3, the check 3 + 1 <
        // 4 fails, so the activity only finishes.
        if (!this::highlight.isInitialized || carouselIndex >= (highlight.content?.count { it.type == 1 } ?: 0)) {
            if (this::highlight.isInitialized) logHighlightsClosed("reached_end")

            if (pipIndex >= 0 && pipIndex + 1 < pipCount) {
                val intent = Intent(this, StoryActivity::class.java)
                intent.putExtra("PIP_INDEX", pipIndex + 1)
                startActivity(intent)
            }
            finish()
            return
        }

        // Only image slides (type 1) got a progress bar and image views in loadCarousel.
        highlight.content?.filter { it.type == 1 }?.forEachIndexed { index, slide ->
            val progressBar = findViewById<LinearLayout>(R.id.story_progress).getChildAt(index) as ProgressBar

            // Each bar keeps its running animator in a tag, so a repeat run can stop it before
            // setting the progress by hand.
            progressBar.getTag(R.id.object_animator)?.let { anim ->
                (anim as ObjectAnimator).cancel()
            }

            // Each slide owns two image views: blurred background and clear foreground
            val ind = index * 2
            // With three image slides and carouselIndex 1, slide 0 is shown with a full bar, slide
            // 1 fades in and animates, and slide 2 fades out with an empty bar; images 0 to 5 are
            // touched in pairs.
            if (index < carouselIndex) {
                images[ind].animate()
                        .alpha(1f)
                        .duration = FADE_DURATION
                images[ind + 1].animate()
                        .alpha(1f)
                        .duration = FADE_DURATION
                progressBar.progress = 100
            } else if (index == carouselIndex) {
                val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100).apply {
                    interpolator = LinearInterpolator()
                    // The config gives the duration in seconds, 5 when unset; the bar fills over
                    // the same time that prepNext waits.
                    duration = (highlight.config?.imageSlideDuration ?: 5L) * 1000
                    start()
                }
                progressBar.setTag(R.id.object_animator, progressAnimator)

                currentSlide = slide
                if (slide.action_type > 0) {
                    // The two leading spaces make room for the icon, because the ImageSpan
                    // replaces the first character; the underline covers the whole string.
                    val text = SpannableString("  " + currentSlide.text)
                    text.setSpan(UnderlineSpan(), 0, text.length, 0)

                    val icon = ContextCompat.getDrawable(this, R.drawable.ic_external_link)
                    if (icon != null) {
                        // Converts 16 dp to pixels, so at density 2 the icon is 32 px square.
                        val pixels = (16 * resources.displayMetrics.density).toInt()
                        icon.setBounds(0, 0, pixels, pixels)
                        text.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        findViewById<TextSwitcher>(R.id.story_slide_text).setText(text)
                    }
                } else {
                    findViewById<TextSwitcher>(R.id.story_slide_text).setText(currentSlide.text)
                }
                setLikes()
                images[ind].animate()
                        .alpha(1f)
                        .duration = FADE_DURATION
                images[ind + 1].animate()
                        .alpha(1f)
                        .duration = FADE_DURATION

                prepNext()
            } else if (index > carouselIndex) {
                images[ind].animate()
                        .alpha(0f)
                        .duration = FADE_DURATION
                images[ind + 1].animate()
                        .alpha(0f)
                        .duration = FADE_DURATION
                progressBar.progress = 0
            }
        }
    }

    /**
     * Schedules one step forward after the slide duration. The bound counts every entry of
     * content, and carouselIndex is below the image slide count whenever runCarousel calls this,
     * so the check passes each time. For the last slide, the step moves carouselIndex past the end
     * and runCarousel closes the story.
     */
    private fun prepNext() {
        if (carouselIndex + 1 <= (highlight.content?.size ?: 0)) {
            // Handler() binds to the current thread's looper, the main thread here, so the posted
            // step runs on the UI thread.
            handler = Handler()
            handler?.postDelayed({
                carouselIndex++
                runCarousel()
            }, (highlight.config?.imageSlideDuration ?: 5L) * 1000)
        }
    }

    override fun onPause() {
        super.onPause()
        // Nulling handler is what tells onResume to start the timer again.
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    override fun onResume() {
        super.onResume()
        // The slide timer dropped in onPause runs again, from the start of the current slide; on
        // the first resume it is already running, started by onCreate.
        if (handler == null && !isFinishing) runCarousel()
    }

    fun onTapClose(view: View?) {
        if (view == null) return

        logHighlightsClosed("close_button")
        finish()
    }

    fun onTapPrev(view: View?) {
        if (view == null) return

        // Moving before the first slide or past the last is handled by runCarousel, which opens
        // the neighbouring highlight or finishes.
        carouselIndex--
        runCarousel()
    }

    fun onTapNext(view: View?) {
        if (view == null) return

        carouselIndex++
        runCarousel()
    }

    fun onTapLike(view: View?) {
        if (view == null) return

        // The slide is captured so that a reply arriving after the carousel has moved on still
        // updates the slide that was tapped; setLikes then shows whichever slide is current.
        val slide = currentSlide
        // Sends the opposite of the current liked state; the local state and count change only in
        // success, so the display stays the same until the reply.
        getBeemServerApi().setHighlightSlideLike(slide.item_id, !slide.liked, object : ReturnBlock() {
            override fun success(response: Any) {
                AppLogger.log_d(response.toString())
                slide.liked = !slide.liked
                if (slide.liked) {
                    slide.likes++
                    logHighlightLiked()
                } else {
                    slide.likes--
                    logHighlightUnliked()
                }
                setLikes()
            }
        })
    }

    fun onTapAction(view: View?) {
        if (view == null) return

        // Nothing happens when the slide has no action data, and action types other than 1 and 2
        // are ignored.
        if (currentSlide.action_data == null) return

        if (currentSlide.action_type == 1) { // article
            val intent = Intent(this, ArticleActivity::class.java)
            intent.putExtra("ArticleId", currentSlide.action_data)
            startActivity(intent)

            // An article replaces the story, which finishes; a link opens on top while the story
            // stays, its timer stopped by onPause and restarted at the current slide on resume.
            logHighlightsClosed("viewing_article")
            finish()
        } else if (currentSlide.action_type == 2) { // link
            val intent = Intent(this, ArticleRelatedLinkViewActivity::class.java)
            intent.putExtra("Url", currentSlide.action_data)
            startActivity(intent)

            logHighlightsClosed("viewing_url")
        }
    }

    /**
     * Reads currentSlide, so it must run after runCarousel has set one.
     */
    fun setLikes() {
        val likes: TextView = findViewById(R.id.story_slide_label_likes)
        likes.text = currentSlide.likes.toString()

        if (currentSlide.liked) {
            findViewById<TextView>(R.id.story_slide_button_like).setTextColor(AppSettings.getSentimentPositiveColor()!!)
        } else {
            findViewById<TextView>(R.id.story_slide_button_like).setTextColor(Color.WHITE)
        }
    }

    /**
     * Builds one 14 dp square pip per highlight, 6 dp apart, and marks the one at pipIndex as
     * selected; with 3 highlights and pipIndex 1, the middle pip is selected.
     */
    fun setupPips() {
        findViewById<LinearLayout>(R.id.page_pips).removeAllViews()
        for (i in 0 until pipCount) {
            val pip = View(this)

            val density = resources.displayMetrics.density
            val px = (14 * density).toInt()
            val params = LinearLayout.LayoutParams(px, px)
            if (i > 0) {
                params.marginStart = (6 * density).toInt()
            }
            pip.layoutParams = params

            pip.setBackgroundResource(R.drawable.shape_pip)
            if (i == pipIndex) pip.isSelected = true

            findViewById<LinearLayout>(R.id.page_pips).addView(pip)
        }
    }

    private fun logHighlightsOpened() {
        val bundle = Bundle()
        bundle.putInt("highlight_id", highlight.highlight_id)
        BeemTemplate.getInstance().record_event("highlight_opened", bundle)
    }

    /**
     * Each analytics event carries highlight_id; close events also carry the reason: reached_end,
     * close_button, viewing_article or viewing_url.
     */
    private fun logHighlightsClosed(reason: String) {
        val bundle = Bundle()
        bundle.putInt("highlight_id", highlight.highlight_id)
        bundle.putString("reason", reason)
        BeemTemplate.getInstance().record_event("highlight_closed", bundle)
    }

    private fun logHighlightLiked() {
        val bundle = Bundle()
        bundle.putInt("highlight_id", highlight.highlight_id)
        BeemTemplate.getInstance().record_event("highlight_liked", bundle)
    }

    private fun logHighlightUnliked() {
        val bundle = Bundle()
        bundle.putInt("highlight_id", highlight.highlight_id)
        BeemTemplate.getInstance().record_event("highlight_unliked", bundle)
    }

    companion object {
        /**
         * In milliseconds, used for both the caption fades and the image fades.
         */
        const val FADE_DURATION: Long = 500
    }
}
