// Stand-in for Jade's snownee.jade.api.ITooltip: only what this project calls.
package snownee.jade.api;

public class ITooltip {
}
