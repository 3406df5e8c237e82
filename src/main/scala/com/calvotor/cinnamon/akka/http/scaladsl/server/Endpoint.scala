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

  // no-op here; no name is stored by this object
  private def setName(endpointName: String): Unit = ()

  private def clearName(): Unit = ()

  // always empty here
  def currentName: String = ""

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
