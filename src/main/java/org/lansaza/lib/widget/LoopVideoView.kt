/*
 * Plays a video named by a "raw" scheme URI, set in XML or in code, and loops it once the player
 * is prepared. setVideoURIString turns the URI host into a raw resource of the app's own package.
 * The prepared listener set in init switches looping on and starts playback.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.media.MediaPlayer
import android.media.UnsupportedSchemeException
import android.util.AttributeSet
import android.widget.VideoView
import androidx.core.net.toUri
import org.lansaza.lib.extensions.nullIfBlank
import org.lansaza.lib.R.styleable as StyleableAttributes

/**
 * Simple extension of [android.widget.VideoView] to play a video in loop.
 *
 * Customize in XML the content:
 * - app:videoUri: resource uri like @raw/id_of_video (only suppot raw)
 */
class LoopVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : VideoView(context, attrs, defStyle) {

    init {
        context.obtainStyledAttributes(
            attrs,
            StyleableAttributes.LoopVideoPlayerView,
        ).apply {
            // A missing or blank attribute leaves the view without a video.
            getString(StyleableAttributes.LoopVideoPlayerView_videoUri)
                ?.nullIfBlank()
                ?.let { setVideoURIString(it) }
            recycle()
        }

        setOnPreparedListener {
            startLooping(it)
        }
    }

    private fun startLooping(mp: MediaPlayer) {
        mp.isLooping = true
        mp.start()
    }

    fun setVideoURIString(uriString: String) {
        val videoUri = uriString.toUri()
        setVideoURI(
            when (videoUri.scheme) {
                "raw" -> "android.resource://${context.packageName}/raw/${videoUri.host}".toUri()
                else -> throw UnsupportedSchemeException("Unsupported uri scheme: $videoUri")
            },
        )
    }
}
