/*
 * Checks the naming scopes: Request and Endpoint withName in the Scala and Java DSLs, plus the
 * endpointName directive, which tags route results with EndpointNameAttribute. Each withName must
 * set a current name only for the duration of its block.
 */
package com.calvotor.cinnamon.akka.http

import akka.actor.ActorSystem
import akka.http.scaladsl.model.{ HttpMethods, HttpRequest, StatusCodes }
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.calvotor.cinnamon.akka.http.scaladsl.server.EndpointNameDirective._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

class NamingTest {

  /**
   * The expected contract is: empty outside any block, the name visible inside with the block's
   * result returned, and cleared again afterwards, even when the block throws.
   */
  private def checkWithName(withName: (String, () => String) => String, currentName: () => String): Unit = {
    assertEquals("", currentName())
    assertEquals("a", withName("a", currentName))
    assertEquals("", currentName())
    assertTrue(Try(withName("b", () => throw new IllegalStateException)).isFailure)
    assertEquals("", currentName())
  }

  @Test def requestWithNameInEachDsl(): Unit = {
    checkWithName((name, f) => scaladsl.client.Request.withName(name)(f()), () => scaladsl.client.Request.currentName)
    // The Java DSL's name is read through the Scala DSL's currentName, so both are expected to
    // share one current name.
    checkWithName((name, f) => javadsl.client.Request.withName(name, () => f()), () => scaladsl.client.Request.currentName)
  }

  @Test def endpointWithNameInEachDsl(): Unit = {
    checkWithName((name, f) => scaladsl.server.Endpoint.withName(name)(f()), () => scaladsl.server.Endpoint.currentName)
    checkWithName((name, f) => javadsl.server.Endpoint.withName(name, () => f()), () => scaladsl.server.Endpoint.currentName)
  }

  @Test def endpointNameDirectiveNamesResponsesAndRejections(): Unit = {
    implicit val system: ActorSystem = ActorSystem("naming")
    try {
      val route = Route.toFunction(endpointName("outer") {
        concat(path("inner")(endpointName("inner")(get(complete("ok")))), path("plain")(complete("ok")))
      })
      def answer(request: HttpRequest) = {
        val response = Await.result(route(request), 5.seconds)
        (response.status, response.attribute(EndpointNameAttribute))
      }
      assertEquals((StatusCodes.OK, Some("inner")), answer(HttpRequest(uri = "/inner")))
      // POST matches the inner path but is rejected by get. The 405 produced from the rejection
      // still carries the inner name.
      assertEquals((StatusCodes.MethodNotAllowed, Some("inner")), answer(HttpRequest(HttpMethods.POST, "/inner")))
      assertEquals((StatusCodes.OK, Some("outer")), answer(HttpRequest(uri = "/plain")))
      // No inner path matches, so the 404 is named by the outer directive.
      assertEquals((StatusCodes.NotFound, Some("outer")), answer(HttpRequest(uri = "/none")))
    } finally Await.result(system.terminate(), 10.seconds)
  }
}
