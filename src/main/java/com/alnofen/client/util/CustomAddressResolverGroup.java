/*
 * A Netty address resolver group whose resolvers look up names through InetAddress, so lookups
 * follow the system's hosts file and DNS configuration.
 */
package com.alnofen.client.util;

import io.netty.resolver.AddressResolver;
import io.netty.resolver.AddressResolverGroup;
import io.netty.resolver.DefaultNameResolver;
import io.netty.util.concurrent.EventExecutor;

import java.net.InetSocketAddress;

/**
 * Resolves host names through the operating system (hosts file, system DNS) rather than through
 * Netty's own DNS client.
 */
public final class CustomAddressResolverGroup extends AddressResolverGroup<InetSocketAddress> {

  /**
   * The private constructor makes this shared INSTANCE the only one.
   */
  public static final CustomAddressResolverGroup INSTANCE = new CustomAddressResolverGroup();

  private CustomAddressResolverGroup() {
  }

  @Override
  protected AddressResolver<InetSocketAddress> newResolver(EventExecutor executor) {
    // Netty calls this once for each event-loop executor and reuses the resolver it returns for
    // that executor.
    return new DefaultNameResolver(executor).asAddressResolver();
  }
}
