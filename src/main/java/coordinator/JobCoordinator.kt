package coordinator

import jobs.JobEntry

/** Keeps jobs as pending or running, and by key; it is the lock for all three. */
class JobCoordinator {
    val pendingJobs = HashSet<JobEntry>()
    val runningJobs = HashSet<JobEntry>()
    val jobsByKey = HashMap<Any?, JobEntry>()

    /** A job whose state is no longer active leaves the running jobs. */
    fun dispatch(entry: JobEntry) {
        if (entry.handle?.state?.value?.isActive() == false) runningJobs.remove(entry)
    }
}
