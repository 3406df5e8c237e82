// Plays the host that loads the instrumentation: the agent that weaves akka-http, which this
// project does not hold, would make these calls around akka-http's own work.
package example

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ HttpRequest, StatusCodes }
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.scaladsl.{ Flow, Sink }
import cinnamon.akka.http.CinnamonAkkaHttpInstrumentation
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation
import com.calvotor.cinnamon.akka.http.scaladsl.client.Request
import com.calvotor.cinnamon.akka.http.scaladsl.server.EndpointNameDirective._
import com.typesafe.config.ConfigFactory

import scala.concurrent.{ Await, Promise }
import scala.concurrent.duration._

/**
 * Serves `/users/<id>`, `/boom` (500) and nothing else (404, named "other") on 127.0.0.1 at `example.port`,
 * sends each path given as an argument to it, prints the statuses, then terminates the system,
 * which prints the metrics.
 */
object ExampleHost {

  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("example", ConfigFactory.load())
    import system.dispatcher
    val port = system.settings.config.getInt("example.port")

    AkkaHttpInstrumentation.install(Http(), CinnamonAkkaHttpInstrumentation.create(system))
    val hooks = CinnamonAkkaHttpInstrumentation.getFrom(Http())

    val handler = Route.toFunction(endpointName("other") {
      concat(
        path("users" / Segment)(id => endpointName("/users/*")(complete(s"user $id"))),
        path("boom")(endpointName("/boom")(complete(StatusCodes.InternalServerError))))
    })

    def serve(connection: Http.IncomingConnection, serverContext: AnyRef): Unit = {
      val (local, remote) = (connection.localAddress, connection.remoteAddress)
      val connectionContext = hooks.serverConnectionStarted(local, remote, serverContext)
      // mapAsync(1) handles one request at a time per connection, so responses leave in request
      // order; when the connection's stream terminates, serverConnectionEnded is called with the
      // same context.
      connection.handleWith(Flow[HttpRequest].mapAsync(1) { request =>
        // Each hook's returned context feeds the next hook: the suspended context is taken before
        // the route runs, and the resumed one after its future completes.
        val suspended = hooks.serverRequestSuspended(request, hooks.serverRequest(request, connectionContext))
        handler(request).map { response =>
          val resumed = hooks.serverRequestResumed(request, suspended)
          // A response without the endpoint attribute is reported with an empty name.
          val name = response.attribute(EndpointNameAttribute).getOrElse("")
          // The response that serverResponse returns, not the route's own, is the one sent back.
          val answered = hooks.serverResponse(request, response, name, suspended, resumed, connectionContext)
          hooks.serverRequestCompleted(request, resumed)
          answered
        }
      }.watchTermination()((_, done) => done.onComplete(_ => hooks.serverConnectionEnded(local, remote, connectionContext))))
    }

    // Connections accepted before serverBound has returned wait on this promise, so serve always
    // gets the server context.
    val serverContext = Promise[AnyRef]()
    val binding = Await.result(Http().newServerAt("127.0.0.1", port).connectionSource()
      .to(Sink.foreach(connection => serverContext.future.foreach(serve(connection, _)))).run(), 10.seconds)
    // serverBound needs the bound address, so it can only run once the binding has completed.
    serverContext.success(hooks.serverBound(binding.localAddress))

    // One pool context, with uid 1, is shared by every client request below.
    val poolContext = hooks.clientPoolStarted("127.0.0.1", port, "example", 1)
    for (path <- args) {
      val request = HttpRequest(uri = s"http://127.0.0.1:$port$path")
      val response = Request.withName(path) {
        // An empty current name is passed to clientRequest as null.
        val requestContext = hooks.clientRequest(request, Some(Request.currentName).filter(_.nonEmpty).orNull)
        val dispatched = hooks.clientRequestDispatched(request, requestContext, poolContext)
        // The request clientModifyRequest returns is the one sent and later given to
        // clientResponse.
        val sent = hooks.clientModifyRequest(request, dispatched)
        Http().singleRequest(sent).transform { result =>
          // transform runs on success and on failure, so both reach the response hooks, and the
          // result passes through unchanged.
          hooks.clientResponseCompleted(hooks.clientResponse(sent, result, dispatched))
          result
        }
      }
      val answer = Await.result(response, 10.seconds)
      // Unread response entities hold back the connection, so each one is drained.
      answer.discardEntityBytes()
      println(s"$path -> ${answer.status}")
    }

    // The last report is printed on termination; unbinding and stopping the pool destroy metrics.
    Await.result(system.terminate(), 30.seconds)
    // The promise was completed right after binding, so its value is present here.
    hooks.serverUnbound(binding.localAddress, serverContext.future.value.get.get)
    hooks.clientPoolStopped(poolContext)
  }
}
