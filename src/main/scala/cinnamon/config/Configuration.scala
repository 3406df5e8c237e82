/*
 * Thin helpers that read sub-configs and strings from Typesafe Config, each delegating directly,
 * so any missing path throws.
 */
package cinnamon.config

import com.typesafe.config.Config

object Configuration {

  def getExtendedRootConfig(config: Config, path: String): Config = config.getConfig(path)

  def getExtendedConfig(config: Config, path: String): Config = config.getConfig(path)

  def getConfig(getter: String => Config, path: String): Config = getter(path)

  def getString(config: Config, path: String): String = config.getString(path)
}
