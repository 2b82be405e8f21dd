// Stand-in for Jade's snownee.jade.api.IServerDataProvider: only what this project calls.
package snownee.jade.api;

public interface IServerDataProvider<T> {
}
