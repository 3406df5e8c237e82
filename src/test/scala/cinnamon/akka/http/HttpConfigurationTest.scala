/*
 * Checks how HttpConfiguration resolves host:port entries and path patterns. It covers precedence
 * among the lagom, play and akka sections, picking the most specific host and port,
 * trailing-wildcard path lookup, and skipping a malformed key with a warning. Each test parses a
 * HOCON snippet over the reference config and queries the result directly.
 */
package cinnamon.akka.http

import cinnamon.akka.http.TestSystems._
import cinnamon.datastructure.{ ConfigSplitter, TrailingWildcardTree }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class HttpConfigurationTest {

  private def configuration(settings: String, logging: Warnings = new Warnings) =
    new HttpConfiguration(config(settings), logging)

  /**
   * Host a is on only in lagom, b only in play, and c only in akka, while the lower sections turn
   * each off. Expecting all three on means lagom beats play, which beats akka.
   */
  @Test def lagomOverPlayOverAkka(): Unit = {
    def entry(host: String, metrics: Boolean) = s""""$host:1" { paths { "*" { metrics = $metrics } } }"""
    val http = configuration(
      s"""cinnamon.lagom.http.servers { ${entry("a", metrics = true)} }
         |cinnamon.play.http.servers { ${entry("a", metrics = false)}, ${entry("b", metrics = true)} }
         |cinnamon.akka.http.servers { ${entry("a", metrics = false)}, ${entry("b", metrics = false)}, ${entry("c", metrics = true)} }
         |""".stripMargin)
    for (host <- Seq("a", "b", "c")) assertTrue(http.getHttpServerConfiguration(host, 1).getHttpServerSettings("/x").createMetrics, host)
  }

  @Test def mostSpecificHostAndPortWins(): Unit = {
    val http = configuration(
      """cinnamon.akka.http.servers { "*:*" { paths {} }, "h:*" { paths {} }, "*:8080" { paths {} }, "h:8080" { paths {} } }""")
    // Reads back which entry matched from the host and port recorded in its endpoint context.
    def matched(host: String, port: Int) = {
      val context = http.getHttpServerConfiguration(host, port).endpointContext
      s"${context.host}:${context.port}"
    }
    // Each lookup expects the most specific entry that matches: exact host and port, else one side
    // wildcarded, else "*:*".
    assertEquals("h:8080", matched("h", 8080))
    assertEquals("*:8080", matched("x", 8080))
    assertEquals("h:*", matched("h", 1))
    assertEquals("*:*", matched("x", 1))
  }

  @Test def exactClientEntryWinsOverWildcard(): Unit = {
    val http = configuration(
      """cinnamon.akka.http.clients {
        |  "*:*" { paths { "*" { metrics = off } } }
        |  "127.0.0.1:8080" { paths { "*" { metrics = on } } }
        |}""".stripMargin)
    // Port 8080 hits the exact entry (on), while 8081 falls back to "*:*" (off).
    assertTrue(http.getHttpClientConfiguration("127.0.0.1", 8080).getHttpClientSettings("/x").createMetrics)
    assertFalse(http.getHttpClientConfiguration("127.0.0.1", 8081).getHttpClientSettings("/x").createMetrics)
  }

  @Test def mostPrecisePathWins(): Unit = {
    val tree = new TrailingWildcardTree[Int](
      Map("*" -> 1, "/users/*" -> 2, "/users/admin" -> 3, "/users/admin/settings" -> 4).asJava, ConfigSplitter.PATH)
    // Splits the path as ConfigSplitter.PATH does, and 0 stands for no match.
    def find(path: String) = tree.findMostPreciseMatch(path.stripPrefix("/").split("/").iterator.asJava).orElse(0)
    assertEquals(3, find("/users/admin"))
    assertEquals(2, find("/users/bob"))
    assertEquals(4, find("/users/admin/settings"))
    assertEquals(2, find("/users/admin/other"))
    assertEquals(1, find("/other"))
  }

  @Test def badHostPortIsWarnedOfAndSkipped(): Unit = {
    val warnings = new Warnings
    // "bad" is expected to produce a warning naming it, while the valid h:1 entry beside it still
    // loads.
    val http = configuration("""cinnamon.akka.http.clients { "bad" { paths {} }, "h:1" { paths { "*" { metrics = on } } } }""", warnings)
    assertTrue(warnings.messages.exists(_.contains("bad")), warnings.messages.toString)
    assertTrue(http.getHttpClientConfiguration("h", 1).getHttpClientSettings("/").createMetrics)
  }
}
