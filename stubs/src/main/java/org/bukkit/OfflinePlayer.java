// Stand-in for the Bukkit API: a player who may be offline.
package org.bukkit;

public interface OfflinePlayer {
}
