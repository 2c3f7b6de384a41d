/*
 * Hosts a single VideoDetailFragment in the content area and passes the launching intent's extras
 * on as its arguments.
 */
package tv.vhx.video

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.extension.applyTheme

/**
 * The video start: shows a VideoDetailFragment for the video id in EXTRA_VIDEO_ID.
 */
class VideoDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, VideoDetailFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    companion object {
        const val EXTRA_VIDEO_ID = "video_id"
        const val EXTRA_AUTO_PLAY = "auto_play"
    }
}
