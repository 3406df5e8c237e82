package com.calvotor.cinnamon.meta

/**
 * What a metric belongs to. The parent chain, from the application down to this identity, names
 * the metric in a backend.
 */
final case class Identity(category: String, key: String, name: String, parent: Identity, destroyable: Boolean) {

  def builder: Identity.Builder = new Identity.Builder(this)

  /**
   * The identities from the root down to this one.
   */
  def chain: List[Identity] = (if (parent == null) Nil else parent.chain) :+ this
}

object Identity {

  def createFor(category: String, key: String): Builder =
    new Builder(Identity(category, key, name = null, parent = null, destroyable = false))

  /**
   * A group has no key, so only its name stands in a metric's name.
   */
  def ofGroup(name: String, parent: Identity): Identity =
    createFor("group", "").withName(name).withParent(parent).build()

  final class Builder(identity: Identity) {
    def withName(name: String): Builder = new Builder(identity.copy(name = name))
    def withParent(parent: Identity): Builder = new Builder(identity.copy(parent = parent))
    def setDestroyable(destroyable: Boolean): Builder = new Builder(identity.copy(destroyable = destroyable))
    def build(): Identity = identity
  }
}
