// Stand-in for Jade's snownee.jade.api.EntityAccessor: only what this project calls.
package snownee.jade.api;

public class EntityAccessor {
}
