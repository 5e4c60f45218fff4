// Stand-in for AE2's IActionSource: who asks the network for an insert or extract (a player, a machine).
package appeng.api.networking.security;

public interface IActionSource {
}
