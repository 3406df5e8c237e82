/*
 * Turns the HTTP sections of a Typesafe Config into per-server and per-client configurations, then
 * answers lookups by host, port and request path. The server and client converters first merge the
 * Lagom, Play and generic sections into one preferred config, then walk each "host:port" entry
 * under "servers" or "clients". Each entry becomes an endpoint context plus a TrailingWildcardTree
 * of per-path settings built from its "paths" subsection. HttpConfiguration sorts these so
 * concrete hosts and ports come before "*" and returns the first match, or an empty configuration.
 * Path lookup strips the query string and leading slash, splits on "/" and asks the tree for its
 * most precise match, giving null when nothing matches.
 */
package cinnamon.akka.http

import java.net.InetSocketAddress
import java.util

import cinnamon.compat.CollectionConverters._
import com.calvotor.cinnamon.logging.LoggingProvider
import com.typesafe.config.{Config, ConfigFactory, ConfigObject}
import cinnamon.datastructure.{ConfigSplitter, TrailingWildcardTree}

import scala.collection.{immutable, mutable}

object HttpConfiguration {
  val cinnamonLagomHttpKey = "cinnamon.lagom.http"
  val cinnamonPlayHttpKey = "cinnamon.play.http"
  val cinnamonAkkaHttpKey = "cinnamon.akka.http"

  def getBoolean(config: Config, path: String, default: Boolean = false): Boolean = {
    if (config.hasPath(path)) config.getBoolean(path) else default
  }

  def getStringList(config: Config, path: String): util.List[String] = {
    if (config.hasPath(path)) config.getStringList(path) else util.Collections.emptyList()
  }

  /**
   * Splits at the first colon only, so "localhost:9000" gives ("localhost", "9000") and "a:b:c"
   * gives ("a", "b:c"). The port stays a string so "*" can pass through. The exception is caught
   * by the per-entry converters below.
   */
  def extractHostPort(hostPort: String): (String, String) = {
    if (hostPort.contains(":")) {
      val pos = hostPort.indexOf(":")
      (hostPort.substring(0, pos), hostPort.substring(pos+1))
    }
    else {
      throw new IllegalArgumentException(s"$hostPort is not in expected format 'host:port'")
    }
  }

  /**
   * Only entries under key whose value is an object reach f, with the entry key as the host:port
   * string; scalar entries are skipped. A null result from f drops that entry. Any exception, such
   * as key being absent, is logged and yields an empty sequence for the whole section.
   */
  def convertConfig[T](key: String, config: Config, loggingProvider: LoggingProvider, f: (String, Config) => T): immutable.Seq[T] = {
    val log = loggingProvider.get(this.getClass)

    try {
      val rootObject = config.getConfig(key).root()
      val entries = rootObject.entrySet.asScala
      if (entries.nonEmpty) {
        entries.foldLeft(immutable.Seq.empty[T])((settings, entry) => {
          val hostPort = entry.getKey
          entry.getValue match {
            case co: ConfigObject =>
              val sectionSettings = f(hostPort, co.toConfig)
              // Client entries signal failure with null; server entries never do, because they
              // fall back to HttpServerConfiguration.empty.
              if (sectionSettings != null) settings ++ immutable.Seq(sectionSettings) else settings
            case _ => settings
          }
        })
      }
      else {
        log.info(s"Configuration file does not contain any HTTP configuration details for: ${key}")
        immutable.Seq.empty
      }
    } catch {
      case e: Exception =>
        log.warn(s"Could not parse settings for HTTP: ${e.toString}. Continuing without the HTTP settings.")
        immutable.Seq.empty
    }
  }

