// Stand-in for the agent's actor-system instrumentation, which the agent may make for a system
// and whose metric backends the HTTP instrumentation then shares.
package cinnamon.akka

import akka.actor.ActorSystem
import cinnamon.backend.CinnamonBackends
import com.calvotor.cinnamon.logging.LoggingProvider
import com.calvotor.cinnamon.meta.CinnamonMeta

final class CinnamonActorInstrumentation(
    val cinnamonMeta: CinnamonMeta,
    val logging: LoggingProvider,
    val akkaMeta: AkkaMeta,
    val backends: CinnamonBackends)

object CinnamonActorInstrumentation {
  private val attached = java.util.Collections.synchronizedMap(new java.util.WeakHashMap[ActorSystem, CinnamonActorInstrumentation])

  def attach(system: ActorSystem, instrumentation: CinnamonActorInstrumentation): Unit = attached.put(system, instrumentation)

  /**
   * Null when none is attached to the system.
   */
  def getFrom(system: ActorSystem): CinnamonActorInstrumentation = attached.get(system)
}
