// Stand-in for Jade's snownee.jade.api.IWailaClientRegistration: only what this project calls.
package snownee.jade.api;

public class IWailaClientRegistration {
}
