package cinnamon.akka

import cinnamon.config.Configuration._
import com.calvotor.cinnamon.akka.MessageClassFormatter
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Identity }
import com.typesafe.config.Config

/**
 * The identities of an actor system, under which the HTTP identities hang.
 */
final class AkkaMeta(config: Config, systemName: String, cinnamonMeta: CinnamonMeta, val messageClassFormatter: MessageClassFormatter) {
  private val identityConfig = getConfig(getExtendedRootConfig(config, "cinnamon.akka.meta").getConfig, "identity")

  val applicationIdentity: Identity = cinnamonMeta.applicationIdentity
  val systemIdentity: Identity = identity("system", systemName, applicationIdentity)
  val addressIdentity: Identity = identity("address", "akka://" + systemName, systemIdentity)

  /**
   * Reads `<kind>.category` and `<kind>.key` from the identity config; Config.getString throws if
   * either path is missing, so constructing AkkaMeta fails on incomplete config.
   */
  private def identity(kind: String, name: String, parent: Identity): Identity =
    Identity.createFor(getString(identityConfig, kind + ".category"), getString(identityConfig, kind + ".key"))
      .withName(name).withParent(parent).build()
}
