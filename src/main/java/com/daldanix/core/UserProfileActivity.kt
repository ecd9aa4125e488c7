/*
 * Shows another user's profile. onCreate finds the views, hides every detail row, and requests the
 * user named by the USER_ID extra from beemServerApi. When that request succeeds, updateActivity
 * fills the headings, starts the avatar load and shows only the rows whose values are present and
 * not blank, so a row stays hidden while its field is missing. Tapping a shown email row opens a
 * mail chooser addressed to that user.
 */
package com.daldanix.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.daldanix.base.ReturnBlock
import com.daldanix.beem.R
import com.daldanix.beem.base.AbstractActivity
import com.daldanix.beem.model.darkside.Thumbnail
import com.daldanix.beem.model.darkside.UserDetails
import com.daldanix.beem.utils.CircleImageFetcher
import com.daldanix.beem.utils.ImageCache

class UserProfileActivity : AbstractActivity() {

    private var avatarImage: ImageView? = null
    private var nameHeading: TextView? = null
    private var jobHeading: TextView? = null

    private var userNameLayout: LinearLayout? = null
    private var userNameField: TextView? = null
    private var userDepartmentLayout: LinearLayout? = null
    private var userDepartmentField: TextView? = null
    private var userSkillsLayout: LinearLayout? = null
    private var userSkillsField: TextView? = null
    private var userLocationLayout: LinearLayout? = null
    private var userLocationField: TextView? = null
    private var userPhoneLayout: LinearLayout? = null
    private var userPhoneField: TextView? = null
    private var userEmailLayout: LinearLayout? = null
    private var userEmailField: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_profile_activity)

        avatarImage = findViewById<View>(R.id.avatarImage) as ImageView
        nameHeading = findViewById<View>(R.id.usernameLabel) as TextView
        jobHeading  = findViewById<View>(R.id.jobtitleLabel) as TextView

        userNameLayout = findViewById<View>(R.id.user_name_layout) as LinearLayout
        userNameField = findViewById<View>(R.id.user_name_field) as TextView
        userDepartmentLayout = findViewById<View>(R.id.user_department_layout) as LinearLayout
        userDepartmentField = findViewById<View>(R.id.user_department_field) as TextView
        userSkillsLayout = findViewById<View>(R.id.user_skills_layout) as LinearLayout
        userSkillsField = findViewById<View>(R.id.user_skills_field) as TextView
        userLocationLayout = findViewById<View>(R.id.user_location_layout) as LinearLayout
        userLocationField = findViewById<View>(R.id.user_location_field) as TextView
        userPhoneLayout = findViewById<View>(R.id.user_phone_layout) as LinearLayout
        userPhoneField = findViewById<View>(R.id.user_phone_field) as TextView
        userEmailLayout = findViewById<View>(R.id.user_email_layout) as LinearLayout
        userEmailField = findViewById<View>(R.id.user_email_field) as TextView

        // All rows start hidden, and updateActivity later shows only the ones that have data, so a
        // user who lacks a field never shows an empty row.
        userNameLayout?.visibility = View.GONE
        userDepartmentLayout?.visibility = View.GONE
        userSkillsLayout?.visibility = View.GONE
        userLocationLayout?.visibility = View.GONE
        userPhoneLayout?.visibility = View.GONE
        userEmailLayout?.visibility = View.GONE

        // USER_ID is required; without it, the !! throws in onCreate.
        val userId = intent.getStringExtra(USER_ID)!!
        loadUser(userId)
    }

    /**
     * Load User
     */
    private fun loadUser(userId: String) {
        // The response is cast to UserDetails, so a successful call must deliver that type; the
        // screen is filled only from this success callback.
        beemServerApi.getOtherUsersDetails(userId, object : ReturnBlock() {
            override fun success(response: Any) {
                val user = response as UserDetails
                updateActivity(user)
            }
        })
    }

    /**
     * Load Single Image
     */
    private fun loadAvatar(thumbnails: Map<String, Thumbnail>?) {
        if (thumbnails == null) return
        var thumbnail: Thumbnail? = null

        // The original image is preferred over the 100x100 one; with neither key, or with a null
        // entry, no avatar is loaded and the image view is left unchanged.
        if (thumbnails.containsKey("original")) {
            thumbnail = thumbnails["original"]
        } else if (thumbnails.containsKey("100x100")) {
            thumbnail = thumbnails["100x100"]
        }

        thumbnail?.let {
            val imageUrl = it.url
            // The fetch size is the smaller side, so a 300x200 thumbnail gives 200. Width and
            // height must both be non-null, or the !! throws.
            val imageSize = Math.min(it.width!!, it.height!!)
            // Each call builds new cache parameters and a new fetcher, attaches the cache through
            // the fragment manager, and turns fading off so the avatar appears without a fade.
            val cacheParams = ImageCache.ImageCacheParams(this, "a-b-images-cache")
            cacheParams.setMemCacheSizePercent(0.3f)
            val fetcher = CircleImageFetcher(this, imageSize)
            fetcher.addImageCache(supportFragmentManager, cacheParams)
            fetcher.setImageFadeIn(false)
            fetcher.loadImage(imageUrl, avatarImage)
        }
    }

    /**
     * The headings are set directly, even to null, while each detail row is shown only when its
     * value is non-null and not blank.
     */
    private fun updateActivity(user: UserDetails) {
        loadAvatar(user.thumbnails)
        nameHeading?.text = user.firstname
        jobHeading?.text = user.job_title

        // When both names are non-blank they are joined with one space, so first "x" and last "y"
        // give "x y". Otherwise whichever one is non-blank is used, and if both are blank or null
        // the name row stays hidden.
        var userName: String? = null
        val firstname: String? = user.firstname
        val lastname: String? = user.lastname
        if ((firstname != null && firstname.isNotBlank()) && (lastname != null && lastname.isNotBlank())) {
            userName = "$firstname $lastname"
        } else if (firstname != null && firstname.isNotBlank()) {
            userName = firstname
        } else if (lastname != null && lastname.isNotBlank()) {
            userName = lastname
        }
        userName?.let {
            userNameField?.text = it
            userNameLayout?.visibility = View.VISIBLE
        }
        user.department?.let {
            if (it.isNotBlank()) {
                userDepartmentField?.text = it
                userDepartmentLayout?.visibility = View.VISIBLE
            }
        }
        user.skills?.let {
            if (it.isNotBlank()) {
                userSkillsField?.text = it
                userSkillsLayout?.visibility = View.VISIBLE
            }
        }
        user.location?.let {
            if (it.isNotBlank()) {
                userLocationField?.text = it
                userLocationLayout?.visibility = View.VISIBLE
            }
        }
        user.contact_number?.let {
            if (it.isNotBlank()) {
                userPhoneField?.text = it
                userPhoneLayout?.visibility = View.VISIBLE
            }
        }
        user.email?.let { email ->
            if (email.isNotBlank()) {
                // The text is set even for a hotlogin address, but the row is then hidden, so that
                // address is never seen.
                userEmailField?.text = email

                // Hide email for hotlogin addresses
                userEmailLayout?.visibility = if (email.contains("hotlogin")) View.GONE else View.VISIBLE

                // The listener is attached whenever the email is non-blank and opens a chooser for
                // an ACTION_SEND intent with this address as its only recipient.
                userEmailLayout?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "plain/text"
                        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                        startActivity(Intent.createChooser(intent, "Send mail..."))
                    }
                })
            }
        }
    }

    companion object {
        /**
         * This is the intent extra key for the user id that onCreate requires.
         */
        const val USER_ID = "USER_ID"
    }

}
