package com.calvotor.cinnamon.logging

trait Logger {
  def info(message: String): Unit
  def warn(message: String): Unit
}

/**
 * Gives the logger of a class.
 */
trait LoggingProvider {
  def get(cls: Class[_]): Logger
}
