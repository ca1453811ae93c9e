package tasks

import core.AppCommMethod
import core.ObjectFactory
import kotlinx.coroutines.runBlocking
import ppe.instruments.PpeTaskLambda

/** The work init starts: the check of the local event limit. */
object InitTask : AppCommMethod<Unit> {
    override fun run(objectFactory: ObjectFactory) = runBlocking { PpeTaskLambda(5).run() }
}
