/*
 * Keeps all metrics in one shared Dropwizard registry and builds, per identity, a MetricFactory
 * whose rates, recorders and counters are registry meters, timers and counters. Each metric is
 * named by its identity chain plus descriptor key. Reporters come from `cinnamon.backends`:
 * "console" becomes a ConsoleReporter, and any other entry is warned of and dropped. start
 * schedules every reporter, and shutdown stops them.
 */
package cinnamon.backend

import java.util.concurrent.TimeUnit

import cinnamon.compat.CollectionConverters._
import com.calvotor.cinnamon.logging.LoggingProvider
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Descriptor, Identity }
import com.calvotor.cinnamon.metric.{ Counter, MetricFactory, Rate, Recorder }
import com.codahale.metrics.{ ConsoleReporter, MetricRegistry, ScheduledReporter }
import com.typesafe.config.Config

/**
 * Every metric lives in one Dropwizard registry, named after its identity chain and descriptor;
 * each backend listed in `cinnamon.backends` reports that registry. The "console" backend prints
 * it to standard output.
 */
final class CinnamonBackends(cinnamonMeta: CinnamonMeta, config: Config, logging: LoggingProvider) {

  /**
   * Shared by every factory from metricsFor. Because registry lookups are get-or-create, equal
   * names share one underlying metric.
   */
  val registry = new MetricRegistry

  private val backends: java.util.List[ScheduledReporter] =
    // The list order of `cinnamon.backends` is kept. For [console, nope], one reporter is built
    // and one warning names "nope".
    config.getStringList("cinnamon.backends").asScala.flatMap[ScheduledReporter] {
      case "console" => Some(ConsoleReporter.forRegistry(registry).convertDurationsTo(TimeUnit.MILLISECONDS).build())
      case other =>
        logging.get(getClass).warn(s"Unknown metric backend '$other' is skipped.")
        None
    }.asJava

  def getBackends: java.util.List[ScheduledReporter] = backends

  def start(): CinnamonBackends = {
    // One interval from `cinnamon.console.report-interval` applies to every listed reporter.
    // Getting the duration throws if the path is absent, even when the list is empty.
    val interval = config.getDuration("cinnamon.console.report-interval").toMillis
    backends.forEach(_.start(interval, TimeUnit.MILLISECONDS))
    this
  }

  def metricsFor(identity: Identity): MetricFactory = new MetricFactory {
    private def name(descriptor: Descriptor): String =
      (identity.chain.map(i => if (i.key.isEmpty) i.name else s"${i.key}=${i.name}") :+ descriptor.key).mkString(".")

    override def createRate(descriptor: Descriptor): Rate = {
      val metricName = name(descriptor)
      // registry.meter returns the existing meter under this name if there is one. destroy removes
      // the name outright, so it also removes a meter another Rate with the same name still holds.
      val meter = registry.meter(metricName)
      new Rate {
        override def mark(): Unit = meter.mark()
        override def destroy(): Unit = registry.remove(metricName)
      }
    }

    override def createRecorder(descriptor: Descriptor): Recorder = {
      val metricName = name(descriptor)
      val timer = registry.timer(metricName)
      new Recorder {
        override def record(nanos: Long): Unit = timer.update(nanos, TimeUnit.NANOSECONDS)
        override def destroy(): Unit = registry.remove(metricName)
      }
    }

    override def createCounter(descriptor: Descriptor): Counter = {
      val metricName = name(descriptor)
      val counter = registry.counter(metricName)
      new Counter {
        override def increment(): Unit = counter.inc()
        override def decrement(): Unit = counter.dec()
        override def destroy(): Unit = registry.remove(metricName)
      }
    }
  }
}

object CinnamonBackends {

  /**
   * Stopping a backend reports once more, so the last numbers are seen.
   */
  def shutdown(backends: CinnamonBackends): Unit = backends.getBackends.forEach(_.stop())
}