  /**
   * withFallback only fills paths the receiver lacks, so Lagom values win over Play, and Play over
   * the generic section.
   */
  private def getPreferredConfig(config: Config): Config = {
    // the generic 'cinnamon.akka.http' config is added as fallback,
    // while the Lagom and Play specific configs are preferred if available
    var cfg: Config = ConfigFactory.empty()

    if (config.hasPath(cinnamonLagomHttpKey)) {
      cfg =  cfg.withFallback(config.getConfig(cinnamonLagomHttpKey))
    }

    if (config.hasPath(cinnamonPlayHttpKey)) {
      cfg =  cfg.withFallback(config.getConfig(cinnamonPlayHttpKey))
    }

    // The generic section is merged last, so it only supplies paths neither specific section set;
    // it is also read whenever nothing specific was found.
    if (config.hasPath(cinnamonAkkaHttpKey) || cfg.isEmpty) {
      cfg = cfg.withFallback(config.getConfig(cinnamonAkkaHttpKey))
    }

    cfg
  }

  def convertClientConfig(config: Config, loggingProvider: LoggingProvider): immutable.Seq[HttpClientConfiguration] = {
    val log = loggingProvider.get(this.getClass)

    // Any failure, such as a missing "paths" subsection or a host:port without a colon, returns
    // null so the whole client entry is dropped. Each child of "paths" becomes one settings value;
    // unset flags default to false and an unset mdc.filter becomes an empty list.
    def extractClientSettings(hostPort: String, config: Config): HttpClientConfiguration = {
      try {
        val (host, port) = extractHostPort(hostPort)
        val serviceName = if (config.hasPath("service-name")) config.getString("service-name") else null
        val endpointContext = ClientEndpointContext(host, port, serviceName)

        val endpointSettings = config.getConfig("paths").root.entrySet.asScala.foldLeft(mutable.Map.empty[String, HttpClientSettings])((endpoints, entry) => {
          val endpoint = entry.getKey
          entry.getValue match {
            case co: ConfigObject => {
              val conf = co.toConfig
              endpoints += (endpoint -> HttpClientSettings(
                createMetrics = getBoolean(conf, "metrics"),
                traceable = getBoolean(conf, "traceable"),
                mdcFilter = getStringList(conf, "mdc.filter")))
            }
            case _ => endpoints
          }
        })

        // Path keys are split with ConfigSplitter.PATH so the tree can match them segment by
        // segment against stripped request paths.
        HttpClientConfiguration(endpointContext, new TrailingWildcardTree[HttpClientSettings](endpointSettings.asJava, ConfigSplitter.PATH))

      } catch {
        case e: Exception =>
          log.warn(s"HTTP client setting for $hostPort is incorrect: ${e.toString}. Continuing without this client setting.")
          null
      }
    }

    convertConfig("clients", getPreferredConfig(config), loggingProvider, (hostPort, config) =>
      extractClientSettings(hostPort, config)
    )
  }

  def convertServerConfig(config: Config, loggingProvider: LoggingProvider): immutable.Seq[HttpServerConfiguration] = {
    val log = loggingProvider.get(this.getClass)

    // server-metrics defaults to true. When it is false, "paths" is never read and the tree is
    // empty, so every path lookup returns null. On failure the entry is replaced by
    // HttpServerConfiguration.empty rather than dropped.
    def configToHttpServerSettings(hostPort: String, config: Config): HttpServerConfiguration = {
      try {
        val (host, port) = extractHostPort(hostPort)
        val createServerMetrics = getBoolean(config, "server-metrics", default = true)
        val endpointContext = ServerEndpointContext(host, port, createServerMetrics)

        if (!createServerMetrics) {
          HttpServerConfiguration(endpointContext, new TrailingWildcardTree[HttpServerSettings]())
        } else {
          val endpointSettings = config.getConfig("paths").root.entrySet.asScala.foldLeft(mutable.Map.empty[String, HttpServerSettings])((endpoints, entry) => {
            val endpoint = entry.getKey
            entry.getValue match {
              case co: ConfigObject => {
                val conf = co.toConfig
                endpoints += (endpoint -> HttpServerSettings(
                  createMetrics = getBoolean(conf, "metrics"),
                  statusCodeClasses = getBoolean(conf,"status-code-classes"),
                  traceable = getBoolean(conf, "traceable"),
                  mdcFilter = getStringList(conf, "mdc.filter")))
              }
              case _ => endpoints
            }
          })

          HttpServerConfiguration(endpointContext, new TrailingWildcardTree[HttpServerSettings](endpointSettings.asJava, ConfigSplitter.PATH))
        }
      } catch {
        case e: Exception =>
          log.warn(s"HTTP server setting for $hostPort is incorrect: ${e.toString}. Continuing without this server setting.")
          HttpServerConfiguration.empty
      }
    }

    convertConfig("servers", getPreferredConfig(config), loggingProvider, (hostPort, config) =>
      configToHttpServerSettings(hostPort, config)
    )
  }
}

