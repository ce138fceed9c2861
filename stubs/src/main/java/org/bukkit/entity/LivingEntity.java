// Stand-in for the Bukkit API: an entity that can pick items up.
package org.bukkit.entity;

public interface LivingEntity {
}
