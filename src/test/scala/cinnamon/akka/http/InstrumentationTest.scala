/*
 * Drives CinnamonAkkaHttpInstrumentation through its client and server callbacks against real
 * actor systems, then checks the resulting metrics. It reads the metrics by name from the shared
 * registry via TestSystems.counts. It covers who owns the backends, finding installed
 * instrumentations on an Http extension, client identifiers and per-path settings, and server
 * counts by status class and endpoint. It also checks that stopping or unbinding removes metrics.
 */
package cinnamon.akka.http

import java.io.{ ByteArrayOutputStream, PrintStream }
import java.net.InetSocketAddress

import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse, StatusCodes }
import cinnamon.akka.{ AkkaMeta, CinnamonActorInstrumentation }
import cinnamon.akka.http.TestSystems._
import cinnamon.backend.CinnamonBackends
import cinnamon.core.akka.AkkaLoggingProvider
import cinnamon.instrument.akka.http.{ AkkaHttpEnsemble, AkkaHttpInstrumentation }
import com.calvotor.cinnamon.meta.CinnamonMeta
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Success

class InstrumentationTest {

  /**
   * Captures standard output while f runs, using an auto-flushing stream. The original is restored
   * in finally, so a failing body does not leave output redirected.
   */
  private def printed(f: => Unit): String = {
    val out = new ByteArrayOutputStream
    val original = System.out
    System.setOut(new PrintStream(out, true))
    try f finally System.setOut(original)
    out.toString
  }

  /**
   * With no actor instrumentation attached, create is expected to own its backends. Terminating
   * the system stops the console reporter, and the extra report on stop prints the pool metric
   * captured below.
   */
  @Test def createOwnsItsBackendsAndShutsThemDownOnTermination(): Unit = {
    val output = printed {
      withSystem("cinnamon.backends = [console]") { system =>
        val instrumentation = CinnamonAkkaHttpInstrumentation.create(system)
        assertTrue(instrumentation.localBackends)
        instrumentation.clientPoolStarted("h", 1, "pool", 1)
      }
    }
    // The pool "pool" with uid 1 appears as "client-pool=pool_1" under the address identity.
    assertTrue(output.contains("application.akka-http.system=test.address=akka://test.client-pool=pool_1.connections"), output)
  }

  /**
   * When an actor instrumentation is attached, create is expected to reuse its backends rather
   * than own them. Those backends are never started or stopped here, so nothing is printed.
   */
  @Test def createUsesTheActorInstrumentationsBackendsAndLeavesThemRunning(): Unit = {
    val output = printed {
      withSystem("") { system =>
        val config = TestSystems.config("cinnamon.backends = [console]")
        val meta = CinnamonMeta.fromConfig(config)
        val logging = new AkkaLoggingProvider(system.eventStream)
        val backends = new CinnamonBackends(meta, config, logging)
        // Null is passed for the message class formatter, which AkkaMeta only stores.
        val akkaMeta = new AkkaMeta(config, system.name, meta, null)
        CinnamonActorInstrumentation.attach(system, new CinnamonActorInstrumentation(meta, logging, akkaMeta, backends))
        val instrumentation = CinnamonAkkaHttpInstrumentation.create(system)
        assertFalse(instrumentation.localBackends)
        assertSame(backends, instrumentation.backends)
      }
    }
    assertEquals("", output)
  }

  @Test def unknownBackendIsWarnedOfAndSkipped(): Unit = {
    val warnings = new Warnings
    val config = TestSystems.config("cinnamon.backends = [console, nope]")
    val backends = new CinnamonBackends(CinnamonMeta.fromConfig(config), config, warnings)
    // Only "console" yields a reporter, and "nope" is warned of instead.
    assertEquals(1, backends.getBackends.size)
    assertTrue(warnings.messages.exists(_.contains("nope")))
  }

