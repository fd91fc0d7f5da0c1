/*
 * Cancels a stored coroutine job and clears its slot, so the next caller finds none.
 */
package com.jalretia.xray

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/**
 * With no job stored nothing is cancelled; the state ends null either way.
 */
fun cancelJob(job: MutableState<Job?>) {
    job.value?.cancel()
    job.value = null
}
