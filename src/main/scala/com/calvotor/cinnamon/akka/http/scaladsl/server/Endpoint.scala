package com.calvotor.cinnamon.akka.http.scaladsl.server

/**
 * Can be used with dynamic endpoint names to track which endpoint the metric is coming from.
 * Use `withName` to run code under an endpoint name.
 *
 * Example:
 * {{{
 *   // where user id will be completed by the user
 *   Endpoint.withName("/users/" + userId) {
 *     complete("OK")
 *   }
 * }}}
 */
object Endpoint {

  // the name of the block that runs on this thread
  private val name = new ThreadLocal[String]

  private def setName(endpointName: String): Unit = name.set(endpointName)

  private def clearName(): Unit = name.remove()

  // empty outside a block
  def currentName: String = Option(name.get).getOrElse("")

  /**
   * Executes the given function under the given endpoint name.
   */
  def withName[T](endpointName: String)(f: ⇒ T): T = {
    // f is by-name, so it is evaluated only after the name is set.
    setName(endpointName)
    // clearName runs even when f throws; f's result or exception passes through unchanged.
    try f finally clearName()
  }

}