  /**
   * Before install, getAllFrom is empty and getFrom is null. With an ensemble, getAllFrom keeps
   * the ensemble's order and getFrom returns its first matching entry, here second.
   */
  @Test def findTheInstalledInstrumentation(): Unit = withSystem("") { implicit system =>
    assertTrue(CinnamonAkkaHttpInstrumentation.getAllFrom(Http()).isEmpty)
    assertNull(CinnamonAkkaHttpInstrumentation.getFrom(Http()))
    val first = CinnamonAkkaHttpInstrumentation.create(system)
    AkkaHttpInstrumentation.install(Http(), first)
    assertSame(first, CinnamonAkkaHttpInstrumentation.getFrom(Http()))
    val second = CinnamonAkkaHttpInstrumentation.create(system)
    AkkaHttpInstrumentation.install(Http(), new AkkaHttpEnsemble(java.util.List.of(second, first)))
    assertEquals(Seq(second, first), CinnamonAkkaHttpInstrumentation.getAllFrom(Http()))
    assertSame(second, CinnamonAkkaHttpInstrumentation.getFrom(Http()))
  }

  /**
   * The 8080 entry has a service name and turns metrics off below /private. Any localhost port is
   * on with no service name.
   */
  private val clients =
    """cinnamon.akka.http.clients {
      |  "127.0.0.1:8080" { service-name = "users", paths { "*" { metrics = on }, "/private/*" { metrics = off } } }
      |  "localhost:*" { paths { "*" { metrics = on } } }
      |}""".stripMargin

  /**
   * Pool uid 3 gives "pool_3". Dispatching raises connections to 1 and the response lowers it back
   * to 0. The requests and service-response-time metrics hang under the request's name. Stopping
   * the pool must remove every metric.
   */
  @Test def clientPoolAndRequestsCountUnderTheIdentifier(): Unit = withSystem(clients) { system =>
    val instrumentation = CinnamonAkkaHttpInstrumentation.create(system)
    val pool = instrumentation.clientPoolStarted("127.0.0.1", 8080, "pool", 3)
    val request = HttpRequest(uri = "http://127.0.0.1:8080/users/1")
    val dispatched = instrumentation.clientRequestDispatched(request, instrumentation.clientRequest(request, "get-user"), pool)
    assertEquals(1L, counts(instrumentation)("client-pool=pool_3.connections"))
    instrumentation.clientResponse(request, Success(HttpResponse()), dispatched)
    val metrics = counts(instrumentation)
    assertEquals(0L, metrics("client-pool=pool_3.connections"))
    assertEquals(1L, metrics("client-pool=pool_3.client=get-user.requests"))
    assertEquals(1L, metrics("client-pool=pool_3.client=get-user.service-response-time"))
    instrumentation.clientPoolStopped(pool)
    assertEquals(Map.empty, counts(instrumentation))
  }

  @Test def clientIdentifierAndSettings(): Unit = withSystem(clients) { system =>
    val instrumentation = CinnamonAkkaHttpInstrumentation.create(system)
    // Yields the identifier of a request context, or whatever else clientRequest returned.
    def identifier(uri: String, name: String = null) = instrumentation.clientRequest(HttpRequest(uri = uri), name) match {
      case context: HttpRequestContext => context.identifier
      case other                       => other
    }
    // Expected precedence: the explicit request name, else the entry's service-name, else
    // "host:port". An unconfigured port or a path under /private is expected to give null.
    assertEquals("get-user", identifier("http://127.0.0.1:8080/users/1", "get-user"))
    assertEquals("users", identifier("http://127.0.0.1:8080/users/1"))
    assertEquals("localhost:9000", identifier("http://localhost:9000/x"))
    assertNull(identifier("http://127.0.0.1:8081/users/1"))
    assertNull(identifier("http://127.0.0.1:8080/private/1"))
  }

  /**
   * "*:*" enables status-code classes only under /users and disables /private. Port 9999 turns
   * server metrics off entirely.
   */
  private val servers =
    """cinnamon.akka.http.servers {
      |  "*:*" { paths { "*" { metrics = on }, "/users/*" { metrics = on, status-code-classes = on }, "/private/*" { metrics = off } } }
      |  "127.0.0.1:9999" { server-metrics = off }
      |}""".stripMargin

