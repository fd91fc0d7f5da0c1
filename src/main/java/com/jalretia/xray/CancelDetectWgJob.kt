package com.jalretia.xray

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/**
 * With no job stored nothing is cancelled; the state ends null either way.
 */
fun cancelDetectWgJob(detectWGJob: MutableState<Job?>) {
    detectWGJob.value?.cancel()
    detectWGJob.value = null
}
