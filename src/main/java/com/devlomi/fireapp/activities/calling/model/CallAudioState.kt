package com.devlomi.fireapp.activities.calling.model

/**
 * The audio stream of the call in progress.
 */
class CallAudioState(val stream: Int)
