/*
 * Runs the daily background update check as a JobService. schedule registers a persisted, periodic
 * job under a fixed id that needs an unmetered network, and the system then calls onStartJob. Each
 * run makes a request through Updates, asks it for an available build, and posts a notice only
 * when that build differs from the one stored in announcedBuild.
 */
package com.dorlarex.updater

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * A quiet, periodic look for a new build, so the device can tell the owner one
 * is out instead of waiting for them to open System update. The job runs roughly
 * once a day, only on an unmetered network, and posts a single notice for a
 * version it has not announced before.
 *
 * A check failure is treated as "nothing new" and ends without a notice; the job
 * reruns on its own schedule, so there is no need to retry or surface an error
 * from here.
 */
class CheckJob : JobService() {

	companion object {
		private const val JOB = 1
		private const val DAY_MS = 24L * 60 * 60 * 1000

		/** Schedules the daily check. Safe to call repeatedly; it is a no-op once
		 *  the periodic job exists. */
		fun schedule(context: Context) {
			val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
			// A pending job with the same id means the job is already registered, so the schedule
			// call is skipped, since it would replace that job.
			if (scheduler.getPendingJob(JOB) != null) return
			val job = JobInfo.Builder(JOB, ComponentName(context, CheckJob::class.java))
				.setPeriodic(DAY_MS)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
				.setPersisted(true)
				.build()
			scheduler.schedule(job)
		}
	}

	override fun onStartJob(params: JobParameters): Boolean {
		// onStartJob runs on the main thread, so the work moves to a new thread. Returning true
		// keeps the job alive until jobFinished is called.
		Thread {
			// Each call is guarded on its own, so a failing request does not skip the check.
			try { Updates(this).request("daily") } catch (_: Exception) {}
			try {
				val updates = Updates(this)
				val available = updates.check()
				if (available != null && available.build != updates.announcedBuild) {
					// The build is stored before the notice is posted, so any given build is
					// announced at most once.
					updates.announcedBuild = available.build
					Notices.show(this,
						"DorlaRex ${available.name} is available",
						"Open System update to see what is new and install it.")
				}
			} catch (_: Exception) {
				// Nothing urgent: the next scheduled run will try again.
			}
			// Passing false asks for no retry; the periodic schedule alone brings the next run.
			jobFinished(params, false)
		}.start()
		return true
	}

	override fun onStopJob(params: JobParameters): Boolean = false
}
