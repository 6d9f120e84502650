/*
 * Declares a replay server that starts from an initial port, with a supplier of the current game,
 * and can be stopped.
 */
package com.alnofen.client.replay;

import com.alnofen.client.domain.GameBean;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public interface ReplayServer {

  void stop() throws IOException;

  CompletableFuture<Integer> start(int initialPort, Supplier<GameBean> currentGameProvider);
}
