// Stand-in for Jade's snownee.jade.api.IBlockComponentProvider: only what this project calls.
package snownee.jade.api;

public interface IBlockComponentProvider {
}
