package com.calvotor.cinnamon.metric

import com.calvotor.cinnamon.meta.Descriptor

/**
 * Creates the metrics of one identity in the backends.
 */
trait MetricFactory {
  def createRate(descriptor: Descriptor): Rate
  def createRecorder(descriptor: Descriptor): Recorder
  def createCounter(descriptor: Descriptor): Counter
}

/**
 * Each `destroy` removes the metric from the backends.
 */
trait Rate {
  def mark(): Unit
  def destroy(): Unit
}

object Rate {
  val NONE: Rate = new Rate {
    override def mark(): Unit = ()
    override def destroy(): Unit = ()
  }
}

trait Recorder {
  def record(nanos: Long): Unit
  def destroy(): Unit
}

object Recorder {
  val NONE: Recorder = new Recorder {
    override def record(nanos: Long): Unit = ()
    override def destroy(): Unit = ()
  }
}

trait Counter {
  def increment(): Unit
  def decrement(): Unit
  def destroy(): Unit
}
