// Stand-in for Jade's snownee.jade.api.config.IPluginConfig: only what this project calls.
package snownee.jade.api.config;

public interface IPluginConfig {
}