/**
 * The auxiliary constructor builds both sequences from config; the primary one takes prebuilt
 * sequences.
 */
class HttpConfiguration(_serverConfigurations: immutable.Seq[HttpServerConfiguration], clientConfigurations: immutable.Seq[HttpClientConfiguration]) {
  def this(config: Config, loggingProvider: LoggingProvider) {
    this(
      HttpConfiguration.convertServerConfig(config, loggingProvider),
      HttpConfiguration.convertClientConfig(config, loggingProvider))
  }

  /**
   * The host and port information defined in the endpoint context has precedence when it
   * comes to matching the endpoint. A sort is performed to avoid wildcard matches when
   * possible.
   */
  private val serverConfigurations = _serverConfigurations.sortBy(_.endpointContext)

  /**
   * Filtering keeps every context whose host and port match, with "*" matching anything. Because
   * of the sort, head is the most specific one.
   */
  def getHttpServerConfiguration(host: String, port: Int): HttpServerConfiguration = {
    // since it is sorted, the wild card '*' will be last in the sequence
    val serverConfiguration = serverConfigurations
      .filter(_.endpointContext.isEqual(host, port))
    if (serverConfiguration.nonEmpty) serverConfiguration.head else HttpServerConfiguration.empty
  }

  def getHttpServerConfiguration(localAddress: InetSocketAddress): HttpServerConfiguration = {
    getHttpServerConfiguration(localAddress.getHostString, localAddress.getPort)
  }

  /**
   * Client configurations are sorted as the server ones are, a concrete port before "*" and then a
   * concrete host before "*", so the first match is the most specific one.
   */
  private val sortedClientConfigurations =
    // false sorts before true, and sortBy is stable, so ties keep config order. For example, ("*",
    // "80") maps to (false, true) and ("a", "*") maps to (true, false), so the port-specific entry
    // is tried first.
    clientConfigurations.sortBy(c => (c.endpointContext.port == "*", c.endpointContext.host == "*"))

  def getHttpClientConfiguration(host: String, port: Int): HttpClientConfiguration = {
    val clientConfiguration = sortedClientConfigurations
      .filter(_.endpointContext.isEqual(host, port))
    if (clientConfiguration.nonEmpty) clientConfiguration.head else HttpClientConfiguration.empty
  }
}

/**
 * Ordering compares port first, then host, putting "*" after any concrete value. Example:
 * ("a","80") < ("*","80") < ("a","*").
 */
case class ServerEndpointContext(host: String, port: String, createServerMetrics: Boolean) extends Ordered[ServerEndpointContext] {
  def isEqual(host: String, port: Int): Boolean = {
    if (this.host != "*") {
      if (this.host != host) return false
    }
    if (this.port != "*") {
      if (this.port != port.toString) return false
    }
    if (this.createServerMetrics == createServerMetrics) true else false
  }

  /**
   * A negative result puts this before that. When only s2 is "*", this sorts first; two concrete
   * values compare lexicographically.
   */
  private def compare(s1: String, s2: String): Int = {
    ("*".equals(s1), "*".equals(s2)) match {
      case (true, true) => 0
      case (_, true) => -1 // Place the instance with "*" at the end of the list.
      case (true, _) => 1
      case (false, false) => s1.compare(s2)
    }
  }

  /**
   * When port and host tie, contexts with createServerMetrics true sort before those with false.
   */
  override def compare(that: ServerEndpointContext): Int = {
    val port = compare(this.port, that.port)
    if (port != 0) port
    else {
      val host = compare(this.host, that.host)
      if (host != 0) host
      else {
        // Reverse true/false
        that.createServerMetrics.compare(this.createServerMetrics)
      }
    }
  }
}