  @Test def serverCountsConnectionsRequestsAndResponses(): Unit = withSystem(servers) { system =>
    val instrumentation = CinnamonAkkaHttpInstrumentation.create(system)
    val address = new InetSocketAddress("127.0.0.1", 8080)
    val remote = new InetSocketAddress("127.0.0.1", 40000)
    val server = instrumentation.serverBound(address)
    val connection = instrumentation.serverConnectionStarted(address, remote, server)
    for ((status, endpoint) <- Seq(StatusCodes.OK -> "/users/*", StatusCodes.NotFound -> "", StatusCodes.InternalServerError -> "/other",
                                   StatusCodes.SwitchingProtocols -> "/users/*", StatusCodes.OK -> "/private/1")) {
      val request = HttpRequest(uri = "/x")
      val suspended = instrumentation.serverRequestSuspended(request, instrumentation.serverRequest(request, connection))
      val resumed = instrumentation.serverRequestResumed(request, suspended)
      instrumentation.serverResponse(request, HttpResponse(status), endpoint, suspended, resumed, connection)
    }
    val serverPrefix = "server=127.0.0.1:8080."
    val metrics = counts(instrumentation).collect { case (name, count) if name.startsWith(serverPrefix) => name.stripPrefix(serverPrefix) -> count }
    assertEquals(Map(
      "connections" -> 1, "requests" -> 5, "responses" -> 5, "response-time" -> 5,
      "responses-2xx" -> 2, "responses-3xx" -> 0, "responses-4xx" -> 1, "responses-5xx" -> 1,
      "response-time-2xx" -> 2, "response-time-3xx" -> 0, "response-time-4xx" -> 1, "response-time-5xx" -> 1,
      "request-method=GET.request-path=/users/*.responses" -> 2, "request-method=GET.request-path=/users/*.response-time" -> 2,
      "request-method=GET.request-path=/users/*.responses-2xx" -> 1, "request-method=GET.request-path=/users/*.response-time-2xx" -> 1,
      "request-method=GET.request-path=/users/*.responses-3xx" -> 0, "request-method=GET.request-path=/users/*.response-time-3xx" -> 0,
      "request-method=GET.request-path=/users/*.responses-4xx" -> 0, "request-method=GET.request-path=/users/*.response-time-4xx" -> 0,
      "request-method=GET.request-path=/users/*.responses-5xx" -> 0, "request-method=GET.request-path=/users/*.response-time-5xx" -> 0,
      "request-method=GET.request-path=/other.responses" -> 1, "request-method=GET.request-path=/other.response-time" -> 1
    ).view.mapValues(_.toLong).toMap, metrics)

    // Ending the connection leaves the server's metrics registered. Unbinding removes them all,
    // and a fresh bind starts connections again at 1.
    instrumentation.serverConnectionEnded(address, remote, connection)
    assertTrue(counts(instrumentation).nonEmpty)
    instrumentation.serverUnbound(address, server)
    assertEquals(Map.empty, counts(instrumentation))
    instrumentation.serverConnectionStarted(address, remote, instrumentation.serverBound(address))
    assertEquals(1L, counts(instrumentation)("server=127.0.0.1:8080.connections"))
  }

  /**
   * With server metrics off, serverBound gives null and a connection on it gets EMPTY_CONTEXT, so
   * no metrics are ever created.
   */
  @Test def serverMetricsOffGivesNoServerContext(): Unit = withSystem(servers) { system =>
    val instrumentation = CinnamonAkkaHttpInstrumentation.create(system)
    val address = new InetSocketAddress("127.0.0.1", 9999)
    assertNull(instrumentation.serverBound(address))
    assertSame(AkkaHttpInstrumentation.EMPTY_CONTEXT, instrumentation.serverConnectionStarted(address, address, null))
    assertEquals(Map.empty, counts(instrumentation))
  }
}
