/*
 * Test helpers that build a Config from a HOCON snippet over the reference config, run a body
 * against an actor system that is terminated afterwards, flatten every registry metric to its
 * count, and collect logged warnings. By default, Akka logs only warnings and no metric backends
 * are listed, unless the snippet overrides them.
 */
package cinnamon.akka.http

import akka.actor.ActorSystem
import com.calvotor.cinnamon.logging.{ Logger, LoggingProvider }
import com.typesafe.config.{ Config, ConfigFactory }

import scala.collection.mutable
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

object TestSystems {

  def config(settings: String): Config =
    // The snippet comes after the defaults in one parsed string, so a later `cinnamon.backends`
    // replaces the empty list.
    ConfigFactory.parseString("akka.loglevel = WARNING\ncinnamon.backends = []\n" + settings).withFallback(ConfigFactory.defaultReference())

  def withSystem[T](settings: String)(f: ActorSystem => T): T = {
    val system = ActorSystem("test", config(settings))
    // Termination runs in finally, waiting up to 10 seconds, even if the body throws.
    try f(system) finally Await.result(system.terminate(), 10.seconds)
  }

  /**
   * The count of every metric, named from below the system's address.
   */
  def counts(instrumentation: CinnamonAkkaHttpInstrumentation): Map[String, Long] = {
    val registry = instrumentation.backends.registry
    val all = registry.getMeters.asScala.view.mapValues(_.getCount) ++ registry.getTimers.asScala.view.mapValues(_.getCount) ++
      registry.getCounters.asScala.view.mapValues(_.getCount)
    val address = "akka://test."
    all.map { case (name, count) => name.substring(name.indexOf(address) + address.length) -> count }.toMap
  }

  /**
   * Records only warn messages, in order, so tests can assert on what was warned of.
   */
  class Warnings extends LoggingProvider {
    val messages = mutable.Buffer.empty[String]
    override def get(cls: Class[_]): Logger = new Logger {
      override def info(message: String): Unit = ()
      override def warn(message: String): Unit = messages += message
    }
  }
}
