package cinnamon.time

object Timestamp {

  /**
   * A monotonic clock in nanoseconds: only the difference of two readings means anything.
   */
  def now: Long = System.nanoTime()
}
