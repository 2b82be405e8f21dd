// Stand-in for Jade's snownee.jade.api.IEntityComponentProvider: only what this project calls.
package snownee.jade.api;

public interface IEntityComponentProvider {
}
