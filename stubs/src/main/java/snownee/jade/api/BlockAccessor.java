// Stand-in for Jade's snownee.jade.api.BlockAccessor: only what this project calls.
package snownee.jade.api;

public interface BlockAccessor {
}
