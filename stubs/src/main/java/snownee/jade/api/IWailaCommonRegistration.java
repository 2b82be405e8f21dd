// Stand-in for Jade's snownee.jade.api.IWailaCommonRegistration: only what this project calls.
package snownee.jade.api;

public class IWailaCommonRegistration {
}
