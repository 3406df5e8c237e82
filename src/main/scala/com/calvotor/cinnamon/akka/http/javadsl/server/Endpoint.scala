package com.calvotor.cinnamon.akka.http.javadsl.server

import java.util.function.Supplier

import com.calvotor.cinnamon.akka.http.scaladsl.{ server ⇒ scaladsl }

/**
 * Can be used with dynamic endpoint names to track which endpoint the metric is coming from.
 * Use `withName` to run code under an endpoint name.
 *
 * Example:
 * {{{
 *   // where user id will be completed by the user
 *   Endpoint.withName("/users/" + userId, () -> complete("OK"))
 * }}}
 */
object Endpoint {

  /**
   * Executes the given function under the given endpoint name.
   */
  def withName[T](endpointName: String, f: Supplier[T]): T = {
    // f.get sits in a by-name block, so the supplier runs inside the Scala withName, only after
    // the name is set.
    scaladsl.Endpoint.withName(endpointName) { f.get }
  }
}
