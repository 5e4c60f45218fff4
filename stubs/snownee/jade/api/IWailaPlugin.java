// Stand-in for Jade's IWailaPlugin: a mod's Jade plugin; register runs on both sides, registerClient on the client.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