/**
 * Matching uses only host and port; the serviceName argument plays no part in the result.
 */
case class ClientEndpointContext(host: String, port: String, serviceName: String = null) {
  def isEqual(host: String, port: Int, serviceName: String = null): Boolean = {
    if (this.host != "*") {
      if (this.host != host) return false
    }
    if (this.port != "*") {
      if (this.port != port.toString) return false
    }

    true
  }
}

trait HttpConfigurationUtil {
  /**
   * Strips the query string if present as well as any beginning '/'.
   *
   * @param path The path to strip.
   * @return The remaining sub-path.
   */
  def stripPath(path: String): String = {
    // Only text before the first "?" is kept, and one leading slash is removed. For example,
    // "/api/users?id=1" becomes "api/users".
    val subPath = if (path.contains("?")) path.substring(0, path.indexOf("?"))
    else path
    if (subPath.startsWith("/")) subPath.substring(1, subPath.length)
    else subPath
  }
}

object HttpServerConfiguration {
  def apply(endpointContext: ServerEndpointContext, tree: TrailingWildcardTree[HttpServerSettings]) =
    new HttpServerConfiguration(endpointContext, tree)

  /**
   * The host and port are blank and the tree is empty, so every path lookup on this value returns
   * null.
   */
  val empty = new HttpServerConfiguration(new ServerEndpointContext("", "", true), new TrailingWildcardTree[HttpServerSettings]())
}

class HttpServerConfiguration(
    val endpointContext: ServerEndpointContext,
    tree: TrailingWildcardTree[HttpServerSettings]) extends HttpConfigurationUtil {

  /**
   * For example, "/api/users/1?x=2" is turned into the segments api, users and 1 before the tree
   * is searched. Null means no configured path matched.
   */
  def getHttpServerSettings(endpointPath: String): HttpServerSettings = {
    // Retrieve the most precise match by testing the full path (without query string).
    val result = tree.findMostPreciseMatch(stripPath(endpointPath).split("/").iterator.asJava)
    if (result.isPresent) result.get else null
  }
}

object HttpServerSettings {
  def apply(createMetrics: Boolean, statusCodeClasses: Boolean, traceable: Boolean, mdcFilter: util.List[String]) =
    new HttpServerSettings(createMetrics, statusCodeClasses, traceable, mdcFilter)
}

/**
 * Built by the server converter, where each flag defaults to false when its key is absent.
 */
class HttpServerSettings(
    val createMetrics: Boolean,
    val statusCodeClasses: Boolean,
    val traceable: Boolean,
    val mdcFilter: util.List[String])

object HttpClientConfiguration {
  def apply(endpointContext: ClientEndpointContext, tree: TrailingWildcardTree[HttpClientSettings]) =
    new HttpClientConfiguration(endpointContext, tree)

  val empty = new HttpClientConfiguration(new ClientEndpointContext("", ""), new TrailingWildcardTree[HttpClientSettings]())
}

class HttpClientConfiguration(
    val endpointContext: ClientEndpointContext,
    tree: TrailingWildcardTree[HttpClientSettings]) extends HttpConfigurationUtil {

  /**
   * Same lookup as the server side: the query is stripped, the path is split on "/", and null
   * means no configured path matched.
   */
  def getHttpClientSettings(endpointPath: String): HttpClientSettings = {
    // Retrieve the most precise match by testing the full path (without query string).
    val result = tree.findMostPreciseMatch(stripPath(endpointPath).split("/").iterator.asJava)
    if (result.isPresent) result.get else null
  }
}

object HttpClientSettings {
  def apply(createMetrics: Boolean, traceable: Boolean, mdcFilter: util.List[String]) =
    new HttpClientSettings(createMetrics, traceable, mdcFilter)
}

/**
 * Built by the client converter; metrics and traceable default to false, and mdcFilter to an empty
 * list, when unset.
 */
class HttpClientSettings(
    val createMetrics: Boolean,
    val traceable: Boolean,
    val mdcFilter: util.List[String])
