package com.zendalor.service;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Stacks owed to players: a look at what a player is owed, and a way to mark stacks as delivered.
 */
public interface OwedItems {

  /**
   * Everything a player is owed.
   *
   * @param player who is owed
   * @return the outstanding stacks
   */
  CompletableFuture<List<OwedStack>> owedTo(UUID player);

  /**
   * Marks stacks as delivered, by id.
   *
   * @param ids stacks to mark
   * @return how many were marked
   */
  CompletableFuture<Integer> markDelivered(List<Long> ids);
}
