package com.rentafen.desktop

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.rentafen.desktop.background.BackgroundCheck
import com.rentafen.desktop.background.FinishWorkService

/**
 * The app's start. Its own screens are not part of this repository; here it joins the background
 * part: the run a notification tap asks for, the schedule of the background check, and the
 * finish-work notice while the user is away.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackgroundCheck.recordOpenRequest(this, intent)
        BackgroundCheck.sync(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        BackgroundCheck.recordOpenRequest(this, intent)
    }

    override fun onResume() {
        super.onResume()
        FinishWorkService.onBack(this)
        FinishWorkService.showJobIfStarted(this)
    }

    override fun onStop() {
        super.onStop()
        FinishWorkService.onLeaving(this)
    }
}
